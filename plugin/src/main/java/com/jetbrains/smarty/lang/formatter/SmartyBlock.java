/*
 * Formatting block for one node of a Smarty template. getChildIndent decides indentation: children
 * from other languages and include tags get a normal indent, while most Smarty children get none.
 * Under a tag, comments are indented, and nested tags are indented unless they are the else-branch
 * of the parent, matched by predefined function name through getTagName and shouldIndent. Spacing
 * is constrained only next to HTML tag blocks.
 */
package com.jetbrains.smarty.lang.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Spacing;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;
import com.intellij.psi.tree.IElementType;
import com.intellij.webcore.template.formatter.AbstractTemplateLanguageFormattingModelBuilder;
import com.intellij.webcore.template.formatter.TemplateLanguageBlock;
import com.intellij.webcore.template.formatter.TemplateXmlTagBlock;
import com.jetbrains.smarty.SmartyLanguage;
import com.jetbrains.smarty.lang.SmartyTokenTypes;
import com.jetbrains.smarty.lang.psi.SmartyCompositeElementTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SmartyBlock extends TemplateLanguageBlock {
  protected SmartyBlock(AbstractTemplateLanguageFormattingModelBuilder builder,
                        @NotNull ASTNode node,
                        @Nullable Wrap wrap,
                        @Nullable Alignment alignment,
                        CodeStyleSettings settings,
                        XmlFormattingPolicy xmlFormattingPolicy,
                        Indent initialIndent) {
    super(builder, node, wrap, alignment, settings, xmlFormattingPolicy, initialIndent);
  }

  @Override
  protected Spacing getSpacing(TemplateLanguageBlock adjacentBlock) {
    // Null means no constraint toward the adjacent block.
    return null;
  }

  @NotNull
  @Override
  protected Indent getChildIndent(@NotNull ASTNode child) {
    IElementType t1 = getNode().getElementType();
    IElementType t2 = child.getElementType();

    // Children whose PSI is not Smarty, and Smarty include tags, skip this branch and get a normal
    // indent at the end.
    if (child.getPsi().getLanguage() == SmartyLanguage.INSTANCE &&
        t2 != SmartyCompositeElementTypes.INCLUDE_TAG) {
      if (t1 == SmartyCompositeElementTypes.TAG) {
        if (t2 == SmartyCompositeElementTypes.TAG) {
          // For example, parent {if} with child {else} gives "if" and "else", so shouldIndent is
          // false and the child gets no indent.
          String tag1 = getTagName(getNode());
          String tag2 = getTagName(child);
          // A parent tag with no predefined function name leaves its nested tags unindented. A
          // named parent always indents an unnamed child.
          if (tag1 == null) return Indent.getNoneIndent();
          if (tag2 == null) return Indent.getNormalIndent();
          return shouldIndent(tag1, tag2) ? Indent.getNormalIndent() : Indent.getNoneIndent();
        }
        else if (t2 == SmartyTokenTypes.COMMENT) {
          return Indent.getNormalIndent();
        }
      }

      // Any other Smarty child, or any child of a non-tag node, is not indented.
      return Indent.getNoneIndent();
    }

    return Indent.getNormalIndent();
  }

  @Nullable
  @Override
  public Spacing getSpacing(@Nullable Block child1, @NotNull Block child2) {
    // A null first block means there is no left neighbour, so no constraint is set.
    if (child1 == null) return null;
    if (child2 instanceof TemplateXmlTagBlock ||
        child1 instanceof TemplateXmlTagBlock) {
      // Zero spaces, keep line breaks, no blank lines. A line feed is required when this block's
      // text range spans a line break.
      return Spacing.createDependentLFSpacing(0,0,getTextRange(), true, 0);
    }

    return null;
  }

  @Nullable
  private static String getTagName(@NotNull ASTNode tag) {
    // Only a TAG node can have a name.
    if (tag.getElementType() != SmartyCompositeElementTypes.TAG) return null;

    // Only direct children are scanned, and the text of the first PREDEFINED_FUNCTION token is the
    // name. Null is returned if there is no such token.
    ASTNode node = tag.getFirstChildNode();
    while (node != null) {
      if (node.getElementType() == SmartyTokenTypes.PREDEFINED_FUNCTION) {
        return node.getText();
      }

      node = node.getTreeNext();
    }

    return null;
  }

  private static boolean shouldIndent(String tag1, String tag2) {
    //ветки else/elseif и forelse выравниваются по открывающему тэгу, без отступа
    if ("if".equals(tag1) && ("else".equals(tag2) || "elseif".equals(tag2))) return false;
    if ("for".equals(tag1) && "forelse".equals(tag2)) return false;
    // && binds tighter than ||, so this checks two separate parent/branch pairs.
    if ("foreach".equals(tag1) && "foreachelse".equals(tag2) || "section".equals(tag1) && "sectionelse".equals(tag2)) return false;

    // Every other pair of names, including an unknown parent, is indented.
    return true;
  }
}
