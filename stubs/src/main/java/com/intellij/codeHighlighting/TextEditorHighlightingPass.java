// Stand-in for the IDE platform's TextEditorHighlightingPass: one highlighting pass over a document, collecting then applying.
package com.intellij.codeHighlighting;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TextEditorHighlightingPass {
  protected final @NotNull Project myProject;
  protected final @Nullable Document myDocument;

  protected TextEditorHighlightingPass(@NotNull Project project, @Nullable Document document) {
    myProject = project;
    myDocument = document;
  }

  public abstract void doCollectInformation(@NotNull ProgressIndicator progress);

  public abstract void doApplyInformationToEditor();

  public @Nullable Document getDocument() {
    return myDocument;
  }
}
