/*
 * Builds IntelliJ formatting blocks for PHP files that mix PHP code with markup. Template-language
 * nodes become PHP blocks, or a dedicated block for string literals that span lines, while markup
 * nodes become PHP-aware XML blocks. After the base class merges template and markup blocks,
 * afterMerge gathers each run from an opening PHP tag to its closing tag into one synthetic
 * parent, so the code between the tags can be indented as a unit. Each child gathered this way
 * that supports a parent link is then pointed back at that synthetic parent.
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
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @see com.jetbrains.php.lang.formatter.PhpBlock
 */
public class PhpFormattingModelBuilder extends AbstractTemplateLanguageFormattingModelBuilder {
  @Override
  protected boolean isTemplateFile(PsiFile file) {
    return file instanceof PhpFile;
  }

  /**
   * Outer-language fragments and markup are told apart only by PSI element type, with no look at
   * their text.
   */
  @Override
  public boolean isOuterLanguageElement(PsiElement element) {
    return PhpPsiUtil.isOfType(element, PhpElementTypes.PHP_OUTER_TYPE);
  }

  @Override
  public boolean isMarkupLanguageElement(PsiElement element) {
    return PhpPsiUtil.isOfType(element, PhpElementTypes.HTML);
  }

  @Override
  protected Block createTemplateLanguageBlock(ASTNode node,
                                              CodeStyleSettings settings,
                                              XmlFormattingPolicy xmlFormattingPolicy,
                                              Indent indent,
                                              final @Nullable Alignment alignment,
                                              final @Nullable Wrap wrap) {
    // multiline string literals get a dedicated block
    final IElementType nodeType = node.getElementType();
    // Only the two string-literal token types are checked, and only when the node's text holds a
    // newline. A one-line literal such as 'abc' falls through to an ordinary PhpBlock.
    if ((nodeType == PhpTokenTypes.STRING_LITERAL || nodeType == PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE) &&
        node.textContains('\n')) {
      return new PhpMultilineStringLiteralBlock(this, node, wrap, alignment, settings, xmlFormattingPolicy, indent);
    }
    return new PhpBlock(this, node, wrap, alignment, settings, xmlFormattingPolicy, indent);
  }

  /**
   * Regroups the merged block list. When it holds only template blocks, a single block is returned
   * as it is, and two or more are wrapped together in one synthetic block. Otherwise the list is
   * scanned in order, so [<?php, echo, ?>, html] becomes [synthetic(<?php, echo, ?>), html].
   */
  @Override
  protected List<Block> afterMerge(List<Block> originalBlocks,
                                   boolean templateOnly,
                                   CodeStyleSettings settings,
                                   @NotNull XmlFormattingPolicy xmlFormattingPolicy) {
    final List<Block> rearrangedBlocks = new ArrayList<Block>();
    if (templateOnly) {
      if (originalBlocks.size() == 1) {
        return originalBlocks;
      }
      // put all blocks into one synthetic block
      rearrangedBlocks.add(createPhpSyntheticBlock(originalBlocks, settings, xmlFormattingPolicy));
      return rearrangedBlocks;
    }
    // Null means no tag run is open. A non-null list collects the blocks from an opening tag up to
    // its closing tag.
    List<Block> groupedBlocks = null;
    for (Block block : originalBlocks) {
      if (block instanceof PhpBlock) {
        PhpBlock phpBlock = (PhpBlock) block;

        final ASTNode node = phpBlock.getNode();
        // Both the plain opening tag and the echo opening tag start a new group list.
        if (node.getElementType() == PhpTokenTypes.PHP_OPENING_TAG || node.getElementType() == PhpTokenTypes.PHP_ECHO_OPENING_TAG) {
          groupedBlocks = new ArrayList<Block>();
        }
        // Inside an open group, every PhpBlock is gathered, including the tags themselves. Outside
        // a group, a PhpBlock is passed through unchanged.
        if (groupedBlocks != null) {
          groupedBlocks.add(phpBlock);
          // The closing tag ends the group: the gathered blocks become one synthetic block, and
          // the group is reset to null.
          if (node.getElementType() == PhpTokenTypes.PHP_CLOSING_TAG) {
            if (addPhpSyntheticBlock(rearrangedBlocks, groupedBlocks, settings, xmlFormattingPolicy)) {
              groupedBlocks = null;
            }
          }
        }
        else {
          rearrangedBlocks.add(phpBlock);
        }
      }
      else {
        // A non-PHP block, such as markup, closes any group that is still open. A run with no
        // closing tag therefore still becomes a synthetic block, placed ahead of the markup block.
        if (addPhpSyntheticBlock(rearrangedBlocks, groupedBlocks, settings, xmlFormattingPolicy)) {
          groupedBlocks = null;
        }
        rearrangedBlocks.add(block);
      }
    }
    // Flushes a group still open when the list ends, such as PHP code running to the end of the
    // file with no closing tag. Nothing is added if no group is open.
    addPhpSyntheticBlock(rearrangedBlocks, groupedBlocks, settings, xmlFormattingPolicy);
    return rearrangedBlocks;
  }

  /**
   * Appends a synthetic block built from the group and returns true, so the caller can reset its
   * group to null. With a null group it adds nothing and returns false.
   */
  private static boolean addPhpSyntheticBlock(@NotNull List<Block> rearrangedBlocks,
                                              @Nullable List<Block> groupedBlocks,
                                              @NotNull CodeStyleSettings settings,
                                              @NotNull XmlFormattingPolicy xmlFormattingPolicy) {
    if (groupedBlocks != null) {
      PhpSyntheticBlock syntheticBlock = createPhpSyntheticBlock(groupedBlocks, settings, xmlFormattingPolicy);
      rearrangedBlocks.add(syntheticBlock);
      return true;
    }
    return false;
  }

  /**
   * Creates the synthetic parent and points each child that implements BlockWithParent back at it.
   * Other children get no parent link. The same list is handed to the synthetic block as its
   * sub-block list.
   */
  private static PhpSyntheticBlock createPhpSyntheticBlock(List<Block> originalBlocks,
                                                           CodeStyleSettings settings,
                                                           @NotNull XmlFormattingPolicy xmlFormattingPolicy) {
    PhpSyntheticBlock syntheticBlock = new PhpSyntheticBlock(originalBlocks, settings, xmlFormattingPolicy);
    for (Block block : originalBlocks) {
      if (block instanceof BlockWithParent) {
        ((BlockWithParent) block).setParent(syntheticBlock);
      }
    }
    return syntheticBlock;
  }

  /**
   * Markup regions are built as PhpXmlBlock instead of a plain XmlBlock.
   */
  @Override
  protected XmlBlock createXmlBlock(ASTNode node,
                                    final @Nullable Wrap wrap,
                                    final @Nullable Alignment alignment,
                                    XmlFormattingPolicy policy,
                                    final @Nullable Indent indent,
                                    final @Nullable TextRange textRange) {
    return new PhpXmlBlock(this, node, wrap, alignment, policy, indent, textRange);
  }
}
