package com.jetbrains.php.templates;

import com.intellij.psi.PsiDirectory;
import org.jetbrains.annotations.NotNull;

import java.util.Properties;

/**
 * What it takes to create a file from a file template: the template, the path of the new file
 * (relative to the base directory) and the values the template's variables get in the directory
 * the file lands in.
 */
public interface PhpCreateFileFromTemplateDataProvider {
  @NotNull String getTemplateName();

  @NotNull String getFilePath();

  @NotNull PsiDirectory getBaseDirectory();

  @NotNull Properties getProperties(@NotNull PsiDirectory directory);
}
