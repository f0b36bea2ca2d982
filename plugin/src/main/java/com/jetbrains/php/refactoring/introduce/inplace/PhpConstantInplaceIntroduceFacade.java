package com.jetbrains.php.refactoring.introduce.inplace;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;
import com.jetbrains.php.refactoring.introduce.introduceConstant.PhpIntroduceConstantNameSuggestionProvider;
import com.jetbrains.php.refactoring.introduce.introduceConstant.PhpIntroduceConstantSettings;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Inline "introduce constant" flow: a class constant is public, a file constant is declared with
 * const; the first suggested name is the default and the in-place rename offers the rest.
 */
public class PhpConstantInplaceIntroduceFacade implements PhpInplaceIntroduceFacade<PhpIntroduceConstantSettings> {
  private final PhpIntroduceContext myContext;
  private final LinkedHashSet<String> mySuggestedNames;

  public PhpConstantInplaceIntroduceFacade(PhpIntroduceContext context) {
    myContext = context;
    // In a class the names of its constants are taken; elsewhere the suggester avoids nothing.
    Set<String> occupied = context.getScope() instanceof PhpClass phpClass
                           ? ContainerUtil.map2Set(FieldImpl.collectClassConstDeclarations(phpClass), c -> c.getName())
                           : Collections.emptySet();
    mySuggestedNames = ContainerUtil.newLinkedHashSet(new PhpIntroduceConstantNameSuggestionProvider(context, occupied).getSuggestedNames());
  }

  @NotNull
  @Override
  public PhpIntroduceConstantSettings getSettings(boolean replaceAllOccurrences) {
    String name = ObjectUtils.notNull(ContainerUtil.getFirstItem(mySuggestedNames), "CONSTANT");
    PsiElement scope = myContext.getScope();
    return new PhpIntroduceConstantSettings() {
      @Override
      public boolean isDefineSyntax() {
        return false;
      }

      @Override
      public @Nullable PsiElement getScope() {
        return scope;
      }

      @Override
      public @Nullable PhpModifier.Access getAccess() {
        return scope instanceof PhpClass ? PhpModifier.Access.PUBLIC : null;
      }

      @Override
      public String getName() {
        return name;
      }

      @Override
      public boolean isReplaceAllOccurrences() {
        return replaceAllOccurrences;
      }
    };
  }

  @Override
  public void performInplaceIntroduce(@NotNull PsiElement introducedElement, PhpIntroduceConstantSettings settings) {
    if (introducedElement instanceof PsiNamedElement) {
      new PhpInplaceVariableIntroducer((PsiNamedElement)introducedElement, myContext, PhpBundle.message("refactoring.extract.constant.name"))
        .performInplaceRefactoring(mySuggestedNames);
    }
  }
}
