/*
 * Collects into the caller's set the PHP file targeted by each include anywhere in the given
 * file's tree, found by a recursive visitor; includes whose target cannot be resolved to a PHP
 * file are skipped.
 */
package com.jetbrains.php.navigation;

import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Include;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class IncludedToPhpFilesContributor implements RelatedToPhpFilesContributor {
  public void fillRelatedFiles(@NotNull final PhpFile file, @NotNull final Set<PsiFile> resultSet) {
    file.accept(new PhpRecursiveElementVisitor() {
      public void visitPhpInclude(final Include include) {
        final PhpFile subFile = include.getIncludedFile();
        if (subFile != null) {
          resultSet.add(subFile);
        }
      }
    });
  }
}
