/*
 * Stores the project's PHP debugger settings in the workspace file under the name
 * "PhpDebugGeneral". The platform calls getState to save the settings and loadState to swap in a
 * new State object. Callers get the per-project service from getInstance, then read or change
 * values on the object that getState returns. Those setters change the live state directly, with
 * no separate save call. getZendDebuggerHost uses the auto-detect flag to choose between this
 * machine's detected addresses and the configured host list.
 */
package com.jetbrains.php.debug;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.annotations.Attribute;

import org.jetbrains.annotations.NotNull;

@com.intellij.openapi.components.State(
  name = "PhpDebugGeneral",
  storages = @Storage(file = "$WORKSPACE_FILE$")
)
public class PhpProjectDebugConfiguration implements PersistentStateComponent<PhpProjectDebugConfiguration.State> {
  /**
   * Starts with the field defaults until loadState runs. getState hands out this same object, so
   * setter calls on it are what gets saved.
   */
  private State myState = new State();

  /**
   * There is one instance per project, looked up from the service manager on every call.
   */
  public static PhpProjectDebugConfiguration getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, PhpProjectDebugConfiguration.class);
  }

  /**
   * These defaults seed the Xdebug port, the Zend debugger port and the Zend settings-broadcasting
   * port fields of State.
   */
  private final static int DEFAULT_DEBUG_PORT = 9000;
  private static final int DEFAULT_ZEND_DEBUGGER_DEBUG_PORT = 10137;
  private static final int DEFAULT_ZEND_DEBUGGER_SETTINGS_BROADCASTING_PORT = 20080;

  @Override
  public State getState() {
    return myState;
  }

  @Override
  public void loadState(State state) {
    // The reference is replaced, not copied into, so any caller still holding the previous State
    // keeps a detached object whose changes are no longer saved.
    myState = state;
  }

  /**
   * The hosts the Zend debugger is told to connect back to: the detected addresses of this machine
   * when auto-detection is on, else the configured list.
   */
  @NotNull
  public String getZendDebuggerHost() {
    // Detection runs again on each call; nothing is cached between calls.
    return myState.isZendDebuggerAutoDetectHosts() ? detectIdeHostSynchronously() : myState.getZendDebuggerConfiguredHosts();
  }

  /** This machine's address and the loopback address, comma-separated; only the loopback one when the name can't be resolved. */
  @NotNull
  public static String detectIdeHostSynchronously() {
    try {
      return java.net.InetAddress.getLocalHost().getHostAddress() + ",127.0.0.1";
    }
    catch (java.net.UnknownHostException e) {
      return "127.0.0.1";
    }
  }

  public static class State {
    private int myValuesTooltipDelay = 700;
    private boolean mySafeEvaluationMode = true;
    private boolean myHideEmptySuperglobals = true;
    private boolean myBreakAtFirstLine = false;
    private boolean myNotifyIfSessionWasFinishedWithoutBeingPaused = true;
    private boolean myLocalPassConfigurationOptions = true;
    private boolean myRemoteValidateBreakpointsWithFileExists = false;
    private boolean myIgnoreConnectionsThroughUnregisteredServers = false;

    /**
     * Both port fields start from the outer constants, so a fresh or reset State uses those
     * defaults.
     */
    private int myXDebugDebugPort = DEFAULT_DEBUG_PORT;
    private boolean myXDebugShowAddresses = false;
    private boolean myXDebugCanAcceptExternalConnections = true;
    private boolean myXdebugForceBreakWhenNoPathMapping = true;
    private boolean myXdebugForceBreakWhenOutsideProject = true;

    /**
     * The Zend debugger has its own debug port and its own settings-broadcasting port, each with
     * its own default.
     */
    private int myZendDebuggerDebugPort = DEFAULT_ZEND_DEBUGGER_DEBUG_PORT;
    private int myZendDebuggerSettingsBroadcastingPort = DEFAULT_ZEND_DEBUGGER_SETTINGS_BROADCASTING_PORT;
    private boolean myZendDebuggerCanAcceptExternalConnections = true;
    private boolean myShowPreConfigInWebPage = false;
    private boolean myEnableNavigateToElementRenderer = true;
    private boolean myEnableToStringObjectView = false;

    /** Whether values that name a file or a closure are shown as links that navigate to it. */
    @Attribute("enable_navigate_to_element_renderer")
    public boolean isEnableNavigateToElementRenderer() {
      return myEnableNavigateToElementRenderer;
    }

    public void setEnableNavigateToElementRenderer(boolean value) {
      myEnableNavigateToElementRenderer = value;
    }

    /** Whether objects are shown by the result of their __toString() when it has no side effects. */
    @Attribute("enable_to_string_object_view")
    public boolean isEnableToStringObjectView() {
      return myEnableToStringObjectView;
    }

    public void setEnableToStringObjectView(boolean value) {
      myEnableToStringObjectView = value;
    }

    /** Whether the web page run configuration shows the debugger pre-configuration steps expanded. */
    @Attribute("show_pre_config_in_web_page")
    public boolean isShowPreConfigInWebPage() {
      return myShowPreConfigInWebPage;
    }

    public void setShowPreConfigInWebPage(boolean showPreConfigInWebPage) {
      myShowPreConfigInWebPage = showPreConfigInWebPage;
    }


    @Attribute("values_tooltip_delay")
    public int getValuesTooltipDelay() {
      // Returned exactly as stored; the setter accepts any int, with no range check.
      return myValuesTooltipDelay;
    }

    public void setValuesTooltipDelay(int valuesTooltipDelay) {
      myValuesTooltipDelay = valuesTooltipDelay;
    }

    @Attribute("safe_evaluation_mode")
    public boolean isSafeEvaluationMode() {
      // Defaults to true in a fresh State.
      return mySafeEvaluationMode;
    }

    public void setSafeEvaluationMode(boolean safeEvaluationMode) {
      mySafeEvaluationMode = safeEvaluationMode;
    }

    @Attribute("hide_empty_superglobals")
    public boolean isHideEmptySuperglobals() {
      return myHideEmptySuperglobals;
    }

    public void setHideEmptySuperglobals(boolean hideEmptySuperglobals) {
      myHideEmptySuperglobals = hideEmptySuperglobals;
    }

    @Attribute("break_at_first_line")
    public boolean isBreakAtFirstLine() {
      return myBreakAtFirstLine;
    }

    public void setBreakAtFirstLine(boolean breakAtFirstLine) {
      myBreakAtFirstLine = breakAtFirstLine;
    }

    // Whether an external debug session that ends without ever pausing is reported to the user.
    @Attribute("notify_if_session_was_finished_without_being_paused")
    public boolean isNotifyIfSessionWasFinishedWithoutBeingPaused() {
      // Defaults to true, so these sessions are reported unless the user turns it off.
      return myNotifyIfSessionWasFinishedWithoutBeingPaused;
    }

    public void setNotifyIfSessionWasFinishedWithoutBeingPaused(boolean notify) {
      myNotifyIfSessionWasFinishedWithoutBeingPaused = notify;
    }

    @Attribute("local_pass_configuration_options")
    public boolean isLocalPassConfigurationOptions() {
      return myLocalPassConfigurationOptions;
    }

    public void setLocalPassConfigurationOptions(boolean localPassConfigurationOptions) {
      myLocalPassConfigurationOptions = localPassConfigurationOptions;
    }

    @Attribute("remote_validate_breakpoints_with_file_exists")
    public boolean isRemoteValidateBreakpointsWithFileExists() {
      return myRemoteValidateBreakpointsWithFileExists;
    }

    public void setRemoteValidateBreakpointsWithFileExists(boolean remoteValidateBreakpointsWithFileExists) {
      myRemoteValidateBreakpointsWithFileExists = remoteValidateBreakpointsWithFileExists;
    }

    @Attribute("ignore_connections_through_unregistered_servers")
    public boolean isIgnoreConnectionsThroughUnregisteredServers() {
      return myIgnoreConnectionsThroughUnregisteredServers;
    }

    public void setIgnoreConnectionsThroughUnregisteredServers(boolean value) {
      myIgnoreConnectionsThroughUnregisteredServers = value;
    }

    @Attribute("xdebug_debug_can_accept_external_connections")
    public boolean isXDebugCanAcceptExternalConnections() {
      return myXDebugCanAcceptExternalConnections;
    }

    public void setXDebugCanAcceptExternalConnections(boolean XDebugCanAcceptExternalConnections) {
      myXDebugCanAcceptExternalConnections = XDebugCanAcceptExternalConnections;
    }

    @Attribute("xdebug_debug_port")
    public int getXDebugDebugPort() {
      // The setter accepts any int, so a value outside the valid port range is stored unchanged.
      return myXDebugDebugPort;
    }

    public void setXDebugDebugPort(int XDebugDebugPort) {
      myXDebugDebugPort = XDebugDebugPort;
    }

    @Attribute("xdebug_show_addresses")
    public boolean isXDebugShowAddresses() {
      return myXDebugShowAddresses;
    }

    public void setXDebugShowAddresses(boolean XDebugShowAddresses) {
      myXDebugShowAddresses = XDebugShowAddresses;
    }

    @Attribute("xdebug_force_break_when_no_path_mapping")
    public boolean isXdebugForceBreakWhenNoPathMapping() {
      return myXdebugForceBreakWhenNoPathMapping;
    }

    public void setXdebugForceBreakWhenNoPathMapping(boolean value) {
      myXdebugForceBreakWhenNoPathMapping = value;
    }

    @Attribute("xdebug_force_break_when_outside_project")
    public boolean isXdebugForceBreakWhenOutsideProject() {
      return myXdebugForceBreakWhenOutsideProject;
    }

    public void setXdebugForceBreakWhenOutsideProject(boolean xdebugForceBreakWhenOutsideProject) {
      myXdebugForceBreakWhenOutsideProject = xdebugForceBreakWhenOutsideProject;
    }

    @Attribute("zd_debug_port")
    public int getZendDebuggerDebugPort() {
      // Like the Xdebug port, this is stored without any validation.
      return myZendDebuggerDebugPort;
    }

    public void setZendDebuggerDebugPort(int zendDebuggerDebugPort) {
      myZendDebuggerDebugPort = zendDebuggerDebugPort;
    }

    @Attribute("zd_debug_can_accept_external_connections")
    public boolean isZendDebuggerCanAcceptExternalConnections() {
      return myZendDebuggerCanAcceptExternalConnections;
    }

    public void setZendDebuggerCanAcceptExternalConnections(boolean zendDebuggerCanAcceptExternalConnections) {
      myZendDebuggerCanAcceptExternalConnections = zendDebuggerCanAcceptExternalConnections;
    }

    @Attribute("zd_settings_broadcasting_port")
    public int getZendDebuggerSettingsBroadcastingPort() {
      return myZendDebuggerSettingsBroadcastingPort;
    }

    public void setZendDebuggerSettingsBroadcastingPort(int zendDebuggerSettingsBroadcastingPort) {
      myZendDebuggerSettingsBroadcastingPort = zendDebuggerSettingsBroadcastingPort;
    }

    // Settings the newer debugger pages and the Zend debugger read (written from those callers).
    private boolean myImportUseStatementsFromContext = true;
    private boolean myShowArrayChildrenInRepl = true;
    /**
     * The limit defaults to 3. Its setter takes any int, including zero or a negative number.
     */
    private int myMaxSimultaneousConnections = 3;
    private boolean myDetectPathMappingsFromDeploymentConfigurations = true;
    /**
     * Defaults to true, so getZendDebuggerHost detects addresses until the user turns this off.
     */
    private boolean myZendDebuggerAutoDetectHosts = true;
    /**
     * Starts empty, so with detection off getZendDebuggerHost returns an empty string until a list
     * is set.
     */
    private String myZendDebuggerConfiguredHosts = "";
    private boolean myZendDebuggerIgnoreZRaySystemRequests = true;

    public boolean isImportUseStatementsFromContext() {
      return myImportUseStatementsFromContext;
    }

    public void setImportUseStatementsFromContext(boolean value) {
      myImportUseStatementsFromContext = value;
    }

    public boolean isShowArrayChildrenInRepl() {
      return myShowArrayChildrenInRepl;
    }

    public void setShowArrayChildrenInRepl(boolean value) {
      myShowArrayChildrenInRepl = value;
    }

    /** How many debug sessions may run at once; connections beyond that are refused. */
    public int getMaxSimultaneousConnections() {
      return myMaxSimultaneousConnections;
    }

    public void setMaxSimultaneousConnections(int value) {
      myMaxSimultaneousConnections = value;
    }

    public boolean isDetectPathMappingsFromDeploymentConfigurations() {
      return myDetectPathMappingsFromDeploymentConfigurations;
    }

    public void setDetectPathMappingsFromDeploymentConfigurations(boolean value) {
      myDetectPathMappingsFromDeploymentConfigurations = value;
    }

    public boolean isZendDebuggerAutoDetectHosts() {
      return myZendDebuggerAutoDetectHosts;
    }

    public void setZendDebuggerAutoDetectHosts(boolean value) {
      myZendDebuggerAutoDetectHosts = value;
    }

    /** The hosts the Zend debugger may connect back to, comma-separated; used when they are not detected. */
    @NotNull
    public String getZendDebuggerConfiguredHosts() {
      return myZendDebuggerConfiguredHosts;
    }

    public void setZendDebuggerConfiguredHosts(@NotNull String value) {
      // Stores the string as given; it is not split or checked here.
      myZendDebuggerConfiguredHosts = value;
    }

    public boolean isZendDebuggerIgnoreZRaySystemRequests() {
      return myZendDebuggerIgnoreZRaySystemRequests;
    }

    public void setZendDebuggerIgnoreZRaySystemRequests(boolean value) {
      myZendDebuggerIgnoreZRaySystemRequests = value;
    }
  }
}
