package org.ixvezo.lan_4gate.RegistrationProvider;

import org.ixvezo.lan_4gate.Message.ParsingResult;

/**
 * checkRegistration gives one RegistrationDecision per request; the boolean methods each answer a
 * single question about the request or the count.
 */
public interface RegistrationChecker {

    /**
    * Check internal registration counter
     *
     * @return - true/false
    */
    boolean checkRegistrationCount();

    /**
    * Check registration request
     *
     * @param request - request to check
     * @return - true - can be registered; false - unable to process registration
    */
    boolean canBeRegistered(ParsingResult request);

    /**
     * Check for already registered connection for ECR/Terminal pair
     *
     * @param request - request to check
     * @return - true - already registered; false - not registered
     */
    boolean isAlreadyRegistered(ParsingResult request);

    /**
    * Set max connection limit
     *
     * @param maxRegistrationCount - max registration count
    */
    void setMaxRegistrationCount(int maxRegistrationCount);

    /**
    * Check registration request and decide either connection
    * may be registered or not
     *
     * @param request - request to check
     * @return - registration decision
    */
    RegistrationDecision checkRegistration(ParsingResult request);
}
