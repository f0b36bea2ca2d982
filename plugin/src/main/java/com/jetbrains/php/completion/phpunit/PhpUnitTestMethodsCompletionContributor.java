/*
 * Offers PHPUnit test-method stubs while the user types directly inside a class body. The provider
 * accepts only positions the accessor provider considers valid inside a class recognised as a
 * PHPUnit test. It asks the test descriptor for the classes that test covers, found from the test
 * class and its name. Each public method declared in those classes becomes a "public function
 * testX()" suggestion, unless the test class already declares a method with that name. Choosing a
 * suggestion inserts the signature followed by an empty body through the accessor insertion
 * routine.
 */
package com.jetbrains.php.completion.phpunit;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.completion.accessors.PhpAccessorsCompletionProvider;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.phpunit.PhpUnitTestDescriptor;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import java.util.Collection;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class PhpUnitTestMethodsCompletionContributor extends CompletionContributor {

  public PhpUnitTestMethodsCompletionContributor() {
    // Registered for basic completion only, on elements whose direct parent is a PhpClass.
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(PhpClass.class), new PhpUnitTestMethodsCompletionProvider());
  }

  private static class PhpUnitTestMethodsCompletionProvider extends CompletionProvider<CompletionParameters> {

    private static final InsertHandler<LookupElement> TEST_METHOD_INSERT_HANDLER =
      (context, item) -> PhpAccessorsCompletionProvider.AccessorLookupElement.insertMethod(context, item.getLookupString() + "{}");

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      if (!PhpAccessorsCompletionProvider.isValidPosition(position)) return;

      PhpClass testClass = (PhpClass)PhpPsiUtil.getParentByCondition(position, PhpClass.INSTANCEOF);
      if (testClass == null || !PhpUnitUtil.isTestClass(testClass)) return;

      Collection<PhpClass> targetClasses = PhpUnitTestDescriptor.INSTANCE.findClasses(testClass, testClass.getName());
      // With no covered classes found, no suggestions are added.
      if (targetClasses.isEmpty()) return;

      // Only methods declared in the test class itself are collected, so an inherited testX method
      // does not hide the suggestion.
      addTestMethods(result, targetClasses, ContainerUtil.map2Set(testClass.getOwnMethods(), PhpNamedElement::getName));
    }

    private static void addTestMethods(@NotNull CompletionResultSet result,
                                       @NotNull Collection<PhpClass> targetClasses,
                                       @NotNull Set<String> existingTestMethodsNames) {
      StreamEx.of(targetClasses)
              .flatMap(targetClass -> StreamEx.of(targetClass.getOwnMethods()))
              .filter(targetMethod -> targetMethod.getAccess().isPublic())
              .map(targetMethod -> "test" + StringUtil.capitalize(targetMethod.getName()))
              .filter(testMethodName -> !existingTestMethodsNames.contains(testMethodName))
              .map(PhpUnitTestMethodsCompletionProvider::createTestMethodLookupElement)
              .forEach(result::addElement);
    }

    private static LookupElement createTestMethodLookupElement(@NotNull String testMethodName) {
      // The whole signature is the lookup string, so typed prefixes are matched against it. The
      // "{...}" tail is display text only.
      return LookupElementBuilder.create("public function " + testMethodName + "()")
                                 .withIcon(PhpIcons.PHP_TEST_METHOD)
                                 .withTailText("{...}")
                                 .withInsertHandler(TEST_METHOD_INSERT_HANDLER);
    }
  }
}
