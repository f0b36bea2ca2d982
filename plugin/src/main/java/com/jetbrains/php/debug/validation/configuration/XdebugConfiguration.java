/*
 * Base for validating an Xdebug extension's reported settings against the IDE's debug
 * configuration. parseConfiguration reads the version attribute and hands the attributes to the
 * Xdebug 2 or Xdebug 3 factory. validate then adds, in order, the loaded-extension info, a
 * zend_extension error, the host check, the port check and the connect-back and log notes. The
 * version-specific wording comes from the abstract hooks that subclasses implement. All settings
 * are fixed in the constructor and only read afterwards.
 */
package com.jetbrains.php.debug.validation.configuration;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpInfoValidationMessage;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.validation.configuration.factories.Xdebug2ConfigurationFactory;
import com.jetbrains.php.debug.validation.configuration.factories.Xdebug3ConfigurationFactory;
import com.jetbrains.php.debug.xdebug.XdebugUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;

public abstract class XdebugConfiguration extends PhpDebugConfiguration {
  protected static final String XDEBUG_REMOTE_MODE_URL = "http://xdebug.org/docs/all_settings#remote_mode";
  protected static final String XDEBUG_REMOTE_CONNECT_BACK_URL = "http://xdebug.org/docs/all_settings#remote_connect_back";

  protected static final String DBGP = "dbgp";
  /**
   * Ports below this are reported as needing elevated privileges. For example, 80 gives an error,
   * while 9003 gives an info message.
   */
  private final static int MIN_PORT = 1024;

  protected final String myVersion;
  protected final boolean myIsLoadedByZendExtension;
  protected final String myProtocol;
  protected final String myHost;
  protected final String myPort;
  protected final String myLog;
  protected final boolean myIsConnectBack;

  protected XdebugConfiguration(String version,
                                boolean isLoadedByZendExtension,
                                String protocol,
                                String host,
                                String port,
                                String log,
                                boolean isConnectBack) {
    myVersion = version;
    myIsLoadedByZendExtension = isLoadedByZendExtension;
    myProtocol = protocol;
    myHost = host;
    myPort = port;
    myLog = log;
    myIsConnectBack = isConnectBack;
  }

  @NotNull
  public static XdebugConfiguration parseConfiguration(@NotNull Attributes attributes) {
    // The version attribute alone picks the factory; anything not judged Xdebug 3 or newer goes to
    // the Xdebug 2 factory.
    if (XdebugUtil.isAtLeastXdebug3(attributes.getValue("version"))) {
      return new Xdebug3ConfigurationFactory().parseConfiguration(attributes);
    }
    return new Xdebug2ConfigurationFactory().parseConfiguration(attributes);
  }

  protected abstract PhpInfoValidationMessage onWrongHostConfigurationAsLocalhost(@Nullable String remoteAddr);

  protected abstract PhpInfoValidationMessage onSuccessfulHostConfiguration();

  protected abstract PhpInfoValidationMessage onWrongPortConfiguration(String portInIde);

  protected abstract PhpInfoValidationMessage onConnectBackEnabled();

  protected abstract PhpInfoValidationMessage onLogEnabled();

  protected void validateHost(@NotNull List<PhpInfoValidationMessage> messages,
                              @NotNull String serverHost,
                              @Nullable String remoteAddr) {
    // With no host setting, no host message is added at all.
    if (StringUtil.isNotEmpty(myHost)) {
      // The server counts as local if either its host or the remote address is localhost. Only
      // when neither is local is a localhost client host flagged; for a remote server with host
      // "localhost" the hook's error is added.
      boolean isLocalServer = isLocalhost(serverHost) || isLocalhost(remoteAddr); // if server is not installed locally we believe PHP.INI
      if (!isLocalServer && isLocalhost(myHost)) {
        messages.add(onWrongHostConfigurationAsLocalhost(remoteAddr));
      }
      else {
        messages.add(onSuccessfulHostConfiguration());
      }
    }
  }

  @Override
  public void validate(@NotNull List<PhpInfoValidationMessage> messages,
                       @Nullable PhpProjectDebugConfiguration.State state,
                       @NotNull String serverHost,
                       @Nullable String remoteAddr) {
    // The version is appended only when known, giving a name like the debugger name followed by
    // the version.
    String name = PhpDebugUtil.getDebuggerNameById("php.debugger.XDebug") + (myVersion == null ? "" : " " + myVersion);
    messages.add(PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.loaded.debugger.extension", name), null));
    if (!myIsLoadedByZendExtension) {
      String description = getDescription("php.web.server.validation.xdebug.zend.extension.load.description", null);
      messages.add(PhpInfoValidationMessage.error(PhpBundle.message("php.web.server.validation.xdebug.zend.extension.load"),
                                                                               description));
    }

    validateHost(messages, serverHost, remoteAddr);

    try {
      // A null or non-numeric port makes this throw, and the catch below reports it as a wrong
      // port format.
      int port = Integer.valueOf(myPort);
      // A mismatch with the IDE's port takes precedence. For example, php.ini 9000 against IDE
      // 9003 reports only the mismatch and skips the privileged-port check.
      if (state != null && state.getXDebugDebugPort() != port) {
        String portInIde = String.valueOf(state.getXDebugDebugPort());
        messages.add(onWrongPortConfiguration(portInIde));
      }
      else {
        // Reached when the ports match or no IDE state was given.
        if (port < MIN_PORT) {
          String description = PhpBundle.message("php.web.server.validation.xdebug.port.require.sudo.description");
          messages.add(PhpInfoValidationMessage.error(
            PhpBundle.message("php.web.server.validation.xdebug.port.require.sudo", myPort), description));
        }
        else {
          messages.add(PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.xdebug.port", myPort), null));
        }
      }
    }
    catch (Exception e) {
      messages.add(PhpInfoValidationMessage.error(
        PhpBundle.message("php.web.server.validation.xdebug.wrong.port.format", myPort), null));
    }

    // Subclasses word this note, since the option's name differs between Xdebug versions.
    if (myIsConnectBack) {
      messages.add(onConnectBackEnabled());
    }

    // Any non-empty log path produces the hook's log message.
    if (StringUtil.isNotEmpty(myLog)) {
      messages.add(onLogEnabled());
    }
  }
}
