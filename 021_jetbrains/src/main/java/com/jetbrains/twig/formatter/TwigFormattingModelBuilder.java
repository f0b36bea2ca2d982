/*
 * Plugs Twig into a template-language formatter base that splits Twig files into template nodes
 * and outer data-language text. Twig nodes get TwigBlock trees, while outer elements of XML-family
 * languages are formatted through TwigXmlBlock with HTML rules, and other data languages get no
 * model. The HTML policy reads its document model from the placeholders file, the same file the
 * resulting model is built on.
 */
package com.jetbrains.twig.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.FormattingModel;
import com.intellij.formatting.FormattingModelProvider;
import com.intellij.formatting.Indent;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.xml.XMLLanguage;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.FormattingDocumentModelImpl;
import com.intellij.psi.formatter.xml.HtmlPolicy;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;
import com.intellij.webcore.template.formatter.AbstractTemplateLanguageFormattingModelBuilder;
import com.jetbrains.twig.TwigElementTypes;
import com.jetbrains.twig.TwigFile;

import org.jetbrains.annotations.Nullable;

public class TwigFormattingModelBuilder extends AbstractTemplateLanguageFormattingModelBuilder {
  @Override
  protected boolean isTemplateFile(final PsiFile file) {
    return file instanceof TwigFile;
  }

  @Override
  protected boolean isOuterLanguageElement(PsiElement element) {
    // Nodes of the outer element type mark text that belongs to the data language rather than to
    // Twig.
    return element.getNode().getElementType() == TwigElementTypes.OUTER_ELEMENT_TYPE;
  }

  @Nullable
  @Override
  protected FormattingModel createDataLanguageFormattingModel(PsiElement xmlElement, Language language, CodeStyleSettings codeStyleSettings, PsiFile placeholdersFile) {
    // Only XML-family languages, checked by instanceof, get a model; for any other language this
    // returns null.
    if ((Object)language instanceof XMLLanguage) {
      // The block spans the element's own text range, with a fresh alignment and no indent.
      Block block = new TwigXmlBlock(xmlElement.getNode(), null, Alignment.createAlignment(), getPolicy(codeStyleSettings, placeholdersFile), Indent.getNoneIndent(), xmlElement.getTextRange());
      return FormattingModelProvider.createFormattingModelForPsiFile(placeholdersFile, block, codeStyleSettings);
    }
    return null;
  }
  @Override
  protected Block createTemplateLanguageBlock(ASTNode node) {
    return new TwigBlock(node, null, null);
  }

  private static XmlFormattingPolicy getPolicy(CodeStyleSettings codeStyleSettings, PsiFile file) {
    final FormattingDocumentModelImpl documentModel = FormattingDocumentModelImpl.createOn(file);
    return new HtmlPolicy(codeStyleSettings, documentModel);
  }
}
