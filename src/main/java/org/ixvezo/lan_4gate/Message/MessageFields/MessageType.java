/*
 * Lists the message kinds, with Unknown as the first constant (ordinal 0).
 */
package org.ixvezo.lan_4gate.Message.MessageFields;

/*
LAN-4Gate message types
 */
public enum MessageType {
    Unknown,
    Request,
    Response,
    Communication,
    Notification
}
