/*
 * Recomputes project include paths when a settings object of type T changes. Subclasses map a
 * state to include roots, given the project's content roots. refreshIncludePaths diffs the old and
 * new root sets, and an IncludePathApplier runs later to rewrite the configured include path and
 * pass the added and removed paths to reportResult. addIfExist lets subclasses gather roots from a
 * directory tree while keeping clear of module roots.
 */
package com.jetbrains.php.config;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public abstract class PhpIncludePathRefresher<T> {

  protected static final String NEW_LINE = "<br/>";

  @NotNull
  protected abstract Collection<VirtualFile> getIncludeRoots(@NotNull T state, @NotNull Collection<VirtualFile> contentRoots);

  protected abstract void reportResult(Project project, @NotNull List<String> removedPaths, @NotNull List<String> addedPaths);

  public void refreshIncludePaths(final T newState, final T oldState, final Project project) {
    final Collection<VirtualFile> contentRoots = collectContentRoots(project);
    // Copies are needed because both collections get modified: rootsToErase just below, and
    // rootsToAdd inside the applier.
    final Collection<VirtualFile> rootsToErase = new ArrayList<VirtualFile>(getIncludeRoots(oldState, contentRoots));
    final Collection<VirtualFile> rootsToAdd = new ArrayList<VirtualFile>(getIncludeRoots(newState, contentRoots));

    if (!rootsToErase.isEmpty()) {
      // A root present in both states is kept, so only roots dropped by the new state are erased.
      // rootsToAdd still holds every new root; those already on the include path are filtered out
      // in the applier.
      rootsToErase.removeAll(rootsToAdd);
    }

    if (rootsToAdd.isEmpty() && rootsToErase.isEmpty()) {
      return;
    }

    // NON_MODAL defers the rewrite until no modal dialog is open.
    ApplicationManager.getApplication().invokeLater(new IncludePathApplier(project, rootsToAdd, rootsToErase), ModalityState.NON_MODAL);

  }

  @NotNull
  private static Collection<VirtualFile> collectContentRoots(Project project) {
    final VirtualFile baseDir = project.getBaseDir();

    if (baseDir == null) {
      return Collections.emptyList();
    }
    final ModuleManager manager = ModuleManager.getInstance(project);
    final Module[] modules = manager.getModules();

    if (modules.length == 0) {
      return Collections.singleton(baseDir);
    }

    final VirtualFile[] contentRoots = ModuleRootManager.getInstance(modules[0]).getContentRoots();

    if (contentRoots.length == 0) {
      return Collections.singleton(baseDir);
    }

    final Collection<VirtualFile> result = new ArrayList<VirtualFile>();
    Collections.addAll(result, contentRoots);
    if (!result.contains(baseDir)) {
      result.add(baseDir);
    }

    return result;
  }

  /**
   * @param collector     In/Out parameter
   */
  protected static void addIfExist(VirtualFile root, final List<VirtualFile> collector,
                                   @NotNull final Collection<VirtualFile> moduleRoots,
                                   @NonNls String... relativePaths) {
    // relativePaths are resolved under root, and nothing is collected unless they name an existing
    // directory.
    final VirtualFile target = VfsUtil.findRelativeFile(root, relativePaths);

    if (target != null && target.isDirectory()) {
      // Plain files are passed over, and a module root is skipped with its whole subtree. A
      // directory that strictly contains a module root is descended into. Any other directory is
      // collected and not descended. Example: for target lib with module root lib/a, lib/b and
      // lib/c are added, but neither lib nor lib/a.
      VfsUtilCore.visitChildrenRecursively(target, new VirtualFileVisitor() {
        @Override
        @NotNull
        public Result visitFileEx(@NotNull VirtualFile file) {
          if (!file.isDirectory()) {
            return CONTINUE;
          }
          if (moduleRoots.contains(file)) {
            return SKIP_CHILDREN;
          }
          boolean isAncestor = false;
          for (VirtualFile moduleRoot : moduleRoots) {
            if (VfsUtilCore.isAncestor(file, moduleRoot, false)) {
              isAncestor = true;
              break;
            }
          }
          if (!isAncestor) {
            collector.add(file);
            return SKIP_CHILDREN;
          }
          return CONTINUE;
        }
      });
    }
  }

  private class IncludePathApplier implements Runnable {
    private final Project myProject;
    private final Collection<VirtualFile> myRootsToAdd;
    private final Collection<VirtualFile> myRootsToErase;

    public IncludePathApplier(Project project,
                              Collection<VirtualFile> rootsToAdd,
                              Collection<VirtualFile> rootsToErase) {
      myProject = project;
      myRootsToAdd = rootsToAdd;
      myRootsToErase = rootsToErase;
    }

    public void run() {
      final PhpProjectConfigurationFacade facade = PhpProjectConfigurationFacade.getInstance(myProject);
      final List<String> includePaths = facade.getIncludePath();
      final List<String> newIncludePaths = new ArrayList<String>(includePaths.size() + myRootsToAdd.size());
      final List<String> removedPathsReport = new ArrayList<String>(myRootsToErase.size());
      final List<String> addedPathsReport = new ArrayList<String>(myRootsToErase.size());
      final LocalFileSystem fileSystem = LocalFileSystem.getInstance();

      // Existing entries are kept unless they resolve to a root being erased, and paths that don't
      // resolve are kept as they are. A kept entry that matches a root to add is taken out of
      // myRootsToAdd so it is not appended twice.
      for (String path : includePaths) {
        final VirtualFile file = fileSystem.findFileByPath(path);

        if (file != null && myRootsToErase.contains(file)) {
          removedPathsReport.add(path);
        }
        else {
          newIncludePaths.add(path);
          if (file != null) {
            myRootsToAdd.remove(file);
          }
        }
      }

      // Whatever remains in myRootsToAdd is new and goes after the existing entries, whose order
      // is kept.
      for (VirtualFile file : myRootsToAdd) {
        final String path = file.getPath();

        newIncludePaths.add(path);
        addedPathsReport.add(path);
      }

      facade.setIncludePath(newIncludePaths);
      reportResult(myProject, removedPathsReport, addedPathsReport);
    }
  }
}
