/*
 * Offers a quick fix that replaces a function's declared return type with a given type. The
 * constructor builds the display strings for the current and new types once, and getText shows
 * both. invoke reads the function back from the end element and delegates the rewrite to
 * changeReturnType.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeFieldTypeToMatchSuperQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeReturnTypeQuickFix;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpChangeReturnTypeAnnotatorFix extends LocalQuickFixAndIntentionActionOnPsiElement {

  @NotNull private final PhpType myNewType;
  private final String myNewTypePresentation;
  private final String myCurrentTypePresentation;

  public PhpChangeReturnTypeAnnotatorFix(@NotNull PsiElement element, @NotNull Function function, @NotNull PhpType newType) {
    // The function is registered as the end element, which is where invoke looks for it.
    super(element, function);
    final Project project = function.getProject();
    @NotNull PhpType currentType = function.getDeclaredType();
    myNewType = newType;
    // Both strings are rendered in the function's context at construction, so the text reflects
    // the declared type as it was when the fix was created.
    myNewTypePresentation = PhpChangeFieldTypeToMatchSuperQuickFix.getDeclaredTypeString(project, myNewType, function);
    myCurrentTypePresentation = PhpChangeFieldTypeToMatchSuperQuickFix.getDeclaredTypeString(project, currentType, function);
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull PsiFile file, @Nullable Editor editor, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
    // The cast relies on the end element being the Function given to the constructor.
    PhpChangeReturnTypeQuickFix.changeReturnType((Function)endElement, myNewType);
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getText() {
    // The current type comes first and the new type second in the message.
    return PhpBundle.message("quickfix.strict.type.checking.change.return.type.name", myCurrentTypePresentation, myNewTypePresentation);
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getFamilyName() {
    return PhpBundle.message("quickfix.strict.type.checking.change.return.type.family");
  }
}
