/*
 * Reply to a stack query. Each stack child in the DBGP namespace becomes one frame, kept in
 * document order in a list that the getter returns directly rather than as a copy.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.intellij.openapi.util.text.StringUtilRt;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;
import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpStackFrame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class StackGetResponse extends DbgpResponse {
  /**
   * The list is only ever appended to, so a second deserialize on the same instance adds frames
   * after the first set.
   */
  private final List<DbgpStackFrame> myStackFrames = new ArrayList<>();

  @Override
  public DbgpInputMessage deserialize(final Element packet) throws IOException {
    super.deserialize(packet);

    List<Element> stackTags = packet.getChildren("stack", DbgpUtil.DBGP_NAMESPACE);
    for (Element stackTag : stackTags) {
      // A missing or unparsable level defaults to 0.
      int level = StringUtilRt.parseInt(stackTag.getAttributeValue("level"), 0);
      String remoteUrl = DbgpUtil.decodeUrl(stackTag.getAttributeValue("filename"));
      // The engine's 1-based line is shifted to 0-based: lineno="12" gives 11, and a missing
      // lineno gives -1.
      int line = StringUtilRt.parseInt(stackTag.getAttributeValue("lineno"), 0) - 1;
      String functionName = stackTag.getAttributeValue("where");
      myStackFrames.add(new DbgpStackFrame(level, remoteUrl, line, functionName));
    }

    return this;
  }

  public List<DbgpStackFrame> getStackFrames() {
    return myStackFrames;
  }

}
