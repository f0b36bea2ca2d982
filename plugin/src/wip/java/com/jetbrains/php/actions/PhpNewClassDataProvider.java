package com.jetbrains.php.actions;

import com.intellij.psi.PsiDirectory;
import com.jetbrains.php.actions.newClassDataProvider.ClassCreationType;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;

/**
 * What a new PHP class is made from: its name, namespace, file, template and target folder, as the "New PHP Class"
 * dialog gathers them or a quick fix supplies them without a dialog.
 */
public interface PhpNewClassDataProvider {
  String getClassName();

  String getNamespaceName();

  @NotNull
  String getFileName();

  void setData(String className, ClassCreationType kindOfTemplate, String fileName, String namespaceName);

  @NotNull
  String getTemplateName();

  /** The new file's path relative to the base directory. */
  @NotNull
  String getFilePath();

  @NotNull
  PsiDirectory getBaseDirectory();

  /** The file template properties for a class created in the directory. */
  @NotNull
  Properties getProperties(@NotNull PsiDirectory directory);
}
