/*
 * Callback by which one manager hands a parsed message and its bytes to another.
 */
package org.ixvezo.lan_4gate.Managers;

import java.nio.ByteBuffer;

import org.ixvezo.lan_4gate.Message.ParsingResult;

public interface DataAppender {
    void appendData(ParsingResult result, ByteBuffer data);
}
