/*
 * Narrows the platform's simple duplicate finder for PHP extract-method. It rejects matches that
 * start inside a parameter declaration, a PHPDoc comment, a use list or a write-access expression.
 * It does this both when each candidate fragment is checked and again on the final list. Replacing
 * such places with a call to the extracted method would not give valid code.
 */
package com.jetbrains.php.refactoring.extractMethod;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.extractMethod.AbstractVariableData;
import com.intellij.refactoring.extractMethod.SimpleDuplicatesFinder;
import com.intellij.refactoring.extractMethod.SimpleMatch;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.RWAccess;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSimpleDuplicatesFinder extends SimpleDuplicatesFinder {
  public PhpSimpleDuplicatesFinder(@NotNull PsiElement statement1,
                                   @NotNull PsiElement statement2,
                                   AbstractVariableData[] variableData,
                                   Collection<String> myOutputVariables) {
    super(statement1, statement2, variableData, myOutputVariables);
  }

  @Override
  public List<SimpleMatch> findDuplicates(@Nullable List<PsiElement> scope, @NotNull PsiElement generatedMethod) {
    // The superclass result is re-filtered, so a match starting within a Parameter is dropped even
    // if it was found without going through isDuplicateFragment.
    List<SimpleMatch> duplicates = super.findDuplicates(scope, generatedMethod);
    return ContainerUtil.filter(duplicates, new Condition<SimpleMatch>() {
      @Override
      public boolean value(SimpleMatch match) {
        return PhpPsiUtil.getParentByCondition(match.getStartElement(), false, Parameter.INSTANCEOF) == null;
      }
    });
  }

  @Nullable
  @Override
  protected SimpleMatch isDuplicateFragment(@NotNull PsiElement candidate) {
    SimpleMatch fragment = super.isDuplicateFragment(candidate);
    if (fragment == null) {
      return null;
    }

    // A structural match is still refused when its start lies in a place where a method call
    // cannot stand.
    if (isNotReplaceable(fragment)) {
      return null;
    }

    return fragment;
  }

  private static boolean isNotReplaceable(SimpleMatch fragment) {
    return PhpPsiUtil.getParentByCondition(
      fragment.getStartElement(), false, new Condition<PsiElement>() {
        @Override
        public boolean value(PsiElement element) {
          // Write access is rejected because a call expression cannot be an assignment target,
          // e.g. the left side of "$a = 1".
          return element instanceof Parameter || element instanceof PhpDocComment || element instanceof PhpUseList ||
                 element instanceof RWAccess && ((RWAccess)element).isWriteAccess();
        }
      }
    ) != null;
  }
}
