// Stand-in for the IDE platform's TemplateLanguageBlock: a formatter block over a template language's node, with a child
// block for each non-blank child node. Markup text among them is the data language's: a block for each of its lines, so that
// each line after markup can be indented (as content of the template block around it), and the blocks inside a markup tag
// grouped under it.
package com.intellij.webcore.template.formatter;

import com.intellij.formatting.ASTBlock;
import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.ChildAttributes;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Spacing;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.FormatterUtil;
import com.intellij.psi.formatter.xml.SyntheticBlock;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;

import java.util.ArrayList;
import java.util.List;

public abstract class TemplateLanguageBlock implements ASTBlock {
  protected final ASTNode myNode;
  private final AbstractTemplateLanguageFormattingModelBuilder myBuilder;
  private final Wrap myWrap;
  private final Alignment myAlignment;
  private final CodeStyleSettings mySettings;
  private final Indent myIndent;
  private final XmlFormattingPolicy myXmlFormattingPolicy;
  private List<Block> mySubBlocks;

  protected TemplateLanguageBlock(AbstractTemplateLanguageFormattingModelBuilder builder, ASTNode node, Wrap wrap, Alignment alignment,
                                  CodeStyleSettings settings, Indent indent) {
    this(builder, node, wrap, alignment, settings, null, indent);
  }

  /** A block that also keeps the policy of the markup around it, handed on to its children. */
  protected TemplateLanguageBlock(AbstractTemplateLanguageFormattingModelBuilder builder, ASTNode node, Wrap wrap, Alignment alignment,
                                  CodeStyleSettings settings, XmlFormattingPolicy xmlFormattingPolicy, Indent indent) {
    myXmlFormattingPolicy = xmlFormattingPolicy;
    myBuilder = builder;
    myNode = node;
    myWrap = wrap;
    myAlignment = alignment;
    mySettings = settings;
    myIndent = indent;
  }

  protected abstract Indent getChildIndent(ASTNode childNode);

  /** The spacing between this block and a neighbouring block of the template language. */
  protected abstract Spacing getSpacing(TemplateLanguageBlock adjacentBlock);

  @Override
  public ASTNode getNode() {
    return myNode;
  }

  @Override
  public TextRange getTextRange() {
    return myNode.getTextRange();
  }

  public XmlFormattingPolicy getXmlFormattingPolicy() {
    return myXmlFormattingPolicy;
  }

  public CodeStyleSettings getSettings() {
    return mySettings;
  }

  @Override
  public List<Block> getSubBlocks() {
    if (mySubBlocks == null) {
      mySubBlocks = new ArrayList<>();
      boolean markup = false;
      for (ASTNode child = myNode.getFirstChildNode(); child != null; child = child.getTreeNext()) {
        if (child.getTextLength() == 0 || child.getText().trim().isEmpty()) continue;
        if (myBuilder.isMarkupLanguageElement(child.getPsi())) {
          Indent indent = myNode.getTreeParent() == null ? Indent.getNoneIndent() : Indent.getNormalIndent();
          markup = mySubBlocks.addAll(FormatterUtil.markupLineBlocks(child, (line, shift) ->
            new MarkupLineBlock(line, indent, List.of(new MarkupLineBlock(line, shift, List.of()))))) || markup;
          continue;
        }
        // The file's own children, as its markup lines above, stand at the left margin.
        Indent indent = myNode.getTreeParent() == null ? Indent.getNoneIndent() : getChildIndent(child);
        mySubBlocks.add(myBuilder.createChildBlock(child, mySettings, myXmlFormattingPolicy, indent));
      }
      if (markup) {
        mySubBlocks = FormatterUtil.nestInTags(mySubBlocks, myNode, node -> myBuilder.isMarkupLanguageElement(node.getPsi()),
                                               group -> new SyntheticBlock(group, Indent.getIndent(Indent.Type.NORMAL, false, true), null));
      }
    }
    return mySubBlocks;
  }

  /** One line of markup text. */
  record MarkupLineBlock(TextRange getTextRange, Indent getIndent, List<Block> getSubBlocks) implements Block {
  }

  @Override
  public Wrap getWrap() {
    return myWrap;
  }

  @Override
  public Indent getIndent() {
    return myIndent;
  }

  @Override
  public Alignment getAlignment() {
    return myAlignment;
  }

  @Override
  public Spacing getSpacing(Block child1, Block child2) {
    if (child1 instanceof TemplateLanguageBlock && child2 instanceof TemplateLanguageBlock) {
      return ((TemplateLanguageBlock)child1).getSpacing((TemplateLanguageBlock)child2);
    }
    return null;
  }

  @Override
  public ChildAttributes getChildAttributes(int newChildIndex) {
    return new ChildAttributes(Indent.getNoneIndent(), null);
  }

  @Override
  public boolean isLeaf() {
    return myNode.getFirstChildNode() == null;
  }
}
