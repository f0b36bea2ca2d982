/*
 * Supplies the inline introduce-variable flow with its names, settings and rename step. The
 * constructor computes the name suggestions once, steering clear of the variables already declared
 * at the expression. getSettings turns the first of those names into settings for the handler.
 * performInplaceIntroduce then finds the variable in the inserted statement and opens the in-place
 * rename, offering the same names.
 */
package com.jetbrains.php.refactoring.introduce.inplace;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableNameSuggestionProvider;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableSettings;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Inline "introduce variable" flow: the first suggested name is the default, the rest go to the
 * in-place name popup.
 */
public class PhpVariableInplaceIntroduceFacade implements PhpInplaceIntroduceFacade<PhpIntroduceVariableSettings> {
  protected final PhpIntroduceContext myContext;
  /**
   * Insertion order is kept and duplicate suggestions collapse to one entry, so the first item is
   * the provider's top choice.
   */
  protected final LinkedHashSet<String> mySuggestedNames;

  public PhpVariableInplaceIntroduceFacade(PhpIntroduceContext context) {
    myContext = context;
    mySuggestedNames = ContainerUtil.newLinkedHashSet(
      new PhpIntroduceVariableNameSuggestionProvider(context, getOccupiedElements(context)).getSuggestedNames());
  }

  /** The variables already declared where the expression stands; new names avoid them. */
  public static Set<? extends PhpNamedElement> getOccupiedElements(@NotNull PhpIntroduceContext context) {
    return VariableImpl.collectDeclarations(context.getPhysicalElement(), true, null);
  }

  @NotNull
  @Override
  public PhpIntroduceVariableSettings getSettings(boolean replaceAllOccurrences) {
    // When the provider suggests nothing, the set is empty and the name falls back to "v".
    String name = ObjectUtils.notNull(ContainerUtil.getFirstItem(mySuggestedNames), "v");
    return new PhpIntroduceVariableSettings() {
      @Override
      public boolean isEmbedVariable() {
        // Never embeds, so the settings always ask for concatenation.
        return false;
      }

      @Override
      public String getName() {
        return name;
      }

      @Override
      public boolean isReplaceAllOccurrences() {
        // Fixed by the argument given to getSettings.
        return replaceAllOccurrences;
      }
    };
  }

  @Override
  public void performInplaceIntroduce(@NotNull PsiElement introducedElement, PhpIntroduceVariableSettings settings) {
    // The handler gives the statement "$name = ...;": its variable is renamed in place.
    AssignmentExpression assignment = PsiTreeUtil.getChildOfType(introducedElement, AssignmentExpression.class);
    // With no assignment child, the introduced element itself is treated as the variable.
    PsiElement variable = assignment != null ? assignment.getVariable() : introducedElement;
    // Anything that is not a named element is left alone, and no rename is started.
    if (variable instanceof PsiNamedElement) {
      // The whole set is passed, including the default name already written.
      new PhpInplaceVariableIntroducer((PsiNamedElement)variable, myContext).performInplaceRefactoring(mySuggestedNames);
    }
  }
}
