/*
 * Result values that RegistrationChecker.checkRegistration returns for a registration request.
 */
package org.ixvezo.lan_4gate.RegistrationProvider;

public enum RegistrationDecision {
    CanBeRegistered,
    ConnectionLimitReached,
    IsAlreadyRegistered,
    ECRCoplianceIsAlredyRegistered,
    RegistrationError
}
