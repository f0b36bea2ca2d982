/*
 * Keeps the project's list of PHP include paths, persists it in php.xml, and turns it into library
 * roots for the inherited library machinery. The list is kept in step with the include path stored
 * in the workspace configuration. Every read, write and state load first appends any configuration
 * paths the list lacks, then writes the merged list back. collectRoots resolves each path to a
 * directory and adds the roots of non-runtime library providers. setIncludePath stores a new list
 * and, only when the set of paths really changed, fires a library change once indexing is done.
 */
package com.jetbrains.php.config.library;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.xmlb.annotations.XCollection;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.PhpProjectWorkspaceConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@com.intellij.openapi.components.State(name = "PhpIncludePathManager",
       storages = @Storage("php.xml"))
public class PhpIncludePathManager extends PhpAdditionalLibraryManager implements PersistentStateComponent<PhpIncludePathManager.State> {

  private static final Logger LOG = Logger.getInstance(PhpIncludePathManager.class);

  public static PhpIncludePathManager getInstance(@NotNull Project project) {
    return project.getService(PhpIncludePathManager.class);
  }

  public final static String PHP_LIBRARY_NAME = "PHP";
  /**
   * A time point when the library roots were set last time.
   * Note that it's used to detect only abnormally frequent updates.
   */
  private long myLastRootsChangeTimestampMillis = System.currentTimeMillis();
  /**
   * Paths use forward slashes and are either absolute or relative to the guessed project
   * directory; this same list object is passed to the configuration's setter.
   */
  @NotNull private List<String> myIncludePaths = new SmartList<>();
  /**
   * When set, library updates and the frequent-update warning are skipped; it is set only through
   * setMutedForTest.
   */
  private volatile boolean myMuted;

  public PhpIncludePathManager(@NotNull Project project) {
    super(project, LOG);
  }

  @Override
  public void projectOpened() {
    super.projectOpened();
    // Removes project libraries left from the older setup, named "PHP" and "PHP Runtime".
    deleteOldStyleLibrary(myProject, PhpIncludePathManager.PHP_LIBRARY_NAME);
    deleteOldStyleLibrary(myProject, "PHP Runtime");
  }

  @Override
  protected @NotNull Collection<VirtualFile> collectRoots() {
    // The list is also filled inside the read action below, so it is synchronized.
    Collection<VirtualFile> files = Collections.synchronizedList(new ArrayList<>());
    if (myProject.isDisposed()) {
      return files;
    }
    VirtualFile baseDir = ProjectUtil.guessProjectDir(myProject);
    for (String path : getIncludePath()) {
      VirtualFile includeRoot = null;
      // Absolute paths go through a refresh so that directories created outside the IDE are found.
      // Relative paths are skipped when there is no project directory, and paths that do not
      // resolve are dropped without notice.
      if (FileUtil.isAbsolute(path)) {
        includeRoot = LocalFileSystem.getInstance().refreshAndFindFileByPath(path);
      }
      else {
        if (baseDir != null) {
          includeRoot = baseDir.findFileByRelativePath(path);
        }
      }
      if (includeRoot != null) {
        files.add(includeRoot);
      }
    }
    DumbService dumbService = DumbService.getInstance(myProject);
    // Provider roots are gathered only in smart mode, under a read lock. The disposal check is
    // repeated because the project can be closed while this waits for indexing.
    dumbService.runReadActionInSmartMode(() -> {
      if (myProject.isDisposed()) {
        return;
      }
      Arrays.stream(PhpLibraryRoot.EP_NAME.getExtensions())
        .map(PhpLibraryRoot::getProvider)
        .filter(provider -> !provider.isRuntime())
        .flatMap(provider -> provider.getLibraryRoots(myProject))
        .forEach(files::add);
    });

    return files;
  }

  @NotNull
  public List<String> getIncludePath() {
    ensureOldPathsSynchronized(null);
    // Returns a copy, so callers cannot change the stored list.
    return new ArrayList<>(myIncludePaths);
  }

  public void setIncludePath(@NotNull List<String> includePath) {
    // Compared as sets, so reordering or duplicating paths is not a change: going from [a, b] to
    // [b, a] returns early with no event.
    final Set<String> initialIncludePaths = new HashSet<>(myIncludePaths);
    SmartList<String> addedOldPaths = new SmartList<>();
    // Paths that exist only in the configuration are collected here and appended after the new
    // list, so such a path survives even when the caller's list omits it.
    ensureOldPathsSynchronized(addedOldPaths);
    myIncludePaths = new ArrayList<>(prepareAsIncludePaths(includePath));
    myIncludePaths.addAll(addedOldPaths);
    Set<String> newIncludePaths = new HashSet<>(myIncludePaths);
    if (newIncludePaths.equals(initialIncludePaths)) {
      return;
    }
    PhpProjectWorkspaceConfiguration.State configuration = PhpProjectConfigurationFacade.getInstance(myProject).getProjectConfiguration();
    configuration.setIncludePath(myIncludePaths);

    long timestamp = System.currentTimeMillis();
    long delta = timestamp - myLastRootsChangeTimestampMillis;
    // A second change within 10000 ms is logged. For example, changes 3000 ms apart warn with
    // "Delta 3000", unless muted.
    if (delta < 10000 && !myMuted) {
      LOG.warn("Frequent include path update. Delta " + delta + ", old path: " + initialIncludePaths + "\nnew path: " + myIncludePaths);
    }
    myLastRootsChangeTimestampMillis = timestamp;

    // The default project gets no library event. For a real project the inherited flag is raised
    // only while fireLibraryChanged runs, and finally clears it even if that call throws.
    if (!myProject.isDefault()) {
      DumbService.getInstance(myProject).runWhenSmart(() -> {
        myWorkSynchronouslyInHeadlessEnvironment = true;
        try {
          fireLibraryChanged(myProject);
        }
        finally {
          myWorkSynchronouslyInHeadlessEnvironment = false;
        }
      });
    }
  }

  public void setMutedForTest(boolean muted) {
    myMuted = muted;
  }

  @Override
  protected void updateProjectLibrary(@Nullable AtomicBoolean changed) {
    if (myMuted) {
      return;
    }
    super.updateProjectLibrary(changed);
  }

  @Override
  protected void modifyLibraries(@Nullable VirtualFile fileToAdd, boolean removeInvalidFiles) {
    if (myMuted) {
      return;
    }
    super.modifyLibraries(fileToAdd, removeInvalidFiles);
  }

  @Override
  public @Nullable State getState() {
    State state = new State();
    // Stores the current list as is, without merging configuration paths first.
    state.setSerializedIncludePath(myIncludePaths);
    return state;
  }

  private static @NotNull List<String> prepareAsIncludePaths(List<String> includePaths) {
    // Turns backslashes into forward slashes, e.g. "C:\lib\php" into "C:/lib/php", so the contains
    // checks below match paths whatever separator they were saved with.
    return ContainerUtil.map(includePaths, FileUtil::toSystemIndependentName);
  }

  @Override
  public void loadState(@NotNull State state) {
    // The loaded paths replace the list completely, and only then are configuration paths merged
    // in.
    myIncludePaths = new ArrayList<>(prepareAsIncludePaths(state.getSerializedIncludePath()));
    ensureOldPathsSynchronized(null);
  }

  /**
   * Appends configuration paths missing from the list, in configuration order, adding each only
   * once even if it repeats. Any appended path is also recorded in addedOldPaths when that is
   * given.
   */
  private void ensureOldPathsSynchronized(@Nullable List<String> addedOldPaths) {
    PhpProjectWorkspaceConfiguration.State configuration = PhpProjectConfigurationFacade.getInstance(myProject).getProjectConfiguration();
    List<String> oldIncludePath = prepareAsIncludePaths(configuration.getIncludePath());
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

  /**
   * The persisted form, written as an include_path element with one path child per entry.
   */
  public static class State {
    private List<String> myIncludePath = new ArrayList<>();

    @XCollection(propertyElementName = "include_path", elementName = "path")
    public List<String> getSerializedIncludePath() {
      return myIncludePath;
    }

    public void setSerializedIncludePath(@NotNull List<String> includePaths) {
      myIncludePath = includePaths;
    }
  }

  public static boolean isInProject(@NotNull VirtualFile file, @NotNull ProjectFileIndex projectFileIndex,
                                    @NotNull List<VirtualFile> includeRoots) {
    // A file counts when it is project content or lies under any include root. A non-strict
    // ancestor check also counts the root itself.
    if (projectFileIndex.isInContent(file)) {
      return true;
    }

    for (VirtualFile root : includeRoots) {
      if (VfsUtilCore.isAncestor(root, file, false)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Dumb-aware, so it runs while indexes may still be building.
   */
  public static class IncludePathStartupActivity implements StartupActivity.DumbAware {
    @Override
    public void runActivity(@NotNull Project project) {
      getInstance(project).projectOpened();
    }
  }
}
