/*
 * Turns the attributes of one parsed debugger element into a debugger configuration and gives
 * subclasses shared helpers for building validation text. The static parse method reads the name
 * attribute and passes the same attributes to the Xdebug or Zend Debugger parser. Each resulting
 * subclass implements validate, which appends its findings to a caller-supplied message list. The
 * helpers build descriptions from a message or bundle key plus an optional documentation link, and
 * check whether a host is a loopback name.
 */
package com.jetbrains.php.debug.validation.configuration;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpInfoValidationMessage;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;
import org.xml.sax.Attributes;

public abstract class PhpDebugConfiguration {

  protected static final String REQ_MODE = "req";
  protected static final String JIT_MODE = "jit";

  @Nullable
  public static PhpDebugConfiguration parse(@NotNull Attributes attributes) {
    String name = attributes.getValue("name");
    // The match ignores case, so "XDEBUG" and "xdebug" both select the Xdebug parser; a name
    // matching neither branch makes parse return null.
    if (StringUtil.equalsIgnoreCase(name, "xdebug")) {
      return XdebugConfiguration.parseConfiguration(attributes);
    }
    else if (StringUtil.equalsIgnoreCase(name, "Zend Debugger")) return ZendDebugConfiguration.parseConfiguration(attributes);
    return null;
  }

  public abstract void validate(@NotNull List<PhpInfoValidationMessage> messages,
                                @Nullable PhpProjectDebugConfiguration.State state,
                                @NotNull String serverHost,
                                @Nullable String remoteAddr);

  @NotNull
  protected static String getDescriptionByMessage(@NotNull String message, @Nullable String documentationUrl) {
    // A null or empty URL returns the message unchanged; otherwise the documentation reference is
    // appended after an HTML line break, giving "msg<br>" plus the bundle text for the link.
    return StringUtil.isEmpty(documentationUrl) ? message : message +"<br>" + getDocumentation(documentationUrl);
  }

  @NotNull
  protected static String getDescription(@PropertyKey(resourceBundle = "messages.PhpBundle") @NotNull String messageKey,
                                         @Nullable String documentationUrl) {
    return getDescriptionByMessage(PhpBundle.message(messageKey), documentationUrl);
  }

  @NotNull
  protected static String getDocumentation(@NotNull String documentationUrl) {
    return PhpBundle.message("php.web.server.validation.reference.to.documentation", documentationUrl);
  }

  protected static boolean isLocalhost(@Nullable String host) {
    // Only these two exact, case-sensitive strings count, so "LOCALHOST" or "::1" is treated as a
    // non-local host.
    return "localhost".equals(host) || "127.0.0.1".equals(host);
  }
}
