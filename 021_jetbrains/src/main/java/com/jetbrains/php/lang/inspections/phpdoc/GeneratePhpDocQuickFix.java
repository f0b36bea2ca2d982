/*
 * Inserts a generated PHPDoc comment in front of the declaration that an inspection flagged.
 * applyFix maps the flagged token to two elements: docBound, which PhpDocCommentGenerator
 * describes in the comment text, and anchor, which the comment is inserted before. After
 * insertion, reformatDoComment commits pending document changes and reformats only the new
 * comment.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.impl.ConstantImpl;

import org.jetbrains.annotations.NotNull;

public class GeneratePhpDocQuickFix implements LocalQuickFix {
  public static final String NAME = "Generate PHPDoc Comment";

  @NotNull
  public String getName() {
    return NAME;
  }

  @NotNull
  public String getFamilyName() {
    return getName();
  }

  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement problem = descriptor.getPsiElement();
    PsiElement anchor = null;
    PsiElement docBound = null;
    // The flagged token's type decides both targets. An identifier documents its parent, lifted
    // one level for a Field or Constant so the comment lands on the enclosing statement. A
    // variable documents its enclosing Field and anchors on that field's parent. A quoted string
    // documents its enclosing Constant and anchors on the const statement around it.
    IElementType elementType = problem.getNode().getElementType();
    if (elementType == PhpTokenTypes.IDENTIFIER) {
      anchor = problem.getParent();
      if (anchor instanceof Field || anchor instanceof Constant) {
        anchor = anchor.getParent();
      }
      docBound = anchor;
    }
    else if (elementType == PhpTokenTypes.VARIABLE) {
      docBound = PhpPsiUtil.getParentByCondition(problem, true, Field.INSTANCEOF);
      if (docBound != null) {
        anchor = docBound.getParent();
      }
    }
    else if (elementType == PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE || elementType == PhpTokenTypes.STRING_LITERAL) {
      docBound = PhpPsiUtil.getParentByCondition(problem, true, Constant.INSTANCEOF);
      if (docBound != null) {
        anchor = PhpPsiUtil.getParentByCondition(docBound, true, ConstantImpl.CONST_STATEMENT_CONDITION);
      }
    }
    // Any other token type, or a search that found no Field or Constant, leaves anchor null and
    // the fix does nothing.
    if (anchor == null) return;
    final PhpDocComment doc = PhpDocCommentGenerator.constructDocComment(project, docBound);
    if (doc != null) {
      final PsiElement parent = anchor.getParent();
      // The element that addBefore returns is the one now placed in the tree, and that is what
      // gets reformatted.
      anchor = parent.addBefore(doc, anchor);
      reformatDoComment(project, parent, anchor);
    }
  }

  private static void reformatDoComment(Project project, PsiElement parent, PsiElement md) {
    if (md == null) return;
    final PsiFile containingFile = parent.getContainingFile();
    final PsiDocumentManager manager = PsiDocumentManager.getInstance(project);
    final Document document = manager.getDocument(containingFile);
    if (document != null) {
      // The offset is read before unblocking, and the element is then looked up again at that
      // offset in the committed file. Its parent is reformatted only when the leaf found there is
      // DOC_COMMENT_START; otherwise nothing is reformatted.
      int offset = md.getTextRange().getStartOffset();
      manager.doPostponedOperationsAndUnblockDocument(
        document);   // this is needed for the reformatting/reindentation of just added comment
      final PsiElement anchor = containingFile.findElementAt(offset);
      if (anchor != null) {
        final IElementType elementType = anchor.getNode().getElementType();
        if (elementType == PhpDocTokenTypes.DOC_COMMENT_START) {
          final PsiElement docComment = anchor.getParent();
          CodeStyleManager.getInstance(project).reformatNewlyAddedElement(parent
                                                                            .getNode(), docComment.getNode());
        }
      }
    }
  }
}
