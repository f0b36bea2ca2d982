/*
 * Resolves the target element for navigation and refactoring on PHP code. A string literal passed
 * to a call that an alias provider recognises as a class alias declaration resolves to a synthetic
 * alias element holding both names. All other elements go to the platform default. References are
 * matched to a same-scope use statement in the file's top-level definitions by alias name and
 * kind.
 */
package com.jetbrains.php.codeInsight;

import com.intellij.codeInsight.TargetElementEvaluatorEx2;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.classAlias.PhpClassAliasProvider;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassAliasImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;

import kotlin.LazyKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTargetElementEvaluator extends TargetElementEvaluatorEx2 {
  /**
   * Covers both double-quoted and single-quoted string literal tokens.
   */
  private static final TokenSet STRINGS = TokenSet.create(PhpTokenTypes.STRING_LITERAL, PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE);

  @Override
  @Nullable
  public PsiElement getNamedElement(@NotNull PsiElement element) {
    if (PhpPsiUtil.isOfType(element, STRINGS)) {
      FunctionReference functionRef =
        PhpPsiUtil.getParentByCondition(element, true, FunctionReference.INSTANCEOF, Statement.INSTANCEOF);
      if (functionRef != null) {
        for (PhpClassAliasProvider provider : PhpClassAliasProvider.PROVIDERS) {
          if (provider.isClassAliasDeclaration(functionRef)) {
            String aliasFqn = provider.getAliasFqn(functionRef);
            String originalFqn = provider.getOriginalFqn(functionRef);
            // Both names must resolve; if either is null, the remaining providers are tried and
            // then the default is used.
            if (aliasFqn != null && originalFqn != null) {
              VirtualFile originalFile = functionRef.getContainingFile().getVirtualFile();
              // The alias element records the file of the declaring call and wraps the call itself
              // as an already-computed lazy value.
              return new PhpClassAliasImpl(aliasFqn, originalFqn, functionRef.getProject(), originalFile, LazyKt.lazyOf(functionRef));
            }
          }
        }
      }
    }
    return super.getNamedElement(element);
  }

  @Nullable
  public PsiElement getElementByReference(@NotNull PsiReference reference, int flags) {
    return getElementByReference(reference);
  }

  @Nullable
  public static PhpUse getElementByReference(@NotNull PsiReference reference) {
    PsiElement refOwner = reference.getElement();
    if (refOwner == null) {
      return null;
    }
    PsiFile containingFile = refOwner.getContainingFile();
    if (!(containingFile instanceof PhpFile)) {
      return null;
    }

    String canonicalText = reference.getCanonicalText();
    // For a doc type, an array suffix is trimmed, so "Foo[]" matches a use aliased "Foo". Other
    // references use the canonical text unchanged.
    String canonicalName = reference instanceof PhpDocType ? StringUtil.trimEnd(canonicalText, "[]") : canonicalText;

    for (PhpNamedElement phpNamedElement : ((PhpFile)containingFile).getTopLevelDefs().values()) {
      if (phpNamedElement instanceof PhpUse) {
        PhpUse phpUse = (PhpUse)phpNamedElement;
        // A use matches only when its alias equals the name, it shares the reference's
        // use-operator scope, and, for function or constant references, it imports that kind. The
        // first match in the definitions' iteration order is returned.
        if (equals(canonicalName, phpUse.getAliasName(), reference instanceof ConstantReference) &&
            PhpCodeInsightUtil.findScopeForUseOperator(refOwner) == PhpCodeInsightUtil.findScopeForUseOperator(phpUse) &&
            (!(reference instanceof FunctionReference) || PhpUseImpl.isOfFunction(phpUse)) &&
            (!(reference instanceof ConstantReference) || PhpUseImpl.isOfConst(phpUse))) {
          return phpUse;
        }
      }
    }
    return null;
  }

  private static boolean equals(String s1, String s2, boolean isConst) {
    // Constant names compare case-sensitively, whereas class and function aliases ignore case, so
    // "foo" matches a use aliased "Foo" unless it is a constant.
    return isConst ? PhpLangUtil.equals(s1, s2) : PhpLangUtil.equalsIgnoreCase(s1, s2);
  }
}
