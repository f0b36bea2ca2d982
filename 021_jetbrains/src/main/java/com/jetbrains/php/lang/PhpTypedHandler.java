package com.jetbrains.php.lang;

import com.intellij.codeInsight.editorActions.TypedHandlerDelegate;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import org.jetbrains.annotations.NotNull;

public class PhpTypedHandler extends TypedHandlerDelegate {
  @Override
  public Result checkAutoPopup(char charTyped, Project project, Editor editor, PsiFile file) {
    if (!(file instanceof PhpFile)) return Result.CONTINUE;
    if (charTyped == '$') {
      PhpCompletionUtil.showCompletion(editor);
    }
    else if (charTyped == '>') {
      final int offset = editor.getCaretModel().getOffset();
      // '>' triggers completion only when the preceding character is '-', forming `->`. The offset
      // check keeps charAt in range.
      if (offset >= 1 && editor.getDocument().getCharsSequence().charAt(offset - 1) == '-') {
        PhpCompletionUtil.showCompletion(editor);
      }
    }
    else if (charTyped == ':') {
      final int offset = editor.getCaretModel().getOffset();

      // Completion opens only on the second colon of `::`.
      if (offset >= 1 && editor.getDocument().getCharsSequence().charAt(offset - 1) == ':') {
        PhpCompletionUtil.showCompletion(editor);
      }
    }
    else if (charTyped == ' ') {
      final int offset = editor.getCaretModel().getOffset();

      // `new` must sit right before the caret, and the character before it must not start a Java
      // identifier, so `renew ` and `$new ` do not trigger completion. Requiring offset > 3 keeps
      // offset - 4 in range.
      if (offset > 3 &&
          "new".equals(editor.getDocument().getCharsSequence().subSequence(offset - 3, offset).toString()) &&
          !Character.isJavaIdentifierStart(editor.getDocument().getCharsSequence().charAt(offset - 4))) {

        PhpCompletionUtil.showCompletion(editor);
      }
    }
    else if(charTyped == '('){
      return Result.CONTINUE;
    }
    return Result.CONTINUE;
  }

  @Override
  public Result charTyped(char c, Project project, Editor editor, @NotNull PsiFile file) {
    if (!(file instanceof PhpFile)) return Result.CONTINUE;
    int offset;

    switch (c) {
      case ' ':
        offset = editor.getCaretModel().getOffset();

        if (offset > 4 && "/** ".equals(editor.getDocument().getCharsSequence().subSequence(offset - 4, offset).toString())) {
          final PhpDocComment comment =
            (PhpDocComment)PsiTreeUtil.findElementOfClassAtOffset(file, offset, PhpDocComment.class, false);

          if (comment == null || !isCompleteDocComment(comment)) {
            final PsiComment cStyleComment = (PsiComment)PsiTreeUtil.findElementOfClassAtOffset(file, offset, PsiComment.class, false);

            if (cStyleComment == null || cStyleComment.getTokenType() != PhpTokenTypes.C_STYLE_COMMENT) {
              EditorModificationUtil.insertStringAtCaret(editor, " */");
              editor.getCaretModel().moveCaretRelatively(-3, 0, false, false, false);
              PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
            }

            offset = editor.getCaretModel().getOffset();
            // After the commit, the doc comment at the caret is found again and the element after
            // it is passed to the helper for a stub. A missing comment passes null.
            PhpDocComment docComment = (PhpDocComment)PsiTreeUtil.findElementOfClassAtOffset(file, offset, PhpDocComment.class, false);
            PhpPsiElement target = docComment != null ? docComment.getNextPsiSibling() : null;
            final String varDoc = PhpCodeUtil.getVarDocComment(target, project);

            if (varDoc != null) {
              EditorModificationUtil.insertStringAtCaret(editor, varDoc);
            }
          }
          else {
            // STOP keeps other handlers from acting on this space inside an already complete doc
            // comment.
            return Result.STOP;
          }
        }
        break;

      case ':':
        offset = editor.getCaretModel().getOffset();
        // The commit makes findElementAt see the typed ':' in the tree.
        PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());

        PsiElement currElement = file.findElementAt(offset);
        if (currElement != null) {
          currElement = currElement.getParent();

          // When the parent is a `case` node, its line is reindented so the label aligns with the
          // switch body.
          if (currElement != null && currElement.getNode().getElementType() == PhpElementTypes.CASE) {
            CodeStyleManager.getInstance(project).adjustLineIndent(file, currElement.getTextOffset());
          }
        }
        return Result.CONTINUE;

      case '{':
        // '{' is left to the platform's default handling.
        return Result.DEFAULT;
    }
    return Result.CONTINUE;
  }

  /**
   * Returns false on an error element, ignored doc text or a child without a node. Returns true only
   * on reaching the closing token, and false when the children run out first.
   */
  private static boolean isCompleteDocComment(PhpDocComment docComment) {
    for (PsiElement child = docComment.getFirstChild(); child != null; child = child.getNextSibling()) {
      final ASTNode childNode = child.getNode();

      if (childNode == null) {
        return false;
      }
      else {
        final IElementType elementType = childNode.getElementType();

        if (child instanceof PsiErrorElement || elementType == PhpDocTokenTypes.DOC_IGNORED) {
          return false;
        }

        if (elementType == PhpDocTokenTypes.DOC_COMMENT_END) {
          return true;
        }
      }
    }
    return false;
  }
}
