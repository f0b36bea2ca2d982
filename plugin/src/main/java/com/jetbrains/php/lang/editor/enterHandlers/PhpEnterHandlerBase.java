/*
 * Base for PHP Enter handlers: subclasses implement beforeEnter and getNextAction and share
 * indentLine and CommentInserter. CommentInserter inserts lines at the caret, tracks the line
 * reached, and records whether the document changed, so commitChanges commits only when there is
 * something to commit.
 */
package com.jetbrains.php.lang.editor.enterHandlers;

import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegate;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;

import org.jetbrains.annotations.NotNull;

public abstract class PhpEnterHandlerBase implements PhpTokenTypes {
  public abstract boolean beforeEnter(@NotNull PsiFile file,
                                      @NotNull Editor editor,
                                      @NotNull DataContext dataContext,
                                      @NotNull Project project,
                                      @NotNull Document document,
                                      int lineNumber,
                                      int offset,
                                      @NotNull PsiElement elementAt);

  public abstract EnterHandlerDelegate.Result getNextAction();

  /**
   * Formats the line to fit the current code style settings.
   *
   * @param project    Current project
   * @param document   Document to format lines in
   * @param lineNumber Number of the line in document to adjust indentation
   * @return Offset returned by adjusting the line indent, or -1 if the line number is out of range.
   */
  protected static int indentLine(@NotNull final Project project, @NotNull final Document document, final int lineNumber) {
    // A line number out of range returns -1 without touching the document.
    if (0 <= lineNumber && lineNumber < document.getLineCount()) {
      // A one-element array lets the write-action lambda hand its result back.
      final int[] offset = new int[1];
      ApplicationManager.getApplication().runWriteAction(() -> {
        offset[0] = CodeStyleManager.getInstance(project).adjustLineIndent(document, document.getLineStartOffset(lineNumber));
      });
      return offset[0];
    }
    return -1;
  }

  protected static class CommentInserter {
    private final Project project;
    private final Document document;
    private final Editor editor;

    /**
     * Line holding the last inserted text; it starts at the caret's line and rises by one with
     * each insertLine.
     */
    private int currLine;
    /**
     * Set by insertLine and cleared by commitChanges, so repeated commits without new edits do
     * nothing.
     */
    private boolean changesMade;

    CommentInserter(Project project, Document document, Editor editor, int startLine) {
      this.project = project;
      this.document = document;
      this.editor = editor;
      this.currLine = startLine;
      this.changesMade = false;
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

    public int getCurrentLine() {
      return currLine;
    }

    /**
     * Inserts a newline followed by whitespaceBefore, an optional single space, prefix and text at
     * the caret; for example, ("", "x", true, _, "*") inserts "\n *x". Indenting the new line
     * waits until the document is committed, so it runs on up-to-date PSI.
     */
    public void insertLine(String whitespaceBefore, String newCommentLine, final boolean extraWs, final boolean doIndent, String prefix) {
      EditorModificationUtil.insertStringAtCaret(editor, "\n" + whitespaceBefore + (extraWs ? " " : "") + prefix + newCommentLine);
      currLine++;
      final int finalLine = currLine;
      changesMade = true;
      if (doIndent) {
        PsiDocumentManager.getInstance(project)
          .performForCommittedDocument(document, () -> indentLine(project, document, finalLine));
      }
    }

    /**
     * Shorthand that adds the extra space and indents, used for comment continuation lines.
     */
    public void insertLine(String newCommentLine, String prefix) {
      insertLine("", newCommentLine, true, true, prefix);
    }

    public void commitChanges() {
      if (changesMade) {
        PsiDocumentManager.getInstance(project).commitDocument(document);
        changesMade = false;
      }
    }
  }
}
