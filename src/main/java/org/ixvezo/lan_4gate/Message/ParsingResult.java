/*
 * Mutable holder for one parsed message or one to be built; the zero, empty-string and Unknown
 * defaults mark fields that were absent.
 */
package org.ixvezo.lan_4gate.Message;

import org.ixvezo.lan_4gate.Message.MessageFields.MessageType;

public final class ParsingResult {
    public int linkID = 0;
    public String commData = "";
    public String IP = "";
    public int port = 0;

    public boolean parsingSuccessed = false;
    public int code = 0;
    public int ecrNumber = 0;
    public String CfgTerminalId = "";
    public MessageType type = MessageType.Unknown;
}
