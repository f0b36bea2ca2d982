/*
 * Registers a reference provider on PHPT injected-body elements, so that the body of an
 * external-file section is read as a file path. The provider only acts when the element is a
 * PhpTInjectedBody whose parent is a PhpTInjectedSection named by a PhpTExternalSectionName. It
 * then hands the whole body text to PhpTFileReferenceSet, and any other body gets no references.
 */
package com.jetbrains.php.phpt.reference;

import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.phpt.psi.PhpTExternalSectionName;
import com.jetbrains.php.phpt.psi.PhpTInjectedBody;
import com.jetbrains.php.phpt.psi.PhpTInjectedSection;
import com.jetbrains.php.phpt.psi.PhpTInjectedSectionName;
import com.jetbrains.php.phpt.psi.PhpTTypes;

import org.jetbrains.annotations.NotNull;

public class PhpTFileReferenceContributor extends PsiReferenceContributor {
  @Override
  public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
    registrar.registerReferenceProvider(
      PlatformPatterns.psiElement().withElementType(PhpTTypes.INJECTED_BODY),
      new ExternalFileReferenceProvider());
  }

  private static class ExternalFileReferenceProvider extends PsiReferenceProvider {

    @Override
    public PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
      // Any other element gives a null parent, which fails the next check and ends in the empty
      // result.
      final PsiElement parent = element instanceof PhpTInjectedBody ? element.getParent() : null;
      final PhpTInjectedSectionName sectionName =
        parent instanceof PhpTInjectedSection ? ((PhpTInjectedSection) parent).getInjectedSectionName() : null;
      if (sectionName instanceof PhpTExternalSectionName) {
        // Offset 0 makes the references start at the body's first character.
        FileReference[] allReferences = new PhpTFileReferenceSet(element.getText(), element, 0).getAllReferences();
        return allReferences;
      }
      return PsiReference.EMPTY_ARRAY;
    }
  }
}
