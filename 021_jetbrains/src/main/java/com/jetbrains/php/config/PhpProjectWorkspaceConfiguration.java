/*
 * Stores per-workspace PHP settings as a persistent state component saved in the workspace file:
 * the chosen interpreter name, a list of include paths and a one-time backward-compatibility flag.
 * The platform calls getState when it writes the state and loadState when it reads it, and
 * loadState replaces the whole State object. Callers should therefore fetch the State again rather
 * than keep an old reference. The include path has two accessor pairs: the transient pair copies
 * the list for code callers, while the serialized pair hands the stored list itself to the XML
 * serializer.
 */
package com.jetbrains.php.config;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.annotations.AbstractCollection;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.Transient;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@com.intellij.openapi.components.State(
  name = "PhpWorkspaceProjectConfiguration",
  storages = {
    @Storage(file = "$WORKSPACE_FILE$")
  }
)
public class PhpProjectWorkspaceConfiguration implements PersistentStateComponent<PhpProjectWorkspaceConfiguration.State> {
  private State myState = new State();

  @Override
  public State getState() {
    return myState;
  }

  @Override
  public void loadState(State state) {
    this.myState = state;
  }

  public static class State {
    private String myInterpreterName = null;

    @Attribute("interpreter_name")
    @Nullable
    public String getInterpreterName() {
      return myInterpreterName;
    }

    public void setInterpreterName(String interpreterName) {
      myInterpreterName = interpreterName;
    }

    private List<String> myIncludePath = new ArrayList<String>();

    @Transient
    @NotNull
    public List<String> getIncludePath() {
      // Copies on the way out, so editing the returned list does not change the stored one;
      // changes take effect only through setIncludePath.
      return new ArrayList<String>(myIncludePath);
    }

    public void setIncludePath(@NotNull List<String> includePath) {
      myIncludePath = new ArrayList<String>(includePath);
    }

    /**
     * Each entry is written as a path element with a value attribute, directly inside include_path
     * with no extra wrapper tag.
     */
    @Tag("include_path")
    @AbstractCollection(surroundWithTag = false, elementTag = "path", elementValueAttribute = "value")
    public List<String> getSerializedIncludePath() {
      return myIncludePath;
    }

    public void setSerializedIncludePath(@NotNull List<String> includePath) {
      myIncludePath = includePath;
    }

    /**
     * Defaults to false, so a stored state without this attribute reports the compatibility step
     * as not yet done.
     */
    private boolean myBackwardCompatibilityPerformed = false;

    @Attribute("backward_compatibility_performed")
    public boolean isBackwardCompatibilityPerformed() {
      return myBackwardCompatibilityPerformed;
    }

    public void setBackwardCompatibilityPerformed(boolean done) {
      myBackwardCompatibilityPerformed = done;
    }
  }
}
