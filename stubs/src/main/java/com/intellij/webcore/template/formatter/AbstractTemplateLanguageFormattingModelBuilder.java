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

public abstract class AbstractTemplateLanguageFormattingModelBuilder {
  protected abstract boolean isTemplateFile(PsiFile file);

  public abstract boolean isOuterLanguageElement(PsiElement element);

  public abstract boolean isMarkupLanguageElement(PsiElement element);

  protected abstract Block createTemplateLanguageBlock(ASTNode node, CodeStyleSettings settings, Indent indent, Alignment alignment,
                                                       Wrap wrap);

  /** The block of a child node, as the template language's blocks build their children. */
  public Block createChildBlock(ASTNode node, CodeStyleSettings settings, Indent indent) {
    return createTemplateLanguageBlock(node, settings, indent, null, null);
  }
}
