/*
 * Playback command that looks up the PSI file behind the selected text editor's document and
 * passes the project, editor and file to PhpExtractMethodHandler.
 */
package org.jetbrains.php.performanceTesting;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.playback.PlaybackContext;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.jetbrains.performancePlugin.commands.AbstractCommand;
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodHandler;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

/**
 * "%phpExtractMethod": runs PHP extract method on the selection (or the caret's line) of the selected editor.
 */
public class PhpExtractMethodCommand extends AbstractCommand {
  /**
   * text and line are handed to AbstractCommand unchanged.
   */
  public PhpExtractMethodCommand(String text, int line) {
    super(text, line);
  }

  @Override
  protected Promise<Object> _execute(PlaybackContext context) {
    Project project = context.getProject();
    Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
    PsiFile file = editor == null ? null : PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
    // Rejected both when no text editor is selected and when its document has no PSI file.
    if (file == null) {
      return Promises.rejectedPromise("No file in the selected text editor");
    }
    new PhpExtractMethodHandler().invoke(project, editor, file);
    // Resolves, with the file as its value, as soon as invoke returns.
    return Promises.resolvedPromise(file);
  }
}
