/*
 * Completes method names inside a string literal that PHPUnit or Mockery mocking code uses to name
 * a mocked method. For each mocked-method reference on the literal, it resolves the mocked classes
 * and keeps methods that none of that library's inspection descriptors flag. It adds one lookup
 * per distinct name and records each name it adds. A second pass then asks
 * PhpCompletionContributor.getMethodsNamesFromDfa for more names per class reference and passes it
 * the recorded set.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpUnitMockMethodReferenceContributor;
import com.jetbrains.php.lang.inspections.PhpInvalidMockingEntityInspectionBase;
import com.jetbrains.php.lang.inspections.PhpMockeryInvalidMockingMethodInspection;
import com.jetbrains.php.lang.inspections.phpunit.PhpUnitInvalidMockingEntityInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.mockery.PhpMockeryExpectedMethodReferenceContributor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class PhpTestMockMethodCompletionProvider extends CompletionProvider<CompletionParameters> {
  @Override
  protected void addCompletions(@NotNull CompletionParameters parameters,
                                @NotNull ProcessingContext context,
                                @NotNull CompletionResultSet result) {
    // The completion position is a leaf inside the literal, so the enclosing literal is found by
    // walking up; outside a literal nothing is offered.
    StringLiteralExpression stringLiteral = PhpPsiUtil.getParentOfClass(parameters.getPosition(), StringLiteralExpression.class);
    if (stringLiteral != null) {
      final List<PhpUnitMockMethodReferenceContributor.PhpMockedMethodReference> phpUnitMockReferences = ContainerUtil.filterIsInstance(
        stringLiteral.getReferences(), PhpUnitMockMethodReferenceContributor.PhpMockedMethodReference.class);

      Collection<String> visitedMethodNames = new HashSet<>();
      // Deduplicates by method name, so a name found in several classes or references yields only
      // the first method seen.
      StreamEx.of(phpUnitMockReferences).flatMap(PhpTestMockMethodCompletionProvider::methodValidForMocking)
        .distinct(PhpNamedElement::getName)
        .map(PhpClassAndMethodNamesInStringLiteralCompletionProvider::createLookupElementWithoutHandler)
        .forEach(r -> {
          result.addElement(r);
          // Only lookups backed by a named element record their name in the set.
          PhpNamedElement e = r.getNamedElement();
          if (e != null) {
            visitedMethodNames.add(e.getName());
          }
        });

      // Runs after the first stream has finished, so getMethodsNamesFromDfa receives the complete
      // set of names already added.
      phpUnitMockReferences.stream()
                           .flatMap(r -> PhpCompletionContributor.getMethodsNamesFromDfa(r.getClassReference(), visitedMethodNames).stream())
                           .forEach(result::addElement);
    }
  }

  @NotNull
  private static Stream<Method> methodValidForMocking(PhpUnitMockMethodReferenceContributor.PhpMockedMethodReference ref) {
    // A class reference may resolve to several classes; methods of all of them are collected and
    // then filtered.
    Stream<Method> s = ref.resolveClassReference().stream()
                          .flatMap(e -> e.getMethods().stream())
                          .filter(m -> isValidForMocking(ref, m));
    return s;
  }

  private static boolean isValidForMocking(PhpUnitMockMethodReferenceContributor.PhpMockedMethodReference ref, Method m) {
    // A method is valid when no descriptor's predicate matches it. With an empty descriptor list,
    // every method passes.
    return !ContainerUtil.exists(getInvalidForMockingMethodsPredicates(ref),
                                 descriptor -> descriptor.getMethodPredicate().test(m));
  }

  private static Collection<PhpInvalidMockingEntityInspectionBase.PhpMockProblemDescriptor>
  getInvalidForMockingMethodsPredicates(PhpUnitMockMethodReferenceContributor.PhpMockedMethodReference reference) {
    // Descriptors are chosen by the kind of reference; any other kind gets an empty list, which
    // means no method is filtered out.
    if (reference instanceof PhpUnitMockMethodReferenceContributor.PhpUnitMockedMethodReference) {
      return PhpUnitInvalidMockingEntityInspection
        .getPhpUnitInvalidForMockingMethodsDescriptors((PhpUnitMockMethodReferenceContributor.PhpUnitMockedMethodReference)reference);
    }
    if (reference instanceof PhpMockeryExpectedMethodReferenceContributor.PhpMockeryExpectedMethodReference) {
      return PhpMockeryInvalidMockingMethodInspection
        .getMockeryInvalidForMockingMethodsDescriptors((PhpMockeryExpectedMethodReferenceContributor.PhpMockeryExpectedMethodReference)reference);
    }
    return Collections.emptyList();
  }
}
