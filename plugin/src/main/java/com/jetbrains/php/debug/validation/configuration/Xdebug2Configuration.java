/*
 * Validates Xdebug 2 settings read from a server and reports problems as info or error messages.
 * It builds on XdebugConfiguration, passing the shared fields to its constructor and overriding
 * the host, port, connect-back and log hooks so that their messages point at the xdebug.remote_*
 * settings and their documentation anchors. validate first runs the inherited checks, then appends
 * to the same list, in this order, a remote-enable error, an autostart notice, a message for the
 * remote mode, and a protocol error for old versions. Callers read the list in the order messages
 * were added.
 */
package com.jetbrains.php.debug.validation.configuration;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpInfoValidationMessage;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.xdebug.XdebugUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Xdebug2Configuration extends XdebugConfiguration {
  private static final String XDEBUG_REMOTE_ENABLE_URL = "http://xdebug.org/docs/all_settings#remote_enable";
  private static final String XDEBUG_REMOTE_HOST_URL = "http://xdebug.org/docs/all_settings#remote_host";
  private static final String XDEBUG_REMOTE_PORT_URL = "http://xdebug.org/docs/all_settings#remote_port";
  private static final String XDEBUG_REMOTE_AUTOSTART_URL = "http://xdebug.org/docs/all_settings#remote_autostart";

  /**
   * Three Xdebug 2 specific values that only validate reads; all other settings live in the
   * superclass.
   */
  private final boolean myIsRemoteEnable;
  private final String myMode;
  private final boolean myIsAutostartEnabled;

  public Xdebug2Configuration(final String version,
                              final boolean isLoadedByZendExtension,
                              final String protocol,
                              final String host,
                              final String port,
                              final String log,
                              final boolean isConnectBackEnabled,
                              final boolean isRemoteEnable,
                              final String mode,
                              final boolean autostart) {
    super(version, isLoadedByZendExtension, protocol, host, port, log, isConnectBackEnabled);
    myIsRemoteEnable = isRemoteEnable;
    myMode = mode;
    myIsAutostartEnabled = autostart;
  }

  @Override
  protected PhpInfoValidationMessage onWrongHostConfigurationAsLocalhost(@Nullable String remoteAddr) {
    String details = PhpBundle.message("php.web.server.validation.xdebug.debugger.host.description");
    // The remote-address hint is appended only when the request's remote address is known, telling
    // the user which value to put into xdebug.remote_host.
    if (StringUtil.isNotEmpty(remoteAddr)) {
      details += PhpBundle.message("php.web.server.validation.xdebug.debugger.host.remote.addr","xdebug.remote_host", remoteAddr);
    }
    String description = getDescriptionByMessage(details, XDEBUG_REMOTE_HOST_URL);
    // The configured host is put into the error title, while the details and documentation link go
    // into the description.
    return PhpInfoValidationMessage.error(PhpBundle.message("php.web.server.validation.xdebug.debugger.localhost", myHost), description);
  }

  @Override
  protected PhpInfoValidationMessage onSuccessfulHostConfiguration() {
    String description = getDescription("php.web.server.validation.xdebug.debugger.host.description", XDEBUG_REMOTE_HOST_URL);
    return PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.xdebug.debugger.host", myHost), description);
  }

  @Override
  protected PhpInfoValidationMessage onWrongPortConfiguration(String portInIde) {
    // The title shows both ports side by side, the server's myPort first and the IDE's port
    // second.
    String message = PhpBundle.message("php.web.server.validation.xdebug.wrong.port", myPort, portInIde);
    String description = getDescriptionByMessage(PhpBundle.message("php.web.server.validation.xdebug.wrong.port.description",
                                                                   "xdebug.remote_port"),
                                                 XDEBUG_REMOTE_PORT_URL);
    return PhpInfoValidationMessage.error(message, description);
  }

  @Override
  protected PhpInfoValidationMessage onConnectBackEnabled() {
    // The description names xdebug.remote_host as the option that is ignored when connect-back is
    // on, and links to the remote_connect_back docs.
    String description = getDescriptionByMessage(PhpBundle.message("php.web.server.validation.xdebug.option.is.ignored.description",
                                                                   "xdebug.remote_host"),
                                                 "http://xdebug.org/docs/all_settings#remote_connect_back");
    return PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.xdebug.option.is.enabled", "Remote connect back"),
                                         description);
  }

  @Override
  protected PhpInfoValidationMessage onLogEnabled() {
    // The log path is shown only as an info message with no description or documentation link.
    return PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.xdebug.remote.log", "Remote log", myLog), null);
  }

  @Override
  public void validate(@NotNull List<PhpInfoValidationMessage> messages,
                       @Nullable PhpProjectDebugConfiguration.State state,
                       @NotNull String serverHost,
                       @Nullable String remoteAddr) {
    // Inherited checks run first, so their messages come before the Xdebug 2 specific ones in the
    // list.
    super.validate(messages, state, serverHost, remoteAddr);

    // A disabled remote_enable is the only error raised unconditionally here; the description
    // suggests the exact line "xdebug.remote_enable=1".
    if (!myIsRemoteEnable) {
      String description = getDescriptionByMessage(
        PhpBundle.message("php.web.server.validation.xdebug.remote.is.not.enable.description", "xdebug.remote_enable=1"), XDEBUG_REMOTE_ENABLE_URL);
      messages.add(PhpInfoValidationMessage.error(PhpBundle.message("php.web.server.validation.xdebug.option.is.not.enabled.description",
                                                                    "Remote debug"), description));
    }

    // Autostart being on is reported as info, not as an error.
    if (myIsAutostartEnabled) {
      String description = getDescription("php.web.server.validation.xdebug.remote.autostart.description", XDEBUG_REMOTE_AUTOSTART_URL);
      messages.add(PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.xdebug.option.is.enabled", "Remote autostart"), description));
    }

    // The mode comparison is exact and case-sensitive, so "REQ" or a null mode falls to the last
    // branch and is reported as unsupported.
    if (StringUtil.equals(myMode, REQ_MODE)) {
      String description = getDescription("php.web.server.validation.xdebug.remote.mode.req.description",
                                          "http://xdebug.org/docs/all_settings#remote_mode");
      messages.add(PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.xdebug.remote.mode.req"), description));
    }
    else if (StringUtil.equals(myMode, JIT_MODE)) {
      String description = getDescription("php.web.server.validation.xdebug.remote.mode.jit.description",
                                          "http://xdebug.org/docs/all_settings#remote_mode");
      messages.add(PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.xdebug.remote.mode.jit"), description));
    }
    else {
      String message = PhpBundle.message("php.web.server.validation.xdebug.mode.is.not.supported", myMode);
      // This error has no separate description text, only the documentation reference to
      // remote_mode.
      messages.add(PhpInfoValidationMessage.error(message, getDocumentation("http://xdebug.org/docs/all_settings#remote_mode")));
    }

    // The method returns early unless the version is before Xdebug 2.9 and the protocol differs
    // from "dbgp", ignoring case. So a protocol error appears only for such a version paired with
    // another protocol.
    if (!(XdebugUtil.isBeforeXdebug29(myVersion)) || StringUtil.equalsIgnoreCase(myProtocol, "dbgp")) return;
    messages.add(PhpInfoValidationMessage.error(
      PhpBundle.message("php.web.server.validation.xdebug.protocol.is.not.supported", myProtocol), null));
  }
}
