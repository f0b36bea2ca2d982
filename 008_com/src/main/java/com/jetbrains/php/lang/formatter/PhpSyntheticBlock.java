/*
 * Groups a run of PHP blocks, from an opening tag to its closing tag, into one parent block that
 * spans them. On construction it resets each child's indent according to the PHP option for
 * indenting code inside tags. It also builds spacing and alignment processors on the AST parent of
 * the first child. Spacing queries are delegated to the spacing processor, while the group itself
 * reports no wrap, no alignment and no parent.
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
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSyntheticBlock implements com.intellij.formatting.Block, PhpAlignmentProcessor.ProcessorContainer {
  private final List<com.intellij.formatting.Block> myChildBlocks;
  /**
   * The range runs from the first child's start offset to the last child's end offset, so any text
   * between the children lies inside it.
   */
  private final TextRange myTextRange;
  private final Indent myIndent;

  private final PhpCodeStyleSettings myPhpSettings;
  private final PhpSpacingProcessor mySpacingProcessor;
  private final PhpAlignmentProcessor myAlignmentProcessor;

  /**
   * Requires a non-empty list whose elements are all PhpBlocks. The first element is cast to
   * PhpBlock below, and processIndents asserts the type of each element.
   */
  protected PhpSyntheticBlock(List<com.intellij.formatting.Block> childBlocks,
                              CodeStyleSettings settings,
                              @NotNull XmlFormattingPolicy xmlFormattingPolicy) {
    assert childBlocks.size() > 0 : "Attempt to create an empty PhpSyntheticBlock";
    myPhpSettings = (PhpCodeStyleSettings) settings.getCustomSettings(PhpCodeStyleSettings.class);
    myChildBlocks = childBlocks;
    Block startBlock = myChildBlocks.get(0);
    Block endBlock = myChildBlocks.get(myChildBlocks.size() - 1);
    myTextRange = new TextRange(startBlock.getTextRange().getStartOffset(), endBlock.getTextRange().getEndOffset());
    // The first child's indent is read before processIndents overwrites it, so the group keeps the
    // indent its opening tag had.
    myIndent = startBlock.getIndent();
    processIndents(childBlocks);
    final ASTNode node = ((PhpBlock) startBlock).getNode();
    // Spacing and alignment are both computed relative to the AST parent of the opening block.
    final ASTNode parentNode = node.getTreeParent();
    mySpacingProcessor = new PhpSpacingProcessor(parentNode, settings.getCommonSettings(PhpLanguage.INSTANCE), myPhpSettings, xmlFormattingPolicy);
    myAlignmentProcessor = new PhpAlignmentProcessor(this, parentNode, settings, myPhpSettings);
  }

  /**
   * Tags and top group statements stay at no indent. Every other child gets a normal indent only
   * when INDENT_CODE_IN_PHP_TAGS is set. With the option on, in <?php foo(); ?> only the foo();
   * block is indented.
   */
  private void processIndents(List<Block> blocks) {
    for (Block block : blocks) {
      assert block instanceof PhpBlock: "PhpSyntheticBlock must contain only PhpBlocks, found " + block.getClass();

      if (PhpPsiUtil.isOfType(((PhpBlock) block).getNode(),
                              PhpTokenTypes.PHP_OPENING_TAG,
                              PhpTokenTypes.PHP_ECHO_OPENING_TAG,
                              PhpTokenTypes.PHP_CLOSING_TAG,
                              PhpElementTypes.TOP_GROUP_STATEMENT)) {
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
  public List<com.intellij.formatting.Block> getSubBlocks() {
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

  /**
   * A new child at any index gets the same indent rule as existing code inside the tags, with no
   * alignment.
   */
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
   * The group reports no parent and ignores setParent, so parent links end at this block.
   */
  public BlockWithParent getParent() {
    return null;
  }

  public void setParent(BlockWithParent newParent) {
  }
}
