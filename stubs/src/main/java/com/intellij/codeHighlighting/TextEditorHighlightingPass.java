// Stand-in for the IDE platform's TextEditorHighlightingPass: one highlighting pass over a document, collecting then applying.
package com.intellij.codeHighlighting;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the project and optional document a pass works on; this stub ignores
 * runIntentionPassAfter, which the IDE stores and reports.
 */
public abstract class TextEditorHighlightingPass {
  protected final @NotNull Project myProject;
  protected final @Nullable Document myDocument;

  protected TextEditorHighlightingPass(@NotNull Project project, @Nullable Document document) {
    myProject = project;
    myDocument = document;
  }

  protected TextEditorHighlightingPass(@NotNull Project project, @Nullable Document document, boolean runIntentionPassAfter) {
    this(project, document);
  }

  public @NotNull EditorColorsScheme getColorsScheme() {
    return EditorColorsManager.getInstance().getGlobalScheme();
  }

  /** The pass id; plain passes have none (-1). */
  public int getId() {
    return -1;
  }

  public abstract void doCollectInformation(@NotNull ProgressIndicator progress);

  public abstract void doApplyInformationToEditor();

  public @Nullable Document getDocument() {
    return myDocument;
  }
}
