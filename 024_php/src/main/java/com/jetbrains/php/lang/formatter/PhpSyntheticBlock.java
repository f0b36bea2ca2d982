/*
 * Groups the PHP blocks from an opening tag through its closing tag, built by
 * PhpFormattingModelBuilder.afterMerge, into one block. Its text range runs from the first child's
 * start to the last child's end. The constructor resets each child's indent from the
 * INDENT_CODE_IN_PHP_TAGS option. It also creates a spacing processor and an alignment processor
 * from the tree parent of the first child's node, and getSpacing delegates to the spacing
 * processor. The block has no wrap, alignment or parent of its own.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.ChildAttributes;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Spacing;
import com.intellij.formatting.Wrap;
import com.intellij.formatting.templateLanguages.BlockWithParent;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSyntheticBlock implements Block, PhpAlignmentProcessor.ProcessorContainer {
  private final List<Block> myChildBlocks;
  private final TextRange myTextRange;
  private final Indent myIndent;
  private final PhpCodeStyleSettings myPhpSettings;
  private final PhpSpacingProcessor mySpacingProcessor;
  private final PhpAlignmentProcessor myAlignmentProcessor;

  /**
   * Preconditions are a non-empty list whose children are all PhpBlocks; the first child is cast
   * unconditionally to find the parent node.
   */
  protected PhpSyntheticBlock(List<Block> childBlocks, CodeStyleSettings settings) {
    assert childBlocks.size() > 0 : "Attempt to create an empty PhpSyntheticBlock";
    // Assigned first because processIndents reads INDENT_CODE_IN_PHP_TAGS from it.
    myPhpSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
    myChildBlocks = childBlocks;
    Block startBlock = myChildBlocks.get(0);
    Block endBlock = myChildBlocks.get(myChildBlocks.size() - 1);
    myTextRange = new TextRange(startBlock.getTextRange().getStartOffset(), endBlock.getTextRange().getEndOffset());
    // The first child's indent is read before processIndents resets the children's indents.
    myIndent = startBlock.getIndent();
    processIndents(childBlocks);
    ASTNode parentNode = ((PhpBlock)startBlock).getNode().getTreeParent();
    mySpacingProcessor = new PhpSpacingProcessor(parentNode, settings, myPhpSettings);
    myAlignmentProcessor = new PhpAlignmentProcessor(this, parentNode, settings, myPhpSettings);
  }

  /**
   * Opening tags, closing tags and top group statements are never indented. Other children get a
   * normal indent only when INDENT_CODE_IN_PHP_TAGS is on.
   */
  private void processIndents(List<Block> blocks) {
    for(Block block: blocks) {
      assert block instanceof PhpBlock : "PhpSyntheticBlock must contain only PhpBlocks, found " + block.getClass();
      IElementType blockType = ((PhpBlock) block).getNode().getElementType();
      if (blockType == PhpTokenTypes.PHP_OPENING_TAG || blockType == PhpTokenTypes.PHP_ECHO_OPENING_TAG || blockType == PhpTokenTypes.PHP_CLOSING_TAG || blockType == PhpElementTypes.TOP_GROUP_STATEMENT) {
        ((PhpBlock) block).setIndent(Indent.getNoneIndent());
      }
      else {
        ((PhpBlock) block).setIndent(myPhpSettings.INDENT_CODE_IN_PHP_TAGS ? Indent.getNormalIndent() : Indent.getNoneIndent());
      }
    }
  }

  @NotNull
  public TextRange getTextRange() {
    return myTextRange;
  }

  @NotNull
  public List<Block> getSubBlocks() {
    return myChildBlocks;
  }

  @Nullable
  public Wrap getWrap() {
    return null;
  }

  @Nullable
  public Indent getIndent() {
    return myIndent;
  }

  @Nullable
  public Alignment getAlignment() {
    return null;
  }

  @Nullable
  public Spacing getSpacing(@Nullable Block child1, @NotNull Block child2) {
    return mySpacingProcessor.getSpacing(child1, child2);
  }

  @NotNull
  public ChildAttributes getChildAttributes(int newChildIndex) {
    return new ChildAttributes(myPhpSettings.INDENT_CODE_IN_PHP_TAGS ? Indent.getNormalIndent() : Indent.getNoneIndent(), null);
  }

  public boolean isIncomplete() {
    return false;
  }

  public boolean isLeaf() {
    return false;
  }

  public PhpAlignmentProcessor getAlignmentProcessor() {
    return myAlignmentProcessor;
  }

  /**
   * Always returns null, and setParent ignores its argument, so this block tracks no parent.
   */
  public BlockWithParent getParent() {
    return null;
  }

  public void setParent(BlockWithParent newParent) {
  }
}
