/*
 * Checks the Xdebug 3 settings reported by a PHP server and turns them into validation messages
 * for the IDE. The base class's validate runs first; this class then parses xdebug.mode,
 * start_with_request and start_upon_error through the nested enums. Each parse helper reports an
 * unknown value as an error. The parsed modes then decide which extra hints are added, such as the
 * "req" and "jit" emulation notes. The hook overrides supply the base checks with the Xdebug 3
 * option names, client_host and client_port, and their reference anchors, while validateHost puts
 * client-discovery notes ahead of the inherited host check.
 */
package com.jetbrains.php.debug.validation.configuration;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpInfoValidationMessage;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Xdebug3Configuration extends XdebugConfiguration {
  /**
   * Reference anchors passed to getDescription and getDescriptionByMessage, so each message can
   * point to the setting it is about.
   */
  private static final String XDEBUG3_DEBUG_MODE = "http://3.xdebug.org/docs/all_settings#mode";
  private static final String XDEBUG3_REMOTE_HOST_URL = "http://3.xdebug.org/docs/all_settings#client_host";
  private static final String XDEBUG3_REMOTE_PORT_URL = "http://3.xdebug.org/docs/all_settings#client_port";
  private static final String XDEBUG3_START_WITH_REQUEST = "http://3.xdebug.org/docs/all_settings#start_with_request";
  private static final String XDEBUG3_START_UPON_ERROR = "http://3.xdebug.org/docs/all_settings#start_upon_error";
  private static final String XDEBUG3_CLIENT_DISCOVER_HEADER = "http://3.xdebug.org/docs/all_settings#client_discovery_header";
  private static final String XDEBUG3_CLIENT_DISCOVER_HOST = "http://3.xdebug.org/docs/all_settings#discover_client_host";

  /**
   * Raw setting strings as reported by the server; they are parsed only during validate, so bad
   * values show up as messages and never fail at construction.
   */
  private final String myDebugMode;
  private final String myStartWithRequest;
  private final String myStartUponError;

  /**
   * Together these choose which discovery note validateHost shows: a non-empty header switches to
   * the header-specific text.
   */
  private final boolean myIsDiscoverClientHost;
  private final String myClientDiscoveryHeader;

  public Xdebug3Configuration(String version, boolean isLoadedByZendExtension, String protocol, String host, String port, String log,
                              boolean isConnectBack, String debugMode, String startWithRequest, String startUponError,
                              boolean idDiscoverClientHost, String clientDiscoveryHeader) {
    super(version, isLoadedByZendExtension, protocol, host, port, log, isConnectBack);
    myDebugMode = debugMode;
    myStartWithRequest = startWithRequest;
    myStartUponError = startUponError;
    myIsDiscoverClientHost = idDiscoverClientHost;
    myClientDiscoveryHeader = clientDiscoveryHeader;
  }

  /**
   * Checked signal used only inside this class: each enum's parse throws it and the parseX helpers
   * turn it into an error message.
   */
  private static class NotMatchedException extends Exception {
    NotMatchedException(String message) {
      super(message);
    }
  }

  private enum DebugMode {
    OFF,
    DEVELOP,
    COVERAGE,
    DEBUG,
    GCSTATS,
    PROFILE,
    TRACE;

    /**
     * Matching is exact and case-sensitive, so "Debug" is rejected as unknown. A mode list such as
     * "debug, develop" is parsed item by item (each trimmed, as Xdebug does): DEBUG when "debug" is one of them. An empty
     * value is Xdebug's mode off.
     */
    static DebugMode parse(@NotNull String configStr) throws NotMatchedException {
      // A list is resolved by parsing each trimmed item through this same method, so a single
      // unknown item makes the whole list throw. The trim applies only to list items, so a lone
      // value with spaces around it is rejected.
      if (configStr.contains(",")) {
        DebugMode mode = OFF;
        for (String item : configStr.split(",")) {
          DebugMode one = parse(item.trim());
          // Once DEBUG is seen, later items can't replace it; otherwise the last item wins. For
          // example, "develop,debug,trace" gives DEBUG and "develop,trace" gives TRACE.
          if (mode != DEBUG) mode = one;
        }
        return mode;
      }
      if (StringUtil.equals(configStr, "off") || StringUtil.isEmpty(configStr)) {
        return OFF;
      }
      if (StringUtil.equals(configStr, "develop")) {
        return DEVELOP;
      }
      if (StringUtil.equals(configStr, "coverage")) {
        return COVERAGE;
      }
      if (StringUtil.equals(configStr, "debug")) {
        return DEBUG;
      }
      if (StringUtil.equals(configStr, "gcstats")) {
        return GCSTATS;
      }
      if (StringUtil.equals(configStr, "profile")) {
        return PROFILE;
      }
      if (StringUtil.equals(configStr, "trace")) {
        return TRACE;
      }
      throw new NotMatchedException("Unknown debug mode " + configStr);
    }

    @NotNull
    static String getOptionName() {
      return "Debug Mode";
    }
  }

  private enum StartWithRequestMode {
    YES,
    NO,
    TRIGGER,
    DEFAULT;

    static StartWithRequestMode parse(@NotNull String configStr) throws NotMatchedException {
      // "1" is accepted as a synonym for yes.
      if (StringUtil.equals(configStr, "yes") || StringUtil.equals(configStr, "1")) {
        return YES;
      }
      if (StringUtil.equals(configStr, "no") || StringUtil.isEmpty(configStr)) { //an empty value is treated as disabled
        return NO;
      }
      if (StringUtil.equals(configStr, "trigger")) {
        return TRIGGER;
      }
      if (StringUtil.equals(configStr, "default")) {
        return DEFAULT;
      }
      throw new NotMatchedException("Unknown start_with_request mode " + configStr);
    }

    @NotNull
    static String getOptionName() {
      return "Start With Request";
    }
  }

  private enum StartUponErrorMode {
    YES,
    NO,
    DEFAULT;

    static StartUponErrorMode parse(@NotNull String configStr) throws NotMatchedException {
      // Unlike start_with_request, here an empty value means DEFAULT rather than NO.
      if (StringUtil.equals(configStr, "yes") || StringUtil.equals(configStr, "1")) {
        return YES;
      }
      if (StringUtil.equals(configStr, "no")) {
        return NO;
      }
      if (StringUtil.equals(configStr, "default") || StringUtil.isEmpty(configStr)) {//an empty value is treated as default
        return DEFAULT;
      }
      throw new NotMatchedException("Unknown start_upon_error mode " + configStr);
    }

    @NotNull
    static String getOptionName() {
      return "Start Upon Error";
    }
  }

  @Override
  protected PhpInfoValidationMessage onWrongHostConfigurationAsLocalhost(@Nullable String remoteAddr) {
    String details = PhpBundle.message("php.web.server.validation.xdebug.debugger.host.description");
    // The server-reported remote address is appended as a hint for client_host only when it is
    // known.
    if (StringUtil.isNotEmpty(remoteAddr)) {
      details += PhpBundle.message("php.web.server.validation.xdebug.debugger.host.remote.addr", "xdebug.client_host", remoteAddr);
    }
    String description = getDescriptionByMessage(details, XDEBUG3_REMOTE_HOST_URL);
    return PhpInfoValidationMessage.error(PhpBundle.message("php.web.server.validation.xdebug.debugger.localhost",
                                                            myHost), description);
  }

  @Override
  protected PhpInfoValidationMessage onSuccessfulHostConfiguration() {
    String description = getDescription("php.web.server.validation.xdebug.debugger.host.description", XDEBUG3_REMOTE_HOST_URL);
    return PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.xdebug.debugger.host", myHost), description);
  }

  @Override
  protected PhpInfoValidationMessage onWrongPortConfiguration(String portInIde) {
    String message = PhpBundle.message("php.web.server.validation.xdebug.wrong.port", myPort, portInIde);
    String description = getDescriptionByMessage(
      PhpBundle.message("php.web.server.validation.xdebug.wrong.port.description", "xdebug.client_port"), XDEBUG3_REMOTE_PORT_URL);
    return PhpInfoValidationMessage.error(message, description);
  }

  @Override
  protected PhpInfoValidationMessage onConnectBackEnabled() {
    String description = getDescriptionByMessage(
      PhpBundle.message("php.web.server.validation.xdebug.option.is.ignored.description", "xdebug.client_host"), XDEBUG_REMOTE_CONNECT_BACK_URL);
    return PhpInfoValidationMessage.info(
      PhpBundle.message("php.web.server.validation.xdebug.option.is.enabled", "Remote connect back"),
      description);
  }

  @Override
  protected PhpInfoValidationMessage onLogEnabled() {
    return PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.xdebug.remote.log", "Log", myLog), null);
  }

  @Override
  protected void validateHost(@NotNull List<PhpInfoValidationMessage> messages, @NotNull String serverHost, @Nullable String remoteAddr) {
    // Header-based discovery takes priority over plain discovery; without discovery enabled,
    // neither note is added.
    if (myIsDiscoverClientHost && StringUtil.isNotEmpty(myClientDiscoveryHeader)) {
      String description = getDescriptionByMessage(PhpBundle.message("php.web.server.validation.xdebug3.discover.client.with.discover.header",
                                                                     myClientDiscoveryHeader), XDEBUG3_CLIENT_DISCOVER_HEADER);
      messages.add(PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.xdebug3.discover.client.message"),
                                                 description));
    }
    else if (myIsDiscoverClientHost) {
      String description = getDescription("php.web.server.validation.xdebug3.discover.client", XDEBUG3_CLIENT_DISCOVER_HOST);
      messages.add(PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.xdebug3.discover.client.message"),
                                                 description));
    }
    // Runs after the discovery note, so that note comes before the host message in the list. The
    // base check still runs even when discovery is on.
    super.validateHost(messages, serverHost, remoteAddr);
  }

  private DebugMode parseDebugMode(@NotNull List<PhpInfoValidationMessage> messages) {
    // Falls back to OFF on an unknown value, so validate also adds the "debug not enabled" error.
    // An unknown mode therefore yields two errors.
    DebugMode debugMode = DebugMode.OFF;
    try {
      debugMode = DebugMode.parse(myDebugMode);
    }
    catch (NotMatchedException e) {
      String description = getDescriptionByMessage(PhpBundle.message("php.web.server.validation.xdebug.remote.is.not.enable.description",
                                                                    "xdebug.mode=debug"), XDEBUG3_DEBUG_MODE);
      messages.add(PhpInfoValidationMessage.error(
        PhpBundle.message("php.web.server.validation.xdebug3.option.in.invalid.mode", DebugMode.getOptionName(), myDebugMode),
        description));
    }
    return debugMode;
  }

  private StartWithRequestMode parseStartWithRequest(@NotNull List<PhpInfoValidationMessage> messages) {
    // Null marks an unparseable value; validate uses it to skip the info line and the trigger
    // check.
    StartWithRequestMode startWithRequestMode = null;
    try {
      startWithRequestMode = StartWithRequestMode.parse(myStartWithRequest);
    }
    catch (NotMatchedException e) {
      String description = getDescriptionByMessage(
        PhpBundle.message("php.web.server.validation.xdebug.option.is.not.enabled.description", StartWithRequestMode.getOptionName()),
        XDEBUG3_START_WITH_REQUEST);
      messages.add(PhpInfoValidationMessage.error(
        PhpBundle.message("php.web.server.validation.xdebug3.option.in.invalid.mode", StartWithRequestMode.getOptionName(),
                          myStartWithRequest),
        description));
    }
    return startWithRequestMode;
  }

  private StartUponErrorMode parseStartUponError(@NotNull List<PhpInfoValidationMessage> messages) {
    // Null on an unknown value, as for start_with_request, so validate skips the info line and the
    // jit check.
    StartUponErrorMode startUponErrorMode = null;
    try {
      startUponErrorMode = StartUponErrorMode.parse(myStartUponError);
    }
    catch (NotMatchedException e) {
      String description = getDescriptionByMessage(
        PhpBundle.message("php.web.server.validation.xdebug.option.is.not.enabled.description", StartUponErrorMode.getOptionName()),
        XDEBUG3_START_UPON_ERROR);
      messages.add(PhpInfoValidationMessage.error(
        PhpBundle.message("php.web.server.validation.xdebug3.option.in.invalid.mode", StartUponErrorMode.getOptionName(), myStartUponError),
        description));
    }
    return startUponErrorMode;
  }

  @Override
  public void validate(@NotNull List<PhpInfoValidationMessage> messages, PhpProjectDebugConfiguration.@Nullable State state,
                       @NotNull String serverHost, @Nullable String remoteAddr) {
    // Base messages (extension, zend loading, host, port, connect back, log) come first in the
    // list.
    super.validate(messages, state, serverHost, remoteAddr);
    DebugMode debugMode = parseDebugMode(messages);
    // Any mode other than DEBUG is an error here, including a list without "debug" such as
    // "develop,trace".
    if (debugMode != DebugMode.DEBUG) {
      String description = getDescriptionByMessage(PhpBundle.message("php.web.server.validation.xdebug.remote.is.not.enable.description",
                                                                    "xdebug.mode=debug"), XDEBUG3_DEBUG_MODE);
      messages.add(PhpInfoValidationMessage.error(
        PhpBundle.message("php.web.server.validation.xdebug.remote.is.not.enable"), description));
    }
    StartWithRequestMode startWithRequestMode = parseStartWithRequest(messages);
    // Added for every recognised value, NO and DEFAULT included, echoing the raw setting string.
    if (startWithRequestMode != null) {
      String description = getDescription("php.web.server.validation.xdebug3.start.with.request.description",
                                          XDEBUG3_START_WITH_REQUEST);
      String message = PhpBundle
        .message("php.web.server.validation.xdebug3.option.is.enabled.message", StartWithRequestMode.getOptionName(), myStartWithRequest);
      messages
        .add(PhpInfoValidationMessage.info(message, description));
    }
    StartUponErrorMode startUponErrorMode = parseStartUponError(messages);
    if (startUponErrorMode != null) {
      String description = getDescription("php.web.server.validation.xdebug3.start.upon.error.description",
                                          XDEBUG3_START_UPON_ERROR);
      messages
        .add(PhpInfoValidationMessage.info(PhpBundle
                                             .message("php.web.server.validation.xdebug3.option.is.enabled.message",
                                                      StartUponErrorMode.getOptionName(), myStartUponError), description));
    }
    // Only the combination of debug mode and trigger start gets the "req" emulation hint; YES or
    // DEFAULT do not.
    if (debugMode == DebugMode.DEBUG && startWithRequestMode == StartWithRequestMode.TRIGGER) {
      String description =
        getDescriptionByMessage(PhpBundle.message("php.web.server.validation.xdebug3.remote.mode.emulation.description", "req"),
                                XDEBUG_REMOTE_MODE_URL);
      messages.add(
        PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.xdebug3.remote.mode.emulation.message", "req"),
                                      description)
      );
    }
    // Only an explicit yes (or "1") for start_upon_error, together with debug mode, gets the "jit"
    // hint; DEFAULT does not.
    if (debugMode == DebugMode.DEBUG && startUponErrorMode == StartUponErrorMode.YES) {
      String description =
        getDescriptionByMessage(PhpBundle.message("php.web.server.validation.xdebug3.remote.mode.emulation.description", "jit"),
                                XDEBUG_REMOTE_MODE_URL);
      messages.add(
        PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.xdebug3.remote.mode.emulation.message", "jit"),
                                      description)
      );
    }
  }
}
