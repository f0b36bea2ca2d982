/*
 * Builds the formatting model for PHP files from the legacy block tree.
 * createTemplateLanguageBlock is the factory the template base calls for each PHP node, and it
 * passes this builder in as the block factory so that child blocks are created through it as well.
 * createModel always builds the root block for the whole containing file, even when a smaller
 * element is passed. It wraps that block in a document-based model when a document is available
 * and in a PSI-file model otherwise.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.FormattingModel;
import com.intellij.formatting.FormattingModelProvider;
import com.intellij.formatting.Wrap;
import com.intellij.formatting.templateLanguages.DataLanguageBlockWrapper;
import com.intellij.formatting.templateLanguages.TemplateLanguageBlock;
import com.intellij.formatting.templateLanguages.TemplateLanguageFormattingModelBuilder;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.DocumentBasedFormattingModel;
import com.intellij.psi.formatter.FormattingDocumentModelImpl;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LegacyPhpFormatter extends TemplateLanguageFormattingModelBuilder {
  public TemplateLanguageBlock createTemplateLanguageBlock(@NotNull ASTNode node,
                                                           @Nullable Wrap wrap,
                                                           @Nullable Alignment alignment,
                                                           @Nullable List<DataLanguageBlockWrapper> foreignChildren,
                                                           @NotNull CodeStyleSettings codeStyleSettings) {
    return new LegacyPhpBlock(node, wrap, alignment, codeStyleSettings, this, foreignChildren);
  }

  @NotNull
  public FormattingModel createModel(final PsiElement element, final CodeStyleSettings settings) {
    final PsiFile file = element.getContainingFile();
    // The root is built from the file's view provider, so it covers the PHP tree along with the
    // embedded data language.
    final Block rootBlock = getRootBlock(file, file.getViewProvider(), settings);
    final Document document = FormattingDocumentModelImpl.getDocumentToBeUsedFor(file);
    if (document != null) {
      final FormattingModel model = new DocumentBasedFormattingModel(rootBlock, element.getProject(), settings, file.getFileType(), file);
      if (model != null) {
        return model;
      }
    }
    else {
      // With no document available, the model is built directly on the PSI file.
      final FormattingModel model = FormattingModelProvider.createFormattingModelForPsiFile(file, rootBlock, settings);
      if (model != null) {
        return model;
      }
    }
    // Reached only when no model was produced, so callers never get null.
    throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/formatter/LegacyPhpFormatter.createModel must not return null");
  }
}
