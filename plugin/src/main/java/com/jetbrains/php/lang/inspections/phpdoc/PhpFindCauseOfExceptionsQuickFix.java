/*
 * Finds the function behind the reported element, either the owner of a doc comment or the
 * function that encloses the element. It then asks PhpDocMissingThrowsInspection for that
 * function's undocumented exceptions and for its thrown items, and moves the caret of the selected
 * editor to the first item that throws one of them. A single shared instance serves every problem.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.exception.PhpExceptionAnalysisService;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Shows where a function's undocumented exceptions come from: the caret goes to the first throw or call that throws
 * one of them.
 */
public final class PhpFindCauseOfExceptionsQuickFix implements LocalQuickFix {
  public static final PhpFindCauseOfExceptionsQuickFix INSTANCE = new PhpFindCauseOfExceptionsQuickFix();

  private PhpFindCauseOfExceptionsQuickFix() {
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("quickfix.find.cause.of.exceptions");
  }

  @Override
  public boolean startInWriteAction() {
    // Only the caret moves and no PSI changes, so the fix needs no write action.
    return false;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement element = descriptor.getPsiElement();
    // A doc comment stands for the element it documents; any other element is used as it is.
    PsiElement owner = element instanceof PhpDocComment ? ((PhpDocComment)element).getOwner() : element;
    Function function = owner instanceof Function ? (Function)owner : PhpPsiUtil.getParentByCondition(element, Function.INSTANCEOF);
    Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
    // With no function found or no open text editor, the fix does nothing.
    if (function == null || editor == null) return;
    Collection<PhpType> undocumented = PhpDocMissingThrowsInspection.getAllUndocumentedExceptions(function);
    // Items are tried in the order getExceptionClasses returns them; the caret goes to the start
    // of the first undocumented one, and stays put if none matches.
    for (PhpExceptionAnalysisService.PhpThrownExceptionItem item : PhpDocMissingThrowsInspection.getExceptionClasses(function)) {
      if (undocumented.contains(item.getException())) {
        editor.getCaretModel().moveToOffset(item.getThrownRange().getStartOffset());
        return;
      }
    }
  }
}
