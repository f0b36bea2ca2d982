/*
 * Holds a project's Composer phar path and composer.json path and saves them in the workspace
 * file. getState copies both fields into a new ComposerState, and loadState copies them back.
 * Changing the config path notifies registered ComposerConfigListeners, but only when the value
 * really differs; setting the phar path notifies no one. askForValidConfigurationIfNeeded opens
 * the configuration dialog when the phar path is empty or names no existing file.
 */
package com.jetbrains.php.composer;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.EventDispatcher;
import com.intellij.util.xmlb.annotations.Tag;

import java.io.File;

import org.jetbrains.annotations.Nullable;

@State(name = "ComposerSettings", storages = {@Storage(file = "$WORKSPACE_FILE$")})
public class ComposerDataService implements PersistentStateComponent<ComposerDataService.ComposerState> {

  // Listeners added through addConfigListener are called together through the multicaster whenever
  // setConfigPath detects a change.
  private final EventDispatcher<ComposerConfigListener> myEventDispatcher = EventDispatcher.create(ComposerConfigListener.class);
  private final Project myProject;
  private String myPath;
  private String myConfigPath;

  public static ComposerDataService getInstance(Project project) {
    return ServiceManager.getService(project, ComposerDataService.class);
  }

  public ComposerDataService(Project project) {
    myProject = project;
  }

  @Nullable
  public String getPath() {
    return myPath;
  }

  public void setPath(String path) {
    myPath = path;
  }

  public String getConfigPath() {
    return myConfigPath;
  }

  public void setConfigPath(String configPath) {
    // StringUtil.equals treats two nulls as equal, so setting null over null fires nothing, while
    // going from "a/composer.json" to "b/composer.json" fires one event.
    final boolean same = StringUtil.equals(myConfigPath, configPath);
    myConfigPath = configPath;
    if (!same) {
      myEventDispatcher.getMulticaster().configPathChanged();
    }
  }

  public void addConfigListener(final ComposerConfigListener listener) {
    myEventDispatcher.addListener(listener);
  }

  protected boolean isPharWellConfigured() {
    return isWellConfigured(myPath);
  }

  protected boolean isConfigWellConfigured() {
    return isWellConfigured(myConfigPath);
  }

  // A null or empty path counts as not configured; otherwise only existence is checked, so a path
  // to a directory also passes.
  private static boolean isWellConfigured(String path) {
    if (StringUtil.isEmpty(path)) {
      return false;
    }
    final File file = new File(path);
    return file.exists();
  }

  @Nullable
  @Override
  public ComposerState getState() {
    return new ComposerState(myPath, myConfigPath);
  }

  @Override
  public void loadState(ComposerState state) {
    myPath = state.getPath();
    myConfigPath = state.getConfigPath();
  }

  /**
   * Show configuration dialog if paths for phar file is not valid and return whether settings are set after showing that dialog.
   *
   * @return A configuration state of {@link ComposerDataService}.
   */
  public boolean askForValidConfigurationIfNeeded() {
    if (isPharWellConfigured()) {
      return true;
    }
    final boolean result = new ComposerConfigurationDialog(myProject, this, false).showAndGet();
    // Pressing OK is not enough: the phar path is checked again, so OK with a path to a missing
    // file still returns false.
    return result && isPharWellConfigured();
  }

  @Tag("composer")
  public static class ComposerState {

    private String myPath;
    private String myConfigPath;

    public ComposerState(String path, String configPath) {
      myPath = path;
      myConfigPath = configPath;
    }

    /**
     * Leaves both paths null; the XML serializer builds the state this way and then fills it
     * through the tagged setters.
     */
    public ComposerState() {
      this(null, null);
    }

    @Tag("pharPath")
    public String getPath() {
      return myPath;
    }

    public void setPath(String path) {
      myPath = path;
    }

    @Tag("pharConfigPath")
    public String getConfigPath() {
      return myConfigPath;
    }

    public void setConfigPath(String configPath) {
      myConfigPath = configPath;
    }
  }
}
