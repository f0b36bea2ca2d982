/*
 * Offers VCS history for the PHP element at the editor caret. It finds the target element, chooses
 * a history action label from the element's kind, and returns that element's text range in its
 * file's document as the selection. A missing editor, element, range or file, or an element of any
 * other kind, gives null, so no selection is offered.
 */
package com.jetbrains.php.util;

import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vcs.VcsBundle;
import com.intellij.openapi.vcs.actions.VcsContext;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.vcsUtil.VcsSelection;
import com.intellij.vcsUtil.VcsSelectionProvider;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.Nullable;

public class PhpVcsSelectionProvider implements VcsSelectionProvider {

  @Nullable
  public VcsSelection getSelection(VcsContext context) {
    Editor editor = context.getEditor();
    if (editor == null) {
      return null;
    }

    PsiElement psiElement = TargetElementUtil.findTargetElement(editor, TargetElementUtil.ELEMENT_NAME_ACCEPTED);
    if (psiElement == null) return null;
    if (!psiElement.isValid()) return null;

    final String actionName;
    // Tests run in order, so an element that is an instance of several listed types gets the label
    // of the first one that matches, such as Method before Function and GroupStatement before
    // Statement.
    if (psiElement instanceof PhpClass) actionName = VcsBundle.message("action.name.show.history.for.class");
    else if (psiElement instanceof Field) actionName = VcsBundle.message("action.name.show.history.for.field");
    else if (psiElement instanceof Method) actionName = VcsBundle.message("action.name.show.history.for.method");
    else if (psiElement instanceof Function) actionName = VcsBundle.message("action.name.show.history.for.function");
    else if (psiElement instanceof GroupStatement)
      actionName = VcsBundle.message("action.name.show.history.for.code.block");
    else if (psiElement instanceof Statement) actionName = VcsBundle.message("action.name.show.history.for.statement");
    else return null;

    TextRange selectionRange = psiElement.getTextRange();
    if (selectionRange == null) return null;
    PsiFile psiFile = psiElement.getContainingFile();
    // The range belongs to the element's own file, so the document comes from that file's
    // VirtualFile rather than from the editor.
    VirtualFile file = psiFile.getVirtualFile();
    if (file == null) return null;
    if (!file.isValid()) return null;
    Document document = FileDocumentManager.getInstance().getDocument(file);
    return new VcsSelection(document, selectionRange, actionName);
  }
}
