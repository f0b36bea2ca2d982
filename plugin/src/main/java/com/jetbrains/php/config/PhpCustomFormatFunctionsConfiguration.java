/*
 * A project service saved as the PhpCustomFormatFunctions component in php.xml; the platform reads
 * getState to save and calls loadState to swap in a whole new state object, and the list accessors
 * work on the list held by whichever state is current.
 */
package com.jetbrains.php.config;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.annotations.XCollection;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * The project's custom format functions (Settings | PHP | Analysis), stored in php.xml.
 */
@com.intellij.openapi.components.State(
  name = "PhpCustomFormatFunctions",
  storages = {@Storage("php.xml")}
)
public class PhpCustomFormatFunctionsConfiguration implements PersistentStateComponent<PhpCustomFormatFunctionsConfiguration.State> {
  private State myState = new State();

  public static PhpCustomFormatFunctionsConfiguration getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, PhpCustomFormatFunctionsConfiguration.class);
  }

  public @NotNull List<PhpCustomFormatFunction> getFunctions() {
    // Returns the stored list itself, not a copy, so changes made through it reach the saved
    // state.
    return myState.myFunctions;
  }

  public void setCustomFormatFunctions(@NotNull List<PhpCustomFormatFunction> functions) {
    // Copies the given list, so later changes to the caller's list do not reach the settings.
    myState.myFunctions = new ArrayList<>(functions);
  }

  @Override
  public @NotNull State getState() {
    return myState;
  }

  @Override
  public void loadState(@NotNull State state) {
    myState = state;
  }

  public static class State {
    /**
     * Each entry is written as a function element carrying the four attributes of
     * PhpCustomFormatFunction.
     */
    @XCollection(elementName = "function")
    public List<PhpCustomFormatFunction> myFunctions = new ArrayList<>();
  }
}
