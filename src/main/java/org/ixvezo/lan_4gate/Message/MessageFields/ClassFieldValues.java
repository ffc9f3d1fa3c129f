/*
 * Shared string constants for message class values: a request class name, a response class name
 * and a short communication tag.
 */
package org.ixvezo.lan_4gate.Message.MessageFields;

/*
Class field values/constants
 */
public class ClassFieldValues {
    public static final String REQUEST_VALUE = "IXVEZO::Request";
    public static final String RESPONSE_VALUE = "IXVEZO::Response";
    public static final String COMM_VALUE = "Com";
}
