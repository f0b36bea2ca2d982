/*
 * Rewrites a PHP reference's name in its file's document to the resolved spelling, either
 * committing the change to the PSI tree or leaving the commit to the caller.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.jetbrains.php.lang.psi.elements.PhpReference;

import org.jetbrains.annotations.NotNull;

public abstract class PhpCaseSensitiveQuickFix extends PhpQuickFixBase {
  public static final String NAME = "quickfix.case.sensitive.name";
  /**
   * Spelling written over the reference name by doSimpleComittedReplace.
   */
  protected String myResolvedName;

  public PhpCaseSensitiveQuickFix(String resolvedName) {
    myResolvedName = resolvedName;
  }

  public void doSimpleComittedReplace(@NotNull Project project, PhpReference reference) {
    PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);

    Document document = documentManager.getDocument(reference.getContainingFile());

    if (document != null) {
      simpleUncomittedReplace(reference, myResolvedName, document);
      // Committing right after the edit keeps the PSI tree in step with the new text; nothing
      // happens when the file has no document.
      documentManager.commitDocument(document);
    }
  }

  public static void simpleUncomittedReplace(PhpReference reference, String resolvedName, Document document) {
    if (document != null) {
      ASTNode nameNode = reference.getNameNode();
      if (nameNode != null) {
        TextRange textRange = nameNode.getTextRange();

        // The whole name node range is overwritten, so a reference spelled "foo" resolving to
        // "Foo" becomes "Foo"; the PSI stays stale until someone commits.
        document.replaceString(textRange.getStartOffset(), textRange.getEndOffset(), resolvedName);
      }
    }
  }
}
