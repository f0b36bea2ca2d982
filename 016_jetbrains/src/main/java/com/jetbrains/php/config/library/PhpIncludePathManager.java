/*
 * Keeps a project's PHP include paths as a string list saved to php.xml, and mirrors them into the
 * workspace model as one PhpIncludePathsEntity of file URLs. getIncludePath, setIncludePath and
 * loadState first merge in the include path held by the project configuration facade, then write
 * the merged list back to it. Changes from setIncludePath and loadState are then pushed to the
 * workspace model, either inline or on a pooled thread, and committed on the UI thread. Root
 * lookups read the current workspace model snapshot, not the string list.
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
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.xmlb.annotations.XCollection;
import com.intellij.workspaceModel.ide.VirtualFileUrlManagerUtil;
import com.intellij.workspaceModel.ide.VirtualFileUrls;
import com.intellij.workspaceModel.ide.WorkspaceModel;
import com.intellij.workspaceModel.storage.EntityStorage;
import com.intellij.workspaceModel.storage.EntityStorageKt;
import com.intellij.workspaceModel.storage.MutableEntityStorage;
import com.intellij.workspaceModel.storage.url.VirtualFileUrl;
import com.intellij.workspaceModel.storage.url.VirtualFileUrlManager;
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

@com.intellij.openapi.components.State(name = "PhpIncludePathManager", storages = {@Storage("php.xml")})
public final class PhpIncludePathManager implements PersistentStateComponent<PhpIncludePathManager.State> {
  private static final Logger LOG = Logger.getInstance(PhpIncludePathManager.class);

  public static final @NlsSafe String PHP_LIBRARY_NAME = "PHP";
  private static final PhpIncludePathsEntitySource PHP_INCLUDE_PATHS_ENTITY_SOURCE = new PhpIncludePathsEntitySource();

  private final @NotNull Project myProject;
  private @NotNull List<String> myIncludePaths = new SmartList<>();
  // When true, ensureWorkspaceModelSynchronised returns at once, so string changes never reach the
  // workspace model; only setMutedForTest sets it.
  private volatile boolean myMuted;

  public static PhpIncludePathManager getInstance(final @NotNull Project project) {
    return project.getService(PhpIncludePathManager.class);
  }

  public PhpIncludePathManager(@NotNull Project project) {
    myProject = project;
  }

  public void projectOpened() {
    PhpAdditionalLibraryManager.deleteOldStyleLibrary(myProject, PHP_LIBRARY_NAME);
    PhpAdditionalLibraryManager.deleteOldStyleLibrary(myProject, "PHP Runtime");
  }

  // Workspace-model roots come first, then each contributor's roots in extension order; duplicates
  // are kept.
  public List<VirtualFile> getAllIncludedRoots() {
    List<VirtualFile> roots = new ArrayList<>(getIncludePaths());
    for (PhpIncludedPathsContributor contributor : PhpIncludedPathsContributor.EP_NAME.getExtensionList()) {
      roots.addAll(contributor.getRoots(myProject));
    }
    return roots;
  }

  public @NotNull Collection<VirtualFile> getIncludePaths() {
    Sequence<PhpIncludePathsEntity> entities =
      WorkspaceModel.getInstance(myProject).getCurrentSnapshot().entities(PhpIncludePathsEntity.class);
    // Paths of every entity are concatenated, so stray extra entities still contribute until the
    // next save collapses them to one.
    return ContainerUtil.flatMap(SequencesKt.asIterable(entities), PhpIncludePathManager::getIncludePaths);
  }

  public static @NotNull List<VirtualFile> getIncludePaths(final @NotNull PhpIncludePathsEntity entity) {
    final List<VirtualFileUrl> paths = entity.getPaths();
    // URLs with no VirtualFile behind them are dropped.
    return ContainerUtil.mapNotNull(paths, it -> VirtualFileUrls.getVirtualFile(it));
  }

  public @NotNull List<String> getIncludePath() {
    ensureOldPathsSynchronized(null);
    // Returns a copy after merging configuration paths, so callers cannot alter the internal list.
    return new ArrayList<>(myIncludePaths);
  }

  public void setIncludePath(@NotNull List<String> includePath) {
    // Snapshot taken before merging, so paths pulled in from the configuration also count as a
    // change.
    Set<String> initialIncludePaths = new HashSet<>(myIncludePaths);
    final SmartList<String> addedOldPaths = new SmartList<>();
    ensureOldPathsSynchronized(addedOldPaths);
    // Configuration paths missing from the old list are appended after the caller's paths; e.g.
    // old [a], configuration [a, b], argument [c] gives [c, b].
    myIncludePaths = new ArrayList<>(prepareAsIncludePaths(includePath));
    myIncludePaths.addAll(addedOldPaths);

    Set<String> newIncludePaths = new HashSet<>(myIncludePaths);
    // The comparison ignores order and duplicates, so a mere reordering skips the configuration
    // and workspace update.
    if (newIncludePaths.equals(initialIncludePaths)) {
      return;
    }

    final PhpProjectWorkspaceConfiguration.State configuration = PhpProjectConfigurationFacade.getInstance(myProject).getProjectConfiguration();
    configuration.setIncludePath(myIncludePaths);

    // The default project never gets a workspace-model entity.
    if (!myProject.isDefault()) {
      ensureWorkspaceModelSynchronised();
    }
  }

  private void ensureWorkspaceModelSynchronised() {
    if (myMuted) {
      return;
    }
    final Application application = ApplicationManager.getApplication();
    // Headless runs with synchronous tasks save inline; otherwise the save runs on a pooled
    // thread, because it blocks on invokeAndWait.
    if (application.isHeadlessEnvironment() && !CoreProgressManager.shouldKeepTasksAsynchronousInHeadlessMode()) {
      doSaveRootsToWorkspaceModel();
    }
    else {
      application.executeOnPooledThread(() -> doSaveRootsToWorkspaceModel());
    }
  }

  private void doSaveRootsToWorkspaceModel() {
    final VirtualFileUrlManager fileUrlManager = VirtualFileUrlManagerUtil.getInstance(VirtualFileUrlManager.Companion, myProject);
    final List<VirtualFileUrl> newRoots = new ArrayList<>();
    final VirtualFile baseDir = ProjectUtil.guessProjectDir(myProject);
    // Relative paths are joined to the guessed project directory, e.g. "lib" under /proj becomes
    // /proj/lib; they are dropped when no directory can be guessed.
    for (String path : getIncludePath()) {
      if (FileUtil.isAbsolute(path)) {
        newRoots.add(fileUrlManager.fromPath(path));
      }
      else if (baseDir != null) {
        newRoots.add(fileUrlManager.fromPath(baseDir.getPath()).append(path));
      }
    }
    EntityStorage entityStorage = WorkspaceModel.getInstance(myProject).getEntityStorage().getCurrent();
    List<PhpIncludePathsEntity> entities = SequencesKt.toList(entityStorage.entities(PhpIncludePathsEntity.class));
    PhpIncludePathsEntity firstEntity = CollectionsKt.firstOrNull(entities);
    // Nothing to store and nothing stored: no change.
    if (newRoots.isEmpty() && firstEntity == null) {
      return;
    }
    // Already exactly one entity holding the same URLs in the same order: no change; an empty root
    // list with an entity falls through to removal.
    if (!newRoots.isEmpty() && firstEntity != null && entities.size() == 1 && firstEntity.getPaths().equals(newRoots)) {
      return;
    }
    // Edits go to a builder copy of this snapshot and are applied later as a diff.
    MutableEntityStorage preliminaryBuilder = EntityStorageKt.toBuilder(entityStorage);
    // Every entity after the first is removed, so at most one remains.
    for (int i = 1; i < entities.size(); ++i) {
      preliminaryBuilder.removeEntity(entities.get(i));
    }
    if (newRoots.isEmpty()) {
      preliminaryBuilder.removeEntity(firstEntity);
    }
    else if (firstEntity == null) {
      preliminaryBuilder.addEntity(PhpIncludePathsEntity.create(newRoots, PHP_INCLUDE_PATHS_ENTITY_SOURCE));
    }
    else {
      preliminaryBuilder.modifyEntity(PhpIncludePathsEntity.Builder.class, firstEntity,
                                      it -> {
                                        it.setPaths(newRoots);
                                        return Unit.INSTANCE;
                                      });
    }
    // The commit runs on the UI thread and is skipped if the project was disposed while the diff
    // was being built.
    ApplicationManager.getApplication().invokeAndWait(() -> {
      if (myProject.isDisposed()) {
        return;
      }
      PhpAdditionalLibraryManager.modifyWorkspaceModel(myProject, "Updating PHP included paths", (it) -> {
        it.addDiff(preliminaryBuilder);
        return Unit.INSTANCE;
      });
    });
  }

  public void setMutedForTest(final boolean value) {
    myMuted = value;
  }

  @Override
  public @NotNull State getState() {
    final State state = new State();
    // The live list is handed over, not a copy.
    state.setSerializedIncludePath(myIncludePaths);
    return state;
  }

  private static @NotNull List<String> prepareAsIncludePaths(List<String> includePaths) {
    // Backslashes become forward slashes, so the contains and equals checks match paths whatever
    // separator they were written with.
    return ContainerUtil.map(includePaths, path -> FileUtil.toSystemIndependentName(path));
  }

  @Override
  public void loadState(@NotNull State state) {
    // Loaded paths are normalised, merged with the configuration, then pushed to the workspace
    // model; unlike setIncludePath, this runs for the default project too.
    myIncludePaths = new ArrayList<>(prepareAsIncludePaths(state.getSerializedIncludePath()));
    ensureOldPathsSynchronized(null);
    ensureWorkspaceModelSynchronised();
  }

  private void ensureOldPathsSynchronized(@Nullable List<String> addedOldPaths) { // keeps the include path of the project configuration in sync
    final PhpProjectWorkspaceConfiguration.State configuration = PhpProjectConfigurationFacade.getInstance(myProject).getProjectConfiguration();
    // Missing configuration paths are appended in configuration order and also recorded in
    // addedOldPaths when it is given; afterwards the configuration holds this same list object.
    final List<String> oldIncludePath = prepareAsIncludePaths(configuration.getIncludePath());
    for (String path : oldIncludePath) {
      if (!myIncludePaths.contains(path)) {
        myIncludePaths.add(path);
        if (addedOldPaths != null) {
          addedOldPaths.add(path);
        }
      }
    }
    configuration.setIncludePath(myIncludePaths);
  }

  // Holder for the persisted form; the list is stored and returned by reference.
  public static final class State {

    private List<String> myIncludePath = new ArrayList<>();

    /**
     * Serialised as an include_path element with one path child per entry.
     */
    @XCollection(propertyElementName = "include_path", elementName = "path")
    public List<String> getSerializedIncludePath() {
      return myIncludePath;
    }

    public void setSerializedIncludePath(final @NotNull List<String> includePaths) {
      myIncludePath = includePaths;
    }
  }
}
