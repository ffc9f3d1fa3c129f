/*
 * Stand-in for the Android host, the app's start here: Robolectric plays the device. It opens the
 * real ConfigurationActivity, picks server mode and saves as a user would, prints the three tabs,
 * plugs in the terminal stand-in, presses Start and does Android's part, the start of the
 * requested GateService. The gate then serves ECRs on the configured port for the number of
 * seconds given as -Dseconds (60 when not given). Run: mvn -B test -Dtest=GateHost -Dseconds=60
 */
package org.ixvezo.lan_4gate.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.ixvezo.lan_4gate.Configuration.ConfigurationProcessor;
import org.ixvezo.lan_4gate.R;
import org.ixvezo.lan_4gate.Service.GateService;
import org.ixvezo.lan_4gate.UserInterface.ConfigurationActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TerminalStandIn.class)
public class GateHost {

    @Test
    public void serve() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConfigurationActivity activity = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        activity.findViewById(R.id.ecrServerMode).performClick();
        activity.findViewById(R.id.buttonSaveConfig).performClick();
        TabLayout tabs = activity.findViewById(R.id.ConfigurationTabLayout);
        ViewPager pager = activity.findViewById(R.id.ConfigurationPager);
        System.out.println(((TextView) activity.findViewById(R.id.VersionTextView)).getText());
        for (int i = 0; i < tabs.getTabCount(); i++) {
            pager.setCurrentItem(i);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("[" + tabs.getTabAt(i).getText() + "]");
            print(activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.ConfigurationPager + ":" + i).getView());
        }

        TerminalStandIn.attach(app, true);
        activity.findViewById(R.id.serviceStartButton).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        // On a device the system creates the service and calls onStartCommand after startService;
        // Robolectric only records the started intent, so the host makes both calls here.
        ServiceController<GateService> service = Robolectric.buildService(GateService.class, started).create().startCommand(0, 1);

        int port = ConfigurationProcessor.getInstance().getConfiguration().getECR().getPort();
        long seconds = Long.getLong("seconds", 60);
        System.out.println("Gate serving ECRs on port " + port + " for " + seconds + " s, Castles terminal stand-in attached");
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            // Under Robolectric's paused looper, the main thread's queued work runs only when
            // idled, unlike a device where the looper runs by itself, so the loop idles it between
            // polls.
            shadowOf(Looper.getMainLooper()).idle();
            String message = TerminalStandIn.received(100);
            if (message != null) {
                System.out.println("terminal got: " + message);
            }
        }
        service.destroy();
        System.out.println("Gate stopped");
    }

    private static void print(View view) {
        if (view instanceof TextInputLayout) {
            TextInputLayout field = (TextInputLayout) view;
            System.out.println("  " + field.getHint() + ": " + field.getEditText().getText() + (field.getEditText().isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof Spinner) {
            System.out.println("  " + ((Spinner) view).getSelectedItem());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof CompoundButton) {
            System.out.println("  " + ((CompoundButton) view).getText() + ": " + (((CompoundButton) view).isChecked() ? "on" : "off"));
        } else if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        }
    }
}
