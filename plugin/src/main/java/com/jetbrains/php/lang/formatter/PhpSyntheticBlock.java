/*
 * Groups the PHP blocks of one tag run under a single parent block. The constructor takes the
 * run's range and outer indent from its first and last children and rewrites each child's indent
 * by node type and the INDENT_CODE_IN_PHP_TAGS setting. It also builds spacing and alignment
 * processors rooted at the first child's AST parent. Spacing queries are delegated to the spacing
 * processor, and the alignment processor is handed out through the ProcessorContainer interface.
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
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Synthetic block which combines several {@link PhpBlock},
 * to have similar dedent logic for all of them by calculating
 * and applying dedent to a synthetic block instead.
 *
 * Also needed to support "Indent code in PHP tags" option.
 *
 */
public class PhpSyntheticBlock implements Block, PhpAlignmentProcessor.ProcessorContainer {

  /**
   * The caller's list is stored as given; the builder also sets the parent of these children to
   * this block.
   */
  private final List<Block> myChildBlocks;
  private final TextRange myTextRange;
  private final Indent myIndent;
  private final PhpCodeStyleSettings myPhpSettings;
  private final PhpSpacingProcessor mySpacingProcessor;
  private final PhpAlignmentProcessor myAlignmentProcessor;

  protected PhpSyntheticBlock(final List<Block> childBlocks,
                              final CodeStyleSettings settings,
                              @NotNull final XmlFormattingPolicy xmlFormattingPolicy) {
    // An empty list cannot work, since the first and last children fix the range and the first is
    // cast to PhpBlock below.
    assert childBlocks.size() > 0 : "Attempt to create an empty PhpSyntheticBlock";
    myPhpSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);

    myChildBlocks = childBlocks;

    Block startBlock = myChildBlocks.get(0);
    Block endBlock = myChildBlocks.get(myChildBlocks.size() - 1);
    // Spans from the first child's start to the last child's end, so the children must be in
    // document order.
    myTextRange = new TextRange(startBlock.getTextRange().getStartOffset(), endBlock.getTextRange().getEndOffset());

    // Read before processIndents overwrites the children's indents, so the group as a whole keeps
    // the indent its first child arrived with.
    myIndent = startBlock.getIndent();
    processIndents(childBlocks);

    // Both processors work against the AST parent of the first child.
    ASTNode parentNode = ((PhpBlock)startBlock).getNode().getTreeParent();
    mySpacingProcessor = new PhpSpacingProcessor(parentNode, settings.getCommonSettings(PhpLanguage.INSTANCE), myPhpSettings, xmlFormattingPolicy);
    myAlignmentProcessor = new PhpAlignmentProcessor(this, parentNode, settings.getCommonSettings(PhpLanguage.INSTANCE), myPhpSettings);
  }

  private void processIndents(List<Block> myChildBlocks) {
    // adjust indentation depending on enclosing tag
    for (Block block : myChildBlocks) {
      assert block instanceof PhpBlock : "PhpSyntheticBlock must contain only PhpBlocks, found " + block.getClass();

      IElementType  blockType = ((PhpBlock)block).getNode().getElementType();
      // Tags and top group statements stay at the group's indent; other children are indented one
      // level only when the setting is on, so <?php and ?> line up with the group while the
      // statements between them sit one level deeper.
      if (blockType == PhpTokenTypes.PHP_OPENING_TAG || blockType == PhpTokenTypes.PHP_ECHO_OPENING_TAG || blockType == PhpTokenTypes.PHP_CLOSING_TAG ||
          blockType == PhpElementTypes.TOP_GROUP_STATEMENT) {
        ((PhpBlock)block).setIndent(Indent.getNoneIndent());
      } else {
        ((PhpBlock)block).setIndent(myPhpSettings.INDENT_CODE_IN_PHP_TAGS ? Indent.getNormalIndent() : Indent.getNoneIndent());
      }
    }
  }

  @NotNull
  @Override
  public TextRange getTextRange() {
    return myTextRange;
  }

  @NotNull
  @Override
  public List<Block> getSubBlocks() {
    return myChildBlocks;
  }

  @Override
  public Wrap getWrap() {
    return null;
  }

  @Nullable
  @Override
  public Indent getIndent() {
    return myIndent;
  }

  @Override
  public Alignment getAlignment() {
    return null;
  }

  @Override
  public Spacing getSpacing(@Nullable Block child1, @NotNull Block child2) {
    return mySpacingProcessor.getSpacing(child1, child2);
  }

  @Override
  public PhpAlignmentProcessor getAlignmentProcessor() {
    return myAlignmentProcessor;
  }

  @NotNull
  @Override
  public ChildAttributes getChildAttributes(final int newChildIndex) {
    // A child inserted at any index follows the same setting-driven rule that processIndents
    // applies to ordinary children, and gets no alignment.
    return new ChildAttributes(myPhpSettings.INDENT_CODE_IN_PHP_TAGS ? Indent.getNormalIndent() : Indent.getNoneIndent(), null);
  }

  @Override
  public boolean isIncomplete() {
    return false;
  }

  @Override
  public boolean isLeaf() {
    return false;
  }

  /**
   * This block keeps no parent link of its own: getParent returns null and setParent ignores its
   * argument.
   */
  @Override
  public BlockWithParent getParent() {
    return null;
  }

  @Override
  public void setParent(final BlockWithParent newParent) {

  }
}
