/*
 * Checked exception carrying a message; the terminal worker loop catches it and keeps running.
 */
package org.ixvezo.lan_4gate.Managers.TerminalManager;

public class TooManyTerminalsException extends Exception {
    public TooManyTerminalsException(String errorMessage) {
        super(errorMessage);
    }
}
