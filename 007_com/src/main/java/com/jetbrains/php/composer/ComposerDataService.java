/*
 * Keeps one project's Composer settings and saves them in the workspace file through the
 * platform's state component mechanism. The settings are the phar path, the composer.json path,
 * the PHP path, whether libraries update, and the options for adding dependencies. getState copies
 * the fields into a new ComposerState and loadState copies them back, so ComposerState's tags and
 * attributes set the stored XML names. setConfigPathAndLibraryUpdateStatus tells registered
 * listeners about a change only when the path or the flag really changed.
 * askForValidConfigurationIfNeeded opens the configuration dialog when the stored phar path does
 * not point to an existing file.
 */
package com.jetbrains.php.composer;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.EventDispatcher;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;

import java.io.File;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

@State(
  name = "ComposerSettings",
  storages = @Storage(value = "$WORKSPACE_FILE$")
)
public class ComposerDataService implements PersistentStateComponent<ComposerDataService.ComposerState> {
  /**
   * Shared default for a new service and for a ComposerState built with no arguments, so a stored
   * state without this attribute keeps these options.
   */
  @NonNls private static final String DEFAULT_COMMAND_LINE_OPTIONS = "-n --no-progress";
  /**
   * The multicaster passes each change event on to every listener added through addConfigListener.
   */
  private final EventDispatcher<ComposerConfigListener> myEventDispatcher = EventDispatcher.create(ComposerConfigListener.class);

  private final Project myProject;

  private String myPath;
  private String myConfigPath;
  private String myPhpPath;
  /**
   * Starts true, the same default that ComposerState's no-argument constructor uses.
   */
  private boolean myUpdateLibrary = true;
  private String myAddDependencyCommandLineOptions = DEFAULT_COMMAND_LINE_OPTIONS;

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

  @Nullable
  public String getPhpPath() {
    return myPhpPath;
  }

  public void setPhpPath(@Nullable String phpPath) {
    myPhpPath = phpPath;
  }

  @Nullable
  public String getAddDependencyCommandLineOptions() {
    return myAddDependencyCommandLineOptions;
  }

  public void setAddDependencyCommandLineOptions(@Nullable String addDependencyCommandLineOptions) {
    myAddDependencyCommandLineOptions = addDependencyCommandLineOptions;
  }

  /**
   * Both values are stored before the comparison, and listeners get only the old and new flag, not
   * the paths. For example, path "a" to "a" with flag true to false fires (true, false), and the
   * same path and flag fire nothing. StringUtil.equals treats two nulls as equal.
   */
  public void setConfigPathAndLibraryUpdateStatus(String path, boolean updatePackages) {
    String oldPath = myConfigPath;
    myConfigPath = path;
    boolean oldStatus = myUpdateLibrary;
    myUpdateLibrary = updatePackages;
    if (!StringUtil.equals(oldPath, myConfigPath) || oldStatus != myUpdateLibrary) {
      myEventDispatcher.getMulticaster().configPathOrLibraryStatusChanged(oldStatus, myUpdateLibrary);
    }
  }

  public boolean isUpdateLibrary() {
    return myUpdateLibrary;
  }

  public void addConfigListener(ComposerConfigListener listener) {
    myEventDispatcher.addListener(listener);
  }

  protected boolean isPharWellConfigured() {
    return isWellConfigured(myPath);
  }

  protected boolean isConfigWellConfigured() {
    return isWellConfigured(myConfigPath);
  }

  /**
   * A null or empty path is never configured. Otherwise only existence is checked, so a directory
   * at the path also passes.
   */
  private static boolean isWellConfigured(String path) {
    if (StringUtil.isEmpty(path)) {
      return false;
    }
    File file = new File(path);
    return file.exists();
  }

  @Nullable
  @Override
  public ComposerState getState() {
    return new ComposerState(myPath, myConfigPath, myPhpPath, myUpdateLibrary, myAddDependencyCommandLineOptions);
  }

  @Override
  public void loadState(ComposerState state) {
    // Overwrites every field with the stored values, including nulls.
    myPath = state.getPath();
    myConfigPath = state.getConfigPath();
    myPhpPath = state.getPhpPath();
    myUpdateLibrary = state.getUpdatePackages();
    myAddDependencyCommandLineOptions = state.getAddDependencyCommandLineOptions();
  }

  /**
   * Returns true at once when the phar file exists. Otherwise it shows the dialog, which is given
   * this service, and checks again after it closes. Returns false if the dialog is cancelled or if
   * it is confirmed while the file is still missing.
   */
  public boolean askForValidConfigurationIfNeeded() {
    if (!isPharWellConfigured()) {
      boolean result = new ComposerConfigurationDialog(myProject, this, false).showAndGet();

      if (!result || !isPharWellConfigured()) {
        return false;
      }
    }
    return true;
  }

  @Tag("composer")
  public static class ComposerState {
    private String myPath;
    private String myConfigPath;
    private String myPhpPath;
    private boolean myUpdatePackages;
    private String myAddDependencyCommandLineOptions;

    public ComposerState(String path, String configPath, String phpPath, boolean updatePackages, String commandLineOptions) {
      myPath = path;
      myConfigPath = configPath;
      myPhpPath = phpPath;
      myUpdatePackages = updatePackages;
      myAddDependencyCommandLineOptions = commandLineOptions;
    }

    public ComposerState() {
      this(null, null, null, true, DEFAULT_COMMAND_LINE_OPTIONS);
    }

    /**
     * The tag names set the XML element names, so the phar path is stored as pharPath and the
     * config path as pharConfigPath.
     */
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

    @Tag("phpPath")
    public String getPhpPath() {
      return myPhpPath;
    }

    public void setPhpPath(String phpPath) {
      myPhpPath = phpPath;
    }

    /**
     * Stored as the attribute updatePackages. On the service this value is myUpdateLibrary.
     */
    @Attribute("updatePackages")
    public boolean getUpdatePackages() {
      return myUpdatePackages;
    }

    public void setUpdatePackages(boolean updatePackages) {
      myUpdatePackages = updatePackages;
    }

    @Attribute("addDependencyOptions")
    public String getAddDependencyCommandLineOptions() {
      return myAddDependencyCommandLineOptions;
    }

    public void setAddDependencyCommandLineOptions(String addDependencyCommandLineOptions) {
      myAddDependencyCommandLineOptions = addDependencyCommandLineOptions;
    }
  }
}
