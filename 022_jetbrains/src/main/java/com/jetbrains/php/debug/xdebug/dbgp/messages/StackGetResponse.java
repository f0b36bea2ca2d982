/*
 * Parses a stack_get reply into one DbgpStackFrame per stack child, in document order, after the
 * base response fields are read. Each call to deserialize appends to the same list, and
 * getStackFrames returns that list itself rather than a copy.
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
  private final List<DbgpStackFrame> myStackFrames = new ArrayList<>();

  @Override
  public DbgpInputMessage deserialize(Document doc) throws IOException {
    super.deserialize(doc);

    for (Object child : doc.getRootElement().getChildren("stack", DbgpUtil.DBGP_NAMESPACE)) {
      Element stack = (Element) child;

      int level = StringUtilRt.parseInt(stack.getAttributeValue("level"), 0);
      String remoteUrl = DbgpUtil.decodeUrl(stack.getAttributeValue("filename"));
      // The sent line number is shifted down by one, so lineno 12 becomes 11, and a missing or bad
      // value becomes -1.
      int line = StringUtilRt.parseInt(stack.getAttributeValue("lineno"), 0) - 1;
      String fullName = stack.getAttributeValue("where");

      myStackFrames.add(new DbgpStackFrame(level, remoteUrl, line, fullName));
    }

    return this;
  }

  public List<DbgpStackFrame> getStackFrames() {
    return myStackFrames;
  }
}
