// Stand-in for the IDE platform's AbstractXmlTemplateFormattingModelBuilder: builds the blocks of a template file whose data text is markup.
package com.intellij.xml.template.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.FormattingContext;
import com.intellij.formatting.FormattingModel;
import com.intellij.formatting.FormattingModelBuilder;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.templateLanguages.TemplateDataElementType;
import com.intellij.psi.formatter.DocumentBasedFormattingModel;
import com.intellij.psi.formatter.FormatterUtil;
import com.intellij.psi.formatter.FormattingDocumentModelImpl;
import com.intellij.psi.formatter.xml.HtmlPolicy;
import com.intellij.psi.formatter.xml.SyntheticBlock;
import com.intellij.psi.formatter.xml.XmlBlock;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;
import com.intellij.webcore.template.formatter.AbstractTemplateLanguageFormattingModelBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public abstract class AbstractXmlTemplateFormattingModelBuilder extends AbstractTemplateLanguageFormattingModelBuilder
  implements FormattingModelBuilder {

  /** One model over the whole file: a template file's blocks are its data text (a markup block for each line) with the template
   * language's blocks merged among them, those inside a markup tag grouped under it, under one synthetic block; another file's
   * are those of its markup root block. */
  @Override
  public FormattingModel createModel(FormattingContext formattingContext) {
    PsiFile file = formattingContext.getContainingFile();
    CodeStyleSettings settings = formattingContext.getCodeStyleSettings();
    XmlFormattingPolicy policy = new HtmlPolicy(settings, FormattingDocumentModelImpl.createOn(file));
    Block root = isTemplateFile(file) ? createTemplateRootBlock(file, settings, policy) : null;
    if (root == null) root = createDataLanguageRootBlock(file, file.getLanguage(), settings, policy, file, Indent.getNoneIndent());
    return new DocumentBasedFormattingModel(root, file.getProject(), settings, file.getFileType(), file);
  }

  /** The data text's lines and the template blocks, merged; null where the template blocks can't be laid among the markup. */
  private Block createTemplateRootBlock(PsiFile file, CodeStyleSettings settings, XmlFormattingPolicy policy) {
    List<Block> blocks = new ArrayList<>();
    for (ASTNode text : templateTexts(file.getNode(), new ArrayList<>())) {
      blocks.addAll(FormatterUtil.markupLineBlocks(text, (line, indent) -> createXmlBlock(text, null, null, policy, indent, line)));
    }
    try {
      blocks.addAll(buildTemplateLanguageBlocksInside(file, file.getTextRange(), settings, policy, Indent.getNoneIndent()));
      blocks.sort(Comparator.comparingInt(block -> block.getTextRange().getStartOffset()));
      blocks = mergeWithTemplateBlocks(blocks, settings, policy, Indent.getNoneIndent());
      blocks = FormatterUtil.nestInTags(blocks, file.getNode(), node -> TemplateDataElementType.isTemplateText(node.getElementType()), group -> createSyntheticBlock(
        group, null, Indent.getIndent(Indent.Type.NORMAL, false, true), policy, Indent.getNoneIndent()));
    }
    catch (FragmentedTemplateException e) {
      return null;
    }
    return blocks.isEmpty() ? null : createSyntheticBlock(blocks, null, Indent.getNoneIndent(), policy, Indent.getNoneIndent());
  }

  /** The data text at the top of the template tree, and in a node there that hosts the template's injected code or is markup. */
  private List<ASTNode> templateTexts(ASTNode node, List<ASTNode> into) {
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (TemplateDataElementType.isTemplateText(child.getElementType())) into.add(child);
      else if (child.getPsi() instanceof PsiLanguageInjectionHost || isMarkupLanguageElement(child.getPsi())) templateTexts(child, into);
    }
    return into;
  }

  public Block createDataLanguageRootBlock(PsiElement dataElement, Language language, CodeStyleSettings settings,
                                           XmlFormattingPolicy xmlFormattingPolicy, PsiFile psiFile, Indent indent) {
    return new TemplateXmlBlock(this, dataElement.getNode(), null, null, xmlFormattingPolicy, indent, dataElement.getTextRange());
  }

  protected XmlBlock createXmlBlock(ASTNode node, Wrap wrap, Alignment alignment, XmlFormattingPolicy policy, Indent indent,
                                    TextRange textRange) {
    return new TemplateXmlBlock(this, node, wrap, alignment, policy, indent, textRange);
  }

  protected SyntheticBlock createSyntheticBlock(List<Block> subBlocks, Block parent, Indent indent, XmlFormattingPolicy policy,
                                                Indent childIndent) {
    return new SyntheticBlock(subBlocks, parent, indent, policy, childIndent);
  }

  /** The markup blocks with the template blocks among them; here the markup blocks as they are. */
  public List<Block> mergeWithTemplateBlocks(List<Block> markupBlocks, CodeStyleSettings settings, XmlFormattingPolicy xmlFormattingPolicy,
                                             Indent childrenIndent) throws FragmentedTemplateException {
    return afterMerge(markupBlocks, false, settings, xmlFormattingPolicy);
  }

  /** A template block for each non-blank top node of the template file, not its data text, that lies in the range. */
  protected List<Block> buildTemplateLanguageBlocksInside(PsiFile templateFile, TextRange range, CodeStyleSettings settings,
                                                          XmlFormattingPolicy xmlFormattingPolicy, Indent childrenIndent)
    throws FragmentedTemplateException {
    List<Block> result = new ArrayList<>();
    for (ASTNode child = templateFile.getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child.getTextLength() == 0 || child.getText().trim().isEmpty() || !range.contains(child.getTextRange()) ||
          TemplateDataElementType.isTemplateText(child.getElementType())) {
        continue;
      }
      Block block = createTemplateLanguageBlock(child, settings, xmlFormattingPolicy, childrenIndent, null, null);
      if (block != null) result.add(block);
    }
    return result;
  }

  /** The template language's block for a child node, as the template blocks build their children. */
  Block createChildTemplateBlock(ASTNode node, CodeStyleSettings settings, XmlFormattingPolicy xmlFormattingPolicy, Indent indent,
                                 Alignment alignment, Wrap wrap) {
    return createTemplateLanguageBlock(node, settings, xmlFormattingPolicy, indent, alignment, wrap);
  }

  /** The blocks once merged; by default unchanged. */
  protected List<Block> afterMerge(List<Block> originalBlocks, boolean templateOnly, CodeStyleSettings settings,
                                   XmlFormattingPolicy xmlFormattingPolicy) {
    return originalBlocks;
  }
}
