/*
 * Holds the project-level settings for debugger-skipped paths and the notify flag, persisted in
 * the project file or in php.xml for directory-based projects. Code reads and writes plain paths
 * through State, while the XML serializer sees only the serialized accessors, because the plain
 * getter is @Transient. Each path therefore goes through PhpConfigurationUtil.serializePath on
 * save and deserializePath on load.
 */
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

@com.intellij.openapi.components.State(
  name = "PhpDebugIgnoredPathsSettings",
  storages = {
    @Storage(file = "$PROJECT_FILE$"),
    @Storage(file = "$PROJECT_CONFIG_DIR$/php.xml", scheme = StorageScheme.DIRECTORY_BASED)
  })
public class PhpDebugSkippedPathsConfiguration implements PersistentStateComponent<PhpDebugSkippedPathsConfiguration.State> {

  // There is one instance per project, supplied by the project's service manager.
  public static PhpDebugSkippedPathsConfiguration getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, PhpDebugSkippedPathsConfiguration.class);
  }

  // These defaults (notify on, no skipped paths) apply until loadState replaces them.
  private State myState = new State();

  @Override
  public State getState() {
    return myState;
  }

  @Override
  public void loadState(State state) {
    // The whole State object is replaced, so callers must fetch it again through getState rather
    // than keep an older reference.
    myState = state;
  }

  public static class State {
    private boolean myNotify = true;
    private List<String> mySkippedFiles = new ArrayList<String>();

    @Transient
    public List<String> getSkippedFiles() {
      return mySkippedFiles;
    }

    public void setSkippedFiles(List<String> skippedFiles) {
      mySkippedFiles = skippedFiles;
    }

    /**
     * Each path is written as a skipped_path element with a path attribute. The list is built
     * fresh on every call, so changing it does not change the stored paths.
     */
    @Tag("skipped_paths")
    @AbstractCollection(surroundWithTag = false, elementTag = "skipped_path", elementValueAttribute = "path")
    public List<String> getSerializedIgnoredFiles() {
      final ArrayList<String> serialized = new ArrayList<String>();
      for (String ignoredFile : mySkippedFiles) {
        serialized.add(PhpConfigurationUtil.serializePath(ignoredFile));
      }
      return serialized;
    }

    /**
     * The stored list is replaced by a new list of the converted paths, in the same order.
     */
    public void setSerializedIgnoredFiles(List<String> ignoredFiles) {
      final ArrayList<String> deserialized = new ArrayList<String>();
      for (String ignoredFile : ignoredFiles) {
        deserialized.add(PhpConfigurationUtil.deserializePath(ignoredFile));
      }
      mySkippedFiles = deserialized;
    }

    /**
     * The flag is stored as an XML attribute rather than as an element.
     */
    @Attribute("notify")
    public boolean isNotify() {
      return myNotify;
    }

    public void setNotify(boolean notify) {
      myNotify = notify;
    }
  }
}
