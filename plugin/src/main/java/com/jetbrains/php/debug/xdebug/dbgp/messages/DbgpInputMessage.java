/*
 * Base for messages read from the debugger's XML packets, plus static helpers that pull common
 * parts out of the root element. Reading starts at deserialize(Document), which by default hands
 * the root element to deserialize(Element). The helpers look children up in the DBGP namespace and
 * turn status and reason attributes into enums.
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
  /** Reads the packet; a message that needs only the root element overrides deserialize(Element) instead. */
  public DbgpInputMessage deserialize(Document packet) throws IOException {
    return deserialize(packet.getRootElement());
  }

  /** Reads the packet's root element; each message overrides this or deserialize(Document). */
  public DbgpInputMessage deserialize(Element packet) throws IOException {
    // This version runs only when a subclass overrode neither method, so reading fails with an
    // IOException naming the class.
    throw new IOException("Cannot read " + getClass().getSimpleName() + " from its root element");
  }

  @Nullable
  protected static DbgpProperty getPropertyChild(@NotNull Document packet) throws IOException {
    // Only the first property child in the DBGP namespace is read, and null is returned when there
    // is none.
    Element child = packet.getRootElement().getChild("property", DbgpUtil.DBGP_NAMESPACE);
    return child != null ? new DbgpProperty(child) : null;
  }

  @Nullable
  protected static DbgpStatus getStatusAttribute(@NotNull Document packet) throws IOException {
    String status = packet.getRootElement().getAttributeValue("status");
    // A missing attribute yields null, but an unrecognized word makes DbgpStatus.deserialize
    // throw.
    return status != null ? DbgpStatus.deserialize(status) : null;
  }

  @Nullable
  protected static DbgpReason getReasonAttribute(@NotNull Document packet) throws IOException {
    String reason = packet.getRootElement().getAttributeValue("reason");
    return reason != null ? DbgpReason.deserialize(reason) : null;
  }

  public static boolean getSuccessAttribute(@NotNull Document packet) throws IOException {
    return DbgpUtil.toBoolean(packet.getRootElement().getAttributeValue("success"));
  }

  protected static boolean getSupportedAttribute(@NotNull Document packet) throws IOException {
    return DbgpUtil.toBoolean(packet.getRootElement().getAttributeValue("supported"));
  }

  @Nullable
  public static String getErrorMessage(@NotNull Document packet) {
    return getErrorMessage(packet, false);
  }

  @Nullable
  public static String getErrorMessage(@NotNull Document packet, boolean checkEmptyNamespace) {
    // Looks for an error child and then its message child. With checkEmptyNamespace set, each
    // lookup retries without a namespace; null is returned if either child is missing.
    Element error = getChild(packet.getRootElement(), "error", checkEmptyNamespace);
    if (error != null) {
      Element message = getChild(error, "message", checkEmptyNamespace);
      if (message != null) {
        return message.getText();
      }
    }
    return null;
  }

  @Nullable
  public static Element getChild(@NotNull Element element, @NotNull String name, boolean checkEmptyNamespace) {
    Element child = element.getChild(name, DbgpUtil.DBGP_NAMESPACE);
    // The namespaced child is preferred; the namespace-free lookup runs only when it is absent and
    // the flag is set.
    return child == null && checkEmptyNamespace ? element.getChild(name) : child;
  }
}
