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
import com.intellij.openapi.editor.EditorModificationUtilEx;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.php.PhpFrontBackBundle;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.BasicPhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.BasicPhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocEnterHandler extends PhpEnterHandlerBase {

  @Override
  public boolean beforeEnter(@NotNull PsiFile file,
                             @NotNull Editor editor,
                             @NotNull DataContext dataContext,
                             @NotNull Project project,
                             @NotNull Document document,
                             int lineNumber,
                             int caret,
                             @NotNull PsiElement elementAt) {

    PhpDocComment docComment = PsiTreeUtil.findElementOfClassAtOffset(file, caret - 1, PhpDocComment.class, false);

    CommentInserter commentInserter = new CommentInserter(project, document, editor, lineNumber);
    if (docComment != null) {
      ASTNode nodeAt = elementAt.getNode();
      if (DOC_COMMENT_END.equals(nodeAt.getElementType()) && elementAt.getTextRange().getEndOffset() == caret) {
        return false;
      }

      PsiElement elementAtParent = elementAt.getParent();
      // Only elements that are direct children of the comment can be its opening delimiter or the
      // token just after it.
      if (docComment == elementAtParent) {
        boolean atStartOfComment;
        if (DOC_COMMENT_START == nodeAt.getElementType()) {
          // try to avoid requesting getPrevSiblingIgnoreWhitespace
          atStartOfComment = true;
        }
        else {
          PsiElement prev = BasicPhpPsiUtil.getPrevSiblingIgnoreWhitespace(elementAt, true);
          atStartOfComment = prev != null && DOC_COMMENT_START == prev.getNode().getElementType();
        }

        boolean autoCompleted = false;
        if (atStartOfComment) {
          //it's a beginning of doc, auto-complete the comment block
          PsiElement next = BasicPhpPsiUtil.getNextSiblingIgnoreWhitespace(elementAt, true);
          IElementType nextType = PsiUtilCore.getElementType(next);
          if (next == null || nextType == DOC_IGNORED || next instanceof PsiErrorElement) {
            EditorModificationUtilEx.insertStringAtCaret(editor, "\n */");
            indentLine(project, document, lineNumber + 1);

            //commit explicitly so the PSI reflects the inserted text
            PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());

            //doc comment structure could have been changed after insertion above, relocate
            docComment = PsiTreeUtil.findElementOfClassAtOffset(file, caret - 1, PhpDocComment.class, false);
            //since the string has been inserted into caret position, this position can change, so we return it back
            editor.getCaretModel().moveToOffset(caret);
            autoCompleted = true;
          }
        }

        // The lookup after the commit may return null; in that case the code falls through to the
        // ordinary line-continuation path below.
        if (atStartOfComment && autoCompleted && docComment != null) {
          Object nextPsiSibling = docComment.getNextPsiSibling();
          PsiElement parent = docComment.getParent();
          // Inside a braced namespace the comment is followed by the group statement, so the
          // target becomes the first element inside the braces.
          if (BasicPhpPsiUtil.isOfType(parent, PhpStubElementTypes.NAMESPACE) &&
              BasicPhpPsiUtil.isOfType((PsiElement)nextPsiSibling, PhpElementTypes.ANY_GROUP_STATEMENT)) {
            nextPsiSibling = ((PhpPsiElement)nextPsiSibling).getFirstPsiChild();
          }
          // For "$f = function () {}" the target becomes the closure's Function node, so the
          // template describes the function rather than the assignment statement.
          if (nextPsiSibling instanceof Statement) {
            PsiElement child = ((PhpPsiElement)nextPsiSibling).getFirstPsiChild();
            if (child instanceof AssignmentExpression) {
              child = child.getLastChild();
              if (BasicPhpPsiUtil.isOfType(child, PhpElementTypes.CLOSURE)) {
                child = child.getFirstChild();
                if (child instanceof Function) {
                  nextPsiSibling = child;
                }
              }
            }
          }
          insertDocComment(file, docComment, (PsiElement)nextPsiSibling, commentInserter);
          return true;
        }
      }
      // Enter inside a tag's parenthesised attribute list is handled separately, unless the caret
      // is on the closing parenthesis itself.
      if (elementAtParent != null && elementAtParent.getNode().getElementType() == PhpDocElementTypes.phpDocAttributeList &&
          nodeAt.getElementType() != DOC_RPAREN) {
        adjustWithinAttributeList(file, editor, project, document, lineNumber, caret, elementAt);
        return true;
      }

      int lineStart = document.getLineStartOffset(lineNumber);
      int lineEnd = document.getLineEndOffset(lineNumber);
      // This is the text after the caret that Enter moves onto the new line.
      String restString = editor.getDocument().getCharsSequence().subSequence(caret, lineEnd)
        .toString();

      // leave the line alone if the rest of it starts with an asterisk or a slash
      if (restString.startsWith("*") || restString.startsWith("/")) {
        return false;
      }

      // the leading asterisk gets no trailing space if the moved text already starts with one
      commentInserter.insertLine("", restString.startsWith(" ") ? "*" : "* ");

      if (restString.trim().endsWith("*/")) {
        CaretModel model = editor.getCaretModel();
        final int caretOffset = model.getOffset();
        final int newLineEnd = document.getLineEndOffset(commentInserter.getCurrentLine());
        model.moveToOffset(newLineEnd - (restString.length() - restString.lastIndexOf("*/")));
        commentInserter.insertLine("", "");
        model.moveToOffset(caretOffset);
      }
      commentInserter.commitChanges();

      final PhpCodeStyleSettings phpCodeStyleSettings = CodeStyle.getCustomSettings(file, PhpCodeStyleSettings.class);
      // With alignment on, a mid-line split reformats everything from the old line start to the
      // new line end. A split at line end only pads the caret so it lines up under the tag value.
      if (phpCodeStyleSettings.ALIGN_PHPDOC_COMMENTS) {
        if (caret < lineEnd) {
          commentInserter.commitChanges();
          int newLineEnd = document.getLineEndOffset(commentInserter.getCurrentLine());
          CodeStyleManager.getInstance(project).reformatText(file, lineStart, newLineEnd);
        }
        else {
          alignCaretWithComment(file, editor, caret);
        }
      }
      // The moved text may begin with spaces, so the caret skips past them to the first visible
      // character.
      if (caret < lineEnd) {
        moveCaretToNonWhitespace(editor);
      }
      return true;
    }

    return false;
  }

  /**
   * Breaks a line inside a PHPDoc attribute list. When ")" follows on the same line, "\n* " with
   * no extra indent is inserted, so ")" gets a line of its own. When a line break already comes
   * before ")", the argument line "* " plus INDENT_SIZE spaces is inserted without a newline,
   * followed by "\n* " that keeps ")" on its own line. Otherwise "\n* " plus the indent is
   * inserted. Both affected lines are then reindented.
   */
  private static void adjustWithinAttributeList(@NotNull PsiFile file,
                                                @NotNull Editor editor,
                                                @NotNull Project project,
                                                @NotNull Document document,
                                                int lineNumber,
                                                int offset,
                                                @NotNull PsiElement elementAt) {
    boolean isParenthesisLine = false, isNewLineBeforeParenthesis = false;
    if (elementAt instanceof PsiWhiteSpace) {
      PsiElement next = elementAt.getNextSibling();
      if (next != null && (next.getNode().getElementType() == DOC_IGNORED && next.textMatches(")") ||
                           next.getNode().getElementType() == DOC_RPAREN)) {
        // the insertion point is followed by a ")"
        isParenthesisLine = true;
        isNewLineBeforeParenthesis = elementAt.textContains('\n');
      }
    }
    CommonCodeStyleSettings.IndentOptions indentOptions =
      CodeStyle.getLanguageSettings(file, PhpLanguage.INSTANCE).getIndentOptions();
    assert indentOptions != null;
    String indentString = "* " + ((!isParenthesisLine || isNewLineBeforeParenthesis)
                                  ? StringUtil.repeatSymbol(' ', indentOptions.INDENT_SIZE)
                                  : "");
    int lineStart = document.getLineStartOffset(lineNumber);
    if (!isNewLineBeforeParenthesis) {
      indentString = "\n" + indentString;
    }
    document.insertString(offset, indentString);
    if (!isNewLineBeforeParenthesis) {
      // The inserted newline pushed the caret's text down one line, so the first line to reindent
      // is lineNumber + 1.
      lineStart = document.getLineStartOffset(lineNumber + 1);
    }
    if (isNewLineBeforeParenthesis) {
      document.insertString(offset + indentString.length(), "\n* ");
    }
    editor.getCaretModel().moveToOffset(offset + indentString.length());

    int nextLineOffset = document.getLineStartOffset(lineNumber + 1);

    // adjustLineIndent relies on the PSI, so the document edits must be committed first.
    PsiDocumentManager.getInstance(project).commitDocument(document);

    CodeStyleManager.getInstance(project).adjustLineIndent(document, lineStart);
    CodeStyleManager.getInstance(project).adjustLineIndent(document, nextLineOffset);
  }

  @Override
  public EnterHandlerDelegate.Result getNextAction() {
    return EnterHandlerDelegate.Result.Stop;
  }

  /**
   * With a target and indexes ready, this inserts the generated comment body line by line,
   * reformats the whole block and places the caret. Otherwise it adds only a single empty " *"
   * line.
   */
  private void insertDocComment(@NotNull PsiFile file,
                                @NotNull PhpDocComment docComment,
                                PsiElement target,
                                CommentInserter commentInserter) {
    Project project = commentInserter.getProject();
    Editor editor = commentInserter.getEditor();
    if (target != null && isDocCommentGenerationAvailable(project, editor)) {
      // The range marker follows the comment's bounds while lines are inserted, so the later
      // formatting and caret search cover the grown block.
      RangeMarker originalRange = editor.getDocument().createRangeMarker(docComment.getTextRange());
      PhpDocComment newDocComment = generateDocComment(project, target);
      assert newDocComment != null;
      String docText = getDocCommentContent(newDocComment);
      String[] lines = docText.split("\n");
      boolean isLastLineEmpty = false;
      for (String line : lines) {
        // Only the last line's value survives the loop; a final bare "*" means the caret should
        // get a trailing space.
        isLastLineEmpty = "*".equals(line.trim());
        commentInserter.insertLine("", line, false, false, "");
      }
      commentInserter.commitChanges();
      formatAddedComment(project, file, originalRange.getStartOffset(), originalRange.getEndOffset());
      // When tryMoveCaretOnMarker returns false, a space is added after the caret for an empty
      // last line or a class field, so typing starts after "* ".
      if (!com.jetbrains.php.lang.inspections.phpdoc.PhpDocCommentGenerator.tryMoveCaretOnMarker(editor, originalRange.getTextRange())) {
        if (isLastLineEmpty || BasicPhpPsiUtil.isOfType(target, PhpElementTypes.CLASS_FIELDS)) {
          int currOffset = editor.getCaretModel().getOffset();
          editor.getDocument().insertString(currOffset, " ");
          editor.getCaretModel().moveToOffset(currOffset + 1);
        }
      }
      originalRange.dispose();
    }
    else {
      commentInserter.insertLine("", " ", false, true, "*");
      commentInserter.commitChanges();
    }
  }

  /**
   * Generation needs indexes, so it is refused in dumb mode. The message is shown later: as a
   * dialog when the editor is not in a root pane, otherwise as an error hint at the editor.
   */
  private static boolean isDocCommentGenerationAvailable(@NotNull Project project, @NotNull Editor editor) {
    if (DumbService.getInstance(project).isDumb()) {
      final String message = PhpFrontBackBundle.message("actions.generate.php.doc.is.not.available");
      ApplicationManager.getApplication().invokeLater(() -> {
        if (editor.getComponent().getRootPane() == null) {
          Messages.showMessageDialog(project, message, CommonBundle.getErrorTitle(), Messages.getErrorIcon());
        }
        else {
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
      if (childType == DOC_COMMENT_START || childType == DOC_COMMENT_END) {
        continue;
      }
      docText.append(child.getText());
    }
    return docText.toString().trim();
  }

  private static void formatAddedComment(Project project, PsiFile file, int startOffset, int endOffset) {
    boolean keepBlankLines;
    PhpCodeStyleSettings phpCodeStyleSettings = CodeStyle.getCustomSettings(file, PhpCodeStyleSettings.class);
    keepBlankLines = phpCodeStyleSettings.PHPDOC_KEEP_BLANK_LINES;
    // Blank lines are forced on during the reformat so empty lines of the generated template
    // survive, and the user's setting is restored afterwards.
    phpCodeStyleSettings.PHPDOC_KEEP_BLANK_LINES = true;
    CodeStyleManager.getInstance(project).reformatRange(file, startOffset, endOffset, true);
    phpCodeStyleSettings.PHPDOC_KEEP_BLANK_LINES = keepBlankLines;
  }

  /**
   * Sums the lengths of the nodes before the tag value on the same line, such as the tag name and
   * the space after it, stopping at a leading asterisk or a line break. That many spaces are
   * inserted at the caret, so the new line starts under the value.
   */
  private static void alignCaretWithComment(PsiFile file, Editor editor, int caret) {
    PsiElement element = file.findElementAt(caret);
    assert element != null : "Can't find an element at " + caret;
    ASTNode valueNode = getPhpDocValueNode(element.getNode());
    if (valueNode != null) {
      int caretAdvance = 0;
      for (ASTNode prev = valueNode.getTreePrev(); prev != null && prev.getElementType() != DOC_LEADING_ASTERISK; prev = prev.getTreePrev()) {
        if (prev.getPsi() instanceof PsiWhiteSpace && prev.textContains('\n'))
          break; // stop at the line break
        caretAdvance += prev.getTextLength();
      }
      if (caretAdvance > 0) {
        EditorModificationUtilEx.insertStringAtCaret(editor, StringUtil.repeat(" ", caretAdvance));
      }
    }
  }

  @Nullable
  private static ASTNode getPhpDocValueNode(@NotNull ASTNode docNode) {
    ASTNode currNode = docNode;
    while (currNode != null) {
      ASTNode nextParent = currNode.getTreeParent();
      if (nextParent != null && nextParent.getPsi() instanceof PhpDocComment) {
        break;
      }
      currNode = nextParent;
    }
    assert currNode != null : "The specified node " + docNode.getTextRange() + " is not within PhpDoc";

    while (currNode != null) {
      if (BasicPhpDocUtil.isSimpleTag(currNode.getPsi())) {
        currNode = currNode.getLastChildNode();
        if (currNode != null && currNode.getElementType() == PhpDocElementTypes.phpDocTagValue) {
          return currNode;
        }
        break;
      }
      currNode = currNode.getTreePrev();
    }
    return null;
  }

  /**
   * Moves the caret past spaces and tabs on its line; if the rest of the line is blank, the caret
   * stays put.
   */
  private static void moveCaretToNonWhitespace(Editor editor) {
    Document document = editor.getDocument();
    int caretOffset = editor.getCaretModel().getOffset();
    final int lineEnd = editor.getDocument().getLineEndOffset(document.getLineNumber(caretOffset));
    CharSequence stringAfter = document.getCharsSequence().subSequence(caretOffset, lineEnd);
    for (int pos = 0; pos < stringAfter.length(); pos++) {
      char c = stringAfter.charAt(pos);
      if (c != ' ' && c != '\t') {
        editor.getCaretModel().moveCaretRelatively(pos, 0, false, false, false);
        break;
      }
    }
  }


  /**
   * The default ignores the target and returns an empty template, taken from a dummy function so
   * the comment parses as a real PhpDoc; subclasses can override it.
   */
  protected PhpDocComment generateDocComment(Project project, PsiElement target) {
    return createFirstFromText(project, PhpDocComment.class, "/**\n *\n */\nfunction a() {}\n");
  }

  private static PsiFile createDummyFile(final Project project, final String fileText) {
    // Prefixes "<?php\n" so the text is parsed as PHP code, and builds the file with events
    // disabled.
    return PsiFileFactory.getInstance(project).createFileFromText("DUMMY__." + PhpFileType.INSTANCE.getDefaultExtension(),
                                                                 PhpFileType.INSTANCE, "<?php\n" + fileText,
                                                                 System.currentTimeMillis(), false);
  }

  public static <T extends PsiElement> T createFirstFromText(final Project project, final Class<T> aClass, final String text) {
    final Ref<PsiElement> ref = new Ref<>();
    // The search stops at the first match; later elements are not examined.
    createDummyFile(project, text).accept(new PhpElementVisitor() {
      @Override
      public void visitElement(PsiElement element) {
        // Once a match is stored, every remaining visit returns at once.
        if (!ref.isNull()) {
          return;
        }
        if (aClass.isInstance(element)) {
          ref.set(element);
        }
        else {
          // Only non-matching elements are descended into, so the result is the first match in
          // pre-order; null comes back when nothing matches.
          element.acceptChildren(this);
        }
      }
    });
    //noinspection unchecked
    return (T)ref.get();
  }
}
