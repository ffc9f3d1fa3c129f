/*
 * Hosts the configuration screen: three fragments for the ECR, terminal and service settings,
 * shown as tabs in a ViewPager, plus a save button. onCreate registers the fragments, wires the
 * views, then loads the stored configuration through the ConfigurationProcessor singleton and
 * hands each section to its fragment. On save, each fragment reads its widgets back into its
 * section, the sections are placed into m_Configuration, and the processor is given that object
 * and asked to save it. m_Configuration is the one object shared by the load path and the save
 * path.
 */
package org.ixvezo.lan_4gate.UserInterface;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.ixvezo.lan_4gate.Configuration.Configuration;
import org.ixvezo.lan_4gate.Configuration.ConfigurationProcessor;
import org.ixvezo.lan_4gate.R;
import org.ixvezo.lan_4gate.UserInterface.ConfigurationFragments.ECRFragment;
import org.ixvezo.lan_4gate.UserInterface.ConfigurationFragments.ServiceFragment;
import org.ixvezo.lan_4gate.UserInterface.ConfigurationFragments.TerminalFragment;
import org.ixvezo.lan_4gate.UserInterface.ConfigurationFragments.ViewPagerAdapter;

public class ConfigurationActivity extends AppCompatActivity
{

    // Member fields
    private Configuration m_Configuration;
    /**
     * The fragments are created together with the activity, so readConfiguration can hand them
     * settings before their views exist. Each fragment shows those values once its widgets are
     * found.
     */
    private ECRFragment m_EcrFragment = new ECRFragment();
    private TerminalFragment m_TerminalFragment = new TerminalFragment();
    private ServiceFragment m_ServiceFragment = new ServiceFragment();
    private Button m_ButtonSave;

    // Methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Activity layout
        setContentView(R.layout.activity_configuration);

        addFragments();
        getViews();
        readConfiguration();
    }

    private void getViews()
    {
        // The null check keeps the click listener from being attached a second time if getViews
        // runs again.
        if (m_ButtonSave == null)
        {
            m_ButtonSave = findViewById(R.id.buttonSaveConfig);
            final Context context = this;

            m_ButtonSave.setOnClickListener(new View.OnClickListener() {
                // On each click, checkConfiguration supplies an empty Configuration if the read at
                // startup failed. Then every fragment's getConfiguration parses its widgets, so a
                // numeric field holding empty or non-numeric text makes Integer.parseInt throw
                // inside this handler.
                @Override
                public void onClick(View v) {
                    // Check configuration
                    checkConfiguration();

                    // Update configuration
                    m_Configuration.setECR(m_EcrFragment.getConfiguration());
                    m_Configuration.setTerminal(m_TerminalFragment.getConfiguration());
                    m_Configuration.setService(m_ServiceFragment.getConfiguration());

                    // The processor receives the merged configuration before saveConfig is called
                    // with the activity as context.
                    ConfigurationProcessor.getInstance().setConfiguration(m_Configuration);
                    ConfigurationProcessor.getInstance().saveConfig(context);
                }
            });
        }

        // Set version text
        TextView versionText = findViewById(R.id.VersionTextView);
        // The package's versionName is appended, after a space, to the label's existing layout
        // text. If the package lookup fails, the label keeps its original text and the stack trace
        // is printed.
        if (versionText != null)
        {
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;
                versionText.setText(versionText.getText() + " " + version);
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

    }

    private void readConfiguration()
    {
        // When the read fails, m_Configuration stays null and the fragments receive nothing. Each
        // fragment then displays defaults created by its own checkConfig.
        if (ConfigurationProcessor.getInstance().readConfig(this))
        {
            m_Configuration = ConfigurationProcessor.getInstance().getConfiguration();

            m_EcrFragment.setConfiguration(m_Configuration.getECR());
            m_TerminalFragment.setConfiguration(m_Configuration.getTerminal());
            m_ServiceFragment.setConfiguration(m_Configuration.getService());
        }
        else
        {
            Toast.makeText(this, "LAN-4Gate: Unable to read configuration", Toast.LENGTH_LONG).show();
        }
    }

    private void addFragments()
    {
        // Find activity tab layout
        TabLayout tabLayout = findViewById(R.id.ConfigurationTabLayout);
        ViewPager pager = findViewById(R.id.ConfigurationPager);
        // Both widgets must be present. Otherwise no adapter is set, the fragments never get
        // attached, and a toast reports the problem.
        if ((tabLayout != null) && (pager != null))
        {
            // Setting up a ViewPager
            ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), R.id.ConfigurationPager);

            // Add fragments with their tab names
            adapter.addFragment(m_EcrFragment, getString(R.string.ecr_fragment_name));
            // Tabs appear in the order the fragments are added: ECR, terminal, service.
            adapter.addFragment(m_TerminalFragment, getString(R.string.terminal_fragment_name));
            adapter.addFragment(m_ServiceFragment, getString(R.string.service_fragment_name));

            pager.setAdapter(adapter);

            // setupWithViewPager builds the tabs from the pager's adapter and keeps tab selection
            // and page in step.
            tabLayout.setupWithViewPager(pager);
        }
        else
        {
            Toast.makeText(this, "LAN-4Gate: Unable to create configuration window.", Toast.LENGTH_LONG).show();
        }
    }

    private void checkConfiguration()
    {
        // Creates an empty Configuration when none was read, so the save handler always has an
        // object to fill.
        if (m_Configuration == null)
            m_Configuration = new Configuration();
    }
}
