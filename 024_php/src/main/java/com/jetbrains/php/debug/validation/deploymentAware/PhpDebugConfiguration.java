/*
 * Turns the attributes of one debugger element from a PHP environment report into an Xdebug or
 * Zend Debugger description, then checks it against the IDE's debug settings. parse chooses the
 * variant by a case-insensitive match on the "name" attribute and returns null for any other name.
 * Each variant keeps the raw attribute strings. validate appends INFO and ERROR messages to the
 * caller's list: whether the loaded debugger matches the one with the given id, plus the variant's
 * own host, port, mode, protocol or exposure checks.
 */
package com.jetbrains.php.debug.validation.deploymentAware;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;

public abstract class PhpDebugConfiguration {

  /**
   * Mode values are compared case-sensitively, so "REQ" or "JIT" is reported as unsupported.
   */
  private static final String REQ_MODE = "req";
  private static final String JIT_MODE = "jit";

  @Nullable
  public static PhpDebugConfiguration parse(@NotNull Attributes attributes) {
    final String name = attributes.getValue("name");

    if (StringUtil.equalsIgnoreCase(name, "xdebug")) {
      return XdebugConfiguration.parseConfiguration(attributes);
    }
    else if (StringUtil.equalsIgnoreCase(name, "Zend Debugger")) {
      return ZendDebugConfiguration.parseConfiguration(attributes);
    }

    return null;
  }

  /**
   * Implementations only append to messages and never clear it. debugger is an id such as
   * "php.debugger.XDebug", and a null state skips any check against IDE settings.
   */
  public abstract void validate(@NotNull List<PhpDebugValidationMessage> messages, @Nullable final PhpProjectDebugConfiguration.State state, @NotNull String debugger);


  /**
   * Fields hold raw attribute values and may be null when an attribute is absent.
   */
  private static class XdebugConfiguration extends PhpDebugConfiguration {

    private static final String DBGP = "dbgp";

    private String myVersion;
    private boolean myIsLoadedByZendExtension;
    private boolean myIsRemoteEnable;
    private String myProtocol;
    private String myHost;
    private String myPort;
    private String myMode;

    @NotNull
    protected static XdebugConfiguration parseConfiguration(@NotNull Attributes attributes) {
      XdebugConfiguration xdebugConfiguration = new XdebugConfiguration();

      // Flags are true only for the exact string "1"; "true", "on" or a missing attribute all give
      // false.
      xdebugConfiguration.myIsLoadedByZendExtension = "1".equals(attributes.getValue("zend_extension"));
      xdebugConfiguration.myIsRemoteEnable = "1".equals(attributes.getValue("enable"));
      xdebugConfiguration.myVersion = attributes.getValue("version");
      xdebugConfiguration.myHost = attributes.getValue("host");
      xdebugConfiguration.myPort = attributes.getValue("port");
      xdebugConfiguration.myMode = attributes.getValue("mode");
      xdebugConfiguration.myProtocol = attributes.getValue("protocol");

      return xdebugConfiguration;
    }

    @Override
    public void validate(@NotNull List<PhpDebugValidationMessage> messages, @Nullable final PhpProjectDebugConfiguration.State state,
                         @NotNull String debugger) {
      // The display name gets a space and the version appended when a version attribute exists,
      // and stays bare otherwise.
      final String name = PhpDebugUtil.getDebuggerNameById("php.debugger.XDebug") + (myVersion == null ? "" : " " + myVersion);
      // Always yields one message: INFO if the IDE's selected debugger is Xdebug, else an ERROR
      // naming both debuggers.
      if (PhpDebugUtil.isXDebug(debugger)) {
        messages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.INFO,
                                                   PhpBundle.message("remote.debug.validation.loaded.debugger.extension", name)));
      }
      else {
        messages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.ERROR,
                                                   PhpBundle.message("remote.debug.validation.wrong.loaded.debugger.extension", name,
                                                                     PhpDebugUtil.getDebuggerNameById(debugger))));
      }

      if (!myIsLoadedByZendExtension) {
        messages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.ERROR,
                                                   PhpBundle.message("remote.debug.validation.xdebug.zend.extension.load")));
      }

      if (StringUtil.isNotEmpty(myHost)) {
        messages.add(
          new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.INFO,
                                        PhpBundle.message("remote.debug.validation.xdebug.debugger.host", myHost)));
      }

      try {
        // A missing or non-numeric port makes Integer.valueOf throw, which the catch below turns
        // into a format error. A port of "9000" against an IDE port of 9001 yields the wrong-port
        // error instead.
        int port = Integer.valueOf(myPort);
        // With a null state a valid port produces no message at all.
        if (state != null && state.getXDebugDebugPort() != port) {
          String portInIde = String.valueOf(state.getXDebugDebugPort());
          messages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.ERROR,
                                                     PhpBundle.message("remote.debug.validation.xdebug.wrong.port", myPort,
                                                                       portInIde)));
        }
      }
      catch (Exception e) {
        messages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.ERROR,
                                                   PhpBundle.message("remote.debug.validation.xdebug.wrong.port.format", myPort)));
      }

      if (!myIsRemoteEnable) {
        messages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.ERROR,
                                                   PhpBundle.message("remote.debug.validation.xdebug.remote.is.not.enable")));
      }

      // Exactly one message comes from this chain: req and jit are informational, and any other
      // mode, including a missing one, is an error.
      if (StringUtil.equals(myMode, REQ_MODE)) {
        messages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.INFO,
                                                   PhpBundle.message("remote.debug.validation.xdebug.remote.mode.req")));
      }
      else if (StringUtil.equals(myMode, JIT_MODE)) {
        messages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.INFO,
                                                   PhpBundle.message("remote.debug.validation.xdebug.remote.mode.jit")));
      }
      else {
          messages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.ERROR,
                                                     PhpBundle.message("remote.debug.validation.xdebug.mode.is.not.supported", myMode)));
      }

      // Protocol is matched case-insensitively, so "DBGp" passes; a missing protocol is reported
      // as unsupported.
      if (!StringUtil.equalsIgnoreCase(myProtocol, DBGP)) {
          messages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.ERROR,
                                                     PhpBundle.message("remote.debug.validation.xdebug.protocol.is.not.supported", myProtocol)));
      }
    }
  }

  /**
   * Zend Debugger variant; only the enable and host attributes are read.
   */
  private static class ZendDebugConfiguration extends PhpDebugConfiguration {

    private String myRemoteMode;
    private String myHost;

    @NotNull
    protected static ZendDebugConfiguration parseConfiguration(@NotNull Attributes attributes) {
      ZendDebugConfiguration zendConfiguration = new ZendDebugConfiguration();

      // The "enable" attribute is stored as a mode string, not a flag, because isExposeRemotely
      // accepts several values.
      zendConfiguration.myRemoteMode = attributes.getValue("enable");
      zendConfiguration.myHost = attributes.getValue("host");

      return zendConfiguration;
    }

    @Override
    public void validate(@NotNull List<PhpDebugValidationMessage> messages, @Nullable final PhpProjectDebugConfiguration.State state,
                         @NotNull String debugger) {
      final String name = PhpDebugUtil.getDebuggerNameById("php.debugger.ZendDebugger");
      if (PhpDebugUtil.isZendDebugger(debugger)) {
        messages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.INFO,
                                                   PhpBundle.message("remote.debug.validation.loaded.debugger.extension", name)));
      }
      else {
        messages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.ERROR,
                                                   PhpBundle.message("remote.debug.validation.wrong.loaded.debugger.extension", name,
                                                                     PhpDebugUtil.getDebuggerNameById(debugger))));
      }

      if (StringUtil.isNotEmpty(myHost)) {
        messages.add(
          new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.INFO,
                                        PhpBundle.message("remote.debug.validation.zend.debugger.host", myHost)));
      }

      // The exposure message is always added; only its severity depends on the mode, and it quotes
      // the raw value, even when null.
      final PhpDebugValidationMessage.MessageType type;
      if (isExposeRemotely()) {
        type = PhpDebugValidationMessage.MessageType.INFO;
      }
      else {
        type = PhpDebugValidationMessage.MessageType.ERROR;
      }

      messages.add(
        new PhpDebugValidationMessage(type, PhpBundle.message("remote.debug.validation.zend.expose.remotely", myRemoteMode)));
    }

    /**
     * Accepts "always" and "allowed_hosts" in any case and "1" or "2" exactly; null or any other
     * value is an error.
     */
    private boolean isExposeRemotely() {
      return StringUtil.equalsIgnoreCase(myRemoteMode, "always") ||
             StringUtil.equalsIgnoreCase(myRemoteMode, "allowed_hosts") ||
             StringUtil.equals(myRemoteMode, "1") ||
             StringUtil.equals(myRemoteMode, "2");
    }
  }
}
