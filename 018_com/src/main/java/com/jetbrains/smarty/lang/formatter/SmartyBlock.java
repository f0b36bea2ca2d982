/*
 * Builds formatter blocks for Smarty syntax nodes, deciding how each child is indented and how the
 * block is spaced next to XML tag blocks. getChildIndent gives non-Smarty children and include
 * tags a normal indent. For a Smarty tag nested in another tag, it reads both tag names through
 * getTagName and lets shouldIndent decide. Every other child gets no indent.
 */
package com.jetbrains.smarty.lang.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Spacing;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.psi.codeStyle.CodeStyleSettings;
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
                        @NotNull ASTNode node, @Nullable Wrap wrap,
                        @Nullable Alignment alignment, CodeStyleSettings settings, Indent indent) {
    super(builder, node, wrap, alignment, settings, indent);
  }

  @NotNull
  @Override
  protected Indent getChildIndent(@NotNull final ASTNode child) {
    IElementType parentType = getNode().getElementType();
    IElementType childType = child.getElementType();
    // Children in another language, such as the surrounding markup, and include tags are indented
    // regardless of their parent.
    if (child.getPsi().getLanguage() != SmartyLanguage.INSTANCE || childType == SmartyCompositeElementTypes.INCLUDE_TAG) {
      return Indent.getNormalIndent();
    }

    // Only a tag nested directly in a tag is judged by tag names; all other Smarty pairs fall
    // through to no indent.
    if (parentType == SmartyCompositeElementTypes.TAG && childType == SmartyCompositeElementTypes.TAG) {
      String parentTagName = getTagName(getNode());
      String childTagName = getTagName(child);

      // A parent tag without a predefined function name leaves its child tags unindented.
      if (parentTagName == null) {
        return Indent.getNoneIndent();
      }

      // A named parent with an unnamed child tag still indents the child.
      if (childTagName == null) {
        return Indent.getNormalIndent();
      }

      // For example, parent "if" with child "else" gives no indent, so else lines up with if;
      // child "foreach" under "if" gives a normal indent.
      Indent t = shouldIndent(parentTagName, childTagName) ? Indent.getNormalIndent() : Indent.getNoneIndent();
      if (null != t) {
        return t;
      }
    }

    Indent t = Indent.getNoneIndent();
    if (null != t) {
      return t;
    }

    throw new IllegalStateException();
  }

  @Override
  protected Spacing getSpacing(TemplateLanguageBlock child1) {
    // No spacing is imposed for a single child block here.
    return null;
  }

  @Nullable
  @Override
  public Spacing getSpacing(@Nullable final Block child1, @NotNull final Block child2) {
    if (child1 == null) {
      return null;
    }
    // When either neighbour is an XML tag block, zero spaces are used unless this block's text
    // range spans a line break, in which case a line feed is required; existing breaks are kept
    // but no blank lines.
    if (child2 instanceof TemplateXmlTagBlock || child1 instanceof TemplateXmlTagBlock) {
      return Spacing.createDependentLFSpacing(0, 0, getTextRange(), true, 0);
    }
    return null;
  }

  @Nullable
  private static String getTagName(@NotNull final ASTNode node) {
    if (node.getElementType() != SmartyCompositeElementTypes.TAG) {
      return null;
    }

    // Scans direct children only and returns the text of the first predefined-function token, or
    // null if there is none.
    for (ASTNode current = node.getFirstChildNode(); current != null; current = current.getTreeNext()) {
      if (current.getElementType() == SmartyTokenTypes.PREDEFINED_FUNCTION) {
        return current.getText();
      }
    }

    return null;
  }

  private static boolean shouldIndent(final String parentTagName, final String childTagName) {
    // Only else and elseif inside if are kept level; every other name pair is indented.
    if ("if".equals(parentTagName) && ("else".equals(childTagName) || "elseif".equals(childTagName))) {
      return false;
    }
    return true;
  }
}
