/*
 * Unit tests for MessageParser and MessageBuilder on the JSON envelope of a __class name and an
 * __object body, built by Gate.message. The parser must map the request, response and Com classes
 * to their types, read Cmd instead of OperationCode for Com, and fail on anything else. The
 * builder must turn a ParsingResult plus a status into exactly the expected text, or into an empty
 * string when a required field is zero or the type is Unknown.
 */
package org.ixvezo.lan_4gate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.ixvezo.lan_4gate.Message.MessageBuilder;
import org.ixvezo.lan_4gate.Message.MessageFields.MessageType;
import org.ixvezo.lan_4gate.Message.MessageParser;
import org.ixvezo.lan_4gate.Message.ParsingResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    private static final String REQUEST = "IXVEZO::Request";
    private static final String RESPONSE = "IXVEZO::Response";

    /**
     * Sets only the fields that every built message needs; the others keep their defaults, which
     * the builder is expected to leave out.
     */
    private static ParsingResult result(MessageType type, int code, int ecrNumber) {
        ParsingResult result = new ParsingResult();
        result.type = type;
        result.code = code;
        result.ecrNumber = ecrNumber;
        return result;
    }

    @Test
    public void parserNeedsKnownClassObjectAndNonZeroCode() throws Exception {
        ParsingResult request = MessageParser.parse(Gate.message(REQUEST, "OperationCode", 1, "EcrNumber", 2, "CfgTerminalID", "T1"));
        assertTrue(request.parsingSuccessed);
        assertEquals(MessageType.Request, request.type);
        assertEquals(1, request.code);
        assertEquals(2, request.ecrNumber);
        assertEquals("T1", request.CfgTerminalId);
        assertEquals(MessageType.Response, MessageParser.parse(Gate.message(RESPONSE, "OperationCode", 1)).type);
        // EcrNumber is optional for the parser.
        assertTrue(MessageParser.parse(Gate.message(REQUEST, "OperationCode", 1)).parsingSuccessed);

        // Four rejections: text that is not JSON, an unknown __class, a missing __object, and an
        // OperationCode of 0.
        assertFalse(MessageParser.parse("not json").parsingSuccessed);
        assertFalse(MessageParser.parse(Gate.message("Other", "OperationCode", 1)).parsingSuccessed);
        assertFalse(MessageParser.parse("{\"__class\":\"" + REQUEST + "\"}").parsingSuccessed);
        assertFalse(MessageParser.parse(Gate.message(REQUEST, "OperationCode", 0, "EcrNumber", 1)).parsingSuccessed);
    }

    @Test
    public void parserReadsComFieldsWithCmdAsCode() throws Exception {
        ParsingResult com = MessageParser.parse(Gate.message("Com", "Cmd", 3, "Lnk", 7, "IP", "127.0.0.1", "Port", 443, "Dt", "eA=="));
        assertTrue(com.parsingSuccessed);
        assertEquals(MessageType.Communication, com.type);
        assertEquals(3, com.code);
        assertEquals(7, com.linkID);
        assertEquals("127.0.0.1", com.IP);
        assertEquals(443, com.port);
        assertEquals("eA==", com.commData);
        // A Com message without Cmd fails even though it has an OperationCode.
        assertFalse(MessageParser.parse(Gate.message("Com", "OperationCode", 3)).parsingSuccessed);
    }

    @Test
    public void builderNeedsCodeAndEcrNumberAndLeavesOutEmptyFields() throws Exception {
        // Strings are compared exactly, so the builder's field order must match the order given to
        // Gate.message: OperationCode, EcrNumber, CfgTerminalID, then Status.
        assertEquals(Gate.message(RESPONSE, "OperationCode", 1, "EcrNumber", 2, "Status", 2),
                MessageBuilder.buildMessage(result(MessageType.Response, 1, 2), 2));
        // A status of 0 is left out of the message.
        assertEquals(Gate.message(RESPONSE, "OperationCode", 1, "EcrNumber", 2),
                MessageBuilder.buildMessage(result(MessageType.Response, 1, 2), 0));
        ParsingResult withTerminal = result(MessageType.Request, 800, 1);
        withTerminal.CfgTerminalId = "T1";
        assertEquals(Gate.message(REQUEST, "OperationCode", 800, "EcrNumber", 1, "CfgTerminalID", "T1", "Status", 1),
                MessageBuilder.buildMessage(withTerminal, 1));

        // An EcrNumber of 0, an OperationCode of 0, or type Unknown each yield an empty string
        // instead of a message.
        assertEquals("", MessageBuilder.buildMessage(result(MessageType.Response, 1, 0), 1));
        assertEquals("", MessageBuilder.buildMessage(result(MessageType.Response, 0, 1), 1));
        assertEquals("", MessageBuilder.buildMessage(result(MessageType.Unknown, 1, 1), 1));
    }

    @Test
    public void builderWritesComFieldsAndAlwaysTheLink() throws Exception {
        // Lnk is written even when it is 0, unlike EcrNumber in requests and responses.
        assertEquals(Gate.message("Com", "Cmd", 2, "Lnk", 0, "Status", 1),
                MessageBuilder.buildMessage(result(MessageType.Communication, 2, 0), 1));
        ParsingResult open = result(MessageType.Communication, 1, 0);
        open.IP = "127.0.0.1";
        open.port = 443;
        open.linkID = 5;
        open.commData = "eA==";
        // With IP, Port and Dt set, the order is Cmd, IP, Port, Lnk, Dt, and a status of 0 is left
        // out.
        assertEquals(Gate.message("Com", "Cmd", 1, "IP", "127.0.0.1", "Port", 443, "Lnk", 5, "Dt", "eA=="),
                MessageBuilder.buildMessage(open, 0));
        // A Com result with Cmd 0 builds nothing.
        assertEquals("", MessageBuilder.buildMessage(result(MessageType.Communication, 0, 0), 1));
    }
}
