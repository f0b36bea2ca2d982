/*
 * Offers completion inside PHPUnit @depends doc tags. When the caret follows a class reference,
 * that class's members are listed. Otherwise, inside a test class, it suggests the class's own
 * test methods that this doc comment does not already depend on. A first invocation stops there
 * and advertises invoking again, which also adds classes and functions.
 */
package com.jetbrains.php.completion.phpunit;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.openapi.actionSystem.IdeActions;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.completion.PhpCompletionContributor;
import com.jetbrains.php.completion.PhpLookupElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocDependsTag;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class PhpUnitDependsCompletionContributor extends CompletionContributor {
  public PhpUnitDependsCompletionContributor() {
    // The pattern matches elements whose grandparent is the @depends tag, so the caret token sits
    // two levels below it.
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement().withSuperParent(2, PhpDocDependsTag.class),
           new PhpDependsCompletionProvider());
  }

  private static class PhpDependsCompletionProvider extends CompletionProvider<CompletionParameters> {

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      PsiElement parent = position.getParent();
      // A qualified reference is handled entirely by member collection, and the method suggestions
      // below are skipped.
      if (PhpCompletionContributor.afterPhpDocRefAndStaticModifier(position, parent)) {
        PhpCompletionContributor.collectMembersOfClassByDocRef(parameters, result, position, parent, false);
        return;
      }

      PhpClass clazz = PhpPsiUtil.getParentByCondition(position, PhpClass.INSTANCEOF);
      // Outside a test class nothing is added and other contributors are not stopped.
      if (clazz != null && PhpUnitUtil.isTestClass(clazz)) {
        PhpDocComment docComment = PhpPsiUtil.getParentByCondition(position, PhpDocComment.INSTANCEOF);
        if (docComment == null) {
          return;
        }

        // Names already given by @depends tags in this comment, taken from each tag's first PSI
        // child; tags without one are skipped.
        Set<String> existingDeps = StreamEx.of(docComment.getTagElementsByName("@depends"))
          .map(PhpPsiElement::getFirstPsiChild)
          .nonNull()
          .map(PsiElement::getText)
          .toSet();

        // The annotated method is the comment's next non-whitespace sibling; anything else casts
        // to null.
        Method annotatedMethod = ObjectUtils.tryCast(PhpPsiUtil.getNextSiblingIgnoreWhitespace(docComment, true), Method.class);
        // The annotated method itself is excluded, along with methods already listed and non-test
        // methods.
        StreamEx.of(clazz.getOwnMethods())
          .filter(m -> annotatedMethod == null || m != annotatedMethod &&
                                                  !existingDeps.contains(m.getName()) &&
                                                  PhpUnitUtil.isTestMethod(clazz, m))
          .map(PhpLookupElement::new)
          .forEach(result::addElement);

        int invocationCount = parameters.getInvocationCount();
        // Invocation counts 0 and 1 offer only test methods; a count of 2 or more also adds
        // classes and functions.
        if (invocationCount <= 1) {
          // stopHere keeps later contributors from adding variants.
          result.stopHere();
          result.addLookupAdvertisement(PhpBundle.message("completion.press.again.to.see.more.variants",
                                                          getActionShortcut(IdeActions.ACTION_CODE_COMPLETION)));
          return;
        }
        PhpCompletionContributor.addClassesAndFunctions(parameters, context, result);
      }
    }
  }
}
