/*
 * Contributes one synthetic "PHP Runtime" library to the project, whose source roots are runtime
 * module directories gathered from registered library-root providers.
 * getAdditionalProjectLibraries calls getLibraryRoots, which caches per project the result of
 * getLibraryRootsInternal; that method filters the merged module set from
 * getLibraryRootsBeforeFiltering by the configured extension flags and by the project's content
 * roots. The cache depends on a per-project modification tracker stored under TRACKER, on VFS
 * structure changes and on the root files, and fireRootsChanged bumps that tracker inside a roots
 * change. applyNewStubsPath closes editors on runtime files and moves a Git directory mapping from
 * the old stubs path to the new one.
 */
package com.jetbrains.php.config.library;

import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.module.ModuleTypeWithWebFeatures;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.AdditionalLibraryRootsProvider;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.roots.SyntheticLibrary;
import com.intellij.openapi.roots.ex.ProjectRootManagerEx;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsDirectoryMapping;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.pom.NavigatableWithText;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.vcsUtil.VcsUtil;
import com.jetbrains.php.config.PhpProjectConfigurable;
import com.jetbrains.php.config.PhpRuntimeConfiguration;
import com.jetbrains.php.ui.PhpUiUtil;

import icons.PhpIcons;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.Icon;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRuntimeLibraryRootsProvider extends AdditionalLibraryRootsProvider {
  private static final Logger LOG = Logger.getInstance(PhpRuntimeLibraryRootsProvider.class);
  private static final String GIT_VCS_NAME = "Git";

  /**
   * Runtime modules that are enabled in the PHP runtime configuration and not located under the project's content roots.
   */
  @NotNull
  private static Set<VirtualFile> getLibraryRootsInternal(@NotNull Project project) {
    Map<String, Boolean> extensions = PhpRuntimeConfiguration.getInstance(project).getExtensions();
    Set<VirtualFile> contentRoots = ContainerUtil.newTroveSet(ProjectRootManager.getInstance(project).getContentRoots());
    // A module whose directory name is missing from the extensions map is kept, because the
    // default is true, and only an explicit false drops it; e.g. with {curl=false}, modules curl
    // and json yield just json, unless json lies under a content root.
    return StreamEx.of(getLibraryRootsBeforeFiltering(project))
      .peek(v -> LOG.trace("Extension '" + v.getName() + "' " + (extensions.getOrDefault(v.getName(), true) ? "added" : "ignored")))
      .filter(v -> extensions.getOrDefault(v.getName(), true))
      .filter(v -> !VfsUtilCore.isUnder(v, contentRoots))
      .toSet();
  }

  @NotNull
  public static Set<VirtualFile> getLibraryRootsBeforeFiltering(@NotNull Project project) {
    // Only providers flagged as runtime contribute; each of their roots is expanded to its direct
    // child directories, names starting with a dot are skipped, and the children are keyed by
    // directory name.
    LOG.trace("Collecting PHP Runtime modules...");

    // modules with the same name from later providers replace earlier ones
    Map<String, VirtualFile> modules = StreamEx.of(PhpLibraryRoot.EP_NAME.getExtensions())
      .map(PhpLibraryRoot::getProvider)
      .peek(p -> LOG.trace("Provider '" + p.getClass() + "' from '" + PathUtil.getJarPathForClass(p.getClass()) + "'"))
      .filter(PhpLibraryRootProvider::isRuntime)
      .flatMap(p -> p.getLibraryRoots(project))
      .map(VirtualFile::getChildren)
      .flatMap(Arrays::stream)
      .filter(VirtualFile::isDirectory)
      .remove(c -> c.getName().startsWith("."))
      .peek(c -> LOG.trace("Module '" + c.getName() + "' " + (c.findChild(".ignore") == null ? "added" : "ignored")))
      .collect(Collectors.toMap(VirtualFile::getName, Function.identity(), (curr, next) -> next));

    // A module holding a child named .ignore is dropped only after the merge, so an ignored module
    // from a later provider still replaces a same-named module from an earlier one, and neither
    // ends up in the set.
    return modules.values().stream().filter(e -> e.findChild(".ignore") == null).collect(Collectors.toSet());
  }

  @NotNull
  @Override
  public Collection<SyntheticLibrary> getAdditionalProjectLibraries(@NotNull Project project) {
    // In unit-test mode, a project with no module of a web-featured type gets no runtime library.
    if (ApplicationManager.getApplication().isUnitTestMode() && !hasWebModules(project)) return Collections.emptyList();

    Set<VirtualFile> roots = getLibraryRoots(project);
    // An empty root set yields no library rather than an empty one.
    return roots.isEmpty() ? Collections.emptyList() : Collections.singletonList(new PhpRuntimeSyntheticLibrary(project, roots));
  }

  private static boolean hasWebModules(@NotNull Project project) {
    return StreamEx.of(ModuleManager.getInstance(project).getModules()).anyMatch(ModuleTypeWithWebFeatures::isAvailable);
  }

  @NotNull
  public static Set<VirtualFile> getLibraryRoots(@NotNull Project project) {
    // The tracker must exist before the cached value is computed, because createCacheResult reads
    // it by key as a dependency; the lock makes concurrent first calls install a single tracker.
    synchronized (TRACKER) {
      if (!TRACKER.isIn(project)) {
        TRACKER.set(project, new SimpleModificationTracker());
      }
    }

    // The value is recomputed when the tracker count or the VFS structure count changes, or when a
    // returned root file changes, since the roots are passed as extra dependencies.
    CachedValueProvider<Set<VirtualFile>> p = () -> {
      Set<VirtualFile> roots = getLibraryRootsInternal(project);
      return createCacheResult(roots, project, roots.toArray());
    };

    return CachedValuesManager.getManager(project).getCachedValue(project, p);
  }

  @NotNull
  static <T> CachedValueProvider.Result<T> createCacheResult(@Nullable T value, @NotNull Project project, Object... deps) {
    return CachedValueProvider.Result.create(value, TRACKER.get(project), VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS, deps);
  }

  /**
   * Each project keeps its own tracker under this key; incrementing it invalidates every cached
   * value built by createCacheResult for that project.
   */
  private static final Key<SimpleModificationTracker> TRACKER = Key.create("phpRuntimeLibraryRoots");

  @Deprecated
  @Nullable
  public static VirtualFile findFile(@NotNull String name, @NotNull Project project) {
    return getLibraryRoots(project).stream()
      .map(v -> v.findChild(name))
      .filter(Objects::nonNull)
      .findAny()
      .orElse(null);
  }

  /**
   * The tracker is bumped inside makeRootsChange under a write action, so listeners reacting to
   * the roots change recompute against the new library set.
   */
  public static void fireRootsChanged(@NotNull Project project) {
    ApplicationManager.getApplication().runWriteAction(() -> ProjectRootManagerEx.getInstanceEx(project)
      .makeRootsChange(() -> invalidateCache(project), false, true));
  }

  /**
   * Does nothing when getLibraryRoots has never run for the project, since then no tracker exists
   * and nothing is cached.
   */
  private static void invalidateCache(@NotNull final Project project) {
    LOG.trace("Cache invalidated");
    final SimpleModificationTracker tracker = TRACKER.get(project);
    if (tracker != null) {
      tracker.incModificationCount();
    }
  }

  /**
   * Library shown as PHP Runtime; navigating to it opens the PHP runtime tab of the PHP project
   * settings instead of a source file.
   */
  private static class PhpRuntimeSyntheticLibrary extends SyntheticLibrary implements ItemPresentation, NavigatableWithText {

    private final Project myProject;
    private final Set<VirtualFile> myLibraryRoots;

    private PhpRuntimeSyntheticLibrary(@NotNull Project project, @NotNull Set<VirtualFile> libraryRoots) {
      myProject = project;
      myLibraryRoots = libraryRoots;
    }

    @NotNull
    @Override
    public Collection<VirtualFile> getSourceRoots() {
      return myLibraryRoots;
    }

    @Nullable
    @Override
    public String getPresentableText() {
      return "PHP Runtime";
    }

    @Nullable
    @Override
    public String getLocationString() {
      return null;
    }

    @Nullable
    @Override
    public Icon getIcon(boolean unused) {
      return PhpIcons.PhpRuntime;
    }

    @Override
    public boolean canNavigate() {
      return true;
    }

    @Override
    public boolean canNavigateToSource() {
      return false;
    }

    @Override
    public void navigate(boolean requestFocus) {
      PhpProjectConfigurable configurable = new PhpProjectConfigurable(myProject);
      configurable.openPhpRuntimeTab(false);

      PhpUiUtil.editConfigurable(myProject, configurable);
    }

    @Nullable
    @Override
    public String getNavigateActionText(boolean focusEditor) {
      return "Configure PHP Runtime...";
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      PhpRuntimeSyntheticLibrary library = (PhpRuntimeSyntheticLibrary)o;
      if (!myLibraryRoots.equals(library.myLibraryRoots)) return false;
      return true;
    }

    @Override
    public int hashCode() {
      return myLibraryRoots.hashCode();
    }
  }

  /**
   * Editors are closed using the roots getLibraryRoots returns at call time, before the Git
   * mappings are changed.
   */
  public static void applyNewStubsPath(@NotNull final String previousDefaultStubsPath,
                                        @NotNull final String newDefaultStubsPath,
                                        @NotNull final Project project) {
    closePreviousStubFiles(project);
    updateGitMappings(previousDefaultStubsPath, newDefaultStubsPath, project);
  }

  /**
   * Closes only editors of this project whose virtual file lies under a runtime root; editors with
   * no virtual file are skipped.
   */
  private static void closePreviousStubFiles(@NotNull final Project project) {
    Set<VirtualFile> roots = getLibraryRoots(project);
    if (roots.isEmpty()) return;

    FileEditorManager fileEditorManager = FileEditorManager.getInstance(project);
    if (fileEditorManager == null) return;

    StreamEx.of(EditorFactory.getInstance().getAllEditors())
      .filter(e -> e.getProject() == project)
      .select(EditorEx.class)
      .map(EditorEx::getVirtualFile)
      .nonNull()
      .filter(f -> VfsUtilCore.isUnder(f, roots))
      .forEach(fileEditorManager::closeFile);
  }

  /**
   * An empty path means none on that side. The old path removes any Git mapping whose directory
   * equals it exactly; the new path gets a Git mapping only if it exists and holds a .git
   * directory. E.g. old /a/stubs and new /b/stubs containing .git: the /a/stubs Git mapping is
   * removed and one for /b/stubs added.
   */
  private static void updateGitMappings(@NotNull final String previousDefaultStubsPath,
                                        @NotNull final String newDefaultStubsPath,
                                        @NotNull final Project project) {
    ProjectLevelVcsManager projectLevelVcsManager = ProjectLevelVcsManager.getInstance(project);
    List<VcsDirectoryMapping> mappings = projectLevelVcsManager.getDirectoryMappings();
    if (!previousDefaultStubsPath.isEmpty()) {
      mappings = mappings.stream().filter(
        mapping -> !mapping.getVcs().equals(GIT_VCS_NAME) || !mapping.getDirectory().equals(previousDefaultStubsPath)).collect(
        Collectors.toList());
    }
    if (!newDefaultStubsPath.isEmpty()) {
      // Refreshing lets a directory created outside the IDE be found.
      final VirtualFile dir = VfsUtil.findFileByIoFile(new File(newDefaultStubsPath), true);
      if (dir != null) {
        final VirtualFile dotGit = dir.findChild(".git");
        if (dotGit != null && dotGit.isDirectory()) {
          mappings = VcsUtil.addMapping(mappings, newDefaultStubsPath, GIT_VCS_NAME);
        }
      }
    }
    // Mappings are written back and active VCSs updated only when at least one path is non-empty.
    if (!previousDefaultStubsPath.isEmpty() || !newDefaultStubsPath.isEmpty()) {
      projectLevelVcsManager.setDirectoryMappings(mappings);
      projectLevelVcsManager.updateActiveVcss();
    }
  }
}
