/*
 * Key names for the two root fields of a message, __class and __object.
 */
package org.ixvezo.lan_4gate.Message.MessageFields;

public class RootFields {
    public static final String CLASS_FIELD = "__class";
    public static final String OBJECT_FIELD = "__object";
}
