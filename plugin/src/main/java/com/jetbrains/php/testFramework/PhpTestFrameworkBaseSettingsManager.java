/*
 * Keeps a project's test framework settings as a State map from tool name to that tool's settings,
 * which the platform persists and restores through getState and loadState. Subclasses decide how
 * configurations are read and written per framework type, and getConfigById scans whatever list
 * they return. loadState swaps in the whole state and then notifies the registered listeners. When
 * a project is given, the manager also listens for interpreter conflict resolution and repoints
 * interpreter-dependent configurations from old interpreter ids to new ones.
 */
package com.jetbrains.php.testFramework;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.xmlb.annotations.MapAnnotation;
import com.intellij.util.xmlb.annotations.Tag;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkDependentConfiguration;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract class, that implements base interface for framework settings manager.
 *
 * @see State information storage for settings manager
 * @see PhpTestFrameworkType as framework types
 * @see PhpTestFrameworkSettings for working with list of configuration
 * @see PhpTestFrameworkConfiguration for detailed info of single configuration
 */
public abstract class PhpTestFrameworkBaseSettingsManager implements
                                                          PersistentStateComponent<PhpTestFrameworkBaseSettingsManager.State> {

  private static final Logger LOG = Logger.getInstance(PhpTestFrameworkBaseSettingsManager.class);

  /**
   * Null when built with the no-argument constructor, in which case no interpreter subscription is
   * made.
   */
  protected final Project myProject;

  /**
   * Replaced as a whole by loadState. The interpreter listener reads this field when an event
   * arrives, so it acts on whichever state was loaded last.
   */
  protected State myState = new State();
  /**
   * Listeners that onSettingsUpdate notifies, each registered together with a disposable through
   * addListener.
   */
  private final List<PhpTestFrameworkStateListener> myStateListeners = new SmartList<>();

  /**
   * Persisted settings of test tools, keyed by tool name.
   */
  public static class State {
    /**
     * Keyed by tool name, which is also the framework type key resolved in setSettings and
     * getFrameworks.
     */
    private Map<String, PhpTestFrameworkSettings> mySettings = new HashMap<>();

    /**
     * Each entry is written as a "tool" element whose "tool_name" attribute holds the key, with
     * the settings placed directly inside it and no extra wrapper tags.
     */
    @Tag("test_tools")
    @MapAnnotation(surroundWithTag = false, keyAttributeName = "tool_name", entryTagName = "tool", surroundKeyWithTag = false,
      surroundValueWithTag = false)
    public Map<String, PhpTestFrameworkSettings> getSettings() {
      return mySettings;
    }

    /**
     * Called with the loaded map during deserialization. A key that does not resolve to a
     * framework type is logged and its configurations get no type from here, but the map is still
     * adopted whole, including that entry.
     */
    public void setSettings(Map<String, PhpTestFrameworkSettings> settings) {
      // bind every loaded configuration to the framework type named by its key
      for (Map.Entry<String, PhpTestFrameworkSettings> entry : settings.entrySet()) {
        try {
          PhpTestFrameworkType frameworkType = PhpTestFrameworkType.getTestFrameworkType(entry.getKey());
          for (PhpTestFrameworkConfiguration config : entry.getValue().getConfigurations()) {
            config.setFrameworkType(frameworkType);
          }
        }
        catch (PhpInvalidTestFrameworkException e) {
          LOG.warn(e);
        }
      }
      mySettings = settings;
    }

    @NotNull
    public List<PhpTestFrameworkConfiguration> getConfigurationsByKey(@NotNull String key) {
      // An unknown key yields the immutable empty list, so callers cannot add to that result.
      return mySettings.containsKey(key) ? mySettings.get(key).getConfigurations() : Collections.emptyList();
    }

    public void setConfigurationsByKey(@NotNull String key, @NotNull List<PhpTestFrameworkConfiguration> configurations) {
      // Creates the entry on first use, so a tool key that is not yet present can still be stored.
      if (!mySettings.containsKey(key)) {
        mySettings.put(key, new PhpTestFrameworkSettings());
      }
      mySettings.get(key).setConfigurations(configurations);
    }

    public void removeConfigurations(@NotNull String key) {
      mySettings.remove(key);
    }
  }

  public PhpTestFrameworkBaseSettingsManager() {
    // Delegates with no project, so the interpreter subscription below is skipped.
    this(null);
  }

  public PhpTestFrameworkBaseSettingsManager(@Nullable Project project) {
    myProject = project;

    if (myProject != null) {
      // The connection is scoped to the project, so the subscription ends when the project is
      // disposed.
      myProject.getMessageBus().connect(myProject).subscribe(PhpInterpretersManagerImpl.PhpInterpreterConflictResolveListener.TOPIC,
                                                             new PhpInterpretersManagerImpl.PhpInterpreterConflictResolveListener() {
                                                               @Override
                                                               public void resolveInterpreterConflict(@NotNull Map<String, String> oldInterpreterIdToNew) {
                                                                 // Walks every configuration of every tool. With
                                                                 // {old-1 -> new-7}, an interpreter-dependent
                                                                 // configuration on old-1 now points to new-7, while
                                                                 // configurations whose id is absent from the map are
                                                                 // left unchanged.
                                                                 for (PhpTestFrameworkSettings frameworkSettings : myState
                                                                   .getSettings()
                                                                   .values()) {
                                                                   for (PhpTestFrameworkConfiguration configuration : frameworkSettings
                                                                     .getConfigurations()) {
                                                                     if (configuration instanceof PhpSdkDependentConfiguration) {
                                                                       final String oldInterpreterId = ((PhpSdkDependentConfiguration)configuration)
                                                                         .getInterpreterId();
                                                                       if (oldInterpreterIdToNew.containsKey(oldInterpreterId)) {
                                                                         ((PhpSdkDependentConfiguration)configuration)
                                                                           .setInterpreterId(oldInterpreterIdToNew.get(oldInterpreterId));
                                                                       }
                                                                     }
                                                                   }
                                                                 }
                                                               }
                                                             });
    }
  }

  @NotNull
  public Set<PhpTestFrameworkType> getFrameworks() {
    Set<String> testTools = myState.getSettings().keySet();
    // With no stored tools, the shared immutable empty set is returned.
    if (testTools.isEmpty()) {
      return Collections.emptySet();
    }
    final Set<PhpTestFrameworkType> frameworkTypes = new HashSet<>(testTools.size());
    for (String testToolKey : testTools) {
      // A key not recognised as a framework type is logged and skipped, so the result can hold
      // fewer types than the map has keys.
      try {
        PhpTestFrameworkType frameworkType = PhpTestFrameworkType.getTestFrameworkType(testToolKey);
        frameworkTypes.add(frameworkType);
      }
      catch (RuntimeException e) {
        LOG.warn(e);
      }
    }
    return frameworkTypes;
  }

  @NotNull
  public abstract List<PhpTestFrameworkConfiguration> getConfigurations(@NotNull PhpTestFrameworkType frameworkType);

  public abstract void setConfigurations(@NotNull PhpTestFrameworkType frameworkType,
                                         @NotNull List<PhpTestFrameworkConfiguration> configurations);

  @Nullable
  protected PhpTestFrameworkConfiguration getConfigById(@NotNull PhpTestFrameworkType frameworkType, @NotNull String id) {
    // Linear scan of the list the subclass returns for this type. The first configuration with a
    // matching id wins, and null means none matched. StringUtil.equals also counts two nulls as
    // equal.
    for (PhpTestFrameworkConfiguration configuration : getConfigurations(frameworkType)) {
      if (StringUtil.equals(configuration.getId(), id)) {
        return configuration;
      }
    }

    return null;
  }

  protected void onSettingsUpdate() {
    for (PhpTestFrameworkStateListener listener : myStateListeners) {
      listener.onSettingsUpdate();
    }
  }

  public void addListener(@NotNull Project disposable, @NotNull PhpTestFrameworkStateListener listener) {
    ContainerUtil.add(listener, myStateListeners, disposable);
  }

  @Nullable
  @Override
  public State getState() {
    return myState;
  }

  @Override
  public void loadState(@NotNull State state) {
    // The new state is stored before listeners run, so they read the loaded settings.
    myState = state;
    onSettingsUpdate();
  }
}
