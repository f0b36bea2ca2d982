/*
 * Offers a quick fix that sets a function's declared return type to a given type. The constructor
 * records the function's current declared type for the fix's text, and keeps smart pointers to the
 * function and to the scope found for use operators. invoke resolves the function pointer and
 * hands the change to PhpChangeReturnTypeQuickFix.changeReturnType. getText formats the new type
 * against that scope.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeReturnTypeQuickFix;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpChangeReturnTypeFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  @NotNull
  private final PhpType myCurrentType;
  @NotNull
  private final PhpType myNewType;
  /**
   * Smart pointers keep tracking the function and scope across edits, so a later invoke or getText
   * still reaches them, or gets null if they were removed.
   */
  @NotNull private final SmartPsiElementPointer<Function> myFunction;
  @Nullable private final SmartPsiElementPointer<PhpPsiElement> myScope;

  public PhpChangeReturnTypeFix(@NotNull PsiElement element, @NotNull Function function, @NotNull PhpType newType) {
    super(element);
    final SmartPointerManager pointerManager = SmartPointerManager.getInstance(function.getProject());
    // Captured once here, so the text names the type declared when the fix was created, not any
    // later one.
    myCurrentType = function.getDeclaredType();
    myNewType = newType;
    myFunction = pointerManager.createSmartPsiElementPointer(function);
    final PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(function);
    // No scope may be found; getScope then returns null and the presentation is built without one.
    myScope = scope == null ? null : pointerManager.createSmartPsiElementPointer(scope);
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @Nullable Editor editor,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    final Function function = myFunction.getElement();
    // The function may have been deleted since the fix was offered; then nothing changes.
    if (function == null) return;

    PhpChangeReturnTypeQuickFix.changeReturnType(function, myNewType);
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getText() {
    final Project project = myFunction.getProject();
    // Passes the recorded scope when the new type's presentation is computed.
    final String newTypePresentation = PhpChangeReturnTypeQuickFix.getReturnTypePresentation(project, myNewType, getScope());
    return PhpBundle.message("quickfix.strict.type.checking.change.return.type.name", myCurrentType, newTypePresentation);
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return PhpBundle.message("quickfix.strict.type.checking.change.return.type.family");
  }

  private @Nullable PhpPsiElement getScope() {
    return myScope == null ? null : myScope.getElement();
  }
}
