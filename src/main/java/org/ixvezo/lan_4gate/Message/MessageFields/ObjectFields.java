/*
 * String keys for fields inside a message object: terminal ID, operation code, ECR number and
 * status, followed by the COMM_ keys (IP, Port, Lnk, Cmd, Dt) for communication messages.
 */
package org.ixvezo.lan_4gate.Message.MessageFields;

public class ObjectFields {
    public static final String CFG_TERMINAL_ID = "CfgTerminalID";
    public static final String OPERATION_CODE = "OperationCode";
    public static final String ECR_NUMBER = "EcrNumber";
    public static final String STATUS = "Status";

    public static final String COMM_IP_ID = "IP";
    public static final String COMM_PORT_ID = "Port";
    public static final String COMM_LINK_ID = "Lnk";
    public static final String COMM_CMD_ID = "Cmd";
    public static final String COMM_DATA_ID = "Dt";
}
