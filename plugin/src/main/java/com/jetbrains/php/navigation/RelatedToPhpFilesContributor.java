package com.jetbrains.php.navigation;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.psi.PhpFile;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Adds the files related to a PHP file (its includes, for one) to what "Go to Related" offers.
 */
public interface RelatedToPhpFilesContributor {
  ExtensionPointName<RelatedToPhpFilesContributor> EP_NAME = ExtensionPointName.create("com.jetbrains.php.relatedToPhpFilesContributor");

  void fillRelatedFiles(@NotNull PhpFile phpFile, @NotNull Set<PsiFile> resultSet);
}
