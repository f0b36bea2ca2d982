/*
 * Parses a stack_get reply into a list of stack frames, one for each stack child element in the
 * DBGP namespace, kept in document order.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;
import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpStackFrame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class StackGetResponse extends DbgpResponse {
  /**
   * Filled by deserialize and returned as is by getStackFrames.
   */
  private final List<DbgpStackFrame> myStackFrames = new ArrayList<DbgpStackFrame>();

  @Override
  public DbgpInputMessage deserialize(final Document packet) throws IOException {
    super.deserialize(packet);

    for (final Object o : packet.getRootElement().getChildren("stack", DbgpUtil.DBGP_NAMESPACE)) {
      final Element frameElement = (Element) o;
      final int level = DbgpUtil.toInt(frameElement.getAttributeValue("level"));
      // The filename attribute is URL-decoded before it is stored as the remote URL.
      final String remoteUrl = DbgpUtil.decodeUrl(frameElement.getAttributeValue("filename"));
      final int line = DbgpUtil.toInt(frameElement.getAttributeValue("lineno")) - 1;
      final String functionName = frameElement.getAttributeValue("where");
      myStackFrames.add(new DbgpStackFrame(level, remoteUrl, line, functionName));
    }
    return this;
  }

  public List<DbgpStackFrame> getStackFrames() {
    return myStackFrames;
  }
}
