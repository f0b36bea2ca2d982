/*
 * Incoming notification for a stop in execution, giving the file from the root element and the
 * current line from its line children.
 */
package com.jetbrains.php.debug.phpdbg.messages.notifications;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.StringUtilRt;
import com.jetbrains.php.debug.phpdbg.messages.PhpdbgInputMessage;
import com.jetbrains.php.debug.phpdbg.messages.PhpdbgMessages;

import java.io.IOException;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class PhpdbgExecutionBreakNotification extends PhpdbgInputMessage {
  private String myFile;
  private int myLine;

  @Override
  public PhpdbgInputMessage deserialize(final Document packet) throws IOException {
    // A missing file attribute becomes an empty string, never null.
    myFile = StringUtil.notNullize(packet.getRootElement().getAttributeValue(PhpdbgMessages.ATTR_FILE));

    final List<Element> lines = packet.getRootElement().getChildren(PhpdbgMessages.LINE);
    for (Element line : lines) {
      final boolean isCurrentLine = StringUtil.equals(line.getAttributeValue(PhpdbgMessages.CURRENT), PhpdbgMessages.CURRENT);
      
      if (isCurrentLine) {
        // Every line child is checked and the last one marked current wins; with no current child,
        // or a non-numeric line value, the line stays or becomes 0.
        myLine = StringUtilRt.parseInt(line.getAttributeValue(PhpdbgMessages.LINE), 0);
      }
    }
    
    return this;
  }

  public String getFile() {
    return myFile;
  }

  public int getLine() {
    return myLine;
  }
}
