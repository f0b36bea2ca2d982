package com.jetbrains.php.lang;

import com.intellij.codeInsight.editorActions.TypedHandlerDelegate;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.NotNull;

public class PhpTypedHandler extends TypedHandlerDelegate {

  /**
   * Set only by charTyped after it inserts '>' behind "$this-"; cleared by the next
   * beforeCharTyped call, whatever character is typed.
   */
  private boolean myShouldEatNextArrow;

  @Override
  public Result beforeCharTyped(char c, Project project, Editor editor, PsiFile file, FileType fileType) {
    final CaretModel caret = editor.getCaretModel();
    final int offset = caret.getOffset();
    // A '>' typed straight after the automatic one is dropped; any other character just clears the
    // flag below.
    if (myShouldEatNextArrow) {
      if (c == '>') {
        myShouldEatNextArrow = false;
        return Result.STOP;
      }
    }
    myShouldEatNextArrow = false;

    if (c == ')') {
      PsiElement elementAt = file.findElementAt(offset);
      if (elementAt != null) {
        if (PhpTokenTypes.CAST_OPERATORS.contains(elementAt.getNode().getElementType())) {
          // The caret sits just before the last character of the cast token. For "(int)" spanning
          // 10 to 15, caret 14 is before its ')', so typing ')' only moves the caret to 15.
          if (elementAt.getTextRange().getEndOffset() - 1 == offset) {
            caret.moveToOffset(offset + 1);
            return Result.STOP;
          }
        }
      }
    }

    return super.beforeCharTyped(c, project, editor, file, fileType);
  }

  /**
   * Runs before the typed character is in the document, so offset - 1 is the character before the
   * caret.
   */
  public Result checkAutoPopup(char charTyped, Project project, final Editor editor, final PsiFile psiFile) {
    if (!(psiFile instanceof PhpFile)) return Result.CONTINUE;

    if (charTyped == '$') {
      PhpCompletionUtil.showCompletion(editor);
    } else if (charTyped == '>') {
      int offset = editor.getCaretModel().getOffset();
      if (offset < 1) return Result.CONTINUE;
      if (editor.getDocument().getCharsSequence().charAt(offset - 1) == '-') PhpCompletionUtil.showCompletion(editor);
    } else if (charTyped == ':') {
      int offset = editor.getCaretModel().getOffset();
      if (offset < 1) return Result.CONTINUE;
      if (editor.getDocument().getCharsSequence().charAt(offset - 1) == ':') PhpCompletionUtil.showCompletion(editor);
    } else if (charTyped == ' ') {
      int offset = editor.getCaretModel().getOffset();
      // At least four characters are needed: three for "new" and one before it, which must not
      // start an identifier, so "renew " opens nothing.
      if (offset <= 3) return Result.CONTINUE;

      if ("new".equals(editor.getDocument().getCharsSequence().subSequence(offset - 3, offset).toString()) &&
          ! Character.isJavaIdentifierStart(editor.getDocument().getCharsSequence().charAt(offset - 4))) {
        PhpCompletionUtil.showCompletion(editor);
      }
    } else if (charTyped == '(') {
      return Result.CONTINUE;
    }

    return Result.CONTINUE;
  }

  @Override
  public Result charTyped(char c, Project project, @NotNull Editor editor, @NotNull PsiFile file) {
    if (!(file instanceof PhpFile)) return Result.CONTINUE;

    // The typed character is already inserted, so the caret sits just after it.
    int offset = editor.getCaretModel().getOffset();

    switch (c) {
      case '-': {
        if (offset <= 6) break;
        // The six characters before the caret include the '-' just typed. There is no break after
        // this block, so control goes on into the ' ' case.
        if ("$this-".equals(editor.getDocument().getCharsSequence().subSequence(offset - 6, offset).toString())) {
          EditorModificationUtil.insertStringAtCaret(editor, ">");
          myShouldEatNextArrow = true;
          PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
          PhpCompletionUtil.showCompletion(editor);
        }
      }
      case ' ': {
        if (offset <= 4) break;
        if ("/** ".equals(editor.getDocument().getCharsSequence().subSequence(offset - 4, offset).toString())) {

          // A doc comment that already reaches its closing token is left unchanged.
          PhpDocComment docComment = PsiTreeUtil.findElementOfClassAtOffset(file, offset, PhpDocComment.class, false);
          if (docComment != null && isCompleteDocComment(docComment)) {
            return Result.STOP;
          }

          PsiComment psiComment = PsiTreeUtil.findElementOfClassAtOffset(file, offset, PsiComment.class, false);
          if (psiComment == null || psiComment.getTokenType() != PhpTokenTypes.C_STYLE_COMMENT) {
            EditorModificationUtil.insertStringAtCaret(editor, " */");
            editor.getCaretModel().moveCaretRelatively(-3, 0, false, false, false);
            PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
          }

          // The caret may have moved, so the comment is looked up again. Its next PSI sibling is
          // the code the type tag describes.
          offset = editor.getCaretModel().getOffset();
          docComment = PsiTreeUtil.findElementOfClassAtOffset(file, offset, PhpDocComment.class, false);
          PhpPsiElement element = docComment != null ? docComment.getNextPsiSibling() : null;

          String typeTag = PhpCodeUtil.getTypeTag(project);
          String token = PhpCodeUtil.getVarDocComment(element, project, typeTag);
          if (token != null) {
            EditorModificationUtil.insertStringAtCaret(editor, token);
            // By default the caret moves one past the tag's length, so with a four-character tag
            // it ends five characters after where the token was inserted.
            int diff = typeTag.length() + 1;

            if (element instanceof ForeachStatement && token.startsWith("\n")) {
              diff = 8;
            }

            // Statements get the caret moved into the token; other elements get a trailing space
            // after it, with the caret left at the end.
            if (element instanceof Statement) {
              editor.getCaretModel().moveToOffset(offset + diff);
            } else {
              EditorModificationUtil.insertStringAtCaret(editor, " ");
            }

            if (element instanceof ForeachStatement) {
              PsiDocumentManager manager = PsiDocumentManager.getInstance(project);
              manager.commitDocument(editor.getDocument());
              // The comment text is committed first so the range from the caret to the foreach can
              // be reformatted; nothing is reformatted if the caret is not before the foreach.
              if (offset < element.getTextOffset()) {
                CodeStyleManager.getInstance(project).reformatRange(file, offset, element.getTextOffset());
              }
            }
          }
        }
      }
      break;
      case '{':
        return Result.DEFAULT;

      case ':':
        PsiDocumentManager manager = PsiDocumentManager.getInstance(project);
        manager.commitDocument(editor.getDocument());

        // The document is committed first so the tree includes the ':'. The token before the caret
        // has a case or default label as its parent when a label was just finished, and only that
        // line is re-indented.
        PsiElement currElement = file.findElementAt(offset - 1);
        if (currElement != null) {
          currElement = currElement.getParent();
          IElementType type = PsiUtilCore.getElementType(currElement);
          if (currElement != null && (type == PhpElementTypes.CASE || type == PhpElementTypes.CASE_DEFAULT)) {
            CodeStyleManager.getInstance(project).adjustLineIndent(file, currElement.getTextOffset());
          }
        }

        return Result.CONTINUE;

      case ';':
        autoIndentBreak(project, editor, file, offset);
        return Result.CONTINUE;

      case '@':
        // Only the line holding the '@' is touched, and only when the element at the caret is
        // directly inside a doc comment.
        if (isInDocComment(project, editor, file, offset)) {
          stripExtraSpaces(editor, offset);
        }
        return Result.CONTINUE;
    }

    return Result.CONTINUE;
  }

  /**
   * Does nothing when the setting to indent break under case is on. Otherwise a break just closed
   * by ';' inside a case, optionally wrapped in a group statement, has its line re-indented.
   */
  private static void autoIndentBreak(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file, int offset) {
    CommonCodeStyleSettings settings = CodeStyleSettingsManager.getSettings(project).getCommonSettings(PhpLanguage.INSTANCE);
    if (!settings.INDENT_BREAK_FROM_CASE) {
      PsiDocumentManager manager = PsiDocumentManager.getInstance(project);
      manager.commitDocument(editor.getDocument());

      PsiElement currElement = file.findElementAt(offset-1);
      if (currElement != null) {
        currElement = currElement.getParent();
        if (PhpPsiUtil.isOfType(currElement, PhpElementTypes.BREAK)) {
          PsiElement parent = currElement.getParent();
          if (parent instanceof GroupStatement) {
            parent = parent.getParent();
          }
          if (PhpPsiUtil.isOfType(parent, PhpElementTypes.CASE)) {
            CodeStyleManager.getInstance(project).adjustLineIndent(file, currElement.getTextOffset());
          }
        }
      }
    }
  }

  /**
   * False on an error element, an ignored token, a missing AST node, or when the children run
   * out without the closing token; true on reaching the closing token.
   */
  private static boolean isCompleteDocComment(PhpDocComment docComment) {
    // Only direct children of the comment are scanned, in document order; the first error, ignored
    // token or closing token decides the result.
    PsiElement current = docComment.getFirstChild();
    while (current != null) {
      ASTNode currentNode = current.getNode();
      if (currentNode == null) {
        return false;
      }
      IElementType currentElementType = currentNode.getElementType();
      if (current instanceof PsiErrorElement || currentElementType == PhpDocTokenTypes.DOC_IGNORED) {
        return false;
      }
      if (currentElementType == PhpDocTokenTypes.DOC_COMMENT_END) {
        return true;
      }
      current = current.getNextSibling();
    }
    return false;
  }

  private static void stripExtraSpaces(Editor editor, int atOffset) {
    Document document = editor.getDocument();
    int line = document.getLineNumber(atOffset);
    int startOffset = document.getLineStartOffset(line);
    int endOffset = document.getLineEndOffset(line);
    TextRange lineRange = new TextRange(startOffset, endOffset);
    String text = document.getText(lineRange);
    // The last character of the line, normally the '@' just typed, is cut before checking whether
    // only a star remains.
    text = text.substring(0, text.length() - 1);
    if ("*".equals(text.trim())) {
      int idx = text.indexOf('*');
      // Spaces between the star and '@' collapse to one, so "   *    @" becomes "   * @"; the
      // indentation before the star is kept.
      text = text.substring(0, idx + 1) + " @";
      document.replaceString(startOffset, endOffset, text);
    }
  }

  private static boolean isInDocComment(Project project, Editor editor, PsiFile file, int offset) {
    PsiDocumentManager manager = PsiDocumentManager.getInstance(project);
    // The document is committed before the lookup so the tree includes the '@' just typed.
    manager.commitDocument(editor.getDocument());
    PsiElement lastElement = file.findElementAt(offset);
    if (lastElement != null) {
      PsiElement parent = lastElement.getParent();
      return parent instanceof PhpDocComment;
    }
    return false;
  }
}
