/*
 * Turns a debugger's attributes, read from a SAX XML element, into a debugger-specific
 * configuration object and checks it against the IDE side, adding info and error messages to a
 * list the caller supplies. parse picks the subclass from the "name" attribute, ignoring case.
 * That subclass's parseConfiguration copies the attributes into fields, and validate later
 * compares those fields with the project debug state and the web server host. Shared static
 * helpers build the messages and their HTML descriptions. The order of messages in the list
 * follows the order in which the checks run.
 */
package com.jetbrains.php.debug.validation;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpInfoValidationMessage;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;

public abstract class PhpDebugConfiguration {
  private static final String REQ_MODE = "req";
  private static final String JIT_MODE = "jit";

  /**
   * Only the two recognised debugger names produce a configuration; any other name yields null, so
   * callers must handle a null result.
   */
  @Nullable
  public static PhpDebugConfiguration parse(@NotNull Attributes attributes) {
    String debuggerName = attributes.getValue("name");
    if (StringUtil.equalsIgnoreCase(debuggerName, "xdebug")) {
      return XdebugConfiguration.parseConfiguration(attributes);
    }
    if (StringUtil.equalsIgnoreCase(debuggerName, "Zend Debugger")) {
      return ZendDebugConfiguration.parseConfiguration(attributes);
    }
    return null;
  }

  /**
   * Implementations only append to messages and never clear it. state may be null, in which case
   * no project-side values are compared.
   */
  public abstract void validate(@NotNull List<PhpInfoValidationMessage> messages,
                                @Nullable PhpProjectDebugConfiguration.State debugConfiguration,
                                @NotNull String serverHost);

  @NotNull
  private static PhpInfoValidationMessage createMessage(@NotNull PhpInfoValidationMessage.MessageType type,
                                                        @NotNull String message,
                                                        @Nullable String description) {
    return new PhpInfoValidationMessage(type, message, description);
  }

  /**
   * When url is null or empty, only the bundle text is returned. Otherwise a "<br>" and the
   * documentation reference are appended, so descriptions are HTML fragments.
   */
  @Nullable
  private static String getDescription(@NotNull String messageKey, @Nullable String url) {
    String description = PhpBundle.message(messageKey);
    return StringUtil.isEmpty(url) ? description : description + "<br>" + getDocumentation(url);
  }

  @NotNull
  private static String getDocumentation(@NotNull String documentationUrl) {
    return PhpBundle.message("php.web.server.validation.reference.to.documentation", documentationUrl);
  }

  /**
   * Matches exactly two literal strings, so "LOCALHOST", "::1" or a padded value is not treated as
   * local. The Zend check trims first, but the Xdebug check does not.
   */
  private static boolean isLocalhost(@Nullable String host) {
    return "localhost".equals(host) || "127.0.0.1".equals(host);
  }

  private static class XdebugConfiguration extends PhpDebugConfiguration {
    private static final String XDEBUG_REMOTE_ENABLE_URL = "http://xdebug.org/docs/all_settings#remote_enable";
    private static final String XDEBUG_REMOTE_HOST_URL = "http://xdebug.org/docs/all_settings#remote_host";
    private static final String XDEBUG_REMOTE_PORT_URL = "http://xdebug.org/docs/all_settings#remote_port";
    private static final String XDEBUG_REMOTE_AUTOSTART_URL = "http://xdebug.org/docs/all_settings#remote_autostart";
    private static final String XDEBUG_REMOTE_CONNECT_BACK_URL = "http://xdebug.org/docs/all_settings#remote_connect_back";
    private static final String XDEBUG_REMOTE_MODE_URL = "http://xdebug.org/docs/all_settings#remote_mode";

    private static final String DBGP = "dbgp";
    /**
     * Ports below this value produce the error about needing elevated privileges instead of the
     * plain port info.
     */
    private static final int MIN_PORT = 1024;

    /**
     * String fields stay null when their attribute is absent. Boolean fields are true only when
     * the attribute is exactly "1".
     */
    private String myVersion;
    private boolean myIsLoadedByZendExtension;
    private boolean myIsRemoteEnable;
    private String myProtocol;
    private String myHost;
    private String myPort;
    private String myMode;
    private String myLog;
    private boolean myIsAutostartEnabled;
    private boolean myIsConnectBack;

    @NotNull
    protected static XdebugConfiguration parseConfiguration(@NotNull Attributes attributes) {
      XdebugConfiguration configuration = new XdebugConfiguration();
      // An exact "1" is required, so values such as "true" or "On" parse as false.
      configuration.myIsLoadedByZendExtension = "1".equals(attributes.getValue("zend_extension"));
      configuration.myIsRemoteEnable = "1".equals(attributes.getValue("enable"));
      configuration.myVersion = attributes.getValue("version");
      configuration.myHost = attributes.getValue("host");
      configuration.myPort = attributes.getValue("port");
      configuration.myMode = attributes.getValue("mode");
      configuration.myProtocol = attributes.getValue("protocol");
      configuration.myLog = attributes.getValue("log");
      configuration.myIsAutostartEnabled = "1".equals(attributes.getValue("autostart"));
      configuration.myIsConnectBack = "1".equals(attributes.getValue("connect_back"));
      return configuration;
    }

    @Override
    public void validate(@NotNull List<PhpInfoValidationMessage> messages,
                         @Nullable PhpProjectDebugConfiguration.State state,
                         @NotNull String serverHost) {
      // The version is appended with a leading space only when it is known, for example "<name>
      // 2.5" or just "<name>".
      String engineName = PhpDebugUtil.getDebuggerNameById("php.debugger.XDebug") + (myVersion == null ? "" : " " + myVersion);
      String debugger = PhpBundle.message("php.web.server.validation.loaded.debugger.extension", engineName);
      messages.add(createMessage(PhpInfoValidationMessage.MessageType.INFO, debugger, null));

      // A missing Zend-extension load is reported as an error, but the remaining checks still run.
      if (!myIsLoadedByZendExtension) {
        String description = getDescription("php.web.server.validation.xdebug.zend.extension.load.description", null);
        String bundleMessage = PhpBundle.message("php.web.server.validation.xdebug.zend.extension.load");
        messages.add(createMessage(PhpInfoValidationMessage.MessageType.ERROR, bundleMessage, description));
      }

      if (StringUtil.isNotEmpty(myHost)) {
        String description = getDescription("php.web.server.validation.xdebug.debugger.host.description", XDEBUG_REMOTE_HOST_URL);
        if (!isLocalhost(serverHost) && isLocalhost(myHost)) {
          String bundleMessage = PhpBundle.message("php.web.server.validation.xdebug.debugger.localhost", myHost);
          messages.add(createMessage(PhpInfoValidationMessage.MessageType.ERROR, bundleMessage, description));
        }
        else {
          String bundleMessage = PhpBundle.message("php.web.server.validation.xdebug.debugger.host", myHost);
          messages.add(createMessage(PhpInfoValidationMessage.MessageType.INFO, bundleMessage, description));
        }
      }

      // Integer.valueOf throws for a null or non-numeric port, and the catch below turns that into
      // the wrong-format error. Example: port "9000" with state port 9000 gives info. State port
      // 9001 gives the mismatch error. A null state with port "80" gives the privileges error.
      try {
        int port = Integer.valueOf(myPort);
        // The project mismatch check comes first in this else-if chain, so a low port that also
        // mismatches reports only the mismatch.
        if (state != null && state.getXDebugDebugPort() != port) {
          String currentPort = String.valueOf(state.getXDebugDebugPort());
          String bundleMessage = PhpBundle.message("php.web.server.validation.xdebug.wrong.port", myPort, currentPort);
          String description = getDescription("php.web.server.validation.xdebug.wrong.port.description", XDEBUG_REMOTE_PORT_URL);
          messages.add(createMessage(PhpInfoValidationMessage.MessageType.ERROR, bundleMessage, description));
        }
        else if (port < MIN_PORT) {
          String description = PhpBundle.message("php.web.server.validation.xdebug.port.require.sudo.description");
          messages.add(createMessage(PhpInfoValidationMessage.MessageType.ERROR,
                                     PhpBundle.message("php.web.server.validation.xdebug.port.require.sudo", myPort), description));
        }
        else {
          messages.add(createMessage(PhpInfoValidationMessage.MessageType.INFO,
                                     PhpBundle.message("php.web.server.validation.xdebug.port", myPort), null));
        }
      }
      catch (Exception e) {
        messages.add(createMessage(PhpInfoValidationMessage.MessageType.ERROR,
                                   PhpBundle.message("php.web.server.validation.xdebug.wrong.port.format", myPort), null));
      }


      // Remote debugging being disabled is an error. Autostart and connect-back below are only
      // informational.
      if (!myIsRemoteEnable) {
        String description = getDescription("php.web.server.validation.xdebug.remote.is.not.enable.description", XDEBUG_REMOTE_ENABLE_URL);
        messages.add(createMessage(PhpInfoValidationMessage.MessageType.ERROR,
                                   PhpBundle.message("php.web.server.validation.xdebug.remote.is.not.enable"), description));
      }

      if (myIsAutostartEnabled) {
        String description = getDescription("php.web.server.validation.xdebug.remote.autostart.description",
                                            XDEBUG_REMOTE_AUTOSTART_URL);
        messages.add(createMessage(PhpInfoValidationMessage.MessageType.INFO,
                                   PhpBundle.message("php.web.server.validation.xdebug.remote.autostart"), description));
      }

      if (myIsConnectBack) {
        String description = getDescription("php.web.server.validation.xdebug.remote.connect.back.description",
                                            XDEBUG_REMOTE_CONNECT_BACK_URL);
        messages.add(createMessage(PhpInfoValidationMessage.MessageType.INFO,
                                   PhpBundle.message("php.web.server.validation.xdebug.remote.connect.back"), description));
      }

      // The mode must equal "req" or "jit" exactly, with case mattering. A null or other value
      // falls through to the error branch, whose description is just the documentation reference.
      if (StringUtil.equals(myMode, REQ_MODE)) {
        String description = getDescription("php.web.server.validation.xdebug.remote.mode.req.description", XDEBUG_REMOTE_MODE_URL);
        messages.add(createMessage(PhpInfoValidationMessage.MessageType.INFO,
                                   PhpBundle.message("php.web.server.validation.xdebug.remote.mode.req"), description));
      }
      else if (StringUtil.equals(myMode, JIT_MODE)) {
        String description = getDescription("php.web.server.validation.xdebug.remote.mode.jit.description", XDEBUG_REMOTE_MODE_URL);
        messages.add(createMessage(PhpInfoValidationMessage.MessageType.INFO,
                                   PhpBundle.message("php.web.server.validation.xdebug.remote.mode.jit"), description));
      }
      else {
        messages.add(createMessage(PhpInfoValidationMessage.MessageType.ERROR,
                                   PhpBundle.message("php.web.server.validation.xdebug.mode.is.not.supported", myMode),
                                   getDocumentation(XDEBUG_REMOTE_MODE_URL)));
      }

      if (StringUtil.isNotEmpty(myLog)) {
        messages.add(createMessage(PhpInfoValidationMessage.MessageType.INFO,
                                   PhpBundle.message("php.web.server.validation.xdebug.remote.log", myLog), null));
      }

      // The protocol is compared with "dbgp" ignoring case. A missing protocol attribute counts as
      // unsupported and is reported with its null value.
      if (!StringUtil.equalsIgnoreCase(myProtocol, DBGP)) {
        messages.add(createMessage(PhpInfoValidationMessage.MessageType.ERROR,
                                   PhpBundle.message("php.web.server.validation.xdebug.protocol.is.not.supported", myProtocol), null));
      }
    }
  }

  private static class ZendDebugConfiguration extends PhpDebugConfiguration {
    private ExposeRemotely myRemoteMode;
    private String myHost;
    private String myDenyHosts;

    /**
     * Maps the raw "enable" setting to a remote-exposure mode. Each mode carries the keys that
     * select it and a title used in messages. NEVER has no keys, so it is reached only as the
     * fallback.
     */
    private enum ExposeRemotely {
      ALWAYS("always", ContainerUtil.newArrayList("always", "1")),
      ALLOWED_HOSTS("allowed hosts only", ContainerUtil.newArrayList("allowed_hosts", "2")),
      NEVER("never", ContainerUtil.emptyList());

      private String myPresentableName;
      private List<String> myKeys;

      ExposeRemotely(@NotNull String title,
                     @NotNull List<String> keys) {
        myPresentableName = title;
        myKeys = keys;
      }

      @NotNull
      public String getPresentableName() {
        return myPresentableName;
      }

      /**
       * Modes are scanned in declaration order and keys are compared ignoring case. For example
       * "2" gives ALLOWED_HOSTS, "Always" gives ALWAYS, and "0", null or empty gives NEVER.
       */
      public static ExposeRemotely getInstance(@Nullable String configValue) {
        if (StringUtil.isNotEmpty(configValue)) {
          for (ExposeRemotely mode : values()) {
            for (String key : mode.myKeys) {
              if (key.equalsIgnoreCase(configValue)) {
                return mode;
              }
            }
          }
        }
        return NEVER;
      }
    }

    @NotNull
    protected static ZendDebugConfiguration parseConfiguration(@NotNull Attributes attributes) {
      ZendDebugConfiguration configuration = new ZendDebugConfiguration();
      // Because getInstance falls back to NEVER, myRemoteMode is never null after parsing, and
      // validate dereferences it without a check.
      configuration.myRemoteMode = ExposeRemotely.getInstance(attributes.getValue("enable"));
      configuration.myHost = attributes.getValue("host");
      configuration.myDenyHosts = attributes.getValue("deny_hosts");
      return configuration;
    }

    @Override
    public void validate(@NotNull List<PhpInfoValidationMessage> messages,
                         @Nullable PhpProjectDebugConfiguration.State state,
                         @NotNull String serverHost) {
      String debuggerId = "php.debugger.ZendDebugger";
      String engineName = PhpDebugUtil.getDebuggerNameById(debuggerId);
      messages.add(createMessage(PhpInfoValidationMessage.MessageType.INFO,
                                 PhpBundle.message("php.web.server.validation.loaded.debugger.extension", engineName), null));

      // The host is trimmed before the local check, so " localhost " counts as local. It is an
      // error only when the server itself is not local. A local host on a local server falls
      // through to the informational branch.
      if (myHost != null && isLocalhost(myHost.trim()) && !isLocalhost(serverHost)) {
        String description = PhpBundle.message("php.web.server.validation.zend.debugger.localhost.description");
        messages.add(createMessage(PhpInfoValidationMessage.MessageType.ERROR,
                                   PhpBundle.message("php.web.server.validation.zend.debugger.localhost"), description));
      }
      else if (StringUtil.isNotEmpty(myHost)) {
        messages.add(createMessage(PhpInfoValidationMessage.MessageType.INFO,
                                   PhpBundle.message("php.web.server.validation.zend.debugger.host", myHost), null));
      }

      // Any non-empty deny_hosts value is reported as an error, whatever hosts it lists.
      if (StringUtil.isNotEmpty(myDenyHosts)) {
        String message = PhpBundle.message("php.web.server.validation.zend.debugger.deny.host", myDenyHosts);
        String description = PhpBundle.message("php.web.server.validation.zend.debugger.deny.host.description");
        messages.add(createMessage(PhpInfoValidationMessage.MessageType.ERROR, message, description));
      }

      // Only NEVER is an error; both exposing modes are informational. The description comes from
      // the overload below, chosen by mode.
      PhpInfoValidationMessage.MessageType exposeRemotelyMessageType = myRemoteMode == ExposeRemotely.NEVER ?
                                                                       PhpInfoValidationMessage.MessageType.ERROR :
                                                                       PhpInfoValidationMessage.MessageType.INFO;
      messages.add(
        new PhpInfoValidationMessage(exposeRemotelyMessageType,
                                     PhpBundle.message("php.web.server.validation.zend.expose.remotely", myRemoteMode.getPresentableName()),
                                     getDescription(myRemoteMode)));
    }


    /**
     * Overloads the base class's static getDescription by parameter type. The switch covers all
     * three constants, so the trailing assert and empty return are reached only if a constant is
     * added without a case.
     */
    @NotNull
    private static String getDescription(@NotNull ExposeRemotely mode) {
      switch (mode) {
        case NEVER:
          return PhpBundle.message("php.web.server.validation.zend.expose.remotely.never.description");
        case ALWAYS:
          return PhpBundle.message("php.web.server.validation.zend.expose.remotely.always.description");
        case ALLOWED_HOSTS:
          return PhpBundle.message("php.web.server.validation.zend.expose.remotely.allowed.hosts.description");
      }
      assert false;
      return "";
    }
  }
}
