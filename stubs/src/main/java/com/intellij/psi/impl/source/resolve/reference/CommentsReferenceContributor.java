// Stand-in for the IDE platform's CommentsReferenceContributor: the shared provider of references in comments (such as URLs);
// this one finds none.
package com.intellij.psi.impl.source.resolve.reference;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;

public class CommentsReferenceContributor extends PsiReferenceContributor {
  public static final ProviderType COMMENTS_REFERENCE_PROVIDER_TYPE = new ProviderType();

  @Override
  public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
  }

  /** A named kind of reference provider, holding the provider. */
  public static final class ProviderType {
    private final PsiReferenceProvider myProvider = new PsiReferenceProvider() {
      @Override
      public PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        return PsiReference.EMPTY_ARRAY;
      }
    };

    public @NotNull PsiReferenceProvider getProvider() {
      return myProvider;
    }
  }
}
