/*
 * Runs the in-place rename of PHP fields and method parameters, restricting each edited span to
 * the identifier part computed by PhpRefactoringUtil. Before the template starts, it moves the
 * caret into that identifier range, either of the reference under the caret or of the element
 * there. Each reference is then accepted only if its identifier text equals the current name, and
 * new names are validated by the kind of element being renamed. A restart keeps the substituted
 * element and the original old name.
 */
package com.jetbrains.php.refactoring.rename.inplace;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.rename.inplace.MemberInplaceRenamer;
import com.intellij.refactoring.rename.inplace.VariableInplaceRenamer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class PhpFieldInplaceRenamer extends MemberInplaceRenamer {
  public PhpFieldInplaceRenamer(@NotNull PsiNamedElement elementToRename,
                                PsiElement substituted,
                                Editor editor) {
    super(elementToRename, substituted, editor);
  }

  public PhpFieldInplaceRenamer(@NotNull PsiNamedElement elementToRename,
                                PsiElement substituted,
                                Editor editor,
                                String initialName,
                                String oldName) {
    super(elementToRename, substituted, editor, initialName, oldName);
  }

  @Override
  protected boolean buildTemplateAndStart(Collection<PsiReference> refs,
                                          Collection<Pair<PsiElement, TextRange>> stringUsages,
                                          PsiElement scope,
                                          PsiFile containingFile) {
    // The caret offset is read before any adjustment, so elementAt reflects where the user invoked
    // the rename.
    final int offset = myEditor.getCaretModel().getOffset();
    final PsiFile myEditorFile = PsiDocumentManager.getInstance(myProject).getPsiFile(myEditor.getDocument());
    // The document's PSI file is preferred; containingFile is used only when the editor's document
    // has no PSI file.
    final PsiFile file = myEditorFile != null ? myEditorFile : containingFile;
    final PsiElement elementAt = file.findElementAt(offset);

    final PsiReference referenceAtCaret = PhpRefactoringUtil.getReferenceAtCaret(file, myEditor);
    // A reference under the caret takes priority over the raw leaf element at that offset.
    if (referenceAtCaret != null) {
      final PsiElement ref = referenceAtCaret.getElement();
      PhpRefactoringUtil.adjustCaretOffsetToIdentifierRange(myEditor,
                                                            ref,
                                                            PhpRefactoringUtil.getVariableIdentifierRange(referenceAtCaret.getRangeInElement(),
                                                                                                          ref));
    }
    else if (elementAt != null) {
      // Without a reference, the whole text of the leaf element serves as the range, from 0 to its
      // length.
      PhpRefactoringUtil.adjustCaretOffsetToIdentifierRange(myEditor, elementAt, new TextRange(0, elementAt.getTextLength()));
    }

    // The caret must be adjusted before this call, which builds the template from the current
    // editor state.
    return super.buildTemplateAndStart(refs, stringUsages, scope, containingFile);
  }

  @NotNull
  @Override
  protected TextRange getRangeToRename(@NotNull PsiElement element) {
    // The declaration's range starts from its full text and is narrowed by
    // getVariableIdentifierRange.
    return PhpRefactoringUtil.getVariableIdentifierRange(new TextRange(0, element.getTextLength()), element);
  }

  @NotNull
  @Override
  protected TextRange getRangeToRename(@NotNull PsiReference reference) {
    final PsiElement element = reference.getElement();
    // For a reference, narrowing starts from the reference's own range inside its element, not
    // from the whole element.
    return PhpRefactoringUtil.getVariableIdentifierRange(reference.getRangeInElement(), element);
  }


  @Override
  protected boolean acceptReference(PsiReference reference) {
    final PsiElement element = reference.getElement();
    final TextRange textRange = getRangeToRename(reference);
    // The substring uses the same range as getRangeToRename, so the compared text is exactly the
    // part that would be rewritten.
    final String referenceText =
      element.getText().substring(textRange.getStartOffset(), textRange.getEndOffset());
    // Comparing.strEqual compares strings exactly, so a reference whose text differs in case from
    // the current name is rejected.
    return Comparing.strEqual(referenceText, myElementToRename.getName());
  }

  @Override
  protected boolean isIdentifier(String newName, Language language) {
    // Fields and parameters each have their own validator; any other element must be a PHP
    // identifier that is not a reserved keyword.
    if (myElementToRename instanceof Field) {
      return PhpNameUtil.isValidFieldName(newName);
    }

    if (myElementToRename instanceof Parameter) {
      return PhpNameUtil.isValidParameterName(newName);
    }

    return PhpLangUtil.isPhpIdentifier(newName) && !PhpLangUtil.isPhpReservedKeyword(newName);
  }

  @NotNull
  @Override
  protected VariableInplaceRenamer createInplaceRenamerToRestart(PsiNamedElement variable, Editor editor, String initialName) {
    // myOldName is passed on so the restarted session still knows the name from before the first
    // edit.
    return new PhpFieldInplaceRenamer(variable, getSubstituted(), editor, initialName, myOldName);
  }
}
