/*
 * Command codes 1 to 4 for opening, closing, exchanging data on and checking a connection.
 */
package org.ixvezo.lan_4gate.Message.MessageFields;

public class CommunicationCommandCodes {

    public static final int OPEN_CONNECTION = 1;
    public static final int CLOSE_CONNECTION = 2;
    public static final int DATA_EXCHANGE = 3;
    public static final int CHECK_STATUS = 4;

}
