/*
 * Changes a function's return type to a new PhpType, updating both the native return type
 * declaration and the doc comment's return tag. The labels are computed in the constructor through
 * the shared converter with strictDoc set and no context, so names stay fully qualified and plural
 * types are kept, and an unwritable type shows as an empty string. applyFix walks up from the
 * problem element to the nearest enclosing function, but does not search past a class or
 * namespace.
 */
package com.jetbrains.php.lang.inspections.quickfix.type;

import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpChangeReturnTypeQuickFix extends PhpQuickFixBase {
  /**
   * Applied as is, even when its presentation is empty.
   */
  @NotNull private final PhpType myNewType;
  @NotNull private final String myTypePresentation;
  @NotNull private final String myCurrentTypePresentation;

  public PhpChangeReturnTypeQuickFix(Project project, @NotNull PhpType currentType, @NotNull PhpType newType) {

    myNewType = newType;
    // notNullize turns an unwritable type (null from the converter) into an empty string, so
    // getName always has two strings.
    myCurrentTypePresentation = StringUtil.notNullize(
      PhpChangeFieldTypeToMatchSuperQuickFix.getDeclaredTypeString(project, currentType, null, true));
    myTypePresentation = StringUtil.notNullize(
      PhpChangeFieldTypeToMatchSuperQuickFix.getDeclaredTypeString(project, newType, null, true));
  }

  @Override
  @Nls
  @NotNull
  public String getName() {
    return PhpBundle.message("quickfix.strict.type.checking.change.return.type.name", myCurrentTypePresentation, myTypePresentation);
  }

  @Override
  @Nls
  @NotNull
  public String getFamilyName() {
    return PhpBundle.message("quickfix.strict.type.checking.change.return.type.family");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    Function function = getFunctionByReturnStatement(descriptor.getPsiElement());
    if (function == null) {
      return;
    }
    changeReturnType(function, myNewType);
  }

  /**
   * The declaration and the doc tag are each updated only if the function has them, so a function
   * with neither is left unchanged.
   */
  public static void changeReturnType(@NotNull final Function function, @NotNull final PhpType newType) {
    PhpReturnType returnType = function.getTypeDeclaration();
    if (returnType != null) {
      returnType.update(newType);
    }
    final PhpDocComment phpDoc = function.getDocComment();
    if (phpDoc != null) {
      PhpTypeDeclarationImpl.update(phpDoc.getReturnTag(), newType);
    }
  }

  /**
   * How the type is written as a return type in the scope, as the fix names it; empty when it
   * can't be written.
   */
  @NotNull
  public static String getReturnTypePresentation(@NotNull Project project, @NotNull PhpType type, @Nullable PsiElement scope) {
    // Unlike the labels, this passes a scope, so class names may come out shortened to that
    // scope's imports.
    return StringUtil.notNullize(PhpChangeFieldTypeToMatchSuperQuickFix.getDeclaredTypeString(project, type, scope, true));
  }

  @Nullable
  public static Function getFunctionByReturnStatement(@Nullable PsiElement startElement) {
    // Stopping at a class or namespace keeps the search from reaching past them, so a start
    // element with no function between it and either one yields null.
    Condition<PsiElement> stopIn = Conditions.or(PhpClass.INSTANCEOF, PhpNamespace.INSTANCEOF);

    return (Function)PhpPsiUtil.getParentByCondition(startElement, false, Function.INSTANCEOF, stopIn);
  }
}
