/*
 * Builds the formatting block tree for PHP files that mix PHP code with HTML markup, supplying
 * PHP-specific blocks to the template-language formatter base builder through these overrides.
 * Element-type checks tell the base which PSI elements are outer or markup elements. PHP nodes get
 * blocks from createTemplateLanguageBlock and markup nodes get blocks from createXmlBlock.
 * afterMerge then wraps each run of PHP blocks, from an opening tag through its closing tag, into
 * a PhpSyntheticBlock whose children point back to it as parent, so the run is indented and spaced
 * as one unit.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Wrap;
import com.intellij.formatting.templateLanguages.BlockWithParent;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.xml.XmlBlock;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;
import com.intellij.psi.tree.IElementType;
import com.intellij.webcore.template.formatter.AbstractTemplateLanguageFormattingModelBuilder;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFormattingModelBuilder extends AbstractTemplateLanguageFormattingModelBuilder {

  @Override
  protected boolean isTemplateFile(PsiFile file) {
    return file instanceof PhpFile;
  }

  @Override
  public boolean isOuterLanguageElement(PsiElement element) {
    // An element counts as outer-language text exactly when its node type is PHP_OUTER_TYPE;
    // nothing else about the element is inspected.
    return element.getNode().getElementType() == PhpElementTypes.PHP_OUTER_TYPE;
  }

  @Override
  public boolean isMarkupLanguageElement(PsiElement element) {
    return element.getNode().getElementType() == PhpElementTypes.HTML;
  }

  @Override
  protected Block createTemplateLanguageBlock(ASTNode node,
                                              CodeStyleSettings settings,
                                              XmlFormattingPolicy xmlFormattingPolicy,
                                              Indent indent,
                                              @Nullable Alignment alignment,
                                              @Nullable Wrap wrap) {
    IElementType nodeType = node.getElementType();
    // A string literal of either quote style whose text spans lines gets a block that splits it
    // into pieces with read-only spacing between them, so its inner whitespace keeps its form;
    // every other node, including single-line literals, becomes a plain PhpBlock.
    if ((nodeType == PhpTokenTypes.STRING_LITERAL || nodeType == PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE)
        && node.textContains('\n')) {
      return new PhpMultilineStringLiteralBlock(this, node, wrap, alignment, settings, xmlFormattingPolicy, indent);
    }
    return new PhpBlock(this, node, wrap, alignment, settings, xmlFormattingPolicy, indent);
  }

  /**
   * Regroups the sibling blocks after merging. With templateOnly set, all blocks go into one
   * synthetic block, except that a lone block is returned unchanged. Otherwise [OPEN, stmt, CLOSE,
   * html, OPEN, stmt] becomes [Synthetic(OPEN, stmt, CLOSE), html, Synthetic(OPEN, stmt)], where
   * the last group has no closing tag and is flushed after the loop.
   */
  @Override
  protected List<Block> afterMerge(List<Block> originalBlocks, boolean templateOnly, CodeStyleSettings settings, @NotNull XmlFormattingPolicy xmlFormattingPolicy) {
    List<Block> rearrangedBlocks = new ArrayList<>();

    if (templateOnly) {
      if (originalBlocks.size() == 1) {
        return originalBlocks;
      }

      // Every block in this list reaches PhpSyntheticBlock, whose constructor asserts that each
      // one is a PhpBlock.
      rearrangedBlocks.add(createPhpSyntheticBlock(originalBlocks, settings, xmlFormattingPolicy));
      return rearrangedBlocks;
    }

    // Null means no group is open; PhpBlocks seen while it is null pass through unwrapped, such as
    // those before the first opening tag or after a closing tag.
    List<Block> groupedBlocks = null;
    for (Block block : originalBlocks) {
      if (block instanceof PhpBlock) {
        PhpBlock phpBlock = (PhpBlock)block;
        ASTNode node = phpBlock.getNode();

        // Collecting all PhpBlocks between PHP_OPENING_TAG and PHP_CLOSING_TAG
        // adding them into one for dedent support between them
        // if no PHP_OPENING_TAG was found yet, collect blocks in a plain list
        if (node.getElementType() == PhpTokenTypes.PHP_OPENING_TAG
            || node.getElementType() == PhpTokenTypes.PHP_ECHO_OPENING_TAG) {
          // An opening tag always starts a fresh list, so the tag itself becomes the first block
          // of the group.
          groupedBlocks = new ArrayList<>(); // start grouping
        }

        if (groupedBlocks != null) {
          groupedBlocks.add(phpBlock);

          // The closing tag is added to the group before the group is flushed, so the synthetic
          // block's range ends at the tag.
          if (node.getElementType() == PhpTokenTypes.PHP_CLOSING_TAG
              && addPhpSyntheticBlock(rearrangedBlocks, groupedBlocks, settings, xmlFormattingPolicy)) {
            groupedBlocks = null; // reset grouping
          }
        }
        else {
          rearrangedBlocks.add(phpBlock);
        }
      }
      else {
        // Any non-PHP block, such as markup, flushes an open group before being appended, which
        // keeps the output in document order.
        if (addPhpSyntheticBlock(rearrangedBlocks, groupedBlocks, settings, xmlFormattingPolicy)) {
          groupedBlocks = null; // reset grouping
        }

        rearrangedBlocks.add(block);
      }
    }

    // e.g. no PHP_CLOSING_TAG is specified
    addPhpSyntheticBlock(rearrangedBlocks, groupedBlocks, settings, xmlFormattingPolicy);
    return rearrangedBlocks;
  }

  /**
   * Adds nothing and returns false when no group is open; callers use the true result to reset
   * their group to null.
   */
  private static boolean addPhpSyntheticBlock(@NotNull List<Block> rearrangedBlocks, @Nullable List<Block> groupedBlocks,
                                              @NotNull CodeStyleSettings settings, @NotNull XmlFormattingPolicy xmlFormattingPolicy) {
    if (groupedBlocks != null) {
      PhpSyntheticBlock syntheticBlock = createPhpSyntheticBlock(groupedBlocks, settings, xmlFormattingPolicy);
      rearrangedBlocks.add(syntheticBlock);
      return true;
    }
    return false;
  }

  /**
   * Builds the synthetic block and then points each child that supports parent links at it, so a
   * child's parent lookup reaches the synthetic block.
   */
  private static PhpSyntheticBlock createPhpSyntheticBlock(List<Block> originalBlocks,
                                                           CodeStyleSettings settings,
                                                           @NotNull XmlFormattingPolicy xmlFormattingPolicy) {
    PhpSyntheticBlock syntheticBlock = new PhpSyntheticBlock(originalBlocks, settings, xmlFormattingPolicy);
    for (Block block : originalBlocks) {
      if (block instanceof BlockWithParent) {
        ((BlockWithParent)block).setParent(syntheticBlock);
      }
    }
    return syntheticBlock;
  }

  @Override
  protected XmlBlock createXmlBlock(ASTNode node,
                                    @Nullable Wrap wrap,
                                    @Nullable Alignment alignment,
                                    XmlFormattingPolicy policy,
                                    @Nullable Indent indent,
                                    @Nullable TextRange textRange) {
    // Markup nodes get a PhpXmlBlock built with this builder, and the optional text range is
    // passed on as given.
    return new PhpXmlBlock(this, node, wrap, alignment, policy, indent, textRange);
  }
}
