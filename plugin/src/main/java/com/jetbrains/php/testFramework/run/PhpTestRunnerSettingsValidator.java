/*
 * Declares the checks a caller can run on a test runner's settings. They cover whether an empty
 * directory is accepted, plus separate type, directory, file and method checks that each return a
 * nullable string.
 */
package com.jetbrains.php.testFramework.run;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PhpTestRunnerSettingsValidator {
  boolean isEmptyDirectoryValid();

  @Nullable
  String isTypeValid(@Nullable final String type);

  /**
   * The directory and file checks also receive the linked base directory, which must be non-null
   * even when the checked target is null.
   */
  @Nullable
  String isDirectoryValid(@Nullable final VirtualFile directoryPath, @NotNull final VirtualFile linkedBaseDir);

  @Nullable
  String isFileValid(@Nullable final PsiFile filePath, @NotNull final VirtualFile linkedBaseDir);

  @Nullable
  String isMethodValid(@Nullable final PsiFile filePath, @Nullable final String methodName);
}
