// Stand-in for the IDE platform's TemplateLanguageFormattingModelBuilder: builds a template language's model from its own blocks.
package com.intellij.formatting.templateLanguages;

import com.intellij.formatting.Block;
import com.intellij.formatting.FormattingContext;
import com.intellij.formatting.FormattingModel;
import com.intellij.formatting.FormattingModelBuilder;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.DocumentBasedFormattingModel;

import java.util.ArrayList;

public abstract class TemplateLanguageFormattingModelBuilder implements FormattingModelBuilder, TemplateLanguageBlockFactory {
  @Override
  public FormattingModel createModel(FormattingContext formattingContext) {
    return createModel(formattingContext.getPsiElement(), formattingContext.getCodeStyleSettings());
  }

  public FormattingModel createModel(PsiElement element, CodeStyleSettings settings) {
    PsiFile file = element.getContainingFile();
    return new DocumentBasedFormattingModel(getRootBlock(file, file.getViewProvider(), settings), element.getProject(), settings,
                                            file.getFileType(), file);
  }

  /** The template language's block over the whole file; the data language's blocks are laid in by no engine here. */
  protected Block getRootBlock(PsiFile file, FileViewProvider viewProvider, CodeStyleSettings settings) {
    return createTemplateLanguageBlock(file.getNode(), null, null, new ArrayList<>(), settings);
  }
}
