// Stand-in for the IDE platform's FormattingContext: what a formatting model is built for (the element, its file, the settings, the range).
package com.intellij.formatting;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;

/**
 * Holds what a formatting model is built for; unlike the platform's class, which stores the
 * containing file, it asks the element for file and project each call.
 */
public final class FormattingContext {
  private final PsiElement myElement;
  private final TextRange myFormattingRange;
  private final CodeStyleSettings mySettings;
  private final FormattingMode myFormattingMode;

  private FormattingContext(PsiElement element, TextRange formattingRange, CodeStyleSettings settings, FormattingMode mode) {
    myElement = element;
    myFormattingRange = formattingRange;
    mySettings = settings;
    myFormattingMode = mode;
  }

  public static FormattingContext create(PsiElement element, CodeStyleSettings settings) {
    return new FormattingContext(element, element.getTextRange(), settings, FormattingMode.REFORMAT);
  }

  public static FormattingContext create(PsiElement element, TextRange formattingRange, CodeStyleSettings settings, FormattingMode mode) {
    return new FormattingContext(element, formattingRange, settings, mode);
  }

  public FormattingMode getFormattingMode() {
    return myFormattingMode;
  }

  public PsiElement getPsiElement() {
    return myElement;
  }

  public PsiFile getContainingFile() {
    return myElement.getContainingFile();
  }

  public VirtualFile getVirtualFile() {
    PsiFile file = getContainingFile();
    return file == null ? null : file.getVirtualFile();
  }

  public Project getProject() {
    return myElement.getProject();
  }

  public TextRange getFormattingRange() {
    return myFormattingRange;
  }

  public CodeStyleSettings getCodeStyleSettings() {
    return mySettings;
  }
}
