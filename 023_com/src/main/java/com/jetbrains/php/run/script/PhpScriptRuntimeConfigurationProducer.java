/*
 * Creates and recognizes PHP script run configurations for the whole PHP file that contains the
 * element in the current context. Both setupConfigurationFromContext and
 * isConfigurationFromContext first reject elements inside runnable PHPUnit test classes (inTest)
 * and files that are not PHP files backed by a virtual file (isValid). Setup also requires a
 * non-scratch file to lie under a project content root. It then stores the file's presentable URL
 * as the script path, which matching later resolves back through the local file system and
 * compares by path.
 */
package com.jetbrains.php.run.script;

import com.intellij.execution.Location;
import com.intellij.execution.PsiLocation;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.RunConfigurationProducer;
import com.intellij.ide.scratch.ScratchFileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import org.jetbrains.annotations.Nullable;

public class PhpScriptRuntimeConfigurationProducer extends RunConfigurationProducer<PhpScriptRunConfiguration> {
  public PhpScriptRuntimeConfigurationProducer() {
    super(PhpScriptRunConfigurationType.getInstance());
  }

  @Override
  protected boolean setupConfigurationFromContext(PhpScriptRunConfiguration configuration,
                                                  ConfigurationContext context,
                                                  Ref<PsiElement> sourceElement) {
    final Location location = context.getLocation();
    // Only PSI-backed locations are handled; any other location kind produces no configuration.
    if (!(location instanceof PsiLocation)) {
      return false;
    }

    PsiElement element = location.getPsiElement();
    // Elements inside a runnable PHPUnit test class are refused, so no script configuration is
    // offered for them.
    if (inTest(element)) return false;
    PsiFile containingFile = element.getContainingFile();

    if (isValid(containingFile)) {
      VirtualFile file = containingFile.getVirtualFile();
      // The source element is the whole file rather than the clicked element, because the
      // configuration targets the file.
      sourceElement.set(containingFile);
      // Scratch files are accepted without a content root; any other file outside the project's
      // content roots is rejected.
      if (!FileTypeManager.getInstance().isFileOfType(file, ScratchFileType.INSTANCE)) {
        VirtualFile root = ProjectRootManager.getInstance(element.getProject()).getFileIndex().getContentRootForFile(file);
        if (root == null) return false;
      }

      PhpScriptRunConfiguration.Settings params = configuration.getSettings();
      // The stored presentable URL is what isConfigurationFromContext later resolves with
      // LocalFileSystem to match this configuration.
      params.setPath(file.getPresentableUrl());
      configuration.setName(configuration.suggestedName());
      return true;
    }

    return false;
  }

  @Override
  public boolean isConfigurationFromContext(PhpScriptRunConfiguration configuration, ConfigurationContext context) {
    final Location location = context.getLocation();
    if (location == null) {
      return false;
    }
    PsiElement anchor = location.getPsiElement();
    if (inTest(anchor)) return false;
    PsiFile containingFile = anchor.getContainingFile();
    if (isValid(containingFile)) {
      final VirtualFile containingVirtualFile = containingFile.getVirtualFile();
      PhpScriptRunConfiguration.Settings params = configuration.getSettings();
      final String path = params.getPath();
      if (path != null) {
        VirtualFile configurationFile = LocalFileSystem.getInstance().findFileByPath(path);
        if (configurationFile != null) {
          // Matching compares resolved path strings, so a stored path that no longer resolves to a
          // file never matches.
          return StringUtil.equals(containingVirtualFile.getPath(), configurationFile.getPath());
        }
      }
    }
    return false;
  }

  private static boolean inTest(@Nullable PsiElement anchor) {
    // Walks up from the anchor to the nearest enclosing PhpClass; code outside any class is never
    // treated as a test.
    final PhpClass parentClass = PhpPsiUtil.getParentByCondition(anchor, PhpClass.INSTANCEOF);
    return parentClass != null && PhpUnitUtil.isRunnableTestClass(parentClass);
  }

  private static boolean isValid(@Nullable PsiFile containingFile) {
    // The file type must be exactly the PHP file type, and PSI without a backing virtual file is
    // rejected because its path is needed.
    return containingFile != null && containingFile.getFileType() == PhpFileType.INSTANCE && containingFile.getVirtualFile() != null;
  }
}
