/*
 * Keeps the per-project Joomla support settings and persists them through the platform's
 * PersistentStateComponent contract. getState builds a State snapshot from the service's own
 * fields, and loadState copies a snapshot back into them. setState swaps in a new snapshot and
 * notifies every registered JoomlaDataListener, but only when State.equals finds a difference.
 * State's setJoomlaPath and setJoomlaConfigPath also record non-blank paths in the
 * application-wide PropertiesComponent, where getLastJoomlaPath and getLastJoomlaConfigPath read
 * them back. getDbPrefix separately reads the table prefix from the project's PHP configuration
 * class.
 */
package com.jetbrains.php.joomla.settings;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.EventDispatcher;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.joomla.JoomlaExtensionType;
import com.jetbrains.php.joomla.init.JoomlaContentConfigurationManager;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.EventListener;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stored under the name JoomlaConfiguration in the project's workspace file, so these settings are
 * per user rather than part of the shared project files.
 */
@com.intellij.openapi.components.State(name = "JoomlaConfiguration", storages = {@Storage("$WORKSPACE_FILE$")})
public class JoomlaDataService implements PersistentStateComponent<JoomlaDataService.State> {

  // Table prefix that getDbPrefix returns when it cannot read one from the configuration class.
  public static final String JOS = "jos_";
  public static final String PREFIX = "#__";
  // Created per service instance; addListener registers listeners here and notifyListeners
  // broadcasts through its multicaster.
  private final EventDispatcher<JoomlaDataListener> myEventDispatcher = EventDispatcher.create(JoomlaDataListener.class);
  // Application-level property keys, so the last entered paths are visible across projects as
  // suggestions; only State's path setters write them.
  private static final String JOOMLA_PATH_PROPERTY = "joomla.support.joomlaPath";
  private static final String JOOMLA_PATH_CONFIG_PROPERTY = "joomla.support.joomlaConfigPath";
  public static final String J_DATABASE_QUERY = "JDatabaseQuery";
  public static final String J_DATABASE_DRIVER = "JDatabaseDriver";

  // These six fields mirror State one to one; getState and loadState must be kept in step whenever
  // a field is added.
  private boolean isEnabled;
  private boolean myDoNotAskAgain;
  private boolean myDoNotAskContentConfigurationAgain;
  private String myJoomlaPath;
  private String myJoomlaConfigPath;
  private JoomlaExtensionType myJoomlaExtensionType;

  public boolean isEnabled() {
    return isEnabled;
  }

  public boolean doNotAskAgain() {
    return myDoNotAskAgain;
  }

  public static JoomlaDataService getInstance(Project project) {
    return ServiceManager.getService(project, JoomlaDataService.class);
  }

  // Walks configuration class, then its dbprefix field, then that field's default value, then its
  // string form; any null along the chain falls back to JOS.
  public static String getDbPrefix(Project project) {
    PhpClass configurationClass = JoomlaContentConfigurationManager.getInstance().getConfigurationClass(project);
    if (configurationClass != null) {
      Field dbprefix = configurationClass.findFieldByName("dbprefix", false);
      if (dbprefix != null) {
        PsiElement defaultValue = dbprefix.getDefaultValue();
        if (defaultValue != null) {
          String prefix = PhpCodeInsightUtil.toString(defaultValue);
          if (prefix != null) return prefix;
        }
      }
    }

    return JOS;
  }

  // Null until a State has been given a non-blank Joomla path through setJoomlaPath.
  @Nullable
  public static String getLastJoomlaPath() {
    return PropertiesComponent.getInstance().getValue(JOOMLA_PATH_PROPERTY);
  }

  // Returns a new object on every call, which lets setState keep the old snapshot unchanged while
  // the fields are overwritten.
  @Nullable
  @Override
  public State getState() {
    // The extension type is not passed to this constructor, so it is set on the snapshot separately.
    State state = new State(isEnabled, myJoomlaPath, myJoomlaConfigPath, myDoNotAskAgain, myDoNotAskContentConfigurationAgain);
    state.setJoomlaExtensionType(myJoomlaExtensionType);
    return state;
  }

  public void setEnabled(boolean enabled) {
    isEnabled = enabled;
  }

  // Called by the platform with the stored state and by setState; copies all six values, including
  // the extension type and both do-not-ask flags.
  @Override
  public void loadState(@NotNull State state) {
    isEnabled = state.isEnabled();
    myJoomlaPath = state.getJoomlaPath();
    myJoomlaConfigPath = state.getJoomlaConfigPath();
    myDoNotAskAgain = state.isDoNotAskAgain();
    myJoomlaExtensionType = state.getJoomlaExtensionType();
    myDoNotAskContentConfigurationAgain = state.isDoNotAskContentConfigAgain();
  }

  public void setDoNotAskContentConfigurationAgain(boolean doNotAskContentConfigurationAgain) {
    myDoNotAskContentConfigurationAgain = doNotAskContentConfigurationAgain;
  }

  public void addListener(JoomlaDataListener listener) {
    myEventDispatcher.addListener(listener);
  }

  // The old snapshot must be taken before loadState runs; taken afterwards it would equal newState
  // and listeners would never fire.
  public void setState(State newState) {
    State oldState = getState();
    loadState(newState);
    notifyListeners(newState, oldState);
  }

  private void notifyListeners(State newState, State oldState) {
    // Listeners fire only on a real change.
    if (newState.equals(oldState)) return;
    // Listeners receive the caller's newState object itself and the fresh pre-change snapshot.
    myEventDispatcher.getMulticaster().stateChanged(newState, oldState);
  }

  public String getJoomlaPath() {
    return myJoomlaPath;
  }

  public String getJoomlaConfigPath() {
    return myJoomlaConfigPath;
  }

  public void setDoNotAskAgain(boolean doNotAskAgain) {
    this.myDoNotAskAgain = doNotAskAgain;
  }

  public JoomlaExtensionType getJoomlaExtensionType() {
    return myJoomlaExtensionType;
  }

  // Like getLastJoomlaPath, returns null if no non-blank config path was ever set.
  public static String getLastJoomlaConfigPath() {
    return PropertiesComponent.getInstance().getValue(JOOMLA_PATH_CONFIG_PROPERTY);
  }

  public interface JoomlaDataListener extends EventListener {
    void stateChanged(JoomlaDataService.State newState, JoomlaDataService.State oldState);
  }

  // Serialized by the platform's XML serializer; the getter annotations decide the attribute and
  // tag names written to the workspace file.
  @Tag()
  public static class State {

    private boolean isEnabled;
    private String myJoomlaPath;
    private String myJoomlaConfigPath;
    private boolean myDoNotAskAgain;
    private boolean myDoNotAskContentConfigAgain;
    private JoomlaExtensionType myJoomlaExtensionType;

    /**
     * The no-argument constructor lets the serializer create an empty instance before filling it
     * through the setters.
     */
    public State() { }

    public State(boolean enabled,
                 String joomlaPath,
                 String joomlaConfigPath,
                 boolean doNotAskAgain,
                 boolean doNotAskContentConfigAgain) {
      isEnabled = enabled;
      myJoomlaPath = joomlaPath;
      myJoomlaConfigPath = joomlaConfigPath;
      myDoNotAskAgain = doNotAskAgain;
      myDoNotAskContentConfigAgain = doNotAskContentConfigAgain;
    }

    @Attribute("enabled")
    public boolean isEnabled() {
      return isEnabled;
    }

    public void setEnabled(boolean enabled) {
      isEnabled = enabled;
    }

    @Tag("joomlaPath")
    public String getJoomlaPath() {
      return myJoomlaPath;
    }

    /**
     * Assigns the path only and, unlike setJoomlaPath, writes nothing to PropertiesComponent.
     */
    public void setJoomlaPathPath(String joomlaPath) {
      myJoomlaPath = joomlaPath;
    }

    @Tag("joomlaConfigPath")
    public String getJoomlaConfigPath() {
      return myJoomlaConfigPath;
    }

    /**
     * A blank or null value is still stored in the field, but the remembered property keeps its
     * previous value; for example "  " clears nothing in getLastJoomlaConfigPath.
     */
    public void setJoomlaConfigPath(String value) {
      myJoomlaConfigPath = value;
      if (!StringUtil.isEmptyOrSpaces(myJoomlaConfigPath)) {
        PropertiesComponent.getInstance().setValue(JOOMLA_PATH_CONFIG_PROPERTY, myJoomlaConfigPath);
      }
    }

    @Attribute("doNotAskAgain")
    public boolean isDoNotAskAgain() {
      return myDoNotAskAgain;
    }

    public void setDoNotAskAgain(boolean doNotAskAgain) {
      myDoNotAskAgain = doNotAskAgain;
    }

    @Attribute("doNotAskConfigAgain")
    public boolean isDoNotAskContentConfigAgain() {
      return myDoNotAskContentConfigAgain;
    }

    @Attribute("joomlaExtensionType")
    public JoomlaExtensionType getJoomlaExtensionType() {
      return myJoomlaExtensionType;
    }

    public void setJoomlaExtensionType(JoomlaExtensionType joomlaExtensionType) {
      myJoomlaExtensionType = joomlaExtensionType;
    }

    public void setDoNotAskContentConfigAgain(boolean doNotAskContentConfigAgain) {
      myDoNotAskContentConfigAgain = doNotAskContentConfigAgain;
    }

    /**
     * The same rule as setJoomlaConfigPath: a non-blank value such as "/srv/site" is also saved as
     * the last Joomla path, while a blank value only changes this field.
     */
    public void setJoomlaPath(String joomlaPath) {
      myJoomlaPath = joomlaPath;
      if (!StringUtil.isEmptyOrSpaces(myJoomlaPath)) {
        PropertiesComponent.getInstance().setValue(JOOMLA_PATH_PROPERTY, myJoomlaPath);
      }
    }

    /**
     * Compares all six values: paths with Objects.equals so two nulls match, and the enum by
     * identity; notifyListeners depends on this to detect a real change.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      State state = (State)o;
      return isEnabled == state.isEnabled &&
             myDoNotAskAgain == state.myDoNotAskAgain &&
             myDoNotAskContentConfigAgain == state.myDoNotAskContentConfigAgain &&
             Objects.equals(myJoomlaPath, state.myJoomlaPath) &&
             Objects.equals(myJoomlaConfigPath, state.myJoomlaConfigPath) &&
             myJoomlaExtensionType == state.myJoomlaExtensionType;
    }

    /**
     * Hashes the same six values that equals compares, keeping the two consistent.
     */
    @Override
    public int hashCode() {
      return Objects.hash(isEnabled, myJoomlaPath, myJoomlaConfigPath, myDoNotAskAgain, myDoNotAskContentConfigAgain, myJoomlaExtensionType);
    }
  }
}
