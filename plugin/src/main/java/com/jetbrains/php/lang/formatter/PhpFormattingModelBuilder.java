/*
 * Builds the formatting block tree for PHP files, in which PHP and HTML are interleaved.
 * createTemplateLanguageBlock picks a block class for each PHP node, with dedicated blocks for
 * multiline string literals and elseif keywords, and createXmlBlock supplies PhpXmlBlock for
 * markup. afterMerge regroups each run of PHP blocks that begins at an opening tag into a
 * PhpSyntheticBlock and re-points those children's parents to it. createModel builds the root
 * block itself, while createModelInternal still reaches the inherited model construction.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.FormattingContext;
import com.intellij.formatting.FormattingModel;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Wrap;
import com.intellij.formatting.templateLanguages.BlockWithParent;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.DocumentBasedFormattingModel;
import com.intellij.psi.formatter.FormattingDocumentModelImpl;
import com.intellij.psi.formatter.xml.HtmlPolicy;
import com.intellij.psi.formatter.xml.XmlBlock;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;
import com.intellij.psi.tree.IElementType;
import com.intellij.xml.template.formatter.AbstractXmlTemplateFormattingModelBuilder;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.BasicPhpPsiUtil;
import com.jetbrains.php.lang.psi.PhpFile;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFormattingModelBuilder extends AbstractXmlTemplateFormattingModelBuilder {
  // TODO: is it really used anywhere?
  @Override
  protected boolean isTemplateFile(PsiFile file) {
    // Any PhpFile counts as a template file, whatever it contains.
    return file instanceof PhpFile;
  }

  /**
   * Together with isMarkupLanguageElement, this sorts nodes by element type: PHP_OUTER_TYPE nodes
   * are outer-language elements and HTML nodes are markup.
   */
  @Override
  public boolean isOuterLanguageElement(PsiElement element) {
    return BasicPhpPsiUtil.isOfType(element, PhpElementTypes.PHP_OUTER_TYPE);
  }

  @Override
  public boolean isMarkupLanguageElement(PsiElement element) {
    return BasicPhpPsiUtil.isOfType(element, PhpElementTypes.HTML);
  }

  @Override
  protected @Nullable Block createTemplateLanguageBlock(final ASTNode node,
                                                        final CodeStyleSettings settings,
                                                        final XmlFormattingPolicy xmlFormattingPolicy,
                                                        final Indent indent,
                                                        final @Nullable Alignment alignment,
                                                        final @Nullable Wrap wrap) {
    final IElementType nodeType = node.getElementType();
    // Only double- and single-quoted literal tokens that contain a real newline character get the
    // multiline block; a one-line literal falls through to a plain PhpBlock.
    if ((nodeType == PhpTokenTypes.STRING_LITERAL || nodeType == PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE) && node.textContains('\n')) {
      // multiline string
      return new PhpMultilineStringLiteralBlock(this, node, wrap, alignment, settings, xmlFormattingPolicy, indent);
    }

    if (nodeType == PhpTokenTypes.kwELSEIF) {
      return new PhpElseIfBlock(this, node, wrap, alignment, settings, xmlFormattingPolicy, indent);
    }

    return new PhpBlock(this, node, wrap, alignment, settings, xmlFormattingPolicy, indent);
  }

  @Override
  protected List<Block> afterMerge(List<Block> originalBlocks,
                                   boolean templateOnly,
                                   CodeStyleSettings settings,
                                   @NotNull XmlFormattingPolicy xmlFormattingPolicy) {
    // PHP code can not flow over one template tag border
    // Only HTML code can reside outside template tags
    // We need to rearrange blocks in such a way.
    // Algorithm:
    // 1) List<Block> rearrangedBlocks - resulting blocks
    // 2) go over children of the original mixed block

    // if there's an opening php tag, collect the following PHP blocks and wrap them into a PhpSyntheticBlock
    // at the closing tag or at the next non-PHP block

    List<Block> rearrangedBlocks = new ArrayList<>();
    // When only template blocks are passed, the whole list becomes one synthetic block. A single
    // block is returned unchanged, and an empty list still yields one synthetic block with no
    // children.
    if (templateOnly) {
      if (originalBlocks.size() == 1) {
        // We process one template language tag. There is no point in using PhpSyntheticBlock which just wraps a single child.
        return originalBlocks;
      }
      rearrangedBlocks.add(createPhpSyntheticBlock(originalBlocks, settings, xmlFormattingPolicy));
      return rearrangedBlocks;
    }

    // A null value means no tag group is open, and a list means blocks are being collected since
    // the last opening tag. For example, [<?php, stmt, ?>, html, <?=, expr] becomes
    // [synthetic(<?php, stmt, ?>), html, synthetic(<?=, expr)].
    List<Block> groupedBlocks = null;

    for (Block block : originalBlocks) {
      if (block instanceof PhpBlock) {
        PhpBlock phpBlock = (PhpBlock)block;
        ASTNode node = phpBlock.getNode();
        // An opening or echo-opening tag starts a new group, and the tag itself becomes the
        // group's first member.
        if (node.getElementType() == PhpTokenTypes.PHP_OPENING_TAG || node.getElementType() == PhpTokenTypes.PHP_ECHO_OPENING_TAG) {
          groupedBlocks = new ArrayList<>();
        }
        if (groupedBlocks != null) {
          groupedBlocks.add(phpBlock);

          // The closing tag is added before the group is emitted, so it ends up inside the
          // synthetic block; the call returns true here because the group is non-null.
          if (node.getElementType() == PhpTokenTypes.PHP_CLOSING_TAG &&
              addPhpSyntheticBlock(rearrangedBlocks, groupedBlocks, settings, xmlFormattingPolicy)) {
            groupedBlocks = null;
          }
        }
        else {
          rearrangedBlocks.add(phpBlock);
        }
      }
      else {
        // A non-PHP block first closes any open group, so the synthetic block goes ahead of it and
        // source order is kept.
        if (addPhpSyntheticBlock(rearrangedBlocks, groupedBlocks, settings, xmlFormattingPolicy)) {
          groupedBlocks = null;
        }
        rearrangedBlocks.add(block);
      }
    }

    // Emits a group whose closing tag never came, such as PHP code that runs to the end without
    // ?>.
    addPhpSyntheticBlock(rearrangedBlocks, groupedBlocks, settings, xmlFormattingPolicy);
    return rearrangedBlocks;
  }

  /**
   * Reports whether a block was added, so that callers reset their group only when one was
   * emitted; a null group adds nothing.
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

  private static PhpSyntheticBlock createPhpSyntheticBlock(List<Block> originalBlocks, CodeStyleSettings settings, @NotNull XmlFormattingPolicy xmlFormattingPolicy) {
    PhpSyntheticBlock syntheticBlock = new PhpSyntheticBlock(originalBlocks, settings, xmlFormattingPolicy);
    // we have to update children's parent references
    for (Block block : originalBlocks) {
      // Children that are not BlockWithParent keep whatever parent they had.
      if (block instanceof BlockWithParent) {
        ((BlockWithParent)block).setParent(syntheticBlock);
      }
    }
    return syntheticBlock;
  }

  /**
   * Builds the model without the inherited construction. The root comes straight from
   * createTemplateLanguageBlock for the context element's node, using HtmlPolicy, no indent and no
   * alignment or wrap, so it is chosen by the same type rules as any other node.
   */
  @Override
  public @NotNull FormattingModel createModel(FormattingContext formattingContext) {
    PsiFile psiFile = formattingContext.getContainingFile();
    PsiElement element = formattingContext.getPsiElement();
    final FormattingDocumentModelImpl documentModel = FormattingDocumentModelImpl.createOn(psiFile);
    CodeStyleSettings settings = formattingContext.getCodeStyleSettings();
    Block block = createTemplateLanguageBlock(element.getNode(), settings, new HtmlPolicy(settings, documentModel),
                                              Indent.getNoneIndent(), null, null);

    return new DocumentBasedFormattingModel(block, psiFile.getProject(), settings, psiFile.getFileType(), psiFile);
  }

  /**
   * Reaches the inherited createModel, which the override in this class does not call.
   */
  public @NotNull FormattingModel createModelInternal(FormattingContext formattingContext) {
    return super.createModel(formattingContext);
  }

  @Override
  protected XmlBlock createXmlBlock(final ASTNode node,
                                    @Nullable final Wrap wrap,
                                    @Nullable final Alignment alignment,
                                    final XmlFormattingPolicy policy,
                                    @Nullable final Indent indent,
                                    @Nullable final TextRange textRange) {
    // Markup nodes get PhpXmlBlock, which receives this builder as its context.
    return new PhpXmlBlock(this, node, wrap, alignment, policy, indent, textRange);
  }
}
