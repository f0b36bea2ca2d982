/*
 * Adds references from regular-expression patterns injected into PHP string literals to the PHP
 * variables interpolated in those literals. A pattern condition accepts only regex patterns whose
 * injected file's context is a literal that PhpRegExpInjector accepts. For each such pattern, the
 * provider walks the host literal's Variable children and builds a reference to each one over a
 * computed range in the pattern. Resolution and completion variants are delegated to the PHP
 * variable itself.
 */
package com.jetbrains.php.lang;

import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.patterns.PatternCondition;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.util.ProcessingContext;
import com.intellij.util.SmartList;
import com.jetbrains.php.injection.PhpRegExpInjector;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.List;

import org.intellij.lang.regexp.psi.RegExpPattern;
import org.jetbrains.annotations.NotNull;

public class PhpReferenceContributor extends PsiReferenceContributor {
  /**
   * The provider is registered with priority 0.0.
   */
  public void registerReferenceProviders(final PsiReferenceRegistrar registrar) {
    // Resolves variables embedded in PHP string literals injected as regular expressions
    registrar.registerReferenceProvider(PlatformPatterns.psiElement(RegExpPattern.class).with(new PatternCondition<PsiElement>("php regexp contributor") {
      @Override
      public boolean accepts(@NotNull final PsiElement regExpExpression, final ProcessingContext context) {
        // The injected file's context is the host-side PHP element, which is the thing the
        // injector checks.
        final PsiElement contextElement = regExpExpression.getContainingFile().getContext();
        return contextElement != null && PhpRegExpInjector.isLiteralInRegExp(contextElement);
      }
    }), new VariableReferenceProvider(), 0.0);
  }

  private class VariableReferenceProvider extends PsiReferenceProvider {
    @NotNull
    public PsiReference[] getReferencesByElement(@NotNull final PsiElement element, @NotNull final ProcessingContext context) {
      final InjectedLanguageManager manager = InjectedLanguageManager.getInstance(element.getProject());
      final PsiElement hostRaw = manager.getInjectionHost(element);

      // A host that is not a PHP string literal gets no references.
      if (!(hostRaw instanceof StringLiteralExpression)) {
        PsiReference[] references = PsiReference.EMPTY_ARRAY;
        if (references != null) return references;
      }
      final StringLiteralExpression host = (StringLiteralExpression)hostRaw;
      final PsiElement[] children = host.getChildren();
      final List<PsiReference> result = new SmartList<PsiReference>();
      // Only direct children of the literal are examined, and each Variable child becomes one
      // reference.
      for (final PsiElement child : children) {
        if (child instanceof Variable) {
          // The range moves from literal coordinates to pattern coordinates: the variable's offset
          // in the literal, plus one, minus where the regex body starts (which depends on the
          // delimiter), with the length of the variable's name. If the variable sits at 4, the
          // regex starts at 2 and the name has length 1, the range is 3 to 4.
          final PsiReferenceBase<RegExpPattern> ref = new PsiReferenceBase<RegExpPattern>((RegExpPattern)element, TextRange.from(child
            .getStartOffsetInParent()
                                                                                                        + 1 -
                                                                                                        PhpRegExpInjector
                                                                                                          .getRegExpRange(
                                                                                                            host,
                                                                                                            PhpRegExpInjector
                                                                                                              .getRegExpDelimiterInLiteral(
                                                                                                                host))
                                                                                                          .getStartOffset(),
                                                                                                        ((Variable)child)
                                                                                                          .getName().length())) {
            // Resolving and completing go straight to the PHP variable, so the reference inside
            // the regex behaves like the variable.
            public PsiElement resolve() {
              return ((Variable)child).resolve();
            }

            @NotNull
            public Object[] getVariants() {
              Object[] variants = ((Variable)child).getVariants();
              // Enforces the @NotNull contract of getVariants at runtime.
              if (variants == null) throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/PhpReferenceContributor$VariableReferenceProvider$1.getVariants must not return null");
              return variants;
            }
          };
          result.add(ref);
        }
      }
      // When the literal holds no variables, the result is an empty array.
      PsiReference[] references = result.toArray(PsiReference.EMPTY_ARRAY);
      if (references != null) return references;
      throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/PhpReferenceContributor$VariableReferenceProvider.getReferencesByElement must not return null");
    }
  }
}
