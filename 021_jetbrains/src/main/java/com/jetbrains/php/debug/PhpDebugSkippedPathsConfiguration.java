package com.jetbrains.php.debug;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StorageScheme;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.annotations.AbstractCollection;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.Transient;
import com.jetbrains.php.util.PhpConfigurationUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Stored under the component name "PhpDebugIgnoredPathsSettings", either in the project file or,
 * for directory-based projects, in php.xml in the config directory.
 */
@com.intellij.openapi.components.State(name = "PhpDebugIgnoredPathsSettings", storages = {
  @Storage(file = "$PROJECT_FILE$"),
  @Storage(file = "$PROJECT_CONFIG_DIR$/php.xml", scheme = StorageScheme.DIRECTORY_BASED)
})
public class PhpDebugSkippedPathsConfiguration implements PersistentStateComponent<PhpDebugSkippedPathsConfiguration.State> {
  public static class State {
    /**
     * Notify defaults to true and is written as the "notify" attribute.
     */
    private boolean myNotify = true;
    private List<String> mySkippedFiles = new ArrayList<String>();

    /**
     * The raw list is not written directly. It is persisted through the serialized pair below, so
     * every path passes through serializePath and deserializePath.
     */
    @Transient
    public List<String> getSkippedFiles() {
      return mySkippedFiles;
    }

    public void setSkippedFiles(List<String> skippedFiles) {
      mySkippedFiles = skippedFiles;
    }

    /**
     * Each path is written as a skipped_path element with a path attribute inside skipped_paths.
     */
    @Tag("skipped_paths")
    @AbstractCollection(surroundWithTag = false, elementTag = "skipped_path", elementValueAttribute = "path")
    public List<String> getSerializedIgnoredFiles() {
      ArrayList<String> serialized = new ArrayList<String>();
      for (String ignoredFile : mySkippedFiles) {
        serialized.add(PhpConfigurationUtil.serializePath(ignoredFile));
      }
      return serialized;
    }

    /**
     * Builds a new list instead of changing the argument.
     */
    public void setSerializedIgnoredFiles(List<String> ignoredFiles) {
      ArrayList<String> deserialized = new ArrayList<String>();
      for (String ignoredFile : ignoredFiles) {
        deserialized.add(PhpConfigurationUtil.deserializePath(ignoredFile));
      }
      mySkippedFiles = deserialized;
    }

    @Attribute("notify")
    public boolean isNotify() {
      return myNotify;
    }

    public void setNotify(boolean notify) {
      myNotify = notify;
    }
  }

  private State myState = new State();

  public static PhpDebugSkippedPathsConfiguration getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, PhpDebugSkippedPathsConfiguration.class);
  }

  @Override
  public State getState() {
    return myState;
  }

  @Override
  public void loadState(State state) {
    // Keeps the loaded object itself. The settings form reads and writes it directly through
    // getState.
    myState = state;
  }
}
