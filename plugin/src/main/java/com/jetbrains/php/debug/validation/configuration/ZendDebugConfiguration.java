/*
 * Turns the Zend Debugger attributes of a parsed XML element into settings, then into validation
 * messages for the server being debugged. parseConfiguration must build the object first, because
 * validate reads myRemoteMode with no null check. validate appends to the caller's list in a fixed
 * order: the loaded-extension info, then a host message, then a deny_hosts error, then the
 * remote-exposure message.
 */
package com.jetbrains.php.debug.validation.configuration;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpInfoValidationMessage;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;

/**
 * Zend Debugger settings read from the extension entry ("enable", "host", "deny_hosts"), checked
 * against the server the IDE debugs.
 */
class ZendDebugConfiguration extends PhpDebugConfiguration {
  /**
   * Set by parseConfiguration and never null after that, because getInstance falls back to NEVER.
   */
  private ExposeRemotely myRemoteMode;
  /**
   * Raw attribute values as read, null when the attribute is absent; myHost is trimmed only for
   * the loopback test.
   */
  private String myHost;
  private String myDenyHosts;

  private enum ExposeRemotely {
    /**
     * Each mode lists every spelling the "enable" value may take, so "1", "always" and "ALWAYS"
     * all give ALWAYS, and "2" gives ALLOWED_HOSTS.
     */
    ALWAYS("always", "always", "1"),
    ALLOWED_HOSTS("allowed hosts only", "allowed_hosts", "2"),
    /**
     * NEVER has no keys, so getInstance reaches it only through its fallback.
     */
    NEVER("never");

    private final String myPresentableName;
    private final String[] myKeys;

    ExposeRemotely(@NotNull String presentableName, String @NotNull ... keys) {
      myPresentableName = presentableName;
      myKeys = keys;
    }

    /**
     * Keys match ignoring case; a missing or unknown value means NEVER.
     */
    static @NotNull ExposeRemotely getInstance(@Nullable String configValue) {
      for (ExposeRemotely mode : values()) {
        for (String key : mode.myKeys) {
          // equalsIgnoreCase returns false for a null argument, so a missing value passes every
          // key and ends at NEVER.
          if (key.equalsIgnoreCase(configValue)) return mode;
        }
      }
      return NEVER;
    }
  }

  static @NotNull ZendDebugConfiguration parseConfiguration(@NotNull Attributes attributes) {
    ZendDebugConfiguration configuration = new ZendDebugConfiguration();
    configuration.myRemoteMode = ExposeRemotely.getInstance(attributes.getValue("enable"));
    configuration.myHost = attributes.getValue("host");
    configuration.myDenyHosts = attributes.getValue("deny_hosts");
    return configuration;
  }

  @Override
  public void validate(@NotNull List<PhpInfoValidationMessage> messages,
                       @Nullable PhpProjectDebugConfiguration.State state,
                       @NotNull String serverHost,
                       @Nullable String remoteAddr) {
    String engineName = PhpDebugUtil.getDebuggerNameById("php.debugger.ZendDebugger");
    messages.add(PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.loaded.debugger.extension", engineName), null));

    // A debugger bound to the loopback address can't be reached from an IDE on another host.
    if (myHost != null && isLocalhost(myHost.trim()) && !isLocalhost(serverHost)) {
      messages.add(PhpInfoValidationMessage.error(PhpBundle.message("php.web.server.validation.zend.debugger.localhost"),
                                                  PhpBundle.message("php.web.server.validation.zend.debugger.localhost.description")));
    }
    else if (StringUtil.isNotEmpty(myHost)) {
      // This is also reached when both the bound host and serverHost are loopback, so a fully
      // local setup only reports the host as info.
      messages.add(PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.zend.debugger.host", myHost), null));
    }

    // Any non-empty deny_hosts value is reported as an error; its contents are not parsed or
    // matched against serverHost.
    if (StringUtil.isNotEmpty(myDenyHosts)) {
      messages.add(PhpInfoValidationMessage.error(PhpBundle.message("php.web.server.validation.zend.debugger.deny.host", myDenyHosts),
                                                  PhpBundle.message("php.web.server.validation.zend.debugger.deny.host.description")));
    }

    // Only NEVER is an error: the debugger then takes no remote sessions.
    String message = PhpBundle.message("php.web.server.validation.zend.expose.remotely", myRemoteMode.myPresentableName);
    // ALLOWED_HOSTS gets the allowed-hosts description because it is neither NEVER nor ALWAYS; for
    // example, enable="2" yields an info message with that text.
    messages.add(myRemoteMode == ExposeRemotely.NEVER
                 ? PhpInfoValidationMessage.error(message, PhpBundle.message("php.web.server.validation.zend.expose.remotely.never.description"))
                 : PhpInfoValidationMessage.info(message, PhpBundle.message(myRemoteMode == ExposeRemotely.ALWAYS
                                                                            ? "php.web.server.validation.zend.expose.remotely.always.description"
                                                                            : "php.web.server.validation.zend.expose.remotely.allowed.hosts.description")));
  }
}
