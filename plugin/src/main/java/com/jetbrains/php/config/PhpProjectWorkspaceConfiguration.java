/*
 * Persists per-user PHP project settings in the workspace file: the selected interpreter name, the
 * include path, a deprecated stubs path and a one-time migration flag. The platform serializes the
 * State bean by its annotations, and loadState swaps the whole object. getState hands out the live
 * instance, which PhpProjectConfigurationFacade edits in place, so those edits are the ones saved.
 */
package com.jetbrains.php.config;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Storage;
import com.intellij.util.messages.Topic;
import com.intellij.util.xmlb.annotations.AbstractCollection;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.Transient;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@com.intellij.openapi.components.State(name = "PhpWorkspaceProjectConfiguration", storages = @Storage("$WORKSPACE_FILE$"))
public class PhpProjectWorkspaceConfiguration implements PersistentStateComponent<PhpProjectWorkspaceConfiguration.State> {
  public static final Topic<PhpProjectWorkspaceConfigurationListener> TOPIC =
    Topic.create("PHP project workspace configuration changes", PhpProjectWorkspaceConfigurationListener.class);

  /**
   * A fresh default state is used until loadState replaces it.
   */
  private State myState = new State();

  @Override
  public State getState() {
    return myState;
  }

  @Override
  public void loadState(State state) {
    myState = state;
  }

  public static class State implements PhpInterpreterBasedConfig {
    /**
     * Null means no interpreter is selected, and the facade then reports no interpreter.
     */
    private String myInterpreterName = null;

    @Override
    @Attribute("interpreter_name")
    @Nullable
    public String getInterpreterName() {
      return myInterpreterName;
    }

    @Override
    public void setInterpreterName(String interpreterName) {
      myInterpreterName = interpreterName;
    }

    private List<String> myIncludePath = new ArrayList<>();

    @Transient
    @NotNull
    public List<String> getIncludePath() {
      // Callers get a copy, so changing it does not change the stored path, and this transient
      // pair is skipped by the serializer.
      return new ArrayList<>(myIncludePath);
    }

    public void setIncludePath(@NotNull List<String> includePaths) {
      myIncludePath = new ArrayList<>(includePaths);
    }

    @Tag("include_path")
    @AbstractCollection(surroundWithTag = false, elementTag = "path", elementValueAttribute = "value")
    public List<String> getSerializedIncludePath() {
      // The serialized pair shares the list with the serializer directly, one path element per
      // entry under include_path.
      return myIncludePath;
    }

    public void setSerializedIncludePath(@NotNull List<String> includePaths) {
      myIncludePath = includePaths;
    }

    /**
     * Empty means nothing is left to migrate. The facade moves a non-empty value into the runtime
     * state and resets this to "".
     */
    private String myDefaultStubsPath = "";

    @Deprecated
    @Attribute("default_stubs_path")
    @NotNull
    public String getDefaultStubsPath() {
      return myDefaultStubsPath;
    }

    @Deprecated
    public void setDefaultStubsPath(@NotNull String defaultStubsPath) {
      myDefaultStubsPath = defaultStubsPath;
    }

    /**
     * False on a new state. The facade sets it after the one-time import of include paths from the
     * old configuration.
     */
    private boolean myBackwardCompatibilityPerformed = false;

    /**
     * Detect whether we need to load settings from old config at this very moment. We need to perform that action only
     * for the first time just to preserve backward compatibility.
     *
     * @return the flag.
     */
    @Attribute("backward_compatibility_performed")
    public boolean isBackwardCompatibilityPerformed() {
      return myBackwardCompatibilityPerformed;
    }

    public void setBackwardCompatibilityPerformed(boolean backwardCompatibilityPerformed) {
      myBackwardCompatibilityPerformed = backwardCompatibilityPerformed;
    }
  }
}
