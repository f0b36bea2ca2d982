/*
 * Chooses the code range that a version-control history action targets in a PHP editor. It takes
 * the element the target-element lookup finds at the caret and picks an action label from the
 * element's kind. It then returns that element's text range together with the document of its
 * file. A missing editor, element, range or file, an invalid element or file, or an unsupported
 * element kind yields null, so no selection is offered.
 */
package com.jetbrains.php.util;

import com.intellij.codeInsight.TargetElementUtilBase;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vcs.VcsBundle;
import com.intellij.openapi.vcs.actions.VcsContext;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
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
  public VcsSelection getSelection( final VcsContext dataContext ) {
    final Editor editor = dataContext.getEditor();
    if( editor == null ){
      return null;
    }

    final PsiElement psiElement = TargetElementUtilBase.findTargetElement( editor, TargetElementUtilBase.ELEMENT_NAME_ACCEPTED );
    if( psiElement == null ){
      return null;
    }
    if( !psiElement.isValid() ){
      return null;
    }
    final String actionName;
    // The first matching branch decides the label, so reordering these checks could change the
    // label for an element that matches more than one type.
    if( psiElement instanceof PhpClass ){
      actionName = VcsBundle.message( "action.name.show.history.for.class" );
    }
    else if( psiElement instanceof Field ){
      actionName = VcsBundle.message( "action.name.show.history.for.field" );
    }
    else if( psiElement instanceof Method ){
      actionName = VcsBundle.message( "action.name.show.history.for.method" );
    }
    else if( psiElement instanceof Function ){
      actionName = VcsBundle.message( "action.name.show.history.for.function" );
    }
    else if (psiElement instanceof GroupStatement) {
      actionName = VcsBundle.message("action.name.show.history.for.code.block");
    }
    else if (psiElement instanceof Statement) {
      actionName = VcsBundle.message("action.name.show.history.for.statement");
    }
    else {
      return null;
    }
    final TextRange textRange = psiElement.getTextRange();
    if( textRange == null ){
      return null;
    }
    final VirtualFile virtualFile = psiElement.getContainingFile().getVirtualFile();
    if( virtualFile == null ){
      return null;
    }
    if( !virtualFile.isValid() ){
      return null;
    }
    // The text range is in offsets of the containing file, matching the document loaded for that
    // same virtual file.
    final Document document = FileDocumentManager.getInstance().getDocument( virtualFile );
    return new VcsSelection( document, textRange, actionName );
  }
}
