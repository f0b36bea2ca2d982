// Stand-in for the IDE platform's ExternalAnnotator: annotates a file from the output of an outside tool, in three steps.
package com.intellij.lang.annotation;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

public abstract class ExternalAnnotator<InitialInfoType, AnnotationResultType> {
  /** Step one, under the read lock: what the tool needs; null when the file is not to be annotated. */
  public InitialInfoType collectInformation(PsiFile file) {
    return null;
  }

  public InitialInfoType collectInformation(PsiFile file, Editor editor, boolean hasErrors) {
    return collectInformation(file);
  }

  /** Step two, in the background: runs the tool. */
  public AnnotationResultType doAnnotate(InitialInfoType collectedInfo) {
    return null;
  }

  /** Step three: turns the tool's result into annotations. */
  public void apply(PsiFile file, AnnotationResultType annotationResult, AnnotationHolder holder) {
  }
}
