/*
 * Holds per-project WordPress settings: an enabled flag, the installation path and two "do not
 * ask" flags. The platform persists them through the State bean in the workspace file, calling
 * getState and loadState. User changes go through setState, which snapshots the current values,
 * loads the new ones and compares the two before calling the content configuration manager, both
 * hook index keys and the formatting offer. getLastWPPath reads an application-level property that
 * State.setWPPathAndUpdateLastUsed writes, so the last path is shared across projects.
 */
package com.jetbrains.php.wordpress.settings;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StoragePathMacros;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import com.jetbrains.php.wordpress.WPUtil;
import com.jetbrains.php.wordpress.hooks.WPHookCallbacksIndex;
import com.jetbrains.php.wordpress.hooks.WPHooksIndex;
import com.jetbrains.php.wordpress.init.WPContentConfigurationManager;
import com.jetbrains.php.wordpress.init.WPFormattingManager;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@com.intellij.openapi.components.State(name = "WordPressConfiguration", storages = @Storage(StoragePathMacros.WORKSPACE_FILE))
public final class WPDataService implements PersistentStateComponent<WPDataService.State>, Disposable {
  /**
   * Property key shared by getLastWPPath and State.setWPPathAndUpdateLastUsed.
   */
  private static final String WP_PATH_PROPERTY = "wordPress.support.wordPressPath";

  private final @NotNull Project myProject;

  /**
   * These four fields mirror State one to one; loadState fills them and getState copies them out.
   */
  private boolean isEnabled;
  private String myWPPath;
  private boolean myDoNotAskAgain;
  private boolean myDoNotAskContentConfigurationAgain;

  public static WPDataService getInstance(Project project) {
    return project.getService(WPDataService.class);
  }

  public WPDataService(@NotNull Project project) {
    this.myProject = project;
  }

  public void setState(State state) {
    // The snapshot has to be taken before loadState overwrites the fields; otherwise old and new
    // would always compare equal and no listener would run.
    State oldState = getState();
    loadState(state);
    notifyListeners(state, oldState);
  }

  @NlsSafe
  public String getWPPath() {
    return myWPPath;
  }

  @Nullable
  public static String getLastWPPath() {
    return PropertiesComponent.getInstance().getValue(WP_PATH_PROPERTY);
  }

  public boolean isEnabled() {
    return isEnabled;
  }

  public boolean doNotAskAgain() {
    return myDoNotAskAgain;
  }

  /**
   * Only the field changes and no listeners run; the new value shows up in the next getState.
   */
  public void setDoNotAskAgain(boolean doNotAsk) {
    this.myDoNotAskAgain = doNotAsk;
  }

  private void notifyListeners(State newState, State oldState) {
    // Equality covers all four fields, so toggling only a "do not ask" flag still runs every call
    // below.
    if (newState.equals(oldState)) {
      return;
    }

    WPContentConfigurationManager.getInstance().refreshIncludePaths(newState, myProject);
    WPUtil.reindexIfNeeded(WPHooksIndex.KEY, newState, oldState);
    WPUtil.reindexIfNeeded(WPHookCallbacksIndex.KEY, newState, oldState);
    // The formatting offer is skipped in unit test mode; the other calls still run there.
    if (!ApplicationManager.getApplication().isUnitTestMode()) {
      WPFormattingManager.offerWPFormatting(newState, oldState, myProject);
    }
  }

  @Override
  public @NotNull State getState() {
    // A new State is built on each call, so the snapshot setState keeps is not changed by the
    // later loadState.
    return new State(isEnabled, myWPPath, myDoNotAskAgain, myDoNotAskContentConfigurationAgain);
  }

  @Override
  public void loadState(@NotNull WPDataService.State state) {
    // Copies values without notifying anyone, unlike setState.
    isEnabled = state.isEnabled();
    myWPPath = state.getWPPath();
    myDoNotAskAgain = state.isDoNotAskAgain();
    myDoNotAskContentConfigurationAgain = state.isDoNotAskContentConfigAgain();
  }

  public boolean isDoNotAskContentConfigurationAgain() {
    return myDoNotAskContentConfigurationAgain;
  }

  public void setDoNotAskContentConfigurationAgain(boolean doNotAskContentConfigurationAgain) {
    this.myDoNotAskContentConfigurationAgain = doNotAskContentConfigurationAgain;
  }

  @Override
  public void dispose() {
  }

  @Tag
  public static class State {
    private boolean isEnabled;
    private String myWPPath;
    private boolean myDoNotAskAgain;
    private boolean myDoNotAskContentConfigAgain;

    public State() {}

    public State(boolean isEnabled, String WPPath, boolean doNotAskAgain, boolean doNotAskContentConfigAgain) {
      this.isEnabled = isEnabled;
      this.myWPPath = WPPath;
      this.myDoNotAskAgain = doNotAskAgain;
      this.myDoNotAskContentConfigAgain = doNotAskContentConfigAgain;
    }

    @Attribute("enabled")
    public boolean isEnabled() {
      return isEnabled;
    }

    public void setEnabled(boolean enabled) {
      isEnabled = enabled;
    }

    @Tag("wordpressPath")
    public String getWPPath() {
      return myWPPath;
    }

    public void setWPPath(String WPPath) {
      this.myWPPath = WPPath;
    }

    /**
     * The last-used property is updated only for a path with non-whitespace text; a blank path is
     * stored in the bean but leaves the previous last-used value in place.
     */
    public void setWPPathAndUpdateLastUsed(String drupalPath) {
      setWPPath(drupalPath);
      if (!StringUtil.isEmptyOrSpaces(drupalPath)) {
        PropertiesComponent.getInstance().setValue(WP_PATH_PROPERTY, drupalPath);
      }
    }

    @Attribute("doNotAskAgain")
    public boolean isDoNotAskAgain() {
      return myDoNotAskAgain;
    }

    public void setDoNotAskAgain(boolean doNotAskAgain) {
      this.myDoNotAskAgain = doNotAskAgain;
    }

    @Attribute("doNotAskConfigAgain")
    public boolean isDoNotAskContentConfigAgain() {
      return myDoNotAskContentConfigAgain;
    }

    public void setDoNotAskContentConfigAgain(boolean doNotAskContentConfigAgain) {
      this.myDoNotAskContentConfigAgain = doNotAskContentConfigAgain;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
       if (o == null || getClass() != o.getClass()) return false;
      State state = (State)o;
      if (isEnabled != state.isEnabled) return false;
      if (myDoNotAskAgain != state.myDoNotAskAgain) return false;
      if (myDoNotAskContentConfigAgain != state.myDoNotAskContentConfigAgain) return false;
      // Objects.equals lets two null paths compare equal.
      if (!Objects.equals(myWPPath, state.myWPPath)) return false;
      return true;
    }

    @Override
    public int hashCode() {
      // Hashes the same four fields as equals, booleans as 1 or 0; e.g. enabled true, null path
      // and both flags false gives ((1*31)*31)*31 = 29791.
      int result = (isEnabled ? 1 : 0);
      result = 31 * result + (myWPPath != null ? myWPPath.hashCode() : 0);
      result = 31 * result + (myDoNotAskAgain ? 1 : 0);
      result = 31 * result + (myDoNotAskContentConfigAgain ? 1 : 0);
      return result;
    }
  }
}
