/*
 * Keeps the path settings of a PHP run configuration in step when files or directories are renamed
 * or moved. For a refactored element, getRefactoringElementListener resolves it to a virtual file
 * and compares its absolute path with each path from getPathsToUpdate. It builds one rename
 * listener for each path that equals that file or lies inside that directory. Each listener writes
 * the new location back through its PhpRefValue, keeping the part of the path below the directory,
 * and writes the old location back on undo. By default the list holds only the settings' working
 * directory, and subclasses extend it by overriding getPathsToUpdate.
 */
package com.jetbrains.php.run;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RefactoringListenerProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.util.PsiUtilBase;
import com.intellij.refactoring.listeners.RefactoringElementAdapter;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.refactoring.listeners.RefactoringElementListenerComposite;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpRefactoringListenerRunConfiguration<S extends PhpRunConfigurationSettings> extends PhpRunConfiguration<S>
  implements RefactoringListenerProvider {
  protected PhpRefactoringListenerRunConfiguration(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  /**
   * Returns null when the element has no virtual file or no path matches, the listener itself when
   * exactly one path matches, and a composite that forwards to all of them when several match.
   */
  public RefactoringElementListener getRefactoringElementListener(PsiElement element) {
    final VirtualFile fileOrDir = PsiUtilBase.asVirtualFile(element);
    if (fileOrDir == null) return null;

    final List<PhpRefValue<String>> pathsToUpdate = getPathsToUpdate();

    // Both sides are made absolute through java.io.File so that relative setting paths resolve
    // against the process's current directory and are compared in the same form.
    final String fileOrDirPath = new File(fileOrDir.getPath()).getAbsolutePath();

    final List<RefactoringElementListener> listeners = new ArrayList<RefactoringElementListener>();
    for (PhpRefValue<String> pathRef : pathsToUpdate) {
      final String pathToUpdate = pathRef.getValue();
      if (!StringUtil.isEmpty(pathToUpdate)) {
        final String pathToUpdateAbsolutePath = new File(pathToUpdate).getAbsolutePath();
        if (fileOrDir.isDirectory()) {
          // The prefix test alone would also match siblings; the separator check rejects them.
          // Example: for directory /p/src, path /p/src2/a leaves suffix "2/a" and is skipped,
          // /p/src/a leaves "/a" and is kept, and /p/src itself leaves "" and is kept.
          if (pathToUpdateAbsolutePath.startsWith(fileOrDirPath)) {
            final String suffix = pathToUpdateAbsolutePath.substring(fileOrDirPath.length());
            if (StringUtil.isEmpty(suffix) || FileUtil.toSystemIndependentName(suffix).startsWith("/")) {
              listeners.add(createRenameListener(pathRef, suffix));
            }
          }
        }
        else if (Comparing.equal(fileOrDirPath, pathToUpdateAbsolutePath)) {
          listeners.add(createRenameListener(pathRef, null));
        }
      }
    }

    if (listeners.isEmpty()) {
      return null;
    }
    else if (listeners.size() == 1) {
      return listeners.get(0);
    }
    else {
      final RefactoringElementListenerComposite compositeListener = new RefactoringElementListenerComposite();
      for (RefactoringElementListener listener : listeners) {
        compositeListener.addListener(listener);
      }
      return compositeListener;
    }
  }

  /**
   * The suffix is the part of the tracked path below the renamed directory, or empty or null when
   * the tracked path is the element itself; it is appended unchanged to the new or old base path.
   */
  private static RefactoringElementAdapter createRenameListener(@NotNull final PhpRefValue<String> pathRef,
                                                                @Nullable final String pathSuffix) {
    return new RefactoringElementAdapter() {
          public void elementRenamedOrMoved(@NotNull final PsiElement newElement) {
            // The cast assumes the new element is a file system item; when it has no virtual file
            // the stored path is left as it was.
            final VirtualFile virtualFile = ((PsiFileSystemItem)newElement).getVirtualFile();
            if (virtualFile == null) return;

            // Example: directory /p/src moved to /q/lib with suffix "/a" stores /q/lib/a,
            // converted to the platform's separator form.
            String newFileOrDirName = FileUtil.toSystemDependentName(virtualFile.getPath());
            pathRef.setValue(StringUtil.isEmpty(pathSuffix) ? newFileOrDirName : newFileOrDirName + pathSuffix);
          }

          public void undoElementMovedOrRenamed(@NotNull final PsiElement newElement, @NotNull final String oldQualifiedName) {
            // Undo rebuilds the path from the old qualified name the platform passes in, plus the
            // same suffix.
            pathRef.setValue(StringUtil.isEmpty(pathSuffix) ? oldQualifiedName : oldQualifiedName + pathSuffix);
          }
        };
  }

  @NotNull
  protected List<PhpRefValue<String>> getPathsToUpdate() {
    final List<PhpRefValue<String>> pathsToUpdate = new ArrayList<PhpRefValue<String>>();
    pathsToUpdate.add(new PhpRefValue<String>() {
      @Override
      public String getValue() {
        return getSettings().getWorkingDirectory();
      }

      @Override
      public void setValue(String newValue) {
        getSettings().setWorkingDirectory(newValue);
      }
    });
    return pathsToUpdate;
  }

  /**
   * A getter and setter pair onto one settings field, which lets the rename listeners update a
   * path without knowing which field it belongs to.
   */
  protected static interface PhpRefValue<T> {
    @Nullable
    T getValue();

    void setValue(@Nullable T value);
  }
}
