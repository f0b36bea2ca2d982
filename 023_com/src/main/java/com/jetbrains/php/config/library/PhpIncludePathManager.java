/*
 * Keeps the project's PHP include paths, persists them under "PhpIncludePathManager" in php.xml
 * and turns them into library roots. The list is kept in system-independent form and merged with
 * the include path in the project workspace configuration. getIncludePath, setIncludePath and
 * loadState first append any workspace path not yet listed, then write the merged list back.
 * collectRoots resolves each path to a file on the event dispatch thread, then adds roots from
 * non-runtime library root providers once indexing is done. Muting makes library updates and
 * modifications return early.
 */
package com.jetbrains.php.config.library;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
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
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@com.intellij.openapi.components.State(name = "PhpIncludePathManager", storages = @Storage("php.xml"))
public class PhpIncludePathManager extends PhpAdditionalLibraryManager implements PersistentStateComponent<PhpIncludePathManager.State> {
  private static final Logger LOG = Logger.getInstance(PhpIncludePathManager.class);
  public static final String PHP_LIBRARY_NAME = "PHP";

  /**
   * Replaced as a whole by setIncludePath and loadState, and appended to by
   * ensureOldPathsSynchronized.
   */
  private @NotNull List<String> myIncludePaths = ContainerUtil.newSmartList();
  /**
   * When true, updateProjectLibrary and modifyLibraries return without calling the base class;
   * volatile so a change made on one thread is seen on others.
   */
  private volatile boolean myMuted;

  public static PhpIncludePathManager getInstance(@NotNull Project project) {
    return project.getComponent(PhpIncludePathManager.class);
  }

  public PhpIncludePathManager(@NotNull Project project) {
    super(project, LOG);
  }

  @Override
  public void projectOpened() {
    super.projectOpened();
    deleteOldStyleLibrary(myProject, PHP_LIBRARY_NAME);
    deleteOldStyleLibrary(myProject, "PHP Runtime");
  }

  @Override
  protected @NotNull Collection<VirtualFile> collectRoots() {
    // Synchronized because it is filled by two lambdas, one run on the event dispatch thread and
    // one through DumbService, which need not share a thread.
    final Collection<VirtualFile> roots = Collections.synchronizedList(new ArrayList<>());
    // Path lookup, including the file system refresh for absolute paths, runs inside a write
    // action on the event dispatch thread, and this call blocks until it finishes.
    ApplicationManager.getApplication().invokeAndWait(() -> WriteAction.run(() -> {
      // The project may be disposed before the lambda runs; then no include path roots are added.
      if (myProject.isDisposed()) {
        return;
      }
      final VirtualFile baseDir = myProject.getBaseDir();
      for (String path : getIncludePath()) {
        final VirtualFile includeRoot;
        // For example "/usr/share/php" is refreshed and looked up directly, while "vendor/lib" is
        // looked up under the project base directory; paths that match no file are skipped.
        if (FileUtil.isAbsolute(path)) {
          includeRoot = LocalFileSystem.getInstance().refreshAndFindFileByPath(path);
        }
        else {
          includeRoot = baseDir.findFileByRelativePath(path);
        }
        if (includeRoot != null) {
          roots.add(includeRoot);
        }
      }
    }));
    DumbService dumbService = DumbService.getInstance(myProject);
    // Waits until indexing is finished, because providers may need indexes to report their roots.
    dumbService.runReadActionInSmartMode(() -> {
      if (myProject.isDisposed()) {
        return;
      }

      Arrays.stream(PhpLibraryRoot.EP_NAME.getExtensions())
        .map(PhpLibraryRoot::getProvider)
        .filter(provider -> !provider.isRuntime())
        .flatMap(provider -> provider.getLibraryRoots(myProject))
        .forEach(roots::add);
    });

    return roots;
  }

  @NotNull
  @Override
  public String getComponentName() {
    return "PhpIncludePathManager";
  }

  public @NotNull List<String> getIncludePath() {
    ensureOldPathsSynchronized(null);
    // Returns a copy, so callers can't change the stored list through it.
    return new ArrayList<>(myIncludePaths);
  }

  public void setIncludePath(@NotNull List<String> includePath) {
    SmartList<String> addedOldPaths = new SmartList<>();
    // Collects the workspace paths appended here so they can be added again after the list is
    // replaced.
    ensureOldPathsSynchronized(addedOldPaths);
    // don't delete added old paths
    myIncludePaths = new ArrayList<>(prepareAsIncludePaths(includePath));
    // Example: the list holds "a", the workspace adds "lib" and the caller passes "b"; the result
    // is ["b", "lib"].
    myIncludePaths.addAll(addedOldPaths);
    PhpProjectWorkspaceConfiguration.State configuration = PhpProjectConfigurationFacade.getInstance(myProject).getProjectConfiguration();
    configuration.setIncludePath(myIncludePaths);
    // Library listeners are notified only after indexing is done.
    DumbService.getInstance(myProject).runWhenSmart(() -> PhpAdditionalLibraryManager.fireLibraryChanged(myProject));
  }

  public void setMutedForTest(boolean muted) {
    myMuted = muted;
  }


  @Override
  protected void updateProjectLibrary(@Nullable AtomicBoolean runUnderProgress) {
    if (myMuted) {
      return;
    }
    super.updateProjectLibrary(runUnderProgress);
  }

  @Override
  protected void modifyLibraries(@Nullable VirtualFile addedRoot, boolean removeInvalidRoots) {
    if (myMuted) {
      return;
    }
    super.modifyLibraries(addedRoot, removeInvalidRoots);
  }

  @Nullable
  @Override
  public State getState() {
    final State state = new State();
    // Saves the list as it stands, without merging workspace paths first.
    state.setSerializedIncludePath(myIncludePaths);
    return state;
  }

  @Override
  public void loadState(@NotNull State state) {
    // Separators are normalized, so "C:\php\lib" is stored as "C:/php/lib", and workspace paths
    // are merged afterwards.
    myIncludePaths = new ArrayList<>(prepareAsIncludePaths(state.getSerializedIncludePath()));
    ensureOldPathsSynchronized(null);
  }

  private static @NotNull List<String> prepareAsIncludePaths(List<String> _includePath) {
    return ContainerUtil.map(
      _includePath,
      path -> FileUtil.toSystemIndependentName(path)
    );
  }

  /**
   * Appends each workspace path missing from the list, in workspace order, and records it in
   * addedOldPaths when that list is given. Both sides are normalized first, so "a\b" and "a/b"
   * count as the same path. The merged list is always written back, even when the workspace has no
   * paths.
   */
  private void ensureOldPathsSynchronized(@Nullable List<String> addedOldPaths) {
    PhpProjectWorkspaceConfiguration.State configuration = PhpProjectConfigurationFacade.getInstance(myProject).getProjectConfiguration();
    List<String> oldIncludePath = prepareAsIncludePaths(configuration.getIncludePath());
    for (String oldPath : oldIncludePath) {
      if (!myIncludePaths.contains(oldPath)) {
        myIncludePaths.add(oldPath);
        if (addedOldPaths != null) {
          addedOldPaths.add(oldPath);
        }
      }
    }
    configuration.setIncludePath(myIncludePaths);
  }

  /**
   * XML form of the include path: each entry is written as a "path" element inside an
   * "include_path" element.
   */
  public static class State {
    private List<String> myIncludePath = new ArrayList<>();

    @XCollection(propertyElementName = "include_path", elementName = "path")
    public List<String> getSerializedIncludePath() {
      return myIncludePath;
    }

    /**
     * Keeps the given list as is, without copying it.
     */
    public void setSerializedIncludePath(@NotNull List<String> includePaths) {
      myIncludePath = includePaths;
    }
  }
}
