/*
 * Integer operation codes grouped in numeric ranges: 0 for no operation, 1 and 2 for sales, the
 * 200s for pre-authorization, the 400s for voids, the 500s for refunds and 800 to 816 for service,
 * print and report functions. checkOperation judges a code by its sign alone.
 */
package org.ixvezo.lan_4gate.Message.MessageFields;

public final class OperationCodes {
    public static final int NO_OPERATION = 0;
    public static final int SALE = 1;
    public static final int MOTO = 2;
    public static final int PRE_AUTH = 200;
    public static final int SALES_COMPLETION = 201;
    public static final int VOID = 400;
    public static final int VOID_PARTIAL_SALE = 401;
    public static final int VOID_PRE_AUTH = 402;
    public static final int REFUND = 500;
    public static final int REFUND_WITHOUT_RRN = 501;
    public static final int REGISTRATION = 800;
    public static final int TEST_COMMUNICATION = 801;
    public static final int TEST = 802;
    public static final int PRINT_LAST_RECEIPT = 803;
    public static final int GET_LAST_OPERATION = 804;
    public static final int PRINT_RECEIPT_COPY = 805;
    public static final int PRINT_DETAIL_REPORT = 806;
    public static final int PRINT_SUMMARY_REPORT = 807;
    public static final int SETTLEMENT = 808;
    public static final int KEY_DOWNLOAD = 809;
    public static final int INITIALIZATION = 810;
    public static final int UPDATE_SW = 811;
    public static final int PRINT_COMMS_INFO = 812;
    public static final int PRINT_SOFT_INFO = 813;
    public static final int FINALIZE_TRANSACTION = 814;
    public static final int GET_CURRENT_PRINTER = 815;
    public static final int SET_CURRENT_PRINTER = 816;

    /**
     * Returns true for any positive code, whether or not it matches a constant above, because the
     * list of constants is never consulted.
     */
    public static boolean checkOperation(int operationCode) {
        // Check for valid operation code (only not zero is causing the message error status)
        switch (operationCode)
        {
            // NO_OPERATION falls through to default, so only the sign decides: 801 or an unlisted
            // 9999 give true, while 0 and -5 give false.
            case NO_OPERATION:

            default:
                if (operationCode > NO_OPERATION)
                    return true;
                return  false;
        }
    }
}
