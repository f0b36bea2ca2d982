package com.jetbrains.php.templates;

import com.intellij.psi.PsiDirectory;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;

/**
 * What a "new PHP file" dialog hands to NewPhpBaseAction: the internal template to use, the path of the
 * new file relative to the chosen directory, and the template properties for that directory.
 */
public interface CreateFromTemplateDataProvider {
  @NotNull
  String getTemplateName();

  String getFilePath();

  @NotNull
  Properties getProperties(PsiDirectory directory);
}
