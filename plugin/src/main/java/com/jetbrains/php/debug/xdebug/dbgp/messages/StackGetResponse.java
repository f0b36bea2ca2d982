/*
 * Parses a DBGp stack reply into stack frames. After the base response fields are read, each
 * "stack" child of the root in the DBGp namespace becomes one frame, kept in document order.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.intellij.openapi.util.text.StringUtilRt;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;
import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpStackFrame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class StackGetResponse extends DbgpResponse {
  private final List<DbgpStackFrame> myStackFrames = new ArrayList<DbgpStackFrame>();

  @Override
  public DbgpInputMessage deserialize(Document packet) throws IOException {
    super.deserialize(packet);
    for (Object o : packet.getRootElement().getChildren("stack", DbgpUtil.DBGP_NAMESPACE)) {
      Element frameElement = (Element)o;
      // A missing or non-numeric level attribute gives level 0.
      int level = StringUtilRt.parseInt(frameElement.getAttributeValue("level"), 0);
      String remoteUrl = DbgpUtil.decodeUrl(frameElement.getAttributeValue("filename"));
      // The packet gives 1-based line numbers and frames store them 0-based, so lineno="12"
      // becomes 11. A missing or invalid value parses as 0 and becomes -1.
      int line = StringUtilRt.parseInt(frameElement.getAttributeValue("lineno"), 0) - 1;
      // JDOM returns null for a missing attribute, so the function name may be null.
      String functionName = frameElement.getAttributeValue("where");
      myStackFrames.add(new DbgpStackFrame(level, remoteUrl, line, functionName));
    }
    return this;
  }

  public List<DbgpStackFrame> getStackFrames() {
    return myStackFrames;
  }
}
