/*
 * Works out which directories from runtime library root providers count as PHP runtime library
 * roots for a project. It serves them from workspace entities or, when the registry flag is off,
 * as a cached set of extra project roots to index. Candidates are the visible child directories of
 * each runtime provider's roots, filtered by ".ignore" markers, by the project's extension
 * switches and by whether the workspace file index already covers them. A per-project
 * SimpleModificationTracker invalidates every cached root set. Changes to the roots or the stubs
 * path re-register the workspace entities, notify listeners in legacy mode, close open stub
 * editors and adjust Git directory mappings.
 */
package com.jetbrains.php.config.library;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.module.ModuleTypeWithWebFeatures;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.ModuleListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.AdditionalLibraryRootsListener;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsDirectoryMapping;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileVisitor;
import com.intellij.platform.backend.workspace.VirtualFileUrls;
import com.intellij.platform.backend.workspace.WorkspaceModel;
import com.intellij.platform.workspace.storage.EntityStorage;
import com.intellij.platform.workspace.storage.url.VirtualFileUrl;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.IndexableSetContributor;
import com.intellij.vcsUtil.VcsUtil;
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileIndex;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpRuntimeConfiguration;
import com.jetbrains.php.util.PhpPathUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpRuntimeLibraryRootsProvider extends IndexableSetContributor {
  private static final Logger LOG = Logger.getInstance(PhpRuntimeLibraryRootsProvider.class);
  private static final String GIT_VCS_NAME = "Git";
  /**
   * Created lazily in createCacheResult and bumped by invalidateCache; both cached variants
   * (expanded and unexpanded) depend on it, so one bump drops both.
   */
  private static final Key<SimpleModificationTracker> TRACKER = Key.create("phpRuntimeLibraryRoots");

  /**
   * Defaults to true; when set, roots come from PhpRuntimeExtensionsEntity entities, and the
   * legacy cached path, which asserts the flag is off, must not be reached.
   */
  private static boolean useWorkspaceModelForPhpRuntime() {
    return Registry.is("php.use.workspace.model.for.runtime.support.configuration", true);
  }

  @Override
  public @NotNull Set<VirtualFile> getAdditionalRootsToIndex() {
    return Collections.emptySet();
  }

  @Override
  public @NotNull Set<VirtualFile> getAdditionalProjectRootsToIndex(@NotNull Project project) {
    // In workspace-model mode no extra roots are reported through this contributor.
    if (useWorkspaceModelForPhpRuntime()) {
      return Collections.emptySet();
    }

    // In unit tests, projects without any web-featured module get no runtime roots at all.
    if (ApplicationManager.getApplication().isUnitTestMode() && !hasWebModules(project)) {
      return Collections.emptySet();
    }

    return getLibraryRoots(project);
  }

  /**
   * Extension switches are keyed by directory name, and a missing name defaults to enabled, so
   * only an explicit false drops a root: with {"curl": false}, "curl" is dropped and "json" is
   * kept.
   */
  private static @NotNull StreamEx<VirtualFile> getLibraryRootsFromExtensionPoint(@NotNull Project project) {
    Map<String, Boolean> extensions = PhpRuntimeConfiguration.getInstance(project).getExtensions();
    WorkspaceFileIndex workspaceFileIndex = WorkspaceFileIndex.getInstance(project);
    return StreamEx.of(getLibraryRootsBeforeFiltering(project))
      .peek(it -> LOG.trace("Extension '" + it.getName() + "' " +
                            (extensions.getOrDefault(it.getName(), true) ? "added" : "ignored")))
      .filter(it -> extensions.getOrDefault(it.getName(), true))
      .filter(it -> isNotInWorkspaceFileIndex(workspaceFileIndex, it));
  }

  /**
   * A root already belonging to some workspace file set is dropped. The read action blocks on the
   * dispatch thread and otherwise runs non-blocking but synchronously, so the caller gets the
   * answer either way.
   */
  private static boolean isNotInWorkspaceFileIndex(@NotNull WorkspaceFileIndex workspaceFileIndex, @NotNull VirtualFile it) {
    ThrowableComputable<Boolean, RuntimeException> action =
      () -> workspaceFileIndex.findFileSet(it, true, true, true, false, true, false, false) == null;
    return ApplicationManager.getApplication().isDispatchThread() ?
           ReadAction.computeBlocking(action) :
           ReadAction.nonBlocking(action::compute).executeSynchronously();
  }

  /**
   * Gathers every directory reached by the recursive visit, and files are skipped; returning true
   * keeps the visit descending into every subdirectory.
   */
  private static Stream<? extends VirtualFile> expandChildrenDirectories(VirtualFile it) {
    Collection<VirtualFile> res = new ArrayList<>();
    VfsUtilCore.visitChildrenRecursively(it, new VirtualFileVisitor<>() {
      @Override
      public boolean visitFile(@NotNull VirtualFile file) {
        if (file.isDirectory()) {
          res.add(file);
        }
        return true;
      }
    });
    return res.stream();
  }

  public static @NotNull Set<VirtualFile> getLibraryRootsBeforeFiltering(@NotNull Project project) {
    LOG.trace("Collecting PHP Runtime modules...");
    // Merging by directory name keeps the later entry on a clash. For example, if two providers
    // both offer "standard", the one seen last wins.
    Map<String, VirtualFile> modules = StreamEx.of(PhpLibraryRoot.EP_NAME.getExtensionList())
      .map(PhpLibraryRoot::getProvider)
      .peek(provider -> LOG.trace("Provider '" + provider.getClass() + "' from '" + PathUtil.getJarPathForClass(provider.getClass()) + "'"))
      .filter(PhpLibraryRootProvider::isRuntime)
      .flatMap(provider -> provider.getLibraryRoots(project))
      .map(VirtualFile::getChildren)
      .flatMap(Arrays::stream)
      .filter(VirtualFile::isDirectory)
      // skip hidden folders
      .remove(it -> it.getName().startsWith("."))
      .peek(it -> LOG.trace("Module '" + it.getName() + "' " + (it.findChild(".ignore") == null ? "added" : "ignored")))
      .collect(Collectors.toMap(VirtualFile::getName, Function.identity(), (curr, next) -> next));

    // The ".ignore" check runs after de-duplication, so a winning directory that holds ".ignore"
    // removes that module name even if an earlier duplicate had no marker.
    return modules.values().stream().filter(it -> it.findChild(".ignore") == null).collect(Collectors.toSet());
  }

  private static boolean hasWebModules(@NotNull Project project) {
    // True as soon as any module of the project supports web features.
    return ContainerUtil.or(ModuleManager.getInstance(project).getModules(), it -> ModuleTypeWithWebFeatures.isAvailable(it));
  }

  public static @NotNull Set<VirtualFile> getLibraryRoots(@NotNull Project project) {
    if (useWorkspaceModelForPhpRuntime()) {
      EntityStorage current = WorkspaceModel.getInstance(project).getCurrentSnapshot();
      // Flattens the roots of every PhpRuntimeExtensionsEntity in the current snapshot; URLs that
      // resolve to no VirtualFile are dropped by mapNotNull.
      Sequence<VirtualFileUrl> urls =
        SequencesKt.flatMapIterable(current.entities(PhpRuntimeExtensionsEntity.class), (PhpRuntimeExtensionsEntity e) -> e.getRoots());
      Sequence<VirtualFile> files = SequencesKt.mapNotNull(urls, url -> VirtualFileUrls.getVirtualFile(url));
      return SequencesKt.toSet(files);
    }
    else {
      // The legacy path returns the unexpanded set: only the module directories themselves.
      return getLibraryRootsWithoutWorkspaceModel(project, false);
    }
  }

  private static @NotNull Set<VirtualFile> getLibraryRootsWithoutWorkspaceModel(@NotNull Project project, boolean expanded) {
    LOG.assertTrue(!useWorkspaceModelForPhpRuntime());

    // Lets a cancelled progress abort before any cache lookup or VFS walk.
    ProgressManager.checkCanceled();

    // A separate lambda for each flag value, so the expanded and unexpanded sets are cached apart
    // rather than sharing one entry.
    CachedValueProvider<Set<VirtualFile>> action = expanded
                                                   ? () -> doGetRootsInternal(project, true)
                                                   : () -> doGetRootsInternal(project, false);
    return CachedValuesManager.getManager(project).getCachedValue(project, action);
  }

  private static @NotNull CachedValueProvider.Result<Set<VirtualFile>> doGetRootsInternal(@NotNull Project project, boolean expanded) {
    LOG.assertTrue(!useWorkspaceModelForPhpRuntime());

    // With expanded set, each root is replaced by all directories the recursive visit reaches;
    // otherwise the root stays as is.
    Set<VirtualFile> roots = getLibraryRootsFromExtensionPoint(project)
      .flatMap(it -> expanded ? expandChildrenDirectories(it) : Stream.of(it))
      .toSet();

    // The roots themselves are passed as extra dependencies, on top of the shared tracker and VFS
    // structure changes.
    return createCacheResult(roots, project, roots.toArray());
  }

  public static boolean isInStubRoots(Project project, @NotNull VirtualFile file) {
    if (useWorkspaceModelForPhpRuntime()) {
      return PhpRuntimeRootEntityWorkspaceFileIndexContributor.isUnderRuntimeRoot(project, file);
    }
    else {
      // Only the file's direct parent is checked, so the expanded set is needed. A file in a
      // nested subdirectory of a module still matches, because that subdirectory is in the set.
      return getLibraryRootsWithoutWorkspaceModel(project, true).contains(file.getParent());
    }
  }

  public static @NotNull <T> CachedValueProvider.Result<T> createCacheResult(@Nullable T value,
                                                                             @NotNull Project project,
                                                                             Object... deps) {
    SimpleModificationTracker tracker;
    // Locking on the shared key keeps concurrent first calls from creating two trackers for one
    // project, which would leave some caches tied to a tracker that invalidateCache never bumps.
    synchronized (TRACKER) {
      tracker = TRACKER.get(project);
      if (tracker == null) {
        tracker = new SimpleModificationTracker();
        TRACKER.set(project, tracker);
      }
    }
    return CachedValueProvider.Result.create(value, tracker, VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS, deps);
  }

  /**
   * Randomly chooses first matching file, don't use this method without explicit reason.
   */
  @Deprecated
  public static @Nullable VirtualFile findFile(@NotNull String name, @NotNull Project project) {
    // findAny over a set gives no defined order, so when several roots hold a child with this
    // name, any of them may be returned.
    return getLibraryRoots(project).stream()
      .map(it -> it.findChild(name))
      .filter(Objects::nonNull)
      .findAny().orElse(null);
  }

  public static void firePhpRuntimeRootsChanged(@NotNull Project project, @NotNull Collection<VirtualFile> oldRoots) {
    // Entities are refreshed first in both modes; legacy mode then does extra work.
    ensureWorkspaceEntitiesAreUpToDate(project);

    if (!useWorkspaceModelForPhpRuntime()) {
      ApplicationManager.getApplication().runWriteAction(() -> {
        // The cache must be invalidated before getLibraryRoots runs, or listeners would receive
        // the stale set as the new roots; oldRoots is whatever the caller captured beforehand.
        invalidateCache(project);

        Set<VirtualFile> newRoots = getLibraryRoots(project);
        String presentableLibraryName = PhpBundle.message("PhpProjectConfigurable.php.runtime");
        AdditionalLibraryRootsListener.fireAdditionalLibraryChanged(project, presentableLibraryName, oldRoots, newRoots,
                                                                    presentableLibraryName);
      });
    }
  }

  /**
   * With no tracker yet, nothing has been cached through createCacheResult, so there is nothing to
   * drop.
   */
  private static void invalidateCache(@NotNull Project project) {
    LOG.trace("Cache invalidated");
    SimpleModificationTracker tracker = TRACKER.get(project);
    if (tracker != null) {
      tracker.incModificationCount();
    }
  }

  public static void applyNewStubsPath(@NotNull String previousDefaultStubsPath,
                                       @NotNull String newDefaultStubsPath,
                                       @NotNull Project project) {
    // Editors for stub files are closed before the VCS mappings are rewritten.
    closePreviousStubFiles(project);
    updateGitMappings(previousDefaultStubsPath, newDefaultStubsPath, project);
  }

  private static void closePreviousStubFiles(@NotNull Project project) {
    Predicate<VirtualFile> isFromStubs;
    if (useWorkspaceModelForPhpRuntime()) {
      isFromStubs = file -> {
        return PhpRuntimeRootEntityWorkspaceFileIndexContributor.isUnderRuntimeRoot(project, file);
      };
    }
    else {
      Set<VirtualFile> roots = getLibraryRoots(project);
      // In legacy mode, an empty root set means no open file can be a stub, so the editor scan is
      // skipped.
      if (roots.isEmpty()) {
        return;
      }
      isFromStubs = file -> {
        return VfsUtilCore.isUnder(file, roots);
      };
    }

    FileEditorManager fileEditorManager = FileEditorManager.getInstance(project);
    if (fileEditorManager != null) {
      // Only editors of this project that are EditorEx and have a backing file are considered;
      // each matching file is closed once per editor showing it.
      StreamEx.of(EditorFactory.getInstance().getAllEditors())
        .filter(editor -> editor.getProject() == project)
        .select(EditorEx.class)
        .map(EditorEx::getVirtualFile)
        .nonNull()
        .filter(isFromStubs)
        .forEach(fileEditorManager::closeFile);
    }
  }

  private static void updateGitMappings(@NotNull String previousDefaultStubsPath,
                                        @NotNull String newDefaultStubsPath,
                                        @NotNull Project project) {
    ProjectLevelVcsManager manager = ProjectLevelVcsManager.getInstance(project);
    List<VcsDirectoryMapping> mappings = manager.getDirectoryMappings();

    // An empty string means no previous path. Only a Git mapping whose directory equals the old
    // path exactly is removed; mappings for other VCSs or directories are kept.
    if (!previousDefaultStubsPath.isEmpty()) {
      mappings = ContainerUtil.filter(mappings, (m) -> !m.getVcs().equals(GIT_VCS_NAME) || !m.getDirectory().equals(
        previousDefaultStubsPath));
    }

    if (!newDefaultStubsPath.isEmpty()) {
      Path stubsPath = PhpPathUtils.tryParsePath(newDefaultStubsPath);
      // A Git mapping is added only when the new path parses, resolves in the VFS after a refresh
      // and contains a ".git" directory.
      VirtualFile file = stubsPath != null ? VfsUtil.findFile(stubsPath, true) : null;
      if (file != null) {
        VirtualFile git = file.findChild(".git");
        if (git != null && git.isDirectory()) {
          mappings = VcsUtil.addMapping(mappings, newDefaultStubsPath, GIT_VCS_NAME);
        }
      }
    }

    // Mappings are written back whenever either path is non-empty, even if no entry changed.
    if (!previousDefaultStubsPath.isEmpty() || !newDefaultStubsPath.isEmpty()) {
      manager.setDirectoryMappings(mappings);
    }
  }

  public static void projectOpened(Project project) {
    // Entities are registered at open, whether or not the test-mode listener below is added.
    ensureWorkspaceEntitiesAreUpToDate(project);

    if (ApplicationManager.getApplication().isUnitTestMode() && !hasWebModules(project)) {
      // In unit tests without web modules, runtime roots stay empty until web modules appear, so a
      // listener waits for that moment.
      project.getMessageBus().connect().subscribe(ModuleListener.TOPIC, new ModuleListener() {
        @Override
        public void modulesAdded(@NotNull Project project, @NotNull List<? extends Module> modules) {
          if (ContainerUtil.exists(modules, module -> ModuleTypeWithWebFeatures.isAvailable(module))) {
            // Fires only when every web-featured module in the project is among the ones just
            // added, that is, when the first web modules arrive; if one existed before, it returns
            // without firing.
            for (Module otherModule : ModuleManager.getInstance(project).getModules()) {
              if (ModuleTypeWithWebFeatures.isAvailable(otherModule) && !modules.contains(otherModule)) {
                return;
              }
            }
            // Old roots are empty because no runtime roots were exposed before any web module
            // existed.
            firePhpRuntimeRootsChanged(project, Collections.emptyList());
          }
        }
      });
    }
  }

  private static void ensureWorkspaceEntitiesAreUpToDate(@NotNull Project project) {
    List<VirtualFile> roots;
    // Outside workspace-model mode, or in tests without web modules, an empty list is registered
    // instead of the extension-point roots.
    if (useWorkspaceModelForPhpRuntime() && (!ApplicationManager.getApplication().isUnitTestMode() || hasWebModules(project))) {
      roots = getLibraryRootsFromExtensionPoint(project).toList();
    }
    else {
      roots = Collections.emptyList();
    }
    // The callback invalidates the legacy cache so later lookups recompute from the new
    // registration.
    PhpLibraryRootUtil.registerRuntimeRoots(project, roots, () -> {
      invalidateCache(project);
    });
  }
}
