// Stand-in for the IDE platform's FormattingModelProvider: makes a formatting model for a file from its root block.
package com.intellij.formatting;

import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.DocumentBasedFormattingModel;

public final class FormattingModelProvider {
  private FormattingModelProvider() {
  }

  public static FormattingModel createFormattingModelForPsiFile(PsiFile file, Block rootBlock, CodeStyleSettings settings) {
    return new DocumentBasedFormattingModel(rootBlock, file.getProject(), settings, file.getFileType(), file);
  }
}
