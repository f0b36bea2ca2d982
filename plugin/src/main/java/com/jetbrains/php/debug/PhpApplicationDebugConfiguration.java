/*
 * Keeps the application-wide PHP debugger switches in one State bean, which the platform persists
 * under the PhpDebugGeneral component in php.xml. getInstance fetches the application service.
 * getState hands out the live bean, so a setter call changes what will be saved, and loadState
 * swaps in the bean the platform read back.
 */
package com.jetbrains.php.debug;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.annotations.Attribute;

import org.jetbrains.annotations.NotNull;

@com.intellij.openapi.components.State(name = "PhpDebugGeneral", storages = @Storage("php.xml"))
public class PhpApplicationDebugConfiguration implements PersistentStateComponent<PhpApplicationDebugConfiguration.State> {
  /**
   * Each getter carries the XML attribute name its flag is stored under, and the matching setter
   * lets the serializer write the value back. All four flags default to true until a stored value
   * is loaded.
   */
  public static class State {
    private boolean myXdebugNotifyAboutResolvedBreakpoints = true;
    private boolean myXdebugResolveBreakpoints = true;
    // The debugger's data-flow assist: hints on conditions, and graying out code that can't be reached.
    private boolean myEnableDfaAssist = true;
    private boolean myEnableDfaAssistGrayMode = true;

    @Attribute("xdebug_notify_resolved_breakpoints")
    public boolean isXdebugNotifyAboutResolvedBreakpoints() {
      return myXdebugNotifyAboutResolvedBreakpoints;
    }

    public void setXdebugNotifyAboutResolvedBreakpoints(boolean xdebugNotifyAboutResolvedBreakpoints) {
      myXdebugNotifyAboutResolvedBreakpoints = xdebugNotifyAboutResolvedBreakpoints;
    }

    @Attribute("xdebug_resolve_breakpoints")
    public boolean isXdebugResolveBreakpoints() {
      return myXdebugResolveBreakpoints;
    }

    public void setXdebugResolveBreakpoints(boolean xdebugResolveBreakpoints) {
      myXdebugResolveBreakpoints = xdebugResolveBreakpoints;
    }

    @Attribute("dfa_assist")
    public boolean isEnableDfaAssist() {
      return myEnableDfaAssist;
    }

    public void setEnableDfaAssist(boolean enableDfaAssist) {
      myEnableDfaAssist = enableDfaAssist;
    }

    @Attribute("dfa_assist_gray_mode")
    public boolean isEnableDfaAssistGrayMode() {
      return myEnableDfaAssistGrayMode;
    }

    public void setEnableDfaAssistGrayMode(boolean enableDfaAssistGrayMode) {
      myEnableDfaAssistGrayMode = enableDfaAssistGrayMode;
    }
  }

  private State myState = new State();

  public static PhpApplicationDebugConfiguration getInstance() {
    return ApplicationManager.getApplication().getService(PhpApplicationDebugConfiguration.class);
  }

  @NotNull
  @Override
  public State getState() {
    return myState;
  }

  @Override
  public void loadState(@NotNull State state) {
    // The loaded bean replaces the old one rather than being copied into it, so a State reference
    // fetched earlier no longer reflects the persisted values.
    myState = state;
  }
}
