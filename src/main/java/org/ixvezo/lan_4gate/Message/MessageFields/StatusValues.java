/*
 * Integer status codes, which are not contiguous: 4, 5 and 8 to 11 are unassigned. checkStatus
 * judges a status by its sign alone.
 */
package org.ixvezo.lan_4gate.Message.MessageFields;

public class StatusValues {
    public static final int UNKNOWN = 0;
    public static final int SUCCESS = 1;
    public static final int ERROR = 2;
    public static final int DECLINE = 3;
    public static final int IS_ALREADY_REGISTERED = 6;
    public static final int CONNECTION_LIMIT_REACHED = 7;
    public static final int ECR_COMPLIANCE_IS_ALREADY_REGISTERED = 12;

    public static boolean checkStatus(int status) {
        // Check for valid status (only not zero is causing the message error status)
        switch (status)
        {
            // UNKNOWN shares the default branch, so 0 or any negative value yields false, and any
            // positive value yields true, listed or not (for example 5).
            case UNKNOWN:
            default:
                if (status > UNKNOWN)
                    return true;
                return  false;
        }
    }
}
