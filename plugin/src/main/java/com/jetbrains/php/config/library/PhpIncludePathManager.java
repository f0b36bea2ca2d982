/*
 * Keeps the PHP include and exclude path lists as strings that persist in php.xml. It copies the
 * include list into the legacy project configuration and mirrors both lists into one
 * PhpIncludePathsEntity in the workspace model. The setters and loadState normalize the paths,
 * skip changes that leave the same set of paths, and then call ensureWorkspaceModelSynchronised.
 * That method runs the update inline in headless mode, unless the platform keeps tasks
 * asynchronous there, and otherwise on a pooled thread. The update builds a diff from a snapshot
 * and applies it on the EDT. The VirtualFile getters read the committed workspace snapshot, not
 * the string fields.
 */
package com.jetbrains.php.config.library;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.impl.CoreProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.backend.workspace.VirtualFileUrls;
import com.intellij.platform.backend.workspace.WorkspaceModel;
import com.intellij.platform.workspace.storage.EntityStorage;
import com.intellij.platform.workspace.storage.EntityStorageKt;
import com.intellij.platform.workspace.storage.MutableEntityStorage;
import com.intellij.platform.workspace.storage.url.VirtualFileUrl;
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.xmlb.annotations.XCollection;
import com.intellij.workspaceModel.ide.VirtualFileUrlManagerUtil;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.PhpProjectWorkspaceConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@com.intellij.openapi.components.State(name = "PhpIncludePathManager", storages = @Storage("php.xml"))
public final class PhpIncludePathManager implements PersistentStateComponent<PhpIncludePathManager.State> {
  private static final Logger LOG = Logger.getInstance(PhpIncludePathManager.class);

  @NlsSafe
  public static final String PHP_LIBRARY_NAME = "PHP";

  @NotNull
  private final Project myProject;
  /**
   * Include paths are stored as system-independent strings, and they may be relative; relative
   * ones are resolved against the guessed project directory only when synced.
   */
  @NotNull private List<String> myIncludePaths = new SmartList<>();
  @NotNull private List<String> myExcludePaths = new SmartList<>();
  /**
   * When set through setMutedForTest, ensureWorkspaceModelSynchronised returns at once, so the
   * fields and legacy configuration still change but the workspace model does not; volatile so a
   * value written on one thread is seen by a sync started on another.
   */
  private volatile boolean myMuted;

  public static PhpIncludePathManager getInstance(@NotNull Project project) {
    return project.getService(PhpIncludePathManager.class);
  }

  public PhpIncludePathManager(@NotNull Project project) {
    myProject = project;
  }

  /**
   * Removes two old-style libraries, named "PHP" and "PHP Runtime".
   */
  public void projectOpened() {
    PhpAdditionalLibraryManager.deleteOldStyleLibrary(myProject, PHP_LIBRARY_NAME);
    PhpAdditionalLibraryManager.deleteOldStyleLibrary(myProject, "PHP Runtime");
  }

  /** Run at project start (by PhpLibraryStartupActivity): drops the old-style include-path libraries. */
  public static final class IncludePathStartupActivity {
    public void runActivity(@NotNull Project project) {
      getInstance(project).projectOpened();
    }
  }

  /** The include path roots, as the workspace model holds them. */
  @NotNull
  public List<VirtualFile> getRoots() {
    // Returns a fresh list, so callers may change it without touching the workspace data.
    return new ArrayList<>(getIncludePaths());
  }

  public List<VirtualFile> getAllIncludedRoots() {
    // Contributor roots are appended after the include paths, and duplicates between them are
    // kept.
    List<VirtualFile> roots = new ArrayList<>(getIncludePaths());
    for (PhpIncludedPathsContributor contributor : PhpIncludedPathsContributor.EP_NAME.getExtensionList()) {
      roots.addAll(contributor.getRoots(myProject));
    }
    return roots;
  }

  @NotNull
  public Collection<VirtualFile> getIncludePaths() {
    // Reads the committed snapshot, so paths set a moment ago whose pooled-thread sync has not
    // finished are not in the result yet.
    Sequence<PhpIncludePathsEntity> entities = WorkspaceModel.getInstance(myProject).getCurrentSnapshot()
      .entities(PhpIncludePathsEntity.class);
    List<VirtualFile> list = ContainerUtil.flatMap(SequencesKt.asIterable(entities), entity -> getIncludePaths(entity));
    return list;
  }

  @NotNull
  public static List<VirtualFile> getIncludePaths(@NotNull PhpIncludePathsEntity entity) {
    List<VirtualFileUrl> paths = entity.getPaths();
    // Stored URLs that no longer resolve to a VirtualFile are dropped.
    return ContainerUtil.mapNotNull(paths, path -> VirtualFileUrls.getVirtualFile(path));
  }

  @NotNull
  public Collection<String> getExcludePath() {
    // Returns the field itself, not a copy.
    return myExcludePaths;
  }

  public void setExcludePath(@NotNull List<String> excludePath) {
    // The sets compare paths without order or duplicates: replacing ["a","b"] with ["b","a"]
    // stores the new order but returns before syncing.
    Set<String> initialExcludePaths = new HashSet<>(myExcludePaths);
    myExcludePaths = new ArrayList<>(preparePaths(excludePath));
    Set<String> newExcludePaths = new HashSet<>(myExcludePaths);
    if (newExcludePaths.equals(initialExcludePaths)) {
      return;
    }
    // The default project never syncs to the workspace model.
    if (!myProject.isDefault()) {
      ensureWorkspaceModelSynchronised();
    }
  }

  /** Returns the include paths, merged with those from the legacy project configuration
   * @see #setIncludePath(List)
   * */
  @NotNull
  public List<String> getIncludePath() {
    // Even this getter changes state: legacy configuration paths are appended to myIncludePaths
    // and written back to the configuration.
    ensureOldPathsSynchronized(null);
    return new ArrayList<>(myIncludePaths);
  }

  /** Replaces the include paths; paths newly taken from the legacy project configuration are kept
   * @see #getIncludePath()
   * */
  public void setIncludePath(@NotNull List<String> includePath) {
    Set<String> initialIncludePaths = new HashSet<>(myIncludePaths);
    SmartList<String> addedOldPaths = new SmartList<>();
    // Example: the configuration holds "lib", which myIncludePaths lacks, and the caller passes
    // ["src"]; addedOldPaths becomes ["lib"], and the stored list ends up ["src","lib"], so legacy
    // paths survive the replacement.
    ensureOldPathsSynchronized(addedOldPaths);
    myIncludePaths = new ArrayList<>(preparePaths(includePath));
    myIncludePaths.addAll(addedOldPaths);
    Set<String> newIncludePaths = new HashSet<>(myIncludePaths);
    if (newIncludePaths.equals(initialIncludePaths)) {
      return;
    }
    // Writes the final list back so that the legacy configuration matches this component.
    PhpProjectWorkspaceConfiguration.State configuration = PhpProjectConfigurationFacade.getInstance(myProject).getProjectConfiguration();
    configuration.setIncludePath(myIncludePaths);
    if (!myProject.isDefault()) {
      ensureWorkspaceModelSynchronised();
    }
  }

  private void ensureWorkspaceModelSynchronised() {
    if (myMuted) return;
    // Merges the legacy paths again before saving, so they reach the workspace model.
    ensureOldPathsSynchronized(null);
    Application application = ApplicationManager.getApplication();
    // Running inline in a headless environment means the model is updated before the setter
    // returns.
    if (application.isHeadlessEnvironment() && !CoreProgressManager.shouldKeepTasksAsynchronousInHeadlessMode()) {
      doSaveRootsToWorkspaceModel();
    }
    else {
      application.executeOnPooledThread(this::doSaveRootsToWorkspaceModel);
    }
  }

  private void doSaveRootsToWorkspaceModel() {
    // May be null; relative paths are then dropped by toFileUrls.
    VirtualFile baseDir = ProjectUtil.guessProjectDir(myProject);
    List<VirtualFileUrl> newRoots = toFileUrls(myProject, baseDir, new ArrayList<>(myIncludePaths));
    List<VirtualFileUrl> newExcluded = toFileUrls(myProject, baseDir, myExcludePaths);
    EntityStorage entityStorage = WorkspaceModel.getInstance(myProject).getEntityStorage().getCurrent();
    List<PhpIncludePathsEntity> entities = SequencesKt.toList(entityStorage.entities(PhpIncludePathsEntity.class));
    PhpIncludePathsEntity firstEntity = CollectionsKt.firstOrNull(entities);
    // True only when both lists resolve to no URLs at all.
    boolean noEntitiesToRegister = newRoots.isEmpty() && newExcluded.isEmpty();
    if (noEntitiesToRegister && firstEntity == null) {
      return;
    }
    // Returns early when exactly one entity already holds these roots in the same order; a null
    // exclude container counts as equal to an empty exclude list.
    if (!noEntitiesToRegister && firstEntity != null && entities.size() == 1) {
      PhpExcludePathsContainer exclude = firstEntity.getExclude();
      if (firstEntity.getPaths().equals(newRoots) &&
          ((exclude == null && ContainerUtil.isEmpty(newExcluded)) ||
           (exclude != null && newExcluded.equals(exclude.getPaths())))) {
        return;
      }
    }
    // only the first entity is kept, any others are dropped
    MutableEntityStorage preliminaryBuilder = EntityStorageKt.toBuilder(entityStorage.toSnapshot());
    for (int i = 1; i < entities.size(); i++) {
      preliminaryBuilder.removeEntity(entities.get(i));
    }
    if (noEntitiesToRegister) {
      // Both lists are empty, so the one remaining entity is removed as well.
      preliminaryBuilder.removeEntity(firstEntity);
    }
    else if (firstEntity == null) {
      // New entities get the shared entity source constant.
      preliminaryBuilder.addEntity(PhpIncludePathsEntityKt.createPhpIncludePathsEntity(newRoots, PHP_INCLUDE_PATHS_ENTITY_SOURCE, entity -> {
        entity.setExclude(new PhpExcludePathsContainer(newExcluded));
        return Unit.INSTANCE;
      }));
    }
    else {
      preliminaryBuilder.modifyEntity(PhpIncludePathsEntityBuilder.class, firstEntity, entity -> {
        entity.setPaths(newRoots);
        entity.setExclude(new PhpExcludePathsContainer(newExcluded));
        return Unit.INSTANCE;
      });
    }
    // Blocks the calling thread until the EDT has applied the diff; the project can be disposed
    // while a pooled task runs, so that case is skipped.
    ApplicationManager.getApplication().invokeAndWait(() -> {
      if (myProject.isDisposed()) {
        return;
      }
      PhpAdditionalLibraryManager.modifyWorkspaceModel(myProject, "Updating PHP included paths", storage -> {
        // The diff recorded against the earlier snapshot is merged into the current storage.
        storage.addDiff(preliminaryBuilder);
        return Unit.INSTANCE;
      });
    });
  }

  /**
   * Absolute paths convert directly, while relative ones are appended to the base directory URL,
   * so "vendor/lib" under base "/proj" becomes "/proj/vendor/lib"; with no base directory a
   * relative path is dropped.
   */
  private static List<VirtualFileUrl> toFileUrls(@NotNull Project project, @Nullable VirtualFile baseDir, @NotNull Collection<String> paths) {
    VirtualFileUrlManager fileUrlManager = VirtualFileUrlManagerUtil.getInstance(VirtualFileUrlManager.Companion, project);
    return ContainerUtil.mapNotNull(paths, path -> {
      if (FileUtil.isAbsolute(path)) {
        return fileUrlManager.fromPath(path);
      }
      else if (baseDir != null) {
        return fileUrlManager.fromPath(baseDir.getPath()).append(path);
      }
      else {
        return null;
      }
    });
  }

  public void setMutedForTest(boolean muted) {
    myMuted = muted;
  }

  @Override
  @NotNull
  public State getState() {
    State state = new State();
    // The state refers to the live lists rather than copies of them.
    state.setSerializedIncludePath(myIncludePaths);
    state.setSerializedExcludePath(myExcludePaths);
    return state;
  }

  @NotNull
  private static List<String> preparePaths(List<String> includePaths) {
    // Converts separators to '/', so "a\b" becomes "a/b".
    return ContainerUtil.map(includePaths, FileUtil::toSystemIndependentName);
  }

  @Override
  public void loadState(@NotNull State state) {
    // Normalizes the stored lists, merges the legacy paths, then syncs unless muted.
    myIncludePaths = new ArrayList<>(preparePaths(state.getSerializedIncludePath()));
    myExcludePaths = new ArrayList<>(preparePaths(state.getSerializedExcludePath()));
    ensureOldPathsSynchronized(null);
    ensureWorkspaceModelSynchronised();
  }

  /**
   * Appends each legacy path that is missing, keeping the configuration's order, records it in
   * addedOldPaths when a list is given, and then writes the whole include list back to the
   * configuration.
   */
  private void ensureOldPathsSynchronized(@Nullable List<String> addedOldPaths) {
    PhpProjectWorkspaceConfiguration.State configuration = PhpProjectConfigurationFacade.getInstance(myProject).getProjectConfiguration();
    List<String> oldIncludePath = preparePaths(configuration.getIncludePath());
    for (String path : oldIncludePath) {
      if (!myIncludePaths.contains(path)) {
        myIncludePaths.add(path);
        if (addedOldPaths != null) addedOldPaths.add(path);
      }
    }
    configuration.setIncludePath(myIncludePaths);
  }

  /**
   * Marks the include-path entities this class creates.
   */
  private static final PhpIncludePathsEntitySource PHP_INCLUDE_PATHS_ENTITY_SOURCE = new PhpIncludePathsEntitySource();

  /**
   * Bean for XML serialization; each list is written as an include_path or exclude_path element
   * with one path child per entry.
   */
  public static final class State {
    @NotNull
    private List<String> myIncludePath = new ArrayList<>();
    @NotNull
    private List<String> myExcludePath = new ArrayList<>();

    @XCollection(propertyElementName = "include_path", elementName = "path")
    public List<String> getSerializedIncludePath() {
      return myIncludePath;
    }

    public void setSerializedIncludePath(@NotNull List<String> includePaths) {
      myIncludePath = includePaths;
    }

    @XCollection(propertyElementName = "exclude_path", elementName = "path")
    public List<String> getSerializedExcludePath() {
      return myExcludePath;
    }

    public void setSerializedExcludePath(@NotNull List<String> includePaths) {
      myExcludePath = includePaths;
    }
  }


  /**
   * Callers written for the library-based copies ask here for the include paths to be brought up to
   * date; in this copy that is the workspace model.
   */
  public void updateProjectLibrary(boolean runUnderProgress) {
    // The flag is not read; for non-default projects this performs the same sync as the setters.
    if (!myProject.isDefault()) {
      ensureWorkspaceModelSynchronised();
    }
  }
}
