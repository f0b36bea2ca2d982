/*
 * Shared parsing for phpdbg XML replies. deserialize reads the request id and a severity-based
 * status from the root. Subclasses call it first, then read their own attributes and may overwrite
 * myStatus. A reply counts as successful for any status other than -1.
 */
package com.jetbrains.php.debug.phpdbg.messages.requests;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.StringUtilRt;
import com.jetbrains.php.debug.connection.Response;
import com.jetbrains.php.debug.phpdbg.messages.PhpdbgInputMessage;

import java.io.IOException;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.Nullable;

public abstract class PhpdbgResponse extends PhpdbgInputMessage implements Response {
  protected int myRequestId;
  protected int myStatus;

  @Nullable
  private static String getRequestId(Document packet) {
    String id = packet.getRootElement().getAttributeValue("req");
    if (id == null) {
      final List<Element> children = packet.getRootElement().getChildren();
      for (Element child : children) {
        id = child.getAttributeValue("req");
        if (StringUtil.isNotEmpty(id)) {
          return id;
        }
      }
    }

    return id;
  }

  @Override
  public PhpdbgResponse deserialize(Document packet) throws IOException {
    // A missing or non-numeric id becomes 0, the same value a request has when no id was assigned.
    myRequestId = StringUtilRt.parseInt(getRequestId(packet), 0);

    final String status = packet.getRootElement().getAttributeValue("severity");
    // Only severity error counts as failure; a missing severity counts as success.
    myStatus = StringUtil.equals(status, "error") ? -1 : 1;
    return this;
  }

  @Override
  public final int getRequestId() {
    return myRequestId;
  }

  public final int getStatus() {
    return myStatus;
  }

  @Override
  public boolean isSuccessResponse() {
    return myStatus != -1;
  }
}
