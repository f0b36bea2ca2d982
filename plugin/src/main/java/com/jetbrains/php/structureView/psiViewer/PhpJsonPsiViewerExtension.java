/*
 * Adds a "PHP/JSON" entry to the PSI viewer that parses the entered text as an in-memory PHP file,
 * using the PHP icon and file type.
 */
package com.jetbrains.php.structureView.psiViewer;

import com.intellij.internal.psiView.PsiViewerExtension;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileFactory;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.PhpFileType;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class PhpJsonPsiViewerExtension implements PsiViewerExtension {
  @Override
  public String getName() {
    return "PHP/JSON";
  }

  @Override
  public Icon getIcon() {
    return PhpIcons.PHP_FILE;
  }

  @Override
  public PsiElement createElement(Project project, String text) {
    // The file is named "Dummy.json." plus the PHP default extension and stamped with the current
    // time. It is created with the event system disabled, so it stays outside change events.
    return PsiFileFactory
      .getInstance(project)
      .createFileFromText("Dummy.json." + PhpFileType.INSTANCE.getDefaultExtension(), PhpFileType.INSTANCE, text, System.currentTimeMillis(), false);
  }

  @NotNull
  @Override
  public FileType getDefaultFileType() {
    //noinspection ConstantConditions
    return PhpFileType.INSTANCE;
  }
}
