// Stand-in for the IDE platform's AbstractTemplateLanguageFormattingModelBuilder: formats a template language's own blocks
// and leaves the template data text to its language.
package com.intellij.webcore.template.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;

public abstract class AbstractTemplateLanguageFormattingModelBuilder implements com.intellij.formatting.FormattingModelBuilder {
  /** The model of a template file: the template language's block over the whole file, its template data text left as it is. */
  @Override
  public com.intellij.formatting.FormattingModel createModel(com.intellij.formatting.FormattingContext formattingContext) {
    PsiFile file = formattingContext.getContainingFile();
    CodeStyleSettings settings = formattingContext.getCodeStyleSettings();
    Block root = createTemplateLanguageBlock(file.getNode(), settings, null, Indent.getNoneIndent(), null, null);
    return com.intellij.formatting.FormattingModelProvider.createFormattingModelForPsiFile(file, root, settings);
  }

  protected abstract boolean isTemplateFile(PsiFile file);

  public abstract boolean isOuterLanguageElement(PsiElement element);

  public abstract boolean isMarkupLanguageElement(PsiElement element);

  /** The template language's block for a node; a builder overrides this form or the one with the markup policy. */
  protected Block createTemplateLanguageBlock(ASTNode node, CodeStyleSettings settings, Indent indent, Alignment alignment, Wrap wrap) {
    return null;
  }

  /** The template language's block for a node, given the policy the markup around it follows. */
  protected Block createTemplateLanguageBlock(ASTNode node, CodeStyleSettings settings, XmlFormattingPolicy xmlFormattingPolicy,
                                              Indent indent, Alignment alignment, Wrap wrap) {
    return createTemplateLanguageBlock(node, settings, indent, alignment, wrap);
  }

  /** The block of a child node, as the template language's blocks build their children. */
  public Block createChildBlock(ASTNode node, CodeStyleSettings settings, Indent indent) {
    return createChildBlock(node, settings, null, indent);
  }

  public Block createChildBlock(ASTNode node, CodeStyleSettings settings, XmlFormattingPolicy xmlFormattingPolicy, Indent indent) {
    return createTemplateLanguageBlock(node, settings, xmlFormattingPolicy, indent, null, null);
  }
}
