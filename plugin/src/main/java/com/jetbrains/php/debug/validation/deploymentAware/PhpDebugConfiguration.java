/*
 * Models one debugger extension reported by the remote script and checks it against the IDE's
 * debug settings. The static parse picks a subclass from the element's name attribute, and each
 * subclass copies the attributes it needs as raw strings. Calling validate then appends messages
 * to the caller's list, one per independent check, in a fixed order, using ERROR for a problem and
 * INFO for a confirmed setting.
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
  private static final String REQ_MODE = "req";
  private static final String JIT_MODE = "jit";

  /**
   * The name match ignores case, so "XDEBUG" selects Xdebug; any other name, or a missing one,
   * returns null.
   */
  @Nullable
  public static PhpDebugConfiguration parse(@NotNull Attributes attributes) {
    String name = attributes.getValue("name");

    if (StringUtil.equalsIgnoreCase(name, "xdebug")) {
      return XdebugConfiguration.parseConfiguration(attributes);
    }

    if (StringUtil.equalsIgnoreCase(name, "Zend Debugger")) {
      return ZendDebugConfiguration.parseConfiguration(attributes);
    }

    return null;
  }

  /**
   * identifier is the debugger id selected in the IDE, and it is compared with the extension
   * actually loaded. When configuration is null, the Xdebug port comparison is skipped.
   */
  public abstract void validate(@NotNull List<PhpDebugValidationMessage> validationMessages,
                                @Nullable PhpProjectDebugConfiguration.State configuration,
                                @NotNull String identifier);

  private static class XdebugConfiguration extends PhpDebugConfiguration {
    private String myVersion;
    private boolean myIsLoadedByZendExtension;
    private boolean myIsRemoteEnable;
    private String myHost;
    private String myPort;
    private String myMode;

    @NotNull
    protected static XdebugConfiguration parseConfiguration(@NotNull Attributes attributes) {
      XdebugConfiguration config = new XdebugConfiguration();

      // Both flags are true only when the attribute is exactly "1"; a missing attribute or any
      // other value gives false.
      config.myIsLoadedByZendExtension = "1".equals(attributes.getValue("zend_extension"));
      config.myIsRemoteEnable = "1".equals(attributes.getValue("enable"));
      config.myVersion = attributes.getValue("version");
      config.myHost = attributes.getValue("host");
      config.myPort = attributes.getValue("port");
      config.myMode = attributes.getValue("mode");

      return config;
    }

    @Override
    public void validate(@NotNull List<PhpDebugValidationMessage> validationMessages,
                         @Nullable PhpProjectDebugConfiguration.State configuration,
                         @NotNull String identifier) {

      // A version, when present, is appended after a space, so version "2.2" turns the display
      // name into the name followed by " 2.2".
      String name = PhpDebugUtil.getDebuggerNameById("php.debugger.XDebug") + (myVersion == null ? "" : (" " + myVersion));

      // An extension that differs from the IDE's selection is an error, and a match is reported as
      // info. The remaining checks run either way.
      if (!PhpDebugUtil.isXDebug(identifier)) {
        validationMessages.add(
          new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.ERROR,
                                        PhpBundle.message("remote.debug.validation.wrong.loaded.debugger.extension",
                                                          name,
                                                          PhpDebugUtil.getDebuggerNameById(identifier))));
      }
      else {
        validationMessages.add(
          new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.INFO,
                                        PhpBundle.message("remote.debug.validation.loaded.debugger.extension", name)));
      }

      if (!myIsLoadedByZendExtension) {
        validationMessages.add(
          new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.ERROR,
                                        PhpBundle.message("remote.debug.validation.xdebug.zend.extension.load")));
      }

      if (StringUtil.isNotEmpty(myHost)) {
        validationMessages.add(
          new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.INFO,
                                        PhpBundle.message("remote.debug.validation.xdebug.debugger.host", myHost)));
      }

      try {
        // A missing or non-numeric port makes valueOf throw, and the catch below reports that as a
        // format error. For example, "9000" checked against an IDE port of 9001 yields the
        // wrong-port error with both values.
        int port = Integer.valueOf(myPort);

        if (configuration != null && configuration.getXDebugDebugPort() != port) {
          String portInIde = String.valueOf(configuration.getXDebugDebugPort());
          validationMessages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.ERROR,
                                                               PhpBundle.message("remote.debug.validation.xdebug.wrong.port",
                                                                                 myPort, portInIde)));
        }
      }
      catch (Exception e) {
        validationMessages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.ERROR,
                                                             PhpBundle.message("remote.debug.validation.xdebug.wrong.port.format", myPort)));
      }

      if (!myIsRemoteEnable) {
        validationMessages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.ERROR,
                                                             PhpBundle.message("remote.debug.validation.xdebug.remote.is.not.enable")));
      }

      // Mode comparison is case sensitive. "req" and "jit" are accepted, while "REQ", null or any
      // other value is reported as unsupported.
      if (StringUtil.equals(myMode, REQ_MODE)) {
        validationMessages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.INFO,
                                                             PhpBundle.message("remote.debug.validation.xdebug.remote.mode.req")));
      }
      else if (StringUtil.equals(myMode, JIT_MODE)) {
        validationMessages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.INFO,
                                                             PhpBundle.message("remote.debug.validation.xdebug.remote.mode.jit")));
      }
      else {
        validationMessages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.ERROR,
                                                             PhpBundle.message("remote.debug.validation.xdebug.mode.is.not.supported",
                                                                               myMode)));
      }
    }
  }

  private static class ZendDebugConfiguration extends PhpDebugConfiguration {
    /**
     * Raw value of the enable attribute, such as "always" or "1", which isExposeRemotely
     * interprets.
     */
    private String myRemoteMode;
    private String myHost;

    @NotNull
    protected static ZendDebugConfiguration parseConfiguration(@NotNull Attributes attributes) {
      ZendDebugConfiguration config = new ZendDebugConfiguration();
      config.myRemoteMode = attributes.getValue("enable");
      config.myHost = attributes.getValue("host");
      return config;
    }

    @Override
    public void validate(@NotNull List<PhpDebugValidationMessage> validationMessages,
                         @Nullable PhpProjectDebugConfiguration.State configuration,
                         @NotNull String identifier) {
      String name = PhpDebugUtil.getDebuggerNameById("php.debugger.ZendDebugger");

      if (!PhpDebugUtil.isZendDebugger(identifier)) {
        validationMessages.add(
          new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.ERROR,
                                        PhpBundle.message("remote.debug.validation.wrong.loaded.debugger.extension",
                                                          name,
                                                          PhpDebugUtil.getDebuggerNameById(identifier))));
      }
      else {
        validationMessages.add(
          new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.INFO,
                                        PhpBundle.message("remote.debug.validation.loaded.debugger.extension", name)));
      }

      if (StringUtil.isNotEmpty(myHost)) {
        validationMessages.add(
          new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.INFO,
                                        PhpBundle.message("remote.debug.validation.zend.debugger.host", myHost)));
      }

      // The expose message is always added, and only its severity depends on the mode. For
      // example, "Always" gives INFO, while "0" or a missing value gives ERROR.
      PhpDebugValidationMessage.MessageType type =
        isExposeRemotely() ? PhpDebugValidationMessage.MessageType.INFO : PhpDebugValidationMessage.MessageType.ERROR;
      validationMessages.add(
        new PhpDebugValidationMessage(type, PhpBundle.message("remote.debug.validation.zend.expose.remotely", myRemoteMode)));
    }

    /**
     * The words "always" and "allowed_hosts" match regardless of case, but the numeric forms match
     * only "1" or "2" exactly.
     */
    private boolean isExposeRemotely() {
      return StringUtil.equalsIgnoreCase(myRemoteMode, "always") ||
             StringUtil.equalsIgnoreCase(myRemoteMode, "allowed_hosts") ||
             StringUtil.equals(myRemoteMode, "1") ||
             StringUtil.equals(myRemoteMode, "2");
    }
  }
}
