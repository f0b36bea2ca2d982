package com.jetbrains.php.refactoring.introduce.inplace;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpReference;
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
    // The handler gives what replaced the expression (the constant's reference at the caret): the constant it resolves to is
    // renamed in place.
    PhpReference reference = getConstantReferenceAtCaret(myContext, myContext.getScope() instanceof PhpClass);
    if (reference != null && reference.resolve() instanceof PsiNamedElement named) {
      (myContext.getScope() instanceof PhpClass
       ? new PhpInplaceConstantInClassIntroducer(myContext, named, settings.getAccess(), settings.isReplaceAllOccurrences())
       : new PhpInplaceConstantInFileIntroducer(myContext, named, settings.isDefineSyntax()))
        .performInplaceRefactoring(mySuggestedNames);
    }
  }

  /** The reference to the introduced constant at the caret (self::NAME in a class, NAME elsewhere), or null. */
  @Nullable
  public static PhpReference getConstantReferenceAtCaret(@NotNull PhpIntroduceContext context, boolean inClass) {
    int offset = context.getEditor().getCaretModel().getOffset();
    Class<? extends PhpReference> type = inClass ? ClassConstantReference.class : ConstantReference.class;
    PhpReference reference = PsiTreeUtil.getParentOfType(context.getFile().findElementAt(offset), type, false);
    // A caret just after the name stands on the next token: the reference ends where it begins.
    return reference != null || offset == 0 ? reference : PsiTreeUtil.getParentOfType(context.getFile().findElementAt(offset - 1), type, false);
  }
}
