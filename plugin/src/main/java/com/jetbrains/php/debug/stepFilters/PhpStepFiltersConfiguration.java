/*
 * Project-level service holding the debugger's step-filter settings: whether to skip magic methods
 * and constructors, a list of function names and a list of file paths. The platform saves the
 * State bean through getState and restores it through loadState, which swaps in the loaded object;
 * callers such as the settings form reach that object through getInstance and read or change it
 * directly.
 */
package com.jetbrains.php.debug.stepFilters;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StorageScheme;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.annotations.AbstractCollection;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stored in the project file for file-based projects, or in php.xml in the config directory for
 * directory-based ones.
 */
@com.intellij.openapi.components.State(name = "PhpStepFilterConfiguration", storages = {@Storage(file = "$PROJECT_FILE$"),
  @Storage(file = "$PROJECT_CONFIG_DIR$/php.xml", scheme = StorageScheme.DIRECTORY_BASED)})
public class PhpStepFiltersConfiguration implements PersistentStateComponent<PhpStepFiltersConfiguration.State> {


  public static PhpStepFiltersConfiguration getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, PhpStepFiltersConfiguration.class);
  }

  private State myState = new State();

  @Override
  @Nullable
  public State getState() {
    return myState;
  }

  @Override
  public void loadState(final State state) {
    myState = state;
  }

  public static class State {
    private boolean mySkipMagicMethods = false;
    private boolean mySkipConstructors = false;
    private List<String> mySkippedFunctions = new ArrayList<>();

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
     * Clears the function list and both flags, so isNothingToSkip returns true afterwards.
     */
    public void setEmptyFilter() {
      setSkippedFunctions(new ArrayList<>());
      setSkipMagicMethods(false);
      setSkipConstructors(false);
    }

    public List<String> getSkippedFunctions() {
      return mySkippedFunctions;
    }

    public void setSkippedFunctions(List<String> skippedFunctions) {
      mySkippedFunctions = skippedFunctions;
    }

    private List<String> mySkippedFiles = new ArrayList<>();

    /** Local paths of files whose frames a filtered step into skips. */
    public List<String> getSkippedFiles() {
      return mySkippedFiles;
    }

    public void setSkippedFiles(List<String> skippedFiles) {
      mySkippedFiles = skippedFiles;
    }

    @Tag("skipped_functions")
    @AbstractCollection(surroundWithTag = false, elementTag = "skipped_function", elementValueAttribute = "name")
    public List<String> getSerializedIgnoredFunctions() {
      // Copy written under a skipped_functions tag, one skipped_function element per entry with
      // the name as its name attribute, e.g. foo becomes skipped_function name=foo.
      final ArrayList<String> serialized = new ArrayList<>();
      for (String ignoredFile : mySkippedFunctions) {
        serialized.add(ignoredFile);
      }
      return serialized;
    }

    public boolean isNothingToSkip() {
      // True when both flags are off and the function list is empty; skipped files are not checked
      // here.
      return !mySkipMagicMethods && !mySkipConstructors && mySkippedFunctions.size() <= 0;
    }
  }
}
