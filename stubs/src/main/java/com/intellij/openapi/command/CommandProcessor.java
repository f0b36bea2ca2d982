// Stand-in for the IDE platform's CommandProcessor: runs a named, undoable command (here: runs it at once; the only undo kept
// is the text the open editors' documents and the project's files had when the running command started); what the command
// inserted into the PSI is reformatted when it ends.
package com.intellij.openapi.command;

import com.intellij.openapi.project.Project;
import com.intellij.psi.impl.source.PostprocessReformattingAspect;

public class CommandProcessor {
  private static final CommandProcessor INSTANCE = new CommandProcessor();

  private final java.util.Map<com.intellij.openapi.editor.Document, String> myTextsBefore = new java.util.IdentityHashMap<>();
  private final java.util.Map<com.intellij.psi.PsiFile, String> myFileTextsBefore = new java.util.IdentityHashMap<>();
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
      if (project != null && com.intellij.psi.PsiManager.getInstance(project) instanceof com.intellij.psi.impl.PsiManagerImpl manager) {
        for (com.intellij.psi.PsiFile file : manager.getLoadedFiles()) myFileTextsBefore.put(file, file.getText());
      }
    }
    try {
      command.run();
    }
    finally {
      aspect.commandFinished();
      if (--myDepth == 0) {
        myTextsBefore.clear();
        myFileTextsBefore.clear();
      }
    }
  }

  /** Undoes what the running command did to the documents of the files it changed and of the editors open when it started: the
   * text each had then is put back and committed to its file's tree. */
  public void undoCurrentCommand(Project project) {
    com.intellij.psi.PsiDocumentManager documents = com.intellij.psi.PsiDocumentManager.getInstance(project);
    for (java.util.Map.Entry<com.intellij.psi.PsiFile, String> entry : myFileTextsBefore.entrySet()) {
      if (!entry.getValue().equals(entry.getKey().getText())) putBack(project, documents.getDocument(entry.getKey()), entry.getValue());
    }
    for (java.util.Map.Entry<com.intellij.openapi.editor.Document, String> entry : myTextsBefore.entrySet()) {
      putBack(project, entry.getKey(), entry.getValue());
    }
  }

  private static void putBack(Project project, com.intellij.openapi.editor.Document document, String text) {
    if (text.equals(document.getText())) return;
    document.setText(text);
    com.intellij.psi.PsiDocumentManager.getInstance(project).commitDocument(document);
  }
}
