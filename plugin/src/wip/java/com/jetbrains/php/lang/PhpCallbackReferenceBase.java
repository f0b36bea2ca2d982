package com.jetbrains.php.lang;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiPolyVariantReferenceBase;
import com.intellij.psi.ResolveResult;
import com.jetbrains.php.PhpIndex;

import org.jetbrains.annotations.NotNull;

/**
 * A reference from a string that names a PHP element in a callback, e.g. the class in
 * class_exists('Foo'). Refactorings tell such references apart from code references by this type.
 */
public abstract class PhpCallbackReferenceBase extends PsiPolyVariantReferenceBase<PsiElement> {
  protected PhpCallbackReferenceBase(@NotNull PsiElement element, boolean soft) {
    super(element, soft);
  }

  /**
   * A reference to the classes the string names. With strict false the string only looks like a
   * class name, so the reference is soft: it is not reported when nothing resolves.
   */
  public static @NotNull PhpCallbackReferenceBase createClassReference(@NotNull PsiElement element, boolean strict) {
    return new PhpCallbackReferenceBase(element, !strict) {
      @Override
      public ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
        String name = getCanonicalText();
        if (name.isEmpty()) return ResolveResult.EMPTY_ARRAY;
        return PsiElementResolveResult.createResults(PhpIndex.getInstance(getElement().getProject()).getAnyByFQN(PhpLangUtil.toFQN(name)));
      }
    };
  }
}
