/*
 * Turns a JSON string into a ParsingResult, the reverse of MessageBuilder. parse first maps
 * "__class" to a message type and then reads "__object". The order matters because the type
 * decides whether the code comes from "Cmd" or "OperationCode" and whether the Communication
 * fields are read. Success needs a known class, an "__object" and a non-zero code; every other
 * field falls back to 0 or an empty string when missing and never causes failure.
 */
package org.ixvezo.lan_4gate.Message;

import org.json.JSONException;
import org.json.JSONObject;
import org.ixvezo.lan_4gate.Message.MessageFields.MessageType;

public class MessageParser {

    public static ParsingResult parse(String message) {
        ParsingResult result = new ParsingResult();

        try {
            JSONObject rootJsonObj = new JSONObject(message);
            // && short-circuits, so an unknown class leaves the type as Unknown and no object
            // fields are read.
            result.parsingSuccessed =
                    MessageParser.getMessageClass(rootJsonObj, result) &&
                    MessageParser.parseObject(rootJsonObj, result);

        } catch (JSONException e) {
            result.parsingSuccessed = false;
        }

        return result;
    }

    private static boolean getMessageClass(JSONObject jsonObject, ParsingResult parsingResult) throws JSONException {
        boolean result = false;

        // optString returns an empty string when the key is missing, so a message without
        // "__class" fails here.
        String messageClass = jsonObject.optString("__class");
        if (messageClass != null && !messageClass.isEmpty()) {
            result = true;

            switch (messageClass) {
                case "IXVEZO::Request":
                    parsingResult.type = MessageType.Request;
                    break;

                case "IXVEZO::Response":
                    parsingResult.type = MessageType.Response;
                    break;

                case "Com":
                    parsingResult.type = MessageType.Communication;
                    break;

                default:
                    result = false;
                    break;
            }
        }

        return result;
    }

    private static boolean parseObject(JSONObject rootJsonObj, ParsingResult parsingResult) {
        boolean result = false;

        JSONObject objectJsonObj = rootJsonObj.optJSONObject("__object");
        if (objectJsonObj != null) {
            // Only the code decides success; the ECR number and terminal ID are stored but their
            // return values are ignored.
            result = MessageParser.getOperationCode(objectJsonObj, parsingResult);
            MessageParser.getEcrNumber(objectJsonObj, parsingResult);
            MessageParser.getCfgTerminalId(objectJsonObj, parsingResult);
            if (parsingResult.type == MessageType.Communication) {
                MessageParser.getCommLinkID(objectJsonObj, parsingResult);
                MessageParser.getCommIP(objectJsonObj, parsingResult);
                MessageParser.getCommPort(objectJsonObj, parsingResult);
                MessageParser.getCommData(objectJsonObj, parsingResult);
            }
        }

        return result;
    }

    private static boolean getOperationCode(JSONObject objectJsonObj, ParsingResult parsingResult) {
        String codeField = "OperationCode";
        if (parsingResult.type == MessageType.Communication) {
            codeField = "Cmd";
        }

        int defaultValue = 0;
        // Example: {"__class":"Com","__object":{"Cmd":5}} reads Cmd and stores 5, which succeeds;
        // a missing or zero code field stores 0 and fails, so 0 can never be a valid code.
        parsingResult.code = objectJsonObj.optInt(codeField, defaultValue);
        return parsingResult.code != defaultValue;
    }

    private static boolean getEcrNumber(JSONObject objectJsonObj, ParsingResult parsingResult) {
        int defaultValue = 0;
        parsingResult.ecrNumber = objectJsonObj.optInt("EcrNumber", defaultValue);
        return parsingResult.ecrNumber != defaultValue;
    }

    private static boolean getCfgTerminalId(JSONObject objectJsonObj, ParsingResult parsingResult) {
        parsingResult.CfgTerminalId = objectJsonObj.optString("CfgTerminalID");
        return !parsingResult.CfgTerminalId.isEmpty();
    }

    private static void getCommLinkID(JSONObject objectJsonObj, ParsingResult parsingResult) {
        // A missing Lnk yields 0, the same value MessageBuilder writes for it.
        parsingResult.linkID = objectJsonObj.optInt("Lnk");
    }

    private static void getCommIP(JSONObject objectJsonObj, ParsingResult parsingResult) {
        parsingResult.IP = objectJsonObj.optString("IP");
    }

    private static void getCommPort(JSONObject objectJsonObj, ParsingResult parsingResult) {
        parsingResult.port = objectJsonObj.optInt("Port");
    }

    private static void getCommData(JSONObject objectJsonObj, ParsingResult parsingResult) {
        parsingResult.commData = objectJsonObj.optString("Dt");
    }
}
