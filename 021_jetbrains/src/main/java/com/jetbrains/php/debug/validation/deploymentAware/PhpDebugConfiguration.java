/*
 * Turns a debugger description, given as SAX attributes, into a configuration object and checks it
 * against the debugger the project expects. The static parse method reads the "name" attribute and
 * hands the attributes to the Xdebug or the Zend Debugger subclass. That subclass copies the
 * values it needs into fields once. Its validate method later compares those fields with the
 * project debug state and the expected debugger id. The results are appended to a list the caller
 * supplies, as INFO and ERROR messages.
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
  private final static String REQ_MODE = "req";
  private final static String JIT_MODE = "jit";

  /**
   * The name is matched ignoring case, so "XDEBUG" also selects Xdebug. A missing or unrecognised
   * name returns null, so callers must handle null before calling validate.
   */
  @Nullable
  public static PhpDebugConfiguration parse(@NotNull Attributes attributes) {
    String debuggerName = attributes.getValue("name");
    if (StringUtil.equalsIgnoreCase(debuggerName, "xdebug")) {
      return XdebugConfiguration.parseConfiguration(attributes);
    }
    else if (StringUtil.equalsIgnoreCase(debuggerName, "Zend Debugger")) {
      return ZendDebugConfiguration.parseConfiguration(attributes);
    }

    return null;
  }

  /**
   * Implementations only append to errorMessages and never clear it, so messages from several
   * configurations can collect in one list. A null debugState means there are no project settings
   * to compare against.
   */
  public abstract void validate(@NotNull List<PhpDebugValidationMessage> errorMessages,
                                @Nullable PhpProjectDebugConfiguration.State debugState,
                                @NotNull String debuggerId);

  /**
   * Fields hold attribute values as read, without trimming or checks. All checks are deferred to
   * validate.
   */
  private static class XdebugConfiguration extends PhpDebugConfiguration {
    private String myVersion;
    private boolean myIsLoadedByZendExtension;
    private boolean myIsRemoteEnable;
    private String myHost;
    private String myPort;
    private String myMode;

    @NotNull
    protected static XdebugConfiguration parseConfiguration(@NotNull Attributes attributes) {
      XdebugConfiguration configuration = new XdebugConfiguration();
      // A flag is true only for the exact string "1", so a missing attribute (null), "true" or
      // "on" all count as false.
      configuration.myIsLoadedByZendExtension = "1".equals(attributes.getValue("zend_extension"));
      configuration.myIsRemoteEnable = "1".equals(attributes.getValue("enable"));
      configuration.myVersion = attributes.getValue("version");
      configuration.myHost = attributes.getValue("host");
      configuration.myPort = attributes.getValue("port");
      configuration.myMode = attributes.getValue("mode");

      return configuration;
    }

    @Override
    public void validate(@NotNull List<PhpDebugValidationMessage> errorMessages,
                         @Nullable PhpProjectDebugConfiguration.State debugState,
                         @NotNull String debuggerId) {
      // The version is appended after a space only when present. For example, version "2.2.3"
      // gives the debugger display name followed by " 2.2.3".
      String xdebugName = PhpDebugUtil.getDebuggerNameById("php.debugger.XDebug") + (myVersion == null ? "" : " " + myVersion);
      // The loaded extension is Xdebug, so any other expected debugger id is reported as a
      // mismatch. Validation still continues, so the remaining checks are reported as well.
      if (!PhpDebugUtil.isXDebug(debuggerId)) {
        errorMessages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.ERROR,
                                                        PhpBundle.message("remote.debug.validation.wrong.loaded.debugger.extension",
                                                                          xdebugName, PhpDebugUtil.getDebuggerNameById(debuggerId))));
      } else {
        errorMessages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.INFO,
                                                        PhpBundle.message("remote.debug.validation.loaded.debugger.extension", xdebugName)));
      }
      if (!myIsLoadedByZendExtension) {
        errorMessages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.ERROR,
                                                        PhpBundle.message("remote.debug.validation.xdebug.zend.extension.load")));
      }
      if (StringUtil.isNotEmpty(myHost)) {
        errorMessages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.INFO,
                                                        PhpBundle.message("remote.debug.validation.xdebug.debugger.host", myHost)));
      }

      // Integer.valueOf throws NumberFormatException for null, empty or padded text such as "
      // 9000", and the catch turns this into a port-format error. "9000" parses and is then
      // compared with the project port.
      try {
        int debuggerPort = Integer.valueOf(myPort);
        // With no debugState only the port format is checked. For example, port 9001 against a
        // project port of 9000 adds a wrong-port error.
        if (debugState != null && debugState.getXDebugDebugPort() != debuggerPort) {
          errorMessages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.ERROR,
                                                          PhpBundle.message("remote.debug.validation.xdebug.wrong.port", myPort)));
        }
      }
      catch (Exception e) {
        errorMessages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.ERROR,
                                                        PhpBundle.message("remote.debug.validation.xdebug.wrong.port.format", myPort)));
      }
      if (!myIsRemoteEnable) {
        errorMessages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.ERROR,
                                                        PhpBundle.message("remote.debug.validation.xdebug.remote.is.not.enable")));
      }

      // Modes are compared case-sensitively, so "REQ" or a missing mode falls through to the
      // unsupported-mode error. A missing mode is passed to that message as null.
      if (StringUtil.equals(myMode, REQ_MODE)) {
        errorMessages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.INFO,
                                                        PhpBundle.message("remote.debug.validation.xdebug.remote.mode.req")));
      }
      else if (StringUtil.equals(myMode, JIT_MODE)) {
        errorMessages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.INFO,
                                                        PhpBundle.message("remote.debug.validation.xdebug.remote.mode.jit")));
      } else {
        errorMessages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.ERROR,
                                                        PhpBundle.message("remote.debug.validation.xdebug.mode.is.not.supported", myMode)));
      }
    }
  }

  /**
   * Keeps the "enable" attribute as raw text rather than a flag, because several different values
   * count as enabled.
   */
  private static class ZendDebugConfiguration extends PhpDebugConfiguration {
    private String myRemoteMode;
    private String myHost;

    @NotNull
    protected static ZendDebugConfiguration parseConfiguration(@NotNull Attributes attributes) {
      ZendDebugConfiguration configuration = new ZendDebugConfiguration();
      configuration.myRemoteMode = attributes.getValue("enable");
      configuration.myHost = attributes.getValue("host");

      return configuration;
    }

    @Override
    public void validate(@NotNull List<PhpDebugValidationMessage> errorMessages,
                         @Nullable PhpProjectDebugConfiguration.State debugState,
                         @NotNull String debuggerId) {
      String zendName = PhpDebugUtil.getDebuggerNameById("php.debugger.ZendDebugger");
      if (!PhpDebugUtil.isZendDebugger(debuggerId)) {
        errorMessages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.ERROR,
                                                        PhpBundle.message("remote.debug.validation.wrong.loaded.debugger.extension", zendName,
                                                                          PhpDebugUtil.getDebuggerNameById(debuggerId))));
      }
      else {
        errorMessages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.INFO,
                                                        PhpBundle.message("remote.debug.validation.loaded.debugger.extension", zendName)));
      }
      if (StringUtil.isNotEmpty(myHost)) {
        errorMessages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.INFO,
                                                        PhpBundle.message("remote.debug.validation.zend.debugger.host", myHost)));
      }

      // The expose-remotely message is always added, showing the raw mode value. Only its severity
      // depends on whether the value is accepted.
      PhpDebugValidationMessage.MessageType type =
        isExposeRemotely() ? PhpDebugValidationMessage.MessageType.INFO : PhpDebugValidationMessage.MessageType.ERROR;
      errorMessages.add(new PhpDebugValidationMessage(type,
                                                      PhpBundle.message("remote.debug.validation.zend.expose.remotely", myRemoteMode)));
    }

    /**
     * Accepts "always" or "allowed_hosts" in any case, or exactly "1" or "2". Null or any other
     * text returns false, which makes the message an ERROR.
     */
    private boolean isExposeRemotely() {
      return StringUtil.equalsIgnoreCase(myRemoteMode, "always") ||
             StringUtil.equalsIgnoreCase(myRemoteMode, "allowed_hosts") ||
             StringUtil.equals(myRemoteMode, "1") ||
             StringUtil.equals(myRemoteMode, "2");
    }
  }
}
