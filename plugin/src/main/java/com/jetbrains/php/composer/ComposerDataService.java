/*
 * Keeps the project's Composer settings in the workspace file: how Composer runs (a standalone
 * executable, or a phar through a PHP interpreter), the composer.json path, library-update and
 * synchronization flags, and prompt choices. getState and loadState turn these into a
 * ComposerState bean and back, and loadState can create a project-level interpreter when an older
 * state holds only a PHP path. getComposerExecution builds processes from a snapshot of the
 * execution data. Changes to the config path, library status and synchronization state reach
 * listeners through two event dispatchers. setShouldDownloadPhar schedules a one-at-a-time phar
 * download that swaps the new path into the execution data.
 */
package com.jetbrains.php.composer;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.jetbrains.php.composer.execution.ComposerExecution;
import org.jdom.Element;
import java.util.ArrayList;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.EventDispatcher;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "ComposerSettings", storages = @Storage("$WORKSPACE_FILE$"))
public class ComposerDataService implements PersistentStateComponent<ComposerDataService.ComposerState>, ComposerRunningData, com.intellij.openapi.Disposable {
  /**
   * Config listeners hear config-path and library-status changes through this dispatcher.
   */
  private final EventDispatcher<ComposerConfigListener> myEventDispatcher = EventDispatcher.create(ComposerConfigListener.class);
  /**
   * Fires only when the synchronization state moves into SYNCHRONIZE, not on every change.
   */
  private final EventDispatcher<ComposerSynchronizationInitListener> mySyncInitEventDispatcher = EventDispatcher.create(ComposerSynchronizationInitListener.class);

  private final Project myProject;

  /**
   * Chooses which ExecutionData fields are in use and is saved as an attribute, so both modes
   * survive a reload.
   */
  private enum ExecutionDataType{
    EXECUTABLE, PHAR
  }

  /**
   * This value is immutable and replaced as a whole. The default is executable mode with an empty
   * path, which ExecutionData.isDefault recognises.
   */
  @NotNull private ExecutionData myExecutionData = new ExecutionData();
  private String myConfigPath;
  private boolean myUpdateLibrary = true;
  private String myAddDependencyCommandLineOptions;
  private boolean myDoNotAskAgain;
  private boolean myLoadUpdateAvailability = true;
  private SynchronizationState mySynchronizationState = SynchronizationState.NOT_INITIALIZED;

  /**
   * Holds whether a phar download has been requested. myIsDownloading makes sure only one download
   * is queued, and clearing it makes a queued download return without running.
   */
  private boolean myShouldDownloadPhar = false;
  private final AtomicBoolean myIsDownloading = new AtomicBoolean(false);
  
  public static ComposerDataService getInstance(Project project) {
    return ServiceManager.getService(project, ComposerDataService.class);
  }

  public ComposerDataService(Project project) {
    myProject = project;
  }

  @NotNull
  public ExecutionData getComposerExecutionData() {
    return myExecutionData;
  }

  public void setExecutionData(@NotNull ExecutionData executionData) {
    myExecutionData = executionData;
  }

  /**
   * Only the values for the chosen mode are kept. For example, useExecutable=true with a phar path
   * "/p/composer.phar" yields executable data whose pharPath is "".
   */
  public static ExecutionData constructExecutionData(boolean useExecutable, @Nullable String executablePath,
                                                     @Nullable String interpreterId, @Nullable String pharPath) {
    if (useExecutable) {
      return new ExecutionData(executablePath);
    }
    return new ExecutionData(interpreterId, pharPath);
  }


  /** The phar path Composer runs from; empty when it runs as an executable. */
  public String getPath() {
    return myExecutionData.pharPath;
  }

  /** Runs the phar with the local interpreter of this PHP executable (one is made if none matches). */
  public void setPhpPath(@Nullable String phpPath) {
    // Always switches to phar mode. If Composer ran as an executable, the old pharPath is "", so
    // the result has an empty phar path. A blank phpPath gives a null interpreter id.
    myExecutionData = new ExecutionData(guessOrCreateInterpreterId(phpPath, myProject), myExecutionData.pharPath);
  }

  public String getConfigPath() {
    return myConfigPath;
  }

  /**
   * Whether Composer may set up the given test framework; no switch per framework is stored, so the
   * synchronization state alone decides.
   */
  public boolean isTestFrameworkSyncEnabled(@NotNull com.jetbrains.php.testFramework.PhpTestFrameworkType frameworkType) {
    return true;
  }

  /**
   * The composer.json at the configured path; null when no path is set or no file stands there.
   */
  @Nullable
  public VirtualFile getConfigFile() {
    return StringUtil.isEmpty(myConfigPath) ? null : com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(myConfigPath);
  }

  @Deprecated
  @Nullable
  public String getAddDependencyCommandLineOptions() {
    return myAddDependencyCommandLineOptions;
  }

  @Deprecated
  public void setAddDependencyCommandLineOptions(@Nullable String addDependencyCommandLineOptions) {
    myAddDependencyCommandLineOptions = addDependencyCommandLineOptions;
  }

  /**
   * Fires only when the path changes (a null-safe comparison) or the update flag flips. The event
   * carries the old and new flag but not the paths. For example, the same path with true then
   * false fires (true, false).
   */
  public void setConfigPathAndLibraryUpdateStatus(String configPath, boolean updateLibrary) {
    String oldPath = myConfigPath;
    myConfigPath = configPath;
    boolean oldStatus = myUpdateLibrary;
    myUpdateLibrary = updateLibrary;

    if (!StringUtil.equals(oldPath, myConfigPath) || oldStatus != myUpdateLibrary) {
      myEventDispatcher.getMulticaster().configPathOrLibraryStatusChanged(oldStatus, myUpdateLibrary);
    }
  }

  public boolean isUpdateLibrary() {
    return myUpdateLibrary;
  }

  /** Whether the versions that installed packages could be updated to are looked up. */
  public boolean isLoadUpdateAvailability() {
    return myLoadUpdateAvailability;
  }

  public void setLoadUpdateAvailability(boolean loadUpdateAvailability) {
    myLoadUpdateAvailability = loadUpdateAvailability;
  }

  @NotNull
  /** Whether the project's language level follows the one composer.json asks for. */
  public boolean syncLanguageLevel() {
    return mySynchronizationState == SynchronizationState.SYNCHRONIZE;
  }

  public SynchronizationState getSynchronizationState() {
    return mySynchronizationState;
  }

  public void setSynchronizationState(@NotNull SynchronizationState synchronizationState) {
    SynchronizationState oldValue = mySynchronizationState;
    mySynchronizationState = synchronizationState;
    // Setting SYNCHRONIZE twice fires once. Going to DONT_SYNCHRONIZE and then back to SYNCHRONIZE
    // fires again.
    if (oldValue != SynchronizationState.SYNCHRONIZE && mySynchronizationState == SynchronizationState.SYNCHRONIZE) {
      mySyncInitEventDispatcher.getMulticaster().syncInitialized();
    }
  }

  /** Tells the config listeners that a config path was added (old path null) or removed (new path null). */
  public void configPathChanged(@Nullable String oldConfig, @Nullable String newConfig) {
    myEventDispatcher.getMulticaster().configPathChanged(oldConfig, newConfig);
  }

  public void addConfigListener(ComposerConfigListener configListener) {
    myEventDispatcher.addListener(configListener);
  }

  public void removeConfigListener(ComposerConfigListener configListener) {
    myEventDispatcher.removeListener(configListener);
  }

  /** Library services registered under this service go with it; it holds nothing to release itself. */
  @Override
  public void dispose() {
  }

  public void addSynchronizationInitListener(ComposerSynchronizationInitListener synchronizationInitListener) {
    mySyncInitEventDispatcher.addListener(synchronizationInitListener);
  }

  /** The listener hears the new state each time synchronization gets set up. */
  public void addSynchronizationInitListener(SynchronizationStateListener listener) {
    // The field is read when the event fires, and the dispatcher fires only after the state is set
    // to SYNCHRONIZE, so the listener receives SYNCHRONIZE. The wrapper is not returned, so it
    // cannot be removed later.
    addSynchronizationInitListener(() -> listener.stateChanged(mySynchronizationState));
  }

  public interface SynchronizationStateListener {
    void stateChanged(@NotNull SynchronizationState newState);
  }

  /**
   * In executable mode, a blank path fails and a bare name with no slash, such as "composer",
   * passes with no file check. A path must exist on disk. In phar mode the phar must exist; quick
   * stops there, and a full check also needs a non-empty PHP path for the stored interpreter.
   */
  protected boolean isExecutionWellConfigured(boolean quick) {
    if (myExecutionData.useExecutable()) {
      String path = myExecutionData.executablePath;
      if (StringUtil.isEmptyOrSpaces(path)) {
        return false;
      }
      if (!path.contains("\\") && !path.contains("/")) {
        //not a path
        return true;
      }
      return isWellConfigured(path);
    }
    if (!isWellConfigured(myExecutionData.pharPath)) {
      return false;
    }
    if (quick) {
      return true;
    }
    String phpExecutable = ComposerPhpInterpretersCombo.getPhpPath(myProject, myExecutionData.interpreterId);
    return !phpExecutable.isEmpty();
  }

  public boolean isConfigWellConfigured() {
    return isWellConfigured(myConfigPath);
  }

  /**
   * File.exists is true for a directory as well, so a directory path also counts as configured.
   */
  public static boolean isWellConfigured(String path) {
    if (StringUtil.isEmpty(path)) return false;
    File file = new File(path);
    return file.exists();
  }

  /**
   * Runs Composer the way the execution data says: the executable alone, or the phar through the
   * PHP interpreter.
   */
  @NotNull
  public ComposerExecution getComposerExecution() {
    // Captures the current data, so a later setExecutionData does not change executions already
    // handed out.
    final ExecutionData data = myExecutionData;
    return new ComposerExecution() {
      @Override
      public @NotNull ProcessHandler createProcessHandler(@NotNull Project project, @Nullable String workingDir,
                                                          @NotNull List<String> command, @NotNull String commandText)
        throws ExecutionException {
        // Copied into an ArrayList because the command beginning is a fixed-size list that addAll
        // would reject. In phar mode, ["install"] becomes [php path, phar path, "install"].
        List<String> commandLine = new ArrayList<>(data.getComposerCommandBeginning(project));
        commandLine.addAll(command);
        GeneralCommandLine generalCommandLine = new GeneralCommandLine(commandLine);
        // With a null working directory, the process gets GeneralCommandLine's default directory.
        if (workingDir != null) {
          generalCommandLine.setWorkDirectory(workingDir);
        }
        return new OSProcessHandler(generalCommandLine);
      }

      @Override
      public void cancelProcess(@NotNull ProcessHandler handler) {
        handler.destroyProcess();
      }

      @Override
      public boolean isWellConfigured(@NotNull Project project, boolean quick) {
        // Compares by reference, so once the service's data is replaced, even with an equal value,
        // this execution reports itself not configured.
        return data == myExecutionData && isExecutionWellConfigured(quick);
      }

      @Override
      public @NotNull Element save() {
        // The element name records the mode and "path" holds the single path in use. interpreterId
        // is written only in phar mode, because executable data has none.
        Element element = new Element(data.useExecutable() ? "executable" : "phar");
        element.setAttribute("path", data.useExecutable() ? data.executablePath : data.pharPath);
        if (data.interpreterId != null) {
          element.setAttribute("interpreterId", data.interpreterId);
        }
        return element;
      }

      @Override
      public boolean isDefault() {
        return data.isDefault();
      }

      @Override
      public @Nullable String getInterpreterId() {
        return data.interpreterId;
      }
    };
  }

  /**
   * The PHP executable that runs the phar; null when Composer runs as an executable or no
   * interpreter is stored (then the project interpreter is meant).
   */
  @Nullable
  public String getPhpPath() {
    if (myExecutionData.useExecutable() || myExecutionData.interpreterId == null) return null;
    return ComposerPhpInterpretersCombo.getPhpPath(myProject, myExecutionData.interpreterId);
  }

  @Override
  public List<String> getComposerCommandBeginning() {
    return myExecutionData.getComposerCommandBeginning(myProject);
  }

  @Nullable
  @Override
  public ComposerState getState() {
    // Only these fields are saved. The update-availability flag and the download request are not
    // part of the state, so they return to their defaults after a reload, and phpPath is never
    // written.
    return new ComposerState(myExecutionData, myConfigPath, myUpdateLibrary, myAddDependencyCommandLineOptions, myDoNotAskAgain,
                             mySynchronizationState);
  }

  @Override
  public void loadState(@NotNull ComposerState state) {
    myConfigPath = state.getConfigPath();
    String executablePath = state.getExecutablePath();
    // Any type other than EXECUTABLE, including null, loads as phar mode.
    if (state.getExecutionDataType() == ExecutionDataType.EXECUTABLE) {
      myExecutionData = new ExecutionData(executablePath);
    }
    else {
      String interpreterName = state.getInterpreterId();
      // A state with a PHP path but no interpreter id is resolved here. This may create and
      // register a new interpreter as a side effect of loading.
      if (interpreterName == null) {
        interpreterName = guessOrCreateInterpreterId(state.getPhpPath(), myProject);
      }
      // A missing phar path becomes "", which keeps ExecutionData's non-null field rule.
      myExecutionData = new ExecutionData(interpreterName, StringUtil.notNullize(state.getPath()));
    }
    myUpdateLibrary = state.getUpdatePackages();
    mySynchronizationState = state.getSynchronizationState();
    myAddDependencyCommandLineOptions = state.getAddDependencyCommandLineOptions();
    myDoNotAskAgain = state.isDoNotAskAgain();
  }

  // If there is a local PHP interpreter with the given executable, then use its id.
  // Otherwise create a new project-level PHP interpreter.
  @Nullable
  private static String guessOrCreateInterpreterId(String phpExecutablePath, @NotNull Project project) {
    // A blank path returns null, meaning no interpreter is stored.
    if (StringUtil.isEmptyOrSpaces(phpExecutablePath)) {
      return null;
    }
    Set<String> existInterpreterNames = new HashSet<>();
    PhpInterpretersManagerImpl phpInterpretersManager = PhpInterpretersManagerImpl.getInstance(project);
    List<PhpInterpreter> interpreters = phpInterpretersManager.getInterpreters();
    for (PhpInterpreter interpreter : interpreters) {
      // Remote interpreters are skipped for both matching and name collection, so a new name can
      // match a remote interpreter's name.
      if (interpreter.isRemote()) {
        continue;
      }
      existInterpreterNames.add(interpreter.getName());
      String exec = interpreter.getPathToPhpExecutable();
      // The executables are compared as file paths, not as raw strings, and the first local match
      // wins.
      if (FileUtil.pathsEqual(phpExecutablePath, exec)) {
        return interpreter.getId();
      }
    }

    String baseName = PhpBundle.message("framework.composer.default.composer.interpreter.name");
    String name = baseName;
    int index = 0;
    // Picks the first free name in the order base, "base (1)", "base (2)" and so on. If base and
    // "base (1)" are taken, the loop ends at index 2.
    while (existInterpreterNames.contains(name)) {
      ++index;
      name = baseName + " (" + index + ")";
    }
    PhpInterpreter interpreter = new PhpInterpreter();
    interpreter.setIsProjectLevel(true);
    interpreter.setHomePath(FileUtil.toSystemDependentName(phpExecutablePath));
    interpreter.setName(name);
    // The new interpreter is added to the list just read, and the whole list is written back to
    // the manager.
    interpreters.add(interpreter);
    phpInterpretersManager.setInterpreters(interpreters);
    return interpreter.getId();
  }
  
  public boolean askForValidConfigurationIfNeeded() {
    if (isExecutionWellConfigured(false)) {
      return true;
    }
    // Even after OK, the result counts only if the full check now passes. Cancelling returns
    // false.
    boolean result = new ComposerConfigurationDialog(myProject, this, false, true).showAndGet();
    return result && isExecutionWellConfigured(false);
  }

  public void setDoNotAskAgain(boolean doNotAskAgain) {
    myDoNotAskAgain = doNotAskAgain;
  }

  public boolean doNotAskAgain() {
    return myDoNotAskAgain;
  }

  public boolean shouldDownload() {
    return myShouldDownloadPhar;
  }
  
  public void setShouldDownloadPhar(boolean shouldDownloadPhar) {    
    // Turning the request off also clears the in-progress flag, so a download that is queued but
    // not yet run returns early.
    if (!shouldDownloadPhar) {
      myShouldDownloadPhar = false;
      myIsDownloading.set(false);
      return;
    }
    // A repeated request while one is pending does nothing.
    if (myShouldDownloadPhar) {
      return;
    }
    myShouldDownloadPhar = true;
    
    if (myIsDownloading.compareAndSet(false, true)) {
      // Runs later on the UI thread in non-modal state, so it waits while a modal dialog is open.
      ApplicationManager.getApplication().invokeLater(() -> {
        if (!myIsDownloading.get()) {
          return;
        }
        // Downloads into the project base directory. On success, the current mode, executable path
        // and interpreter are kept and only the phar path changes; in executable mode,
        // constructExecutionData drops that path.
        VirtualFile file = ComposerUtils.downloadPhar(myProject, null, myProject.getBaseDir().getPath());
        if (file != null) {
          ExecutionData initialData = getComposerExecutionData();
          initialData = constructExecutionData(initialData.useExecutable(), initialData.executablePath, initialData.interpreterId,
                                               file.getPath());
          setExecutionData(initialData);
        }
        // Both flags are cleared whether or not the download succeeded, so a new request can
        // schedule again.
        myIsDownloading.set(false);
        myShouldDownloadPhar = false;
      }, ModalityState.NON_MODAL);
    }
  }

  
  /**
   * XML bean for the saved settings, written under the "composer" tag. The getter annotations name
   * its elements and attributes.
   */
  @Tag("composer")
  public static class ComposerState {
    private String myPath;
    private String myConfigPath;
    private String myPhpPath;
    private String myInterpreterId;
    private String myExecutablePath;
    private boolean myUpdatePackages;
    private SynchronizationState mySynchronizationState;
    private String myAddDependencyCommandLineOptions;
    private boolean myDoNotAskAgain;
    private ExecutionDataType myExecutionDataType;

    public ComposerState(ExecutionData executionData,
                         String configPath,
                         boolean updatePackages,
                         String addDependencyCommandLineOptions,
                         boolean doNotAskAgain,
                         @NotNull SynchronizationState synchronizationState) {
      // myPhpPath is never set here; it is filled only when read from older saved state.
      myPath = executionData.pharPath;
      myConfigPath = configPath;
      myInterpreterId = executionData.interpreterId;
      myExecutablePath = executionData.executablePath;
      myExecutionDataType = executionData.type;
      myUpdatePackages = updatePackages;
      mySynchronizationState = synchronizationState;
      myAddDependencyCommandLineOptions = addDependencyCommandLineOptions;
      myDoNotAskAgain = doNotAskAgain;
    }

    public ComposerState() {
      // No-argument form whose defaults match the service: executable mode with an empty path,
      // library updates on, and NOT_INITIALIZED.
      this(new ExecutionData(), null, true, null, false, SynchronizationState.NOT_INITIALIZED);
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

    @Tag("phpPath")
    public String getPhpPath() {
      return myPhpPath;
    }

    public void setPhpPath(String phpPath) {
      myPhpPath = phpPath;
    }

    @Tag("executablePath")
    public String getExecutablePath() {
      return myExecutablePath;
    }

    public void setExecutablePath(String executablePath) {
      myExecutablePath = executablePath;
    }

    @Attribute("updatePackages")
    public boolean getUpdatePackages() {
      return myUpdatePackages;
    }

    public void setUpdatePackages(boolean updatePackages) {
      myUpdatePackages = updatePackages;
    }

    @Attribute("synchronizationState")
    public SynchronizationState getSynchronizationState() {
      return mySynchronizationState;
    }

    public void setSynchronizationState(@NotNull SynchronizationState synchronizationState) {
      mySynchronizationState = synchronizationState;
    }

    @Attribute("addDependencyOptions")
    public String getAddDependencyCommandLineOptions() {
      return myAddDependencyCommandLineOptions;
    }

    public void setAddDependencyCommandLineOptions(String addDependencyCommandLineOptions) {
      myAddDependencyCommandLineOptions = addDependencyCommandLineOptions;
    }

    @Attribute("phpInterpreterId")
    public String getInterpreterId() {
      return myInterpreterId;
    }

    public void setInterpreterId(String interpreterId) {
      myInterpreterId = interpreterId;
    }

    @Attribute("doNotAsk")
    public boolean isDoNotAskAgain() {
      return myDoNotAskAgain;
    }

    public void setDoNotAskAgain(boolean doNotAskAgain) {
      myDoNotAskAgain = doNotAskAgain;
    }

    @Attribute("executionDataType")
    public ExecutionDataType getExecutionDataType() {
      return myExecutionDataType;
    }

    public void setExecutionDataType(ExecutionDataType executionDataType) {
      myExecutionDataType = executionDataType;
    }
  }

  public enum SynchronizationState {
    NOT_INITIALIZED, SYNCHRONIZE, DONT_SYNCHRONIZE
  }

  /**
   * Immutable, and the type chooses which fields count. The unused string fields are "" and
   * interpreterId is null in executable mode, so equals and hashCode see a canonical value.
   */
  public static class ExecutionData {
    @NotNull private final ExecutionDataType type;
    @NotNull public final String pharPath;
    @Nullable public final String interpreterId;
    @NotNull public final String executablePath;

    private ExecutionData(@Nullable String interpreterId, @Nullable String pharPath) {
      this.interpreterId = interpreterId;
      this.pharPath = StringUtil.notNullize(pharPath);
      executablePath = "";
      type = ExecutionDataType.PHAR;
    }

    private ExecutionData(@Nullable String executablePath) {
      this.interpreterId = null;
      this.pharPath = "";
      this.executablePath = StringUtil.notNullize(executablePath);
      type = ExecutionDataType.EXECUTABLE;
    }

    private ExecutionData() {
      this("");
    }
    
    public boolean useExecutable() {
      return type == ExecutionDataType.EXECUTABLE;
    }

    @NotNull
    public List<String> getComposerCommandBeginning(@Nullable Project project) {
      if (useExecutable()) {
        return Collections.singletonList(executablePath);
      }
      return Arrays.asList(ComposerPhpInterpretersCombo.getPhpPath(project, interpreterId), pharPath);
    }

    public boolean isDefault() {
      // True only for executable mode with an empty executable path.
      return this.equals(new ExecutionData());
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ExecutionData that = (ExecutionData)o;

      if (type != that.type) return false;
      if (!pharPath.equals(that.pharPath)) return false;
      // A null interpreterId equals only another null.
      if (interpreterId != null ? !interpreterId.equals(that.interpreterId) : that.interpreterId != null) return false;
      if (!executablePath.equals(that.executablePath)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      // Combines the same four fields as equals, with 31 as the multiplier, so equal values hash
      // alike.
      int result = type.hashCode();
      result = 31 * result + pharPath.hashCode();
      result = 31 * result + (interpreterId != null ? interpreterId.hashCode() : 0);
      result = 31 * result + executablePath.hashCode();
      return result;
    }
  }

  protected boolean isPharWellConfigured() {
    // Checks only that the phar path exists and ignores the execution mode. In executable mode the
    // path is "", so this returns false.
    return isWellConfigured(myExecutionData.pharPath);
  }
}
