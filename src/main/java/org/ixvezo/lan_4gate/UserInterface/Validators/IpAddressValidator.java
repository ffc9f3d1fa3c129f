package org.ixvezo.lan_4gate.UserInterface.Validators;

import android.text.InputFilter;
import android.text.Spanned;

public class IpAddressValidator implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Apply the edit to a copy so the whole resulting address is checked.
        StringBuilder textBuilder = new StringBuilder(dest.toString());
        textBuilder.replace(dstart, dend, source.subSequence(start, end).toString());

        int maximumPartsCount = 4;
        int maximumPartValue = 255;

        // Empty parts pass, so the address can be typed part by part or cleared.
        String[] parts = textBuilder.toString().split("\\.", -1);
        if (parts.length > maximumPartsCount) {
            return "";
        }
        for (String part : parts) {
            if (!part.isEmpty() && (!part.matches("\\d{1,3}") || Integer.parseInt(part) > maximumPartValue)) {
                return "";
            }
        }

        return null;
    }
}
