/*
 * Adjusts PHP editing around typed characters. beforeCharTyped can swallow a keystroke or step
 * over a cast's closing parenthesis. checkAutoPopup opens completion after variable,
 * member-access, static-access and "new " prefixes. charTyped runs after the character is in the
 * document: it completes "$this->", closes and fills a new doc comment, re-indents case and break
 * lines, and tidies spaces before a doc tag. Those after-insertion paths commit the document
 * before looking up PSI elements, so the tree reflects the text just typed; checkAutoPopup and
 * charTyped ignore files that are not a PhpFile.
 */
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

  @NotNull
  public Result beforeCharTyped(final char c, @NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file, @NotNull FileType fileType) {
    final CaretModel caret = editor.getCaretModel();
    final int offset = caret.getOffset();

    //we have to register "->" by handling two symbols.
    if (c == '>' && offset > 0 ) {
      // The element just before the caret is checked; if it already lexes as an ARROW token,
      // returning STOP ends handling of this '>' keystroke here.
      PsiElement element = file.findElementAt(offset - 1);
      if (PhpPsiUtil.isOfType(element, PhpTokenTypes.ARROW)) {
        return Result.STOP;
      }
     }

    if (c == ')') {
      PsiElement element = file.findElementAt(offset);
      // The lookup is at the caret itself, so the token under the caret must be a whole cast
      // operator such as "(int)".
      if (element != null && PhpTokenTypes.CAST_OPERATORS.contains(element.getNode().getElementType())) {
        TextRange textRange = element.getTextRange();
        int endOffset = textRange.getEndOffset();
        // Overtypes the cast's own closing parenthesis: for a cast spanning offsets 10 to 15 with
        // the caret at 14, 15 - 1 == 14, so the caret moves to 15 and STOP keeps a second ')' from
        // being inserted.
        if (endOffset - 1 == offset) {
          caret.moveToOffset(offset + 1);
          return Result.STOP;
        }
      }
    }
    return super.beforeCharTyped(c, project, editor, file, fileType);
  }

  @NotNull
  public Result checkAutoPopup(final char c, @NotNull Project project, @NotNull Editor editor, @NotNull PsiFile psiFile) {
    if (!(psiFile instanceof PhpFile)) return Result.CONTINUE;

    if (c == '$') {
      PhpCompletionUtil.showCompletion(editor);
    } else if (c == '>') {
      int offset = editor.getCaretModel().getOffset();
      CharSequence text = editor.getDocument().getCharsSequence();

      // Opens completion when '-' sits one or two characters before the caret, which covers member
      // access "->" whether or not the '>' has been placed yet.
      if (offset >= 1 && text.charAt(offset - 1) == '-' ||  offset >= 2 && text.charAt(offset - 2) == '-') {
        PhpCompletionUtil.showCompletion(editor);
      }
    } else if (c == ':') {
      int offset = editor.getCaretModel().getOffset();
      if (offset >= 1 && editor.getDocument().getCharsSequence().charAt(offset - 1) == ':') {
        PhpCompletionUtil.showCompletion(editor);
      }
    }
    else if (c == ' ') {
      int offset = editor.getCaretModel().getOffset();
      // Needs offset > 3 so charAt(offset - 4) is valid; "= new" passes because the space before
      // "new" can't start an identifier, while "renew" fails on the 'e'.
      if (offset > 3 && "new".equals(editor.getDocument().getCharsSequence().subSequence(offset - 3, offset).toString())
          && !Character.isJavaIdentifierStart(editor.getDocument().getCharsSequence().charAt(offset - 4))) {
        PhpCompletionUtil.showCompletion(editor);
      }
    } else if (c == '(') {
      return Result.CONTINUE;
    }
    return Result.CONTINUE;
  }

  @NotNull
  public com.intellij.codeInsight.editorActions.TypedHandlerDelegate.Result charTyped(final char c, @NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
    if( !(file instanceof PhpFile) ) return Result.CONTINUE;

    int offset = editor.getCaretModel().getOffset();

    switch (c){
    case '-':
      // The '-' is already inserted, so the last six characters before the caret are compared;
      // after "$this-" the '>' is added and the commit lets completion see the member-access
      // expression.
      if (offset > 6 && "$this-".equals(editor.getDocument().getCharsSequence().subSequence(offset - 6, offset).toString())) {
        EditorModificationUtil.insertStringAtCaret(editor, ">");
        PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
        PhpCompletionUtil.showCompletion(editor);
      }
    case ' ':
      if (offset > 4 && "/** ".equals(editor.getDocument().getCharsSequence().subSequence(offset - 4, offset).toString())) {
        // Block is already closed, no need to insert the closing tag and do re-formatting
        PhpDocComment completeDocComment = PsiTreeUtil.findElementOfClassAtOffset(file, offset, PhpDocComment.class, false);
        if (completeDocComment != null && isCompleteDocComment(completeDocComment)) {
          return Result.STOP;
        }

        PsiComment comment = PsiTreeUtil.findElementOfClassAtOffset(file, offset, PsiComment.class, false);
        if (comment == null || comment.getTokenType() != PhpTokenTypes.C_STYLE_COMMENT) {
          EditorModificationUtil.insertStringAtCaret(editor, " */");
          editor.getCaretModel().moveCaretRelatively(-3, 0, false, false, false);
          PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
        }
        // The offset is read again because the inserted closer and the commit may have changed the
        // tree around the caret.
        offset = editor.getCaretModel().getOffset();
        PhpDocComment phpDocComment = PsiTreeUtil.findElementOfClassAtOffset(file, offset, PhpDocComment.class, false);
        // The PSI sibling after the doc comment is the statement whose @var text is generated.
        final PhpPsiElement statement = phpDocComment != null ? phpDocComment.getNextPsiSibling() : null;

        String var = "@var";
        final String varDoc = PhpCodeUtil.getVarDocComment(statement, project, var);
        if (varDoc != null) {
          EditorModificationUtil.insertStringAtCaret(editor, varDoc);

          // Default caret advance is "@var".length() + 1 = 5, which places the caret just past
          // "@var ".
          int issetOffset = var.length() + 1;

          if (statement instanceof ForeachStatement && varDoc.startsWith("\n")) {
            issetOffset = 8; // length of "\n * var "
          }

          // For statements the caret jumps into the inserted text; for anything else a single
          // space is appended after it instead.
          if (statement instanceof Statement) {
            editor.getCaretModel().moveToOffset(offset + issetOffset);
          } else {
            EditorModificationUtil.insertStringAtCaret(editor, " ");
          }

          // A foreach doc comment can gain a leading newline, so the document is committed and the
          // span from the comment to the loop is reformatted to line up the new lines.
          if (statement instanceof ForeachStatement) {
            PsiDocumentManager manager = PsiDocumentManager.getInstance(project);
            manager.commitDocument(editor.getDocument());
            // The reformat only runs when the caret still precedes the foreach; otherwise the
            // range would be empty or reversed.
            if (offset < statement.getTextOffset()) {
              CodeStyleManager.getInstance(project).reformatRange(file, offset, statement.getTextOffset());
            }
          }
        }
      }
      break;
    case ';':
      autoIndentBreak(project, editor, file, offset);
      break;

    case ':':
      PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());

      // The token before the caret is the typed ':', and its parent is the case or default label
      // it ends.
      PsiElement element = file.findElementAt(offset - 1);
      if (element != null) {
        element = element.getParent();

        IElementType elementType = PsiUtilCore.getElementType(element);
        // Re-indents the label line once its colon is typed, since only then does the parser
        // produce the CASE or CASE_DEFAULT node.
        if (element != null && (elementType == PhpElementTypes.CASE || elementType == PhpElementTypes.CASE_DEFAULT)) {
          CodeStyleManager.getInstance(project).adjustLineIndent(file, element.getTextOffset());
        }
      }
        break;
      case '@':
        if (isInDocComment(project, editor, file, offset)) {
           stripExtraSpaces(editor, offset);
        }
      break;
      case '{':
      // DEFAULT hands '{' back to the platform's standard handling rather than CONTINUE.
      return Result.DEFAULT;
    }

    return Result.CONTINUE;
  }

  private static void autoIndentBreak(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file, int offset) {
    // When this setting is on, break keeps the indentation already chosen and nothing is adjusted
    // here.
    final boolean indentBreak = CodeStyleSettingsManager.getSettings(project).getCommonSettings(
      PhpLanguage.INSTANCE).INDENT_BREAK_FROM_CASE;

    if (!indentBreak) { //configuration property to identify relative alignment of cases and break
      PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());

      // The character at offset - 1 is the ';' just typed, whose parent is the statement it ends.
      PsiElement element = file.findElementAt(offset - 1);
      if (element != null) {
        element = element.getParent(); // BREAK

        if (PhpPsiUtil.isOfType(element, PhpElementTypes.BREAK)) {
          PsiElement parent = element.getParent(); // BREAK's parent maybe GROUP_STATEMENT or CASE statement
          if (parent instanceof GroupStatement) {
            parent = parent.getParent();
          }

          // Only a break directly under a case, possibly through one group statement, is
          // re-indented; a break in a loop body is left alone.
          if (PhpPsiUtil.isOfType(parent, PhpElementTypes.CASE)) {
            CodeStyleManager.getInstance(project).adjustLineIndent(file, element.getTextOffset());
          }
        }
      }
    }
  }

  /**
   * Scans children up to the first DOC_COMMENT_END. Returns false on a child without a node, an
   * error element or DOC_IGNORED, or if the children run out before DOC_COMMENT_END; returns true on
   * reaching DOC_COMMENT_END.
   */
  private static boolean isCompleteDocComment(PhpDocComment docComment) {
    for (PsiElement child = docComment.getFirstChild(); child != null; child = child.getNextSibling()) {
      final ASTNode childNode = child.getNode();
      if (childNode == null) return false;

      final IElementType elementType = childNode.getElementType();
      if (child instanceof PsiErrorElement || elementType == PhpDocTokenTypes.DOC_IGNORED) return false;
      if (elementType == PhpDocTokenTypes.DOC_COMMENT_END) return true;
    }
    return false;
  }

  private static void stripExtraSpaces(Editor editor, int atOffset) {
    Document document = editor.getDocument();
    int line = document.getLineNumber(atOffset);
    int lineStart = document.getLineStartOffset(line);
    int lineEnd = document.getLineEndOffset(line);
    String text = document.getText(new TextRange(lineStart, lineEnd));
    // Drops the final character of the caret's line, the typed '@' when it ends the line, so the
    // remainder can be tested.
    text = text.substring(0, text.length() - 1);
    // Applies only when the line held nothing but a doc-comment star and whitespace before the
    // '@'.
    if ("*".equals(text.trim())) {
      int index = text.indexOf((int) '*');
      // Keeps the indentation and star and puts exactly one space before '@': "   *     @" becomes
      // "   * @".
      text = text.substring(0, index + 1) + " @";
      document.replaceString(lineStart, lineEnd, text);
    }
  }

  private static boolean isInDocComment(Project project, Editor editor, PsiFile file, int offset) {
    // Committing first makes the freshly typed character part of the PSI tree, so the element at
    // the caret belongs to the current text.
    PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());

    PsiElement element = file.findElementAt(offset);
    if (element != null) {
      PsiElement parent = element.getParent();
      return  parent instanceof PhpDocComment;
    }
    return false;
  }

}
