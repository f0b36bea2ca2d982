/*
 * Validates test run settings and returns a localized error message for the first problem found,
 * or null when the value passes. Files and scope types are checked against the lists of accepted
 * file types and type names given at construction. The method check runs only after the file and
 * name checks pass, and then delegates to a supplied finder. Directories must lie under the
 * working directory only when the validator is built to require it, while files are always checked
 * for that.
 */
package com.jetbrains.php.testFramework.run;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDefaultTestRunnerSettingsValidator implements PhpTestRunnerSettingsValidator {
  private boolean mySupportEmptyDir = false;
  private boolean myShouldBeRelative = false;
  private final List<String> myTypes;
  private final List<FileType> myFileTypes;
  private final PhpTestMethodFinder myMethodFinder;

  /**
   * Passes an empty type list, so isTypeValid reports every non-empty type as unsupported.
   */
  public PhpDefaultTestRunnerSettingsValidator(@NotNull List<FileType> fileTypes,
                                               @NotNull PhpTestMethodFinder finder,
                                               boolean supportEmptyDir,
                                               boolean shouldBeRelative) {
    this(fileTypes, Collections.<String>emptyList(), finder, supportEmptyDir, shouldBeRelative);
  }

  public PhpDefaultTestRunnerSettingsValidator(@NotNull List<FileType> fileTypes,
                                               @NotNull List<String> types,
                                               @NotNull PhpTestMethodFinder finder,
                                               boolean supportEmptyDir,
                                               boolean shouldBeRelative) {
    myFileTypes = fileTypes;
    myTypes = types;
    myMethodFinder = finder;
    mySupportEmptyDir = supportEmptyDir;
    myShouldBeRelative = shouldBeRelative;
  }

  @Override
  public boolean isEmptyDirectoryValid() {
    return mySupportEmptyDir;
  }

  @Override
  @Nullable
  public String isTypeValid(@Nullable String type) {
    // A null or empty type is caught before the membership test, so it gets the no-type message
    // rather than the unsupported one.
    if (StringUtil.isEmpty(type)) {
      return PhpBundle.message("php.test.framework.validation.run.configuration.no.type");
    }
    else if (!myTypes.contains(type)) {
      return PhpBundle.message("php.test.framework.validation.run.configuration.unsupported.type", type);
    }
    return null;
  }

  @Override
  @Nullable
  public String isDirectoryValid(@Nullable VirtualFile directory, @NotNull VirtualFile workingDirectory) {
    if (directory == null) {
      return PhpBundle.message("validation.value.is.not.specified.or.invalid", "Directory");
    }
    // FileUtil.isAncestor with strict false also accepts a directory equal to the working
    // directory.
    if (myShouldBeRelative) {
      if (!FileUtil.isAncestor(workingDirectory.getPath(), directory.getPath(), false)) {
        // Converted to platform separators only for display in the message.
        String path = FileUtil.toSystemDependentName(workingDirectory.getPath());
        return PhpBundle.message("php.test.framework.validation.run.configuration.working.directory", path);
      }
    }
    return null;
  }

  @Override
  @Nullable
  public String isFileValid(@Nullable PsiFile file, @NotNull VirtualFile workingDirectory) {
    // A null file and a file of an unaccepted type produce the same not-specified message.
    if (file == null || !myFileTypes.contains(file.getFileType())) {
      return PhpBundle.message("validation.value.is.not.specified.or.invalid", "File");
    }

    // Unlike directories, files are held to the working directory regardless of
    // myShouldBeRelative.
    if (!FileUtil.isAncestor(workingDirectory.getPath(), file.getVirtualFile().getPath(), false)) {
      String path = FileUtil.toSystemDependentName(workingDirectory.getPath());
      return PhpBundle.message("php.test.framework.validation.run.configuration.file.working.directory", path);
    }
    return null;
  }

  @Override
  @Nullable
  public String isMethodValid(@Nullable PsiFile file, @Nullable String methodName) {
    if (file == null || !myFileTypes.contains(file.getFileType())) {
      return PhpBundle.message("validation.value.is.not.specified.or.invalid", "File");
    }
    if (StringUtil.isEmpty(methodName)) {
      return PhpBundle.message("validation.value.is.not.specified.or.invalid", "Method");
    }
    // Because the checks run in order (file, then name, then lookup), the finder only ever sees a
    // non-null file of an accepted type and a non-empty name.
    if (!myMethodFinder.find(file, methodName)) {
      return PhpBundle.message("php.test.framework.validation.run.configuration.method", methodName, file.getName());
    }
    return null;
  }

  /**
   * Strategy that reports whether a named test method exists in a file; true means found.
   */
  public interface PhpTestMethodFinder {
    boolean find(@NotNull PsiFile file, @NotNull String name);
  }
}
