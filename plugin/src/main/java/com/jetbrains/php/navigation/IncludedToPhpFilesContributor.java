/*
 * Collects the files pulled in by a PHP file's include expressions as its related files. A
 * recursive visitor walks the whole file and adds each include's resolved target to the caller's
 * set. Includes whose target cannot be resolved are skipped, and including the same file twice
 * adds it once.
 */
package com.jetbrains.php.navigation;

import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Include;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class IncludedToPhpFilesContributor implements RelatedToPhpFilesContributor {
  @Override
  public void fillRelatedFiles(@NotNull final PhpFile phpFile, @NotNull final Set<PsiFile> resultSet) {
    phpFile.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpInclude(Include includeExpression) {
        final PsiFile includedFile = includeExpression.getIncludedFile();
        if (includedFile != null) {
          resultSet.add(includedFile);
        }
      }
    });
  }
}
