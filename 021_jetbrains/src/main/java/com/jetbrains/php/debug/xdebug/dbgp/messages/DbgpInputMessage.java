/*
 * Base for messages read from the debugger engine, each of which fills itself from a parsed XML
 * packet through deserialize. The static helpers read common pieces of the packet's root element:
 * the first property child, the status, reason, success and supported attributes, and the text of
 * an error message. Child lookups use the DBGP namespace, and the error helpers can also fall back
 * to elements with no namespace.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.jetbrains.php.debug.connection.InputMessage;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;
import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpProperty;

import java.io.IOException;

import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DbgpInputMessage implements InputMessage {
  public abstract DbgpInputMessage deserialize(Document packet) throws IOException;

  /**
   * Returns null when the root has no property child in the DBGP namespace; otherwise wraps the
   * first such child in a DbgpProperty.
   */
  @Nullable
  protected static DbgpProperty getPropertyChild(@NotNull final Document packet) throws IOException {
    final Element element = packet.getRootElement().getChild("property", DbgpUtil.DBGP_NAMESPACE);
    if (element != null) {
      return new DbgpProperty(element);
    }
    return null;
  }

  /**
   * A missing status gives null, while a present but unknown value fails with IOException from
   * DbgpStatus.deserialize; getReasonAttribute works the same way with DbgpReason.
   */
  @Nullable
  protected static DbgpStatus getStatusAttribute(@NotNull final Document packet) throws IOException {
    final String status = packet.getRootElement().getAttributeValue("status");
    if (status != null) {
      return DbgpStatus.deserialize(status);
    }
    return null;
  }

  @Nullable
  protected static DbgpReason getReasonAttribute(@NotNull final Document packet) throws IOException {
    final String reason = packet.getRootElement().getAttributeValue("reason");
    if (reason != null) {
      return DbgpReason.deserialize(reason);
    }
    return null;
  }

  public static boolean getSuccessAttribute(@NotNull final Document packet) throws IOException {
    return DbgpUtil.toBoolean(packet.getRootElement().getAttributeValue("success"));
  }

  protected static boolean getSupportedAttribute(@NotNull final Document packet) throws IOException {
    return DbgpUtil.toBoolean(packet.getRootElement().getAttributeValue("supported"));
  }

  @Nullable
  public static String getErrorMessage(@NotNull final Document packet) {
    return getErrorMessage(packet, false);
  }

  /**
   * Reads the text of the message element inside the root's error element, and returns null if
   * either element is absent. The one-argument form searches the DBGP namespace only.
   */
  @Nullable
  public static String getErrorMessage(@NotNull final Document packet, final boolean checkEmptyNamespace) {
    final Element errorTag = getChild(packet.getRootElement(), "error", checkEmptyNamespace);
    if (errorTag != null) {
      final Element messageTag = getChild(errorTag, "message", checkEmptyNamespace);
      if (messageTag != null) {
        return messageTag.getText();
      }
    }
    return null;
  }

  @Nullable
  public static Element getChild(@NotNull final Element element, @NotNull final String name, final boolean checkEmptyNamespace) {
    Element errorTag = element.getChild(name, DbgpUtil.DBGP_NAMESPACE);
    // With checkEmptyNamespace set, a child with no namespace is accepted when no DBGP-namespace
    // child is found.
    if (errorTag == null && checkEmptyNamespace) {
      errorTag = element.getChild(name);
    }
    return errorTag;
  }
}
