package com.jetbrains.php.composer.json;

import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;

/**
 * Paths in composer.json: a value in the sections that name files or folders (autoload and autoload-dev with their
 * psr-0/psr-4 folders, classmap and files, bin, the dir settings, ...) refers to them, from the folder of composer.json.
 */
public final class PhpComposerJsonReferenceContributor extends PsiReferenceContributor {
  @Override
  public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
    registrar.registerReferenceProvider(PlatformPatterns.psiElement(JsonStringLiteral.class), new PsiReferenceProvider() {
      @Override
      public PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        JsonStringLiteral literal = (JsonStringLiteral)element;
        if (!PhpComposerJsonUtils.insideComposerJson(literal) || !PhpComposerJsonUtils.insideFilesSupportedSections(literal)) {
          return PsiReference.EMPTY_ARRAY;
        }
        // The path starts after the opening quote.
        return new FileReferenceSet(literal.getValue(), literal, 1, this, true).getAllReferences();
      }
    });
  }
}
