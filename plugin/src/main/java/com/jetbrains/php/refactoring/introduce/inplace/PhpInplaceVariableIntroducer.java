/*
 * Base PHP in-place introducer that feeds the platform's InplaceVariableIntroducer from a
 * PhpIntroduceContext, taking its editor, project and occurrences. Before the template starts,
 * buildTemplateAndStart picks the occurrence to focus on and calls adjustCaret to place the caret
 * on it. Subclasses override adjustCaret for fields and file constants. Rename ranges are narrowed
 * to variable identifiers, and the local scope is the renamed element's file.
 */
package com.jetbrains.php.refactoring.introduce.inplace;

import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.introduce.inplace.InplaceVariableIntroducer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;

import java.util.Collection;
import java.util.Optional;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpInplaceVariableIntroducer extends InplaceVariableIntroducer<PsiElement> {
  public PhpInplaceVariableIntroducer(PsiNamedElement elementToRename,
                                      PhpIntroduceContext context,
                                      @NlsContexts.Command String title) {
    super(elementToRename,
          context.getEditor(),
          context.getProject(),
          title,
          context.getOccurrences(), null);
  }

  /**
   * Uses the title for variable extraction.
   */
  public PhpInplaceVariableIntroducer(PsiNamedElement elementToRename, PhpIntroduceContext context) {
    this(elementToRename,
         context,
         PhpBundle.message("refactoring.extract.variable.name"));
  }

  @Override
  protected boolean buildTemplateAndStart(Collection<PsiReference> refs,
                                          Collection<Pair<PsiElement, TextRange>> stringUsages,
                                          PsiElement scope,
                                          PsiFile containingFile) {
    // The caret is positioned on the chosen occurrence before the platform builds and starts the
    // template.
    PsiElement elementToSelect = findElementToSelect(refs);
    adjustCaret(elementToSelect);
    return super.buildTemplateAndStart(refs, stringUsages, scope, containingFile);
  }

  protected void adjustCaret(PsiElement elementToSelect) {
    // select all text of created variable
    PhpRefactoringUtil.adjustCaretOffsetToIdentifierRange(myEditor, elementToSelect,
                                                          new TextRange(0, elementToSelect.getTextLength()));
  }

  @NotNull
  private PsiElement findElementToSelect(@NotNull Collection<PsiReference> occurrences) {
    int offset = myEditor.getCaretModel().getOffset();
    Optional<PsiElement> occurrenceAtCaret = StreamEx.of(occurrences)
      .map(PsiReference::getElement)
      .findAny(it -> it.getTextRange().contains(offset));
    if (occurrenceAtCaret.isPresent()) {
      return occurrenceAtCaret.get();
    }
    int line = myEditor.getDocument().getLineNumber(offset);
    return StreamEx.of(occurrences).map(PsiReference::getElement)
      .findAny(it -> myEditor.getDocument().getLineNumber(it.getTextRange().getStartOffset()) == line)
      .orElse(myElementToRename);
  }

  @NotNull
  @Override
  protected TextRange getRangeToRename(@NotNull PsiElement element) {
    // Both overloads narrow the range through getVariableIdentifierRange: here the element's full
    // text, below the reference's in-element range.
    return PhpRefactoringUtil.getVariableIdentifierRange(new TextRange(0, element.getTextLength()), element);
  }

  @NotNull
  protected TextRange getRangeToRename(@NotNull PsiReference reference) {
    return PhpRefactoringUtil.getVariableIdentifierRange(reference.getRangeInElement(), reference.getElement());
  }

  @Nullable
  @Override
  protected PsiElement checkLocalScope() {
    // Limits the rename to the file that contains the renamed element.
    return myElementToRename.getContainingFile();
  }
}
