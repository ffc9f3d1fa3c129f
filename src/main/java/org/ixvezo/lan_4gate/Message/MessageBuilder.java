/*
 * Serialises a ParsingResult and a status into the JSON envelope that MessageParser reads: a
 * "__class" string chosen by message type and an "__object" holding the fields. buildMessage adds
 * the class first and the object second, and keeps the text only if both succeed. Within the
 * object only the code decides success, together with the ECR number for non-Communication
 * messages. The other fields are written when they hold a non-default value and left out
 * otherwise.
 */
package org.ixvezo.lan_4gate.Message;

import org.json.JSONException;
import org.json.JSONObject;
import org.ixvezo.lan_4gate.Message.MessageFields.MessageType;
import org.ixvezo.lan_4gate.Message.MessageFields.OperationCodes;
import org.ixvezo.lan_4gate.Message.MessageFields.StatusValues;

public class MessageBuilder {

    /**
     * Returns "" on any failure: unknown type, invalid code, a non-positive EcrNumber on non-Com
     * messages, or a null field. Example: Response, valid code, ecr 1, empty terminal ID, status 2
     * gives
     * {"__class":"IXVEZO::Response","__object":{"OperationCode":code,"EcrNumber":1,"Status":2}}.
     */
    public static String buildMessage(ParsingResult parsingResult, int status) {
        String json_message = "";

        try {
            JSONObject rootJsonObj = new JSONObject();
            if (MessageBuilder.addClassField(parsingResult.type, rootJsonObj)) {
                if (MessageBuilder.addObjectField(parsingResult, status, rootJsonObj)) {
                    json_message = rootJsonObj.toString();
                }
            }
        } catch (Exception e) {

        }

        return json_message;
    }

    private static boolean addClassField(MessageType messageType, JSONObject jsonObject) throws JSONException, NullPointerException {
        boolean res = false;
        String class_field = convertMessageType(messageType);

        if (!class_field.isEmpty()) {
            jsonObject.put("__class", class_field);
            res = true;
        }

        return res;
    }

    /**
     * Inverse of the class-name switch in MessageParser; any type without a case, such as Unknown,
     * yields an empty string.
     */
    private static String convertMessageType(MessageType messageType) {
        String result = "";

        switch (messageType) {
            case Request:
                result = "IXVEZO::Request";
                break;

            case Response:
                result = "IXVEZO::Response";
                break;

            case Communication:
                result = "Com";
                break;

            default:
                break;

        }

        return result;
    }

    private static boolean addObjectField(ParsingResult parsingResult, int status, JSONObject jsonObject) throws JSONException, NullPointerException {
        boolean res = false;
        JSONObject objectJsonObj = new JSONObject();

        // The "__object" key is only added when fillObject reports success, so a failing message
        // never gets a partial object in the root.
        if (MessageBuilder.fillObject(parsingResult, status, objectJsonObj)) {
            jsonObject.put("__object", objectJsonObj);
            res = true;
        }

        return res;
    }

    private static boolean fillObject(ParsingResult parsingResult, int status, JSONObject objectJsonObj) throws JSONException, NullPointerException {
        boolean operationCodeResult;
        // Communication messages use "Cmd" instead of "OperationCode", carry no ECR number or
        // terminal ID, and succeed on a valid command alone.
        if (parsingResult.type == MessageType.Communication) {
            operationCodeResult = MessageBuilder.addCommCmdCode(parsingResult.code, objectJsonObj);
            MessageBuilder.addCommIP(parsingResult.IP, objectJsonObj);
            MessageBuilder.addCommPort(parsingResult.port, objectJsonObj);
            // Lnk is written unconditionally, so a link ID of 0 still appears in the output.
            MessageBuilder.addCommLinkID(parsingResult.linkID, objectJsonObj);
            MessageBuilder.addCommData(parsingResult.commData, objectJsonObj);
        } else {
            // With && the ECR number is not added when the code is invalid; both must pass, so a
            // valid code with ecrNumber 0 fails.
            operationCodeResult = MessageBuilder.addOperationCode(parsingResult.code, objectJsonObj) &&
                    MessageBuilder.addEcrNumber(parsingResult.ecrNumber, objectJsonObj);

            // The terminal ID is optional; its return value is ignored and an empty ID is simply
            // left out.
            MessageBuilder.addCfgTerminalId(parsingResult.CfgTerminalId, objectJsonObj);
        }
        // Status never affects the result: a value StatusValues.checkStatus rejects is just
        // omitted, so the message is still built without a Status field.
        MessageBuilder.addStatus(status, objectJsonObj);

        return operationCodeResult;
    }

    private static boolean addEcrNumber(int ecrNumber, JSONObject objectJsonObj) throws JSONException, NullPointerException {
        boolean result = false;
        if (ecrNumber > 0) {
            objectJsonObj.put("EcrNumber", ecrNumber);
            result = true;
        }

        return result;
    }

    private static boolean addOperationCode(int operationCode, JSONObject objectJsonObj) throws JSONException, NullPointerException {
        boolean result = false;
        if (OperationCodes.checkOperation(operationCode)) {
            objectJsonObj.put("OperationCode", operationCode);
            result = true;
        }

        return result;
    }

    private static boolean addCfgTerminalId(String cfgTerminalId, JSONObject objectJsonObj) throws JSONException, NullPointerException {
        boolean result = false;
        if (!cfgTerminalId.isEmpty()) {
            objectJsonObj.put("CfgTerminalID", cfgTerminalId);
            result = true;
        }

        return result;
    }

    private static boolean addStatus(int status, JSONObject objectJsonObj) throws JSONException, NullPointerException {
        boolean result = false;

        if (StatusValues.checkStatus(status)) {
            objectJsonObj.put("Status", status);
            result = true;
        }

        return result;
    }

    private static boolean addCommCmdCode(int operationCode, JSONObject objectJsonObj) throws JSONException, NullPointerException {
        boolean result = false;
        if (OperationCodes.checkOperation(operationCode)) {
            objectJsonObj.put("Cmd", operationCode);
            result = true;
        }

        return result;
    }

    private static boolean addCommIP(String IP, JSONObject objectJsonObj) throws JSONException, NullPointerException {
        boolean result = false;
        if (!IP.isEmpty()) {
            objectJsonObj.put("IP", IP);
            result = true;
        }

        return result;
    }

    private static boolean addCommPort(int port, JSONObject objectJsonObj) throws JSONException, NullPointerException {
        boolean result = false;
        // Zero and negative ports are left out, matching the 0 that MessageParser stores when Port
        // is absent.
        if (port > 0) {
            objectJsonObj.put("Port", port);
            result = true;
        }

        return result;
    }

    private static void addCommLinkID(int linkID, JSONObject objectJsonObj) throws JSONException, NullPointerException {
        objectJsonObj.put("Lnk", linkID);
    }

    private static boolean addCommData(String dt, JSONObject objectJsonObj) throws JSONException, NullPointerException {
        boolean result = false;
        if (!dt.isEmpty()) {
            objectJsonObj.put("Dt", dt);
            result = true;
        }

        return result;
    }
}
