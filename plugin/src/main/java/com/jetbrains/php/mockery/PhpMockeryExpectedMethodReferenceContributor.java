/*
 * Registers one provider on every string literal. When getCallOfFirstArgument finds an expectation
 * call for the literal, and that call has a class reference, the literal gets a reference into the
 * mocked class. PhpMockeryExpectedMethodReference reuses the PHPUnit mocked-method reference and
 * supplies only Mockery's mock-creating names.
 */
package com.jetbrains.php.mockery;

import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.lang.PhpUnitMockMethodReferenceContributor;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the method name in "$mock->shouldReceive('name')" (and allows/expects/shouldNotReceive) of a Mockery mock a
 * reference to that method of the mocked class.
 */
public class PhpMockeryExpectedMethodReferenceContributor extends PsiReferenceContributor {
  /**
   * Set.of rejects duplicate names with an exception when the class loads, so a name added twice
   * fails at once.
   */
  private static final Set<String> EXPECTATION_METHODS = Set.of("shouldReceive", "shouldNotReceive", "allows", "expects");
  /**
   * Handed to the base reference through getMockCreators; the base class decides how these names
   * are used.
   */
  private static final Set<String> MOCKERY_MOCK_CREATORS = Set.of("mock", "spy", "namedMock", "instanceMock");

  @Override
  public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
    // The pattern admits every string literal, so each literal pays for the lookup below.
    registrar.registerReferenceProvider(PlatformPatterns.psiElement(StringLiteralExpression.class), new PsiReferenceProvider() {
      @Override
      public PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        MethodReference call = PhpUnitMockMethodReferenceContributor.getCallOfFirstArgument(element, EXPECTATION_METHODS);
        // A missing call or a call without a class reference yields no reference rather than one
        // that cannot resolve.
        if (call == null || call.getClassReference() == null) return PsiReference.EMPTY_ARRAY;
        // The cast holds because the pattern registered above admits only StringLiteralExpression
        // elements.
        return new PsiReference[]{new PhpMockeryExpectedMethodReference((StringLiteralExpression)element, call.getClassReference())};
      }
    });
  }

  public static class PhpMockeryExpectedMethodReference extends PhpUnitMockMethodReferenceContributor.PhpMockedMethodReference {
    public PhpMockeryExpectedMethodReference(@NotNull StringLiteralExpression element, @NotNull PhpExpression classReference) {
      super(element, classReference);
    }

    /**
     * The only override here: Mockery's creator names take the place of the base class's.
     */
    @Override
    protected @NotNull Set<String> getMockCreators() {
      return MOCKERY_MOCK_CREATORS;
    }
  }
}
