package com.jetbrains.php.lang.editor.enterHandlers;

import com.intellij.CommonBundle;
import com.intellij.application.options.CodeStyle;
import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegate;
import com.intellij.codeInsight.hint.HintManager;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocCommentGenerator;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles the enter key pressed inside a phpdoc comment. Right after the comment start, closes the block and inserts
 * a generated phpdoc for the corresponding element; otherwise continues the existing comment on a new line.
 */
public class PhpDocEnterHandler extends PhpEnterHandlerBase {

  @Override
  public boolean beforeEnter(@NotNull PsiFile file,
                             @NotNull Editor editor,
                             @NotNull DataContext dataContext,
                             @NotNull Project project,
                             @NotNull Document document,
                             int lineNumber,
                             int offset,
                             @NotNull PsiElement elementAt) {
    PhpDocComment docComment = PsiTreeUtil.findElementOfClassAtOffset(file, offset - 1, PhpDocComment.class, false);
    // The inserter starts counting at the caret's line, and each insertLine advances it; later
    // steps use that count to find the end of the new line.
    CommentInserter commentInserter = new CommentInserter(project, document, editor, lineNumber);

    boolean atStartOfComment;
    if (docComment != null) {
      ASTNode nodeAt = elementAt.getNode();

      if (PhpDocTokenTypes.DOC_COMMENT_END.equals(nodeAt.getElementType()) && elementAt.getTextRange().getEndOffset() == offset) {
        return false;
      }

      PsiElement elementAtParent = elementAt.getParent();
      if (docComment == elementAtParent) { // Between doc comment start and end tokens
        // Starting a doc comment
        if (DOC_COMMENT_START == nodeAt.getElementType()) {
          atStartOfComment = true;
        }
        else {
          PsiElement prev = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(elementAt, true);
          if (prev != null && DOC_COMMENT_START == prev.getNode().getElementType()) {
            atStartOfComment = true;
          }
          else {
            atStartOfComment = false;
          }
        }
        boolean autoCompleted = false;
        if (atStartOfComment) {
          PsiElement next = PhpPsiUtil.getNextSiblingIgnoreWhitespace(elementAt, true);
          IElementType nextType = PsiUtilCore.getElementType(next);
          if (next == null || nextType == PhpDocTokenTypes.DOC_IGNORED || next instanceof PsiErrorElement) {
            EditorModificationUtil.insertStringAtCaret(editor, "\n */");
            indentLine(project, document, lineNumber + 1);

            PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());

            docComment = PsiTreeUtil.findElementOfClassAtOffset(file, offset - 1, PhpDocComment.class, false);
            editor.getCaretModel().moveToOffset(offset);
            autoCompleted = true;
          }
        }

        // Generation runs only when this handler closed the block itself; an already closed
        // comment falls through to the continuation path below.
        if (atStartOfComment && autoCompleted && docComment != null) {
          PhpPsiElement target = docComment.getNextPsiSibling();

          PsiElement parent = docComment.getParent();
          // Inside a namespace, the code after the comment sits in a group statement, so its first
          // child becomes the target.
          if (PhpPsiUtil.isOfType(parent, PhpStubElementTypes.NAMESPACE) &&
              PhpPsiUtil.isOfType(target, PhpElementTypes.ANY_GROUP_STATEMENT)) {
            target = target.getFirstPsiChild();
          }
          // For a statement that assigns a closure, such as $f = function () {}, the target
          // becomes the Function inside the closure, taken as the first child of the assignment's
          // last child.
          if (target instanceof Statement) {
            PsiElement child = target.getFirstPsiChild();
            if (child instanceof AssignmentExpression) {
              child = child.getLastChild();
              if (PhpPsiUtil.isOfType(child, PhpElementTypes.CLOSURE)) {
                child = child.getFirstChild();
                if (child instanceof Function) {
                  target = (Function)child;
                }
              }
            }
          }
          insertDocComment(file, docComment, target, commentInserter);
          // True tells the caller that Enter was fully handled here.
          return true;
        }
      }
      
      // Inside an attribute list, except on its closing parenthesis token, the new line gets extra
      // indentation instead of the plain continuation.
      if (elementAtParent != null && elementAtParent.getNode().getElementType() == 
        PhpDocElementTypes.phpDocAttributeList && nodeAt.getElementType() != PhpDocTokenTypes.DOC_RPAREN) {
        adjustWithinAttributeList(editor, project, document, lineNumber, offset, elementAt);
        return true;
      }

      // Extending existing phpdoc comment
      int lineStart = document.getLineStartOffset(lineNumber);
      int lineEnd = document.getLineEndOffset(lineNumber);
      // Text from the caret to the line end; it is carried onto the new line by the insertion.
      String restString = editor.getDocument().getCharsSequence().subSequence(offset, lineEnd).toString();

      if (restString.startsWith("*") || restString.startsWith("/")) return false;

      // The prefix avoids doubled spaces: rest " foo" gets "*" and rest "foo" gets "* ", both
      // ending up as " * foo" after the extra space and indentation.
      commentInserter.insertLine("", restString.startsWith(" ") ? "*" : "* ");

      if (restString.trim().endsWith("*/")) {
        // Move the closing "*/" onto its own line
        CaretModel model = editor.getCaretModel();
        int caretOffset = model.getOffset();
        int newLineEnd = document.getLineEndOffset(commentInserter.getCurrentLine());
        model.moveToOffset(newLineEnd - (restString.length() - restString.lastIndexOf("*/")));
        commentInserter.insertLine("", "");
        // Caret goes back to the start of the carried-over text.
        model.moveToOffset(caretOffset);
      }

      // Commit before reformatting or looking up elements, both of which read the PSI.
      commentInserter.commitChanges();

      CodeStyleSettings codeStyleSettings = CodeStyle.getSettings(file);
      PhpCodeStyleSettings phpCodeStyleSettings = codeStyleSettings.getCustomSettings(PhpCodeStyleSettings.class);
      // With aligned doc comments, carried-over text is reformatted from the original line start
      // to the new line end; with the caret at the line end, the caret is padded so it lines up
      // with the tag value instead.
      if (phpCodeStyleSettings.ALIGN_PHPDOC_COMMENTS) {
        if (offset < lineEnd) {
          commentInserter.commitChanges();
          int newLineEnd = document.getLineEndOffset(commentInserter.getCurrentLine());
          CodeStyleManager.getInstance(project).reformatText(file, lineStart, newLineEnd);
        }
        else {
          alignCaretWithComment(file, editor, offset);
        }
      }

      // When text was carried over, the caret skips its leading blanks to the first visible
      // character.
      if (offset < lineEnd) {
        moveCaretToNonWhitespace(editor);
      }
      return true;
    }

    return false;
  }

  /**
   * If the caret is on whitespace followed by ")", that line gets no extra indent; otherwise the
   * new line carries "* " plus INDENT_SIZE spaces. When the whitespace already holds a newline,
   * the text goes onto the current line and a further "\n* " line follows it, so ")" keeps its own
   * line. Both affected lines are reindented after a commit.
   */
  private static void adjustWithinAttributeList(@NotNull Editor editor, @NotNull Project project, @NotNull Document document,
                                                int lineNumber, int offset, @NotNull PsiElement elementAt) {
    boolean isParenthesisLine = false;
    boolean isNewLineBeforeParenthesis = false;
    if (elementAt instanceof PsiWhiteSpace) {
      PsiElement next = elementAt.getNextSibling();
      if (next != null && ((next.getNode().getElementType() == PhpDocTokenTypes.DOC_IGNORED && next.textMatches(")") ||
        next.getNode().getElementType() == PhpDocTokenTypes.DOC_RPAREN))) {
        isParenthesisLine = true;
        isNewLineBeforeParenthesis = elementAt.textContains('\n');
      }
    }

    CommonCodeStyleSettings.IndentOptions indentOptions =
      CodeStyleSettingsManager.getSettings(project).getCommonSettings(PhpLanguage.INSTANCE).getIndentOptions();
    assert indentOptions != null;
    // With an INDENT_SIZE of 4, this gives "*     " normally, and just "* " when the caret is
    // directly before ")" with no newline between.
    String indentString = "* " + ((isParenthesisLine && !isNewLineBeforeParenthesis) ? "" : StringUtil.repeatSymbol(' ', indentOptions.INDENT_SIZE));
    
    int lineStart = document.getLineStartOffset(lineNumber);
    // Without a newline in the whitespace, the text starts with "\n" so it opens the next line,
    // and that line is the one to reindent.
    if (!isNewLineBeforeParenthesis) {
      indentString = "\n" + indentString;
      lineStart = document.getLineStartOffset(lineNumber + 1);
    }
    document.insertString(offset, indentString);
    if (isNewLineBeforeParenthesis) {
      document.insertString(offset + indentString.length(), "\n* ");
    }
    editor.getCaretModel().moveToOffset(offset + indentString.length());
    // Start of the line after the caret's original line; it is reindented along with lineStart.
    int nextLineOffset = document.getLineStartOffset(lineNumber + 1);
    
    // Commit so the indent adjustment sees the inserted text.
    PsiDocumentManager.getInstance(project).commitDocument(document);
    
    CodeStyleManager.getInstance(project).adjustLineIndent(document, lineStart);
    CodeStyleManager.getInstance(project).adjustLineIndent(document, nextLineOffset);
  }

  @Override
  public EnterHandlerDelegate.Result getNextAction() {
    // Stop means no further Enter handlers run after this one.
    return EnterHandlerDelegate.Result.Stop;
  }

  /**
   * With no target, or while indexes are unavailable, only a single "* " line is added and
   * indented. Otherwise the generated comment's inner lines are inserted raw, the whole range is
   * reformatted once, and the caret is placed on a marker or after a trailing bare asterisk.
   */
  private static void insertDocComment(@NotNull PsiFile file,
                                       @NotNull PhpDocComment docComment,
                                       PsiElement target,
                                       CommentInserter commentInserter) {

    Project project = commentInserter.getProject();
    Editor editor = commentInserter.getEditor();
    if (target != null && isDocCommentGenerationAvailable(project, editor)) {
      // The range marker follows the comment as lines are inserted inside it, so its bounds stay
      // valid for formatting and caret placement.
      RangeMarker originalRange = editor.getDocument().createRangeMarker(docComment.getTextRange());
      PhpDocComment newDocComment = PhpDocCommentGenerator.constructDocComment(project, target, true);
      assert newDocComment != null;
      String docText = getDocCommentContent(newDocComment);
      String[] lines = docText.split("\n");
      boolean isLastLineEmpty = false;
      for (String line : lines) {
        // Only the last iteration's value remains, telling whether the final generated line is a
        // bare "*".
        isLastLineEmpty = "*".equals(line.trim());
        commentInserter.insertLine("", line, false, false, "");
      }

      commentInserter.commitChanges();
      formatAddedComment(project, file, originalRange.getStartOffset(), originalRange.getEndOffset());
      if (!PhpDocCommentGenerator.tryMoveCaretOnMarker(editor, new TextRange(originalRange.getStartOffset(), originalRange.getEndOffset()))) {
        // When no marker was found, a bare final asterisk or a class field gets one space after it
        // so typing starts past "* ".
        if (isLastLineEmpty || PhpPsiUtil.isOfType(target, PhpElementTypes.CLASS_FIELDS)) {
          int currOffset = editor.getCaretModel().getOffset();
          editor.getDocument().insertString(currOffset, " ");
          editor.getCaretModel().moveToOffset(currOffset + 1);
        }
      }
      // Releases the marker once its offsets are no longer needed.
      originalRange.dispose();
    }
    else {
      commentInserter.insertLine("", " ", false, true, "*");
      commentInserter.commitChanges();
    }
  }

  /**
   * In dumb mode generation is refused and false is returned. The message is shown later on the UI
   * thread: as a dialog when the editor component has no root pane, otherwise as an error hint.
   */
  private static boolean isDocCommentGenerationAvailable(@NotNull final Project project, @NotNull final Editor editor) {
    if (DumbService.getInstance(project).isDumb()) {
      String message = PhpBundle.message("actions.generate.php.doc.is.not.available");
      ApplicationManager.getApplication().invokeLater(() -> {
        if (editor.getComponent().getRootPane() == null) {
          Messages.showMessageDialog(project, message, CommonBundle.getErrorTitle(), Messages.getErrorIcon());
        } else {
          HintManager.getInstance().showErrorHint(editor, message);
        }
      });

      return false;
    }

    return true;
  }

  @NotNull
  private static String getDocCommentContent(@NotNull PhpDocComment docComment) {
    StringBuilder docText = new StringBuilder();
    for (PsiElement child = docComment.getFirstChild(); child != null; child = child.getNextSibling()) {
      IElementType childType = child.getNode().getElementType();
      if (childType != PhpDocTokenTypes.DOC_COMMENT_START && childType != PhpDocTokenTypes.DOC_COMMENT_END) {
        docText.append(child.getText());
      }
    }

    return docText.toString().trim();
  }

  /**
   * Reformats with PHPDOC_KEEP_BLANK_LINES forced on, so blank lines in the generated comment
   * survive, then writes the previous value back into the settings object.
   */
  private static void formatAddedComment(Project project, PsiFile file, int startOffset, int endOffset) {
    CodeStyleSettings codeStyleSettings = CodeStyle.getSettings(file);
    PhpCodeStyleSettings phpCodeStyleSettings = codeStyleSettings.getCustomSettings(PhpCodeStyleSettings.class);
    boolean keepBlankLines = phpCodeStyleSettings.PHPDOC_KEEP_BLANK_LINES;
    phpCodeStyleSettings.PHPDOC_KEEP_BLANK_LINES = true;
    CodeStyleManager.getInstance(project).reformatRange(file, startOffset, endOffset, true);
    phpCodeStyleSettings.PHPDOC_KEEP_BLANK_LINES = keepBlankLines;
  }

  private static void alignCaretWithComment(PsiFile file, Editor editor, int offset) {
    PsiElement element = file.findElementAt(offset);
    assert element != null : "Can't find an element at " + offset;
    ASTNode valueNode = getPhpDocValueNode(element.getNode());
    if (valueNode != null) {
      int caretAdvance = 0;
      for (ASTNode prev = valueNode.getTreePrev(); prev != null; prev = prev.getTreePrev()) {
        if (prev.getElementType() == PhpDocTokenTypes.DOC_LEADING_ASTERISK || prev.getPsi() instanceof PsiWhiteSpace && prev.textContains('\n')) {
          break;
        }
        caretAdvance += prev.getTextLength();
      }
      if (caretAdvance > 0) {
        EditorModificationUtil.insertStringAtCaret(editor, StringUtil.repeat(" ", caretAdvance));
      }
    }
  }

  @Nullable
  private static ASTNode getPhpDocValueNode(@NotNull ASTNode docNode) {
    ASTNode currNode = docNode, nextParent;
    while (currNode != null) {
      nextParent = currNode.getTreeParent();
      if (nextParent != null && nextParent.getPsi() instanceof PhpDocComment) {
        break;
      }
      currNode = nextParent;
    }
    assert currNode != null : "The specified node " + docNode.getTextRange() + " is not within PhpDoc";

    while (currNode != null) {
      if (PhpDocUtil.isSimpleTag(currNode.getPsi())) {
        currNode = currNode.getLastChildNode();
        if (currNode != null && currNode.getElementType() == PhpDocElementTypes.phpDocTagValue) {
          return currNode;
        }
        return null;
      }
      currNode = currNode.getTreePrev();
    }
    return null;
  }

  /**
   * Moves the caret right past spaces and tabs to the first other character on its line; if the
   * rest of the line is blank, the caret stays put.
   */
  private static void moveCaretToNonWhitespace(Editor editor) {
    Document document = editor.getDocument();
    int caretOffset = editor.getCaretModel().getOffset();
    int lineEnd = editor.getDocument().getLineEndOffset(document.getLineNumber(caretOffset));
    CharSequence stringAfter = document.getCharsSequence().subSequence(caretOffset, lineEnd);
    for (int pos = 0; pos < stringAfter.length(); ++pos) {
      char ch = stringAfter.charAt(pos);
      if (ch != ' ' && ch != '\t') {
        editor.getCaretModel().moveCaretRelatively(pos, 0, false, false, false);
        break;
      }
    }
  }
}
