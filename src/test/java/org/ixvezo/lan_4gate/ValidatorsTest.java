/*
 * Drives the port and address filters directly with an edit of existing field text, counting a
 * null result as acceptance, under Robolectric because SpannedString and InputFilter are Android
 * classes.
 */
package org.ixvezo.lan_4gate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputFilter;
import android.text.SpannedString;

import org.ixvezo.lan_4gate.UserInterface.Validators.IpAddressValidator;
import org.ixvezo.lan_4gate.UserInterface.Validators.IpPortValidator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValidatorsTest {

    /**
     * Whether the filter lets typed text replace the given range of the field's text.
     */
    private static boolean accepts(InputFilter filter, String text, int from, int to, String typed) {
        // Android's InputFilter returns null to keep the typed text as it is and a replacement
        // otherwise, so null is taken as acceptance.
        return filter.filter(typed, 0, typed.length(), new SpannedString(text), from, to) == null;
    }

    private static boolean accepts(InputFilter filter, String text, String typed) {
        // An empty range at the end of the text, so the typed text is appended.
        return accepts(filter, text, text.length(), text.length(), typed);
    }

    @Test
    public void portMustBeANumberFrom1To65535() {
        InputFilter port = new IpPortValidator();
        assertTrue(accepts(port, "", "1"));
        assertTrue(accepts(port, "6553", "5"));
        assertTrue(accepts(port, "5", 0, 1, ""));
        // 6553 plus 6 gives 65536, one past the highest port.
        assertFalse(accepts(port, "6553", "6"));
        assertFalse(accepts(port, "", "0"));
        assertFalse(accepts(port, "12", "a"));
        // Typing 9 in front of 20500 gives 920500.
        assertFalse(accepts(port, "20500", 0, 0, "9"));
    }

    @Test
    public void ipMustBeOrBecomeFourPartsFrom0To255() {
        InputFilter ip = new IpAddressValidator();
        assertTrue(accepts(ip, "", "1"));
        assertTrue(accepts(ip, "192.168.1.", "255"));
        assertTrue(accepts(ip, "10.", "."));
        assertTrue(accepts(ip, "10.0.0.1", 0, 8, ""));
        assertFalse(accepts(ip, "1.2.3.4", "."));
        // 10.25 plus 6 gives 10.256, whose second part is over 255.
        assertFalse(accepts(ip, "10.25", "6"));
        assertFalse(accepts(ip, "10.000", "1"));
        assertFalse(accepts(ip, "10", "-"));
        assertFalse(accepts(ip, "10.1", "a"));
        assertFalse(accepts(ip, "10.0.0.1", 2, 2, "99"));
    }
}
