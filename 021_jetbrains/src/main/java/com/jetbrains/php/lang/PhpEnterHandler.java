/*
 * Intercepts the Enter key in PHP files before the default handler and tries special cases in a
 * fixed order: a heredoc opener, a PHPDoc comment, a C-style block comment, a PHP opening tag
 * after HTML, and a string literal during long-line wrapping. The first handler that edits the
 * document makes preprocessEnter return Stop, so the default Enter action is skipped; if none
 * applies it returns Continue. All handlers share the caret offset, its line and the PSI element
 * just before the caret, computed once after the document is committed. CommentInserter tracks the
 * line of each inserted comment line and commits the document once the edits are done.
 */
package com.jetbrains.php.lang;

import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegateAdapter;
import com.intellij.ide.DataManager;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.impl.source.codeStyle.CodeFormatterFacade;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocCommentGenerator;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class PhpEnterHandler extends EnterHandlerDelegateAdapter implements PhpTokenTypes {
  /**
   * Closing token used both to detect an already closed block comment and to build a new closing
   * line.
   */
  private static final String END_OF_COMMENT="*/";
  /**
   * Must match the whole text from line start to caret, ending in "<<<", optional spaces and an
   * optionally quoted identifier; for "$s = <<<'EOT'" group 1 is "EOT", while trailing text after
   * the identifier makes the match fail.
   */
  static final Pattern HEREDOC=Pattern.compile(".*<<<\\s*['\"]?(\\w+)['\"]?");

  /**
   * Returns the offset that adjustLineIndent reports for the line start, or -1 when the line index
   * is outside the document; the one-element array carries that result out of the write-action
   * Runnable.
   */
  private static int indentLine(@NotNull final Project project, @NotNull final Document document, final int line) {
    if (0 <= line && line < document.getLineCount()) {
      final int[] offset = new int[1];
      ApplicationManager.getApplication().runWriteAction(new Runnable() {
        public void run() {
          offset[0]=CodeStyleManager.getInstance(project).adjustLineIndent(document, document.getLineStartOffset(line));
        }
      });
      return offset[0];
    }
    return -1;
  }

  public Result preprocessEnter(@NotNull PsiFile file, @NotNull Editor editor, @NotNull Ref<Integer> caretOffset,
                                @NotNull Ref<Integer> caretAdvance, @NotNull DataContext dataContext,
                                EditorActionHandler originalHandler) {
    if (!(file instanceof PhpFile)) return Result.Continue;
    final Project project=PlatformDataKeys.PROJECT.getData(dataContext);
    // Nothing is done without a project or when the editor or document cannot be edited.
    if (project == null || editor.isViewer() || !editor.getDocument().isWritable()) return Result.Continue;
    // Commits first so that the PSI lookups below reflect the text the user actually typed.
    PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
    final int caret=editor.getCaretModel().getOffset();
    // At offset 0 there is no character before the caret, and caret - 1 would be negative.
    if (caret == 0) return Result.Continue;
    Document document=editor.getDocument();
    final int line=document.getLineNumber(caret);
    // Element covering the character just before the caret; may be null, which each handler checks
    // or tolerates.
    final PsiElement elementAt=file.findElementAt(caret - 1);

    if (handleHEREDOC(file, editor, project, caret, document, line, elementAt)) {
      return Result.Stop;
    }
    if (handlePHPDOC(file, editor, project, caret, document, line, elementAt)) {
      return Result.Stop;
    }
    if (handleComment(file, editor, project, caret, document, line, elementAt)) {
      return Result.Stop;
    }
    if (handlePhpStartTag(editor, project, caret, document, line, elementAt)) {
      return Result.Stop;
    }
    if (handleInsideString(editor, project, dataContext, document, line, elementAt)) {
      return Result.Stop;
    }
    return Result.Continue;
  }

  private static boolean handleHEREDOC(final PsiFile file,
                                       final Editor editor,
                                       final Project project,
                                       final int caret,
                                       final Document document,
                                       final int line, final PsiElement elementAt) {
    // Only the part of the current line before the caret is tested, so text after the caret does
    // not affect the match.
    String fragment=document.getText().substring(document.getLineStartOffset(line), caret);
    final Matcher matcher=HEREDOC.matcher(fragment);
    if (matcher.matches()) {
      if (elementAt != null) {
        PsiElement parent=elementAt.getParent();
        if (parent instanceof StringLiteralExpression) {
          final ASTNode parentNode=parent.getNode();
          // A string literal that already has a heredoc end token is closed, so no terminator is
          // added.
          if (parentNode != null && parentNode.findChildByType(HEREDOC_END) != null) return false;
        }
      }
      // For identifier "EOT" this inserts "\n\nEOT;\n"; moving up two lines from the end of the
      // inserted text lands on the blank body line.
      EditorModificationUtil.insertStringAtCaret(editor, "\n\n"+matcher.group(1)+";\n");
      editor.getCaretModel().moveCaretRelatively(0, -2, false, false, true);
      return true;
    }
    return false;
  }

  private static boolean handlePHPDOC(final PsiFile file,
                                      final Editor editor,
                                      final Project project,
                                      final int caret,
                                      final Document document,
                                      final int line, final PsiElement elementAt) {
    // Non-strict lookup of the doc comment containing the character before the caret.
    PhpDocComment docComment=(PhpDocComment)PsiTreeUtil.findElementOfClassAtOffset(file, caret - 1, PhpDocComment.class, false);
    final CommentInserter commentInserter=new CommentInserter(project, document, editor, line);
    if (docComment != null) {
      assert elementAt != null;
      final ASTNode nodeAt=elementAt.getNode();
      // Caret right after the closing token is left to the later handlers.
      if (PhpDocTokenTypes.DOC_COMMENT_END.equals(nodeAt.getElementType()) && elementAt.getTextRange().getEndOffset() == caret) {
        return false; // caret right after '*/'
      }
      // The start-of-comment logic only applies when the element is a direct child of the doc
      // comment.
      if (docComment == elementAt.getParent()) {
        boolean atStartOfComment;
        // At the start when the element is the opening token itself or its previous non-whitespace
        // sibling is.
        if (DOC_COMMENT_START == nodeAt.getElementType()) {
          atStartOfComment=true;
        }
        else {
          PsiElement prev=PhpPsiUtil.getPrevSiblingIgnoreWhitespace(elementAt, true);
          if (prev != null && DOC_COMMENT_START == prev.getNode().getElementType()) {
            atStartOfComment=true;
          }
          else {
            atStartOfComment=false;
          }
        }
        boolean autoCompleted=false;
        if (atStartOfComment) {
          PsiElement next=PhpPsiUtil.getNextSiblingIgnoreWhitespace(elementAt, true);
          IElementType nextType=next != null ? next.getNode().getElementType() : null;
          if (next == null || nextType == PhpDocTokenTypes.DOC_IGNORED || next instanceof PsiErrorElement) {
            EditorModificationUtil.insertStringAtCaret(editor, "\n */");
            indentLine(project, document, line + 1);
            PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
            // The insertion changed the PSI, so the comment is committed and looked up again
            // before use.
            docComment=(PhpDocComment)PsiTreeUtil.findElementOfClassAtOffset(file, caret - 1, PhpDocComment.class, false);
            // Puts the caret back before the closing line just inserted.
            editor.getCaretModel().moveToOffset(caret);
            autoCompleted=true;
          }
        }
        if (atStartOfComment && autoCompleted) {
          // The element after the comment is the one a generated comment will describe.
          PhpPsiElement target=docComment != null ? docComment.getNextPsiSibling() : null;
          final PsiElement parent=docComment != null ? docComment.getParent() : null;
          // Inside a namespace the following sibling is a group statement, so its first child is
          // documented instead.
          if (target != null && parent != null && parent.getNode().getElementType() == PhpStubElementTypes.NAMESPACE &&
              target.getNode().getElementType() == PhpElementTypes.GROUP_STATEMENT) {
            target=target.getFirstPsiChild();
          }
          // For a statement such as "$f = function() {}", the closure's Function becomes the
          // target so parameters can be documented.
          if (target instanceof Statement) {
            PsiElement child=target.getFirstPsiChild();
            if (child instanceof AssignmentExpression) {
              child=child.getLastChild();
              if (child != null && child.getNode().getElementType() == PhpElementTypes.CLOSURE) {
                child=child.getFirstChild();
                if (child instanceof Function) {
                  target=(Function)child;
                }
              }
            }
          }
          insertDocComment(elementAt, target, commentInserter);
          return true;
        }
      }
      // If '*' or '/' already follows, do nothing
      String restString=editor.getDocument().getCharsSequence().subSequence(caret, document.getLineEndOffset(line)).toString();
      if (!restString.startsWith("*") && !restString.startsWith("/")) {
        // Continues the comment with an indented " * " line, or " *" when the remaining text
        // already starts with a space, so exactly one space separates the asterisk from it.
        commentInserter.insertLine("", restString.startsWith(" ") ? "*" : "* ");
        commentInserter.commitChanges();
        return true;
      }
    }
    return false;
  }

  private static void insertDocComment(final PsiElement elementAt,
                                       final PsiElement target,
                                       final CommentInserter commentInserter) {
    // With no element before the caret nothing is inserted.
    if (elementAt == null) return;

    if (target == null) {
      // e.g. After opening '/**' comment
      commentInserter.insertLine("", " ", false, true, "*");
      commentInserter.commitChanges();
    }
    else {
      final Project project=commentInserter.getProject();
      final Editor editor=commentInserter.getEditor();

      // When the caret sits at the end of the element before it, this is that element's start,
      // used as the start of the range to reformat.
      final int startOffset=editor.getCaretModel().getOffset() - elementAt.getTextLength();
      final PhpDocComment newDocComment=PhpDocCommentGenerator.constructDocComment(project, target);
      assert newDocComment != null;
      String docText=newDocComment.getText();
      final String[] lines=docText.split("\n");
      boolean isLastLineEmpty=false;
      for (String line : lines) {
        String lineTrimmed=line.trim();
        // The opening and closing lines already exist in the editor, so only inner lines of the
        // generated comment are inserted.
        if ("/**".equals(lineTrimmed) || "*/".equals(lineTrimmed)) {
          continue;
        }
        // Remembers whether the last inserted line is a bare "*", which then needs a trailing
        // space.
        isLastLineEmpty="*".equals(lineTrimmed);
        commentInserter.insertLine("", line, false, false, "");
      }
      commentInserter.commitChanges();

      // The reformat range ends one character before the documented element starts.
      final int endOffset=target.getTextRange().getStartOffset() - 1;
      CodeStyleManager.getInstance(project).reformatRange(target.getContainingFile(), startOffset, endOffset, true);
      if (isLastLineEmpty) {
        final int currOffset=editor.getCaretModel().getOffset();
        // Adds the space after a bare "*" and moves the caret past it so typing continues as "*
        // text".
        editor.getDocument().insertString(currOffset, " ");
        editor.getCaretModel().moveToOffset(currOffset + 1);
      }
    }
  }

  /** Inserts a @var line into a class field doc comment that has no @var tag yet. */
  private static boolean insertVariableDocComment(final PhpDocComment docComment,
                                                  final PsiElement target,
                                                  final Project project,
                                                  final CommentInserter commentInserter) {
    // Returns false when the comment already has @var, the target is not a class field list, or no
    // @var text could be built.
    if (docComment.getVarTag() == null && target != null) {
      final ASTNode targetNode=target.getNode();
      if (targetNode != null && targetNode.getElementType() == PhpElementTypes.CLASS_FIELDS) {
        String varComment=PhpCodeUtil.getVarDocComment(target, project);
        if (varComment == null) return false;
        commentInserter.insertLine(varComment);
        commentInserter.commitChanges();
        return true;
      }
    }
    return false;
  }

  private static boolean handleComment(final PsiFile file,
                                       final Editor editor,
                                       final Project project,
                                       final int caret,
                                       Document document,
                                       final int line,
                                       PsiElement comment) {
    if (comment == null) return false;
    ASTNode commentNode=comment.getNode();
    // Only C-style block comments are handled here.
    if (commentNode != null && commentNode.getElementType() == C_STYLE_COMMENT) {
      // A comment starting at or after the caret does not contain it.
      if (comment.getTextRange().getStartOffset() >= caret) return false;
      if (comment.getText().endsWith(END_OF_COMMENT)
          && comment.getTextRange().getEndOffset() <= caret) {
        return false; // caret is after the closing '*/'
      }
      // The previous sibling supplies the comment's indentation; without one the case is not
      // handled.
      PsiElement prevElement=comment.getPrevSibling();
      if (prevElement == null) return false;
      String whitespace="";
      // Keeps only the text after the last line break of the preceding whitespace: "\n    " gives
      // "    ", and a single trailing newline is dropped first; non-whitespace leaves it empty.
      if (prevElement instanceof PsiWhiteSpace) {
        whitespace=prevElement.getText();
        if (whitespace.endsWith("\n")) {
          whitespace=whitespace.substring(0, whitespace.length() - 1);
        }
        final int lastLfPos=whitespace.lastIndexOf('\n');
        if (lastLfPos > -1) {
          whitespace=whitespace.substring(lastLfPos + 1, whitespace.length());
        }
      }
      final CommentInserter commentInserter=new CommentInserter(project, document, editor, line);

      String lineBeforeCaret=getLineBeforeCaret(comment.getText(), caret - comment.getTextOffset());
      boolean addAsterisk=lineBeforeCaret.startsWith("*") || "/*".equals(lineBeforeCaret);
      if (comment.getText().endsWith(END_OF_COMMENT)
          && comment.getTextOffset() + comment.getText().lastIndexOf("/*") < caret) {
        // ends with '*/'
        commentInserter.insertLine(whitespace, "", addAsterisk, false, addAsterisk ? "* " : "");
      }
      else { // no '*/'
        if (addAsterisk) {
          commentInserter.insertLine(whitespace, "\n"+whitespace+" "+END_OF_COMMENT, true, false, "* ");
          editor.getCaretModel().moveCaretRelatively(0, -1, false, false, true);
        }
        else if (lineBeforeCaret.startsWith("/*")) {
          commentInserter.insertLine(whitespace, "\n"+whitespace+END_OF_COMMENT, false, false, "");
          // The closing line ends at column n+2; moving two left and one up reaches the end of the
          // indented empty line.
          editor.getCaretModel().moveCaretRelatively(-END_OF_COMMENT.length(), -1, false, false, true);
        }
        else {
          commentInserter.insertLine(whitespace, "", false, false, "");
        }
      }
      commentInserter.commitChanges();
      return true;
    }
    return false;
  }

  private static String getLineBeforeCaret(final String commentText, final int caretPos) {
    // A caret before the comment start gives an empty line.
    if (caretPos < 0) return "";
    String beforeCaret=commentText.substring(0, caretPos);
    int eolPos=beforeCaret.lastIndexOf('\n');
    // On the comment's first line the prefix is returned untrimmed; otherwise the last line is
    // trimmed, which also removes its leading newline.
    if (eolPos < 0) return beforeCaret;
    return beforeCaret.substring(eolPos, beforeCaret.length()).trim();
  }

  /** Helper class to insert comment line content and indent the new line */
  private static class CommentInserter {
    private final Project project;
    private final Document document;
    private Editor editor;
    /**
     * Line of the last inserted comment line; each insertion advances it by one so deferred
     * indentation targets the right line.
     */
    private int currLine;
    /**
     * Set by every insertion and cleared by commitChanges, so commits happen only when something
     * changed.
     */
    private boolean changesMade;

    CommentInserter(final Project project, final Document document, final Editor editor, final int startLine) {
      this.project=project;
      this.document=document;
      this.editor=editor;
      currLine=startLine;
      changesMade=false;
    }

    public Project getProject() {
      return project;
    }

    public Editor getEditor() {
      return editor;
    }

    public Document getDocument() {
      return document;
    }

    private void insertLine(final String whitespaceBefore,
                            final String newCommentLine,
                            final boolean extraWs,
                            final boolean doIndent,
                            final String prefix) {
      // Builds "\n", the caller's whitespace, an optional space, the prefix and the text, inserted
      // at the caret.
      EditorModificationUtil.insertStringAtCaret(editor, "\n"+whitespaceBefore+(extraWs ? " " : "")+prefix+newCommentLine);
      currLine++;
      final int finalLine=currLine;
      changesMade=true;
      if (doIndent) {
        // Indentation waits until the document is committed and uses the line captured now, since
        // later insertions advance currLine.
        PsiDocumentManager.getInstance(project).performForCommittedDocument(document, new Runnable() {
          public void run() {
            indentLine(project, document, finalLine);
          }
        });
      }
    }

    /**
     * Always adds the extra space and the "* " prefix.
     */
    public void insertLine(final String whitespaceBefore, final String newCommentLine, final boolean doIndent) {
      insertLine(whitespaceBefore, newCommentLine, true, doIndent, "* ");
    }

    /**
     * Same as the three-argument form with no leading whitespace and with indentation.
     */
    public void insertLine(final String newCommentLine) {
      insertLine("", newCommentLine, true);
    }

    /**
     * Indented line with the extra space and a caller-chosen prefix.
     */
    public void insertLine(final String newCommentLine, final String prefix) {
      insertLine("", newCommentLine, true, true, prefix);
    }

    public void commitChanges() {
      if (changesMade) {
        PsiDocumentManager.getInstance(project).commitDocument(document);
        changesMade=false;
      }
    }
  }

  private static boolean handlePhpStartTag(final Editor editor,
                                           final Project project,
                                           final int caret,
                                           final Document document,
                                           final int line,
                                           final PsiElement elementAt) {
    if (elementAt == null) return false;
    ASTNode node=elementAt.getNode();
    if (node == null) return false;
    if (node.getElementType() == PHP_OPENING_TAG) {
      PsiElement prevElement=elementAt.getPrevSibling();
      // Only an opening tag directly preceded by HTML gets an automatic closing tag.
      if (prevElement == null || prevElement.getNode().getElementType() != PhpElementTypes.HTML) return false;

      if (hasClosingTag(elementAt)) return false;

      // The caret must be past the start of the opening tag.
      if (elementAt.getTextOffset() >= caret) return false;

      // Adds a blank line and a "?>" line, indents all three lines, then moves the caret to the
      // indented position of the tag's line and down onto the blank line.
      EditorModificationUtil.insertStringAtCaret(editor, "\n\n?>");
      int offset=indentLine(project, document, line);
      indentLine(project, document, line + 1);
      indentLine(project, document, line + 2);

      editor.getCaretModel().moveToOffset(offset);
      editor.getCaretModel().moveCaretRelatively(0, 1, false, false, true);
      return true;
    }
    return false;
  }

  /**
   * Walks up through the parents; a parse error after an element stops the search with false, and
   * a closing tag as last child, or just before a trailing HTML node, gives true.
   */
  private static boolean hasClosingTag(PsiElement element) {
    if (element == null) return false;
    PsiElement nextSibling=element.getNextSibling();
    if (nextSibling instanceof PsiErrorElement) return false;
    PsiElement lastChild=element.getLastChild();
    if (lastChild != null) {
      ASTNode lastNode=lastChild.getNode();
      if (lastNode != null && lastNode.getElementType() == PhpElementTypes.HTML) lastNode=lastNode.getTreePrev();
      if (lastNode != null && lastNode.getElementType() == PHP_CLOSING_TAG) return true;
    }
    return hasClosingTag(element.getParent());
  }

  private static boolean handleInsideString(final Editor editor,
                                            final Project project,
                                            DataContext dataContext,
                                            final Document document,
                                            final int line,
                                            final PsiElement elementAt) {
    if (elementAt == null) return false;
    ASTNode node=elementAt.getNode();
    if (node == null) return false;
    if (node.getElementType() == STRING_LITERAL) {

      // Only applies while the formatter is wrapping long lines, as flagged in the data context.
      Boolean isFormatting=(Boolean)DataManager.getInstance().loadFromDataContext(dataContext,
                                                                                  CodeFormatterFacade.WRAP_LONG_LINE_DURING_FORMATTING_IN_PROGRESS_KEY);
      if (isFormatting != null && isFormatting.equals(Boolean.TRUE)) {
        // Splits the literal by inserting a closing quote, a concatenation dot, a newline and an
        // opening quote, then indents the new line.
        EditorModificationUtil.insertStringAtCaret(editor, "\".\n\"");
        indentLine(project, document, line + 1);
        return true;
      }
    }
    return false;
  }
}
