package org.ixvezo.lan_4gate.UserInterface.Validators;

import android.text.InputFilter;
import android.text.Spanned;

public class IpPortValidator implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Проверка, чтобы ввод был в пределах допустимых значений
        StringBuilder textBuilder = new StringBuilder(dest.toString());
        // Apply the edit to a copy so the range is checked on the resulting text, not only the
        // inserted characters.
        textBuilder.replace(dstart, dend, source.toString());

        int minimumPortValue = 1;
        int maximumPortValue = 65535;

        try {
            String text = textBuilder.toString();
            // Empty text passes so the field can be cleared.
            if (!text.isEmpty()) {
                int value = Integer.parseInt(text);
                // A lone "0" fails here, so input cannot begin with zero.
                if (value < minimumPortValue || value > maximumPortValue) {
                    return ""; // Возвращаем пустую строку, если значение вне допустимого диапазона
                }
            }
        } catch (NumberFormatException e) {
            return ""; // Возвращаем пустую строку, если ввод не является числом
        }

        return null; // Возвращаем null, если ввод корректен
    }
}
