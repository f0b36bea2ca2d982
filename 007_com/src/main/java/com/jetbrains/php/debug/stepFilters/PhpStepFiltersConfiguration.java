/*
 * Holds the PHP debugger's step-filter settings as per-project persistent state: a flag to skip
 * magic methods, a flag to skip constructors, and a list of function names to skip. The platform's
 * XML serializer reads and writes the nested State bean through its annotated getters and stores
 * it in php.xml under the component name. loadState swaps in the given State object whole rather
 * than merging it into the current one.
 */
package com.jetbrains.php.debug.stepFilters;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.annotations.AbstractCollection;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@com.intellij.openapi.components.State(name = "PhpStepFilterConfiguration", storages = {@Storage("php.xml")})
public class PhpStepFiltersConfiguration implements PersistentStateComponent<PhpStepFiltersConfiguration.State> {

  // Starts with both flags off and an empty list, so a project with no saved state reports
  // isNothingToSkip as true.
  private State myState = new State();

  public static PhpStepFiltersConfiguration getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, PhpStepFiltersConfiguration.class);
  }

  @Nullable
  public State getState() {
    return myState;
  }

  public void loadState(State state) {
    // Keeps the passed object itself, so later edits made through getState change this same
    // instance.
    myState = state;
  }

  public static class State {
    private boolean mySkipMagicMethods = false;
    private boolean mySkipConstructors = false;
    private List<String> mySkippedFunctions = new ArrayList<String>();

    @Attribute("skip_magic_methods")
    public boolean isSkipMagicMethods() {
      return mySkipMagicMethods;
    }

    public void setSkipMagicMethods(boolean skipMagicMethods) {
      mySkipMagicMethods = skipMagicMethods;
    }

    @Attribute("skip_constructors")
    public boolean isSkipConstructors() {
      return mySkipConstructors;
    }

    public void setSkipConstructors(boolean skipConstructors) {
      mySkipConstructors = skipConstructors;
    }

    /**
     * Assigns a fresh list instead of clearing the old one, so a caller still holding the previous
     * list keeps its contents.
     */
    public void setEmptyFilter() {
      setSkippedFunctions(new ArrayList<String>());
      setSkipMagicMethods(false);
      setSkipConstructors(false);
    }

    public List<String> getSkippedFunctions() {
      return mySkippedFunctions;
    }

    public void setSkippedFunctions(List<String> skippedFunctions) {
      mySkippedFunctions = skippedFunctions;
    }

    @Tag("skipped_functions")
    @AbstractCollection(surroundWithTag = false, elementTag = "skipped_function", elementValueAttribute = "name")
    public List<String> getSerializedIgnoredFunctions() {
      // Hands the serializer a copy of the list. It writes each name as a skipped_function element
      // with a name attribute, directly inside skipped_functions.
      ArrayList<String> serialized = new ArrayList<String>();
      for (String ignoredFile : mySkippedFunctions) {
        serialized.add(ignoredFile);
      }
      return serialized;
    }

    public boolean isNothingToSkip() {
      // True only when both flags are false and the list is empty; for example, both flags off
      // with one listed function gives false.
      return !(mySkipMagicMethods || mySkipConstructors || mySkippedFunctions.size() > 0);
    }
  }
}
