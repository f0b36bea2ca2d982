// Stand-in for the IDE platform's TemplateLanguageBlock of markup templates: a template language's formatter block whose
// children the template's model builder makes.
package com.intellij.xml.template.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Spacing;
import com.intellij.formatting.Wrap;
import com.intellij.formatting.templateLanguages.BlockWithParent;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.FormatterUtil;
import com.intellij.psi.formatter.common.AbstractBlock;
import com.intellij.psi.formatter.xml.SyntheticBlock;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;

import java.util.ArrayList;
import java.util.List;

public abstract class TemplateLanguageBlock extends AbstractBlock implements BlockWithParent {
  private final AbstractXmlTemplateFormattingModelBuilder myBuilder;
  private final CodeStyleSettings mySettings;
  private final XmlFormattingPolicy myXmlFormattingPolicy;
  private Indent myIndent;
  private BlockWithParent myParent;

  protected TemplateLanguageBlock(AbstractXmlTemplateFormattingModelBuilder builder, ASTNode node, Wrap wrap, Alignment alignment,
                                  CodeStyleSettings settings, XmlFormattingPolicy xmlFormattingPolicy, Indent indent) {
    super(node, wrap, alignment);
    myBuilder = builder;
    mySettings = settings;
    myXmlFormattingPolicy = xmlFormattingPolicy;
    myIndent = indent;
  }

  protected abstract Indent getChildIndent(ASTNode node);

  /** The spacing between this block and a neighbouring block of the template language. */
  protected abstract Spacing getSpacing(TemplateLanguageBlock adjacentBlock);

  protected Wrap getChildWrap(ASTNode child) {
    return null;
  }

  protected Alignment getChildAlignment(ASTNode child) {
    return null;
  }

  @Override
  protected List<Block> buildChildren() {
    try {
      return buildChildrenWithMerge();
    }
    catch (FragmentedTemplateException e) {
      return EMPTY;
    }
  }

  /** A block for each non-blank child node, made by the builder with the indent, alignment and wrap this block gives it. Markup
   * text is the data language's: a markup block for each of its lines, so that each line after markup can be indented, and the
   * blocks inside a markup tag grouped under it. */
  protected List<Block> buildChildrenWithMerge() throws FragmentedTemplateException {
    List<Block> result = new ArrayList<>();
    if (myBuilder.isMarkupLanguageElement(myNode.getPsi())) {
      return FormatterUtil.markupLineBlocks(myNode, (line, indent) -> myBuilder.createXmlBlock(myNode, null, null, myXmlFormattingPolicy, indent, line));
    }
    boolean markup = false;
    for (ASTNode child = myNode.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child.getTextLength() == 0 || child.getText().trim().isEmpty()) continue;
      if (myBuilder.isMarkupLanguageElement(child.getPsi())) {
        ASTNode text = child;
        Indent indent = getChildIndent(child);
        markup = result.addAll(FormatterUtil.markupLineBlocks(child, (line, shift) -> shift.getSpaces() == 0
          ? myBuilder.createXmlBlock(text, null, null, myXmlFormattingPolicy, indent, line)
          : new SyntheticBlock(List.of(myBuilder.createXmlBlock(text, null, null, myXmlFormattingPolicy, shift, line)), indent, null))) || markup;
        continue;
      }
      Block block = myBuilder.createChildTemplateBlock(child, mySettings, myXmlFormattingPolicy, getChildIndent(child),
                                                       getChildAlignment(child), getChildWrap(child));
      if (block == null) continue;
      if (block instanceof BlockWithParent) ((BlockWithParent)block).setParent(this);
      result.add(block);
    }
    return !markup ? result : FormatterUtil.nestInTags(result, myNode, node -> myBuilder.isMarkupLanguageElement(node.getPsi()), group -> myBuilder.createSyntheticBlock(
      group, this, Indent.getIndent(Indent.Type.NORMAL, false, true), myXmlFormattingPolicy, Indent.getNoneIndent()));
  }

  /** Whether an error in the element keeps the block from being formatted. */
  public boolean containsFatalError(PsiElement element) {
    return element instanceof PsiErrorElement;
  }

  public CodeStyleSettings getSettings() {
    return mySettings;
  }

  public XmlFormattingPolicy getXmlFormattingPolicy() {
    return myXmlFormattingPolicy;
  }

  @Override
  public Indent getIndent() {
    return myIndent;
  }

  public void setIndent(Indent indent) {
    myIndent = indent;
  }

  @Override
  public Spacing getSpacing(Block child1, Block child2) {
    if (child1 instanceof TemplateLanguageBlock && child2 instanceof TemplateLanguageBlock) {
      return ((TemplateLanguageBlock)child1).getSpacing((TemplateLanguageBlock)child2);
    }
    return null;
  }

  @Override
  public boolean isLeaf() {
    return myNode.getFirstChildNode() == null;
  }

  @Override
  public BlockWithParent getParent() {
    return myParent;
  }

  @Override
  public void setParent(BlockWithParent newParent) {
    myParent = newParent;
  }
}
