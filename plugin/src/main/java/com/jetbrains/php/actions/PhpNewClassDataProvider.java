package com.jetbrains.php.actions;

import com.intellij.psi.PsiDirectory;
import com.jetbrains.php.actions.newClassDataProvider.ClassCreationType;
import org.jetbrains.annotations.NotNull;

import java.util.Properties;

/**
 * What a new PHP class is created from: its name, namespace, file and template, and the directory
 * it goes into. The "New PHP Class" dialog gives them from user input, the mock provider from its
 * arguments (in tests).
 */
public interface PhpNewClassDataProvider {
  String getClassName();

  String getNamespaceName();

  String getFileName();

  void setData(String className, ClassCreationType kindOfTemplate, String fileName, String namespaceName);

  /** The name of the file template the class is made from. */
  String getTemplateName();

  /** The new file's path relative to the base directory. */
  String getFilePath();

  /** The existing directory the file path is relative to. */
  PsiDirectory getBaseDirectory();

  /** The template properties for a class created in the directory. */
  Properties getProperties(@NotNull PsiDirectory directory);
}
