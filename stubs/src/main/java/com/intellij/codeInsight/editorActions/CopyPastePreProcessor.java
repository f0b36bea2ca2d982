// Stand-in for the IDE platform's CopyPastePreProcessor: may change text as it is copied from or pasted into a file.
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RawText;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public interface CopyPastePreProcessor {
  /** The text to put on the clipboard instead, or null to keep it. */
  String preprocessOnCopy(PsiFile file, int[] startOffsets, int[] endOffsets, String text);

  /** The text to paste instead of the given one. */
  String preprocessOnPaste(Project project, PsiFile file, Editor editor, String text, RawText rawText);
}
