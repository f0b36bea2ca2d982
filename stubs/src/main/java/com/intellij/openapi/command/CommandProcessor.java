// Stand-in for the IDE platform's CommandProcessor: runs a named, undoable command (here: runs it at once; the only undo kept
// is the text the open editors' documents had when the running command started); what the command inserted into the PSI is
// reformatted when it ends.
package com.intellij.openapi.command;

import com.intellij.openapi.project.Project;
import com.intellij.psi.impl.source.PostprocessReformattingAspect;

public class CommandProcessor {
  private static final CommandProcessor INSTANCE = new CommandProcessor();

  private final java.util.Map<com.intellij.openapi.editor.Document, String> myTextsBefore = new java.util.IdentityHashMap<>();
  private int myDepth;

  public static CommandProcessor getInstance() {
    return INSTANCE;
  }

  public void executeCommand(Project project, Runnable command, String name, Object groupId) {
    PostprocessReformattingAspect aspect = PostprocessReformattingAspect.getInstance(project);
    aspect.commandStarted();
    if (myDepth++ == 0) {
      for (com.intellij.openapi.editor.Editor editor : com.intellij.openapi.editor.EditorFactory.getInstance().getAllEditors()) {
        myTextsBefore.put(editor.getDocument(), editor.getDocument().getText());
      }
    }
    try {
      command.run();
    }
    finally {
      aspect.commandFinished();
      if (--myDepth == 0) myTextsBefore.clear();
    }
  }

  /** Undoes what the running command did to the document (of an editor open when it started): the text it had then is put back
   * and committed to its file's tree. */
  public void undoCurrentCommand(Project project, com.intellij.openapi.editor.Document document) {
    String text = myTextsBefore.get(document);
    if (text == null || text.equals(document.getText())) return;
    document.setText(text);
    com.intellij.psi.PsiDocumentManager.getInstance(project).commitDocument(document);
  }
}
