/*
 * Stores the RegistrationChecker given at construction and a request wait timeout, which stays 0
 * until setWaitRequestTimeout sets it.
 */
package org.ixvezo.lan_4gate.RegistrationProvider;

public class RegistrationGate {

    private RegistrationChecker m_RegistrationChecker;
    private int m_WaitRequestTimeout;

    public RegistrationGate(RegistrationChecker registrationChecker)
    {
        m_RegistrationChecker = registrationChecker;
    }

    public void setWaitRequestTimeout(int timeout)
    {
        m_WaitRequestTimeout = timeout;
    }
}
