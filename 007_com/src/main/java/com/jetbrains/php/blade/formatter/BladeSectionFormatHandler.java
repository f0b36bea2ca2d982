/*
 * Groups a flat list of formatting blocks so that each Blade section directive, its content and
 * its closing directive end up in one structure block. The constructor walks the blocks in order
 * and keeps at most one open section at a time. Blocks outside sections collect in
 * highLevelBlocks. That list is flushed to result, unwrapped, whenever a section opens and again
 * at the end. For example, [A, @section, B, C, @stop, D] becomes patched(A), a structure block of
 * (@section, section content of B and C, @stop), then patched(D).
 */
package com.jetbrains.php.blade.formatter;

import com.intellij.formatting.Block;
import com.intellij.lang.ASTNode;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.blade.inspections.BladeClosingSectionInspection;
import com.jetbrains.php.blade.parser.BladeElementTypes;
import com.jetbrains.php.blade.psi.BladeTokenSets;
import com.jetbrains.php.blade.psi.BladeTokenTypes;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BladeSectionFormatHandler {
  /**
   * Output list; blocks are appended in the same order as the input.
   */
  private List<Block> result;
  private List<Block> highLevelBlocks; // blocks outside section content boundaries
  /**
   * Non-null only between a non-inlined opening section directive and its closing directive or the
   * next opening one.
   */
  private SectionBlockDescription currentSection;

  @NotNull
  static List<Block> patchBlocksWithSections(List<Block> blocks) {
    BladeSectionFormatHandler handler = new BladeSectionFormatHandler(blocks);
    return handler.getResult();
  }

  /**
   * All the work happens during construction, so getResult is only read after the full input has
   * been processed.
   */
  private BladeSectionFormatHandler(List<Block> blocks) {
    result = new ArrayList<Block>(blocks.size());
    highLevelBlocks = new ArrayList<Block>(blocks.size());

    for (Block block : blocks) {
      handleBlock(block);
    }

    // A section still open at the end of input is flushed with its opening block and content, but
    // with no closing block.
    if (currentSection != null) {
      currentSection.closeAndFlushBlocks(result, null);
    }

    // Flushes top-level blocks that follow the last section, or all blocks if no section directive
    // was seen.
    flushContentsIfNeeded(result, highLevelBlocks, false);
  }

  private void handleBlock(Block block) {
    if (block instanceof BladeLeafBlock && BladeElementTypes.DIRECTIVE == ((BladeLeafBlock)block).getNode().getElementType()) {
      ASTNode firstChildNode = ((BladeLeafBlock)block).getNode().getFirstChildNode();
      if (null != firstChildNode) {
        IElementType openingTag = firstChildNode.getElementType();
        // The closing directive set is checked only when the token is not an opening section
        // directive.
        boolean isOpeningTag = openingTag == BladeTokenTypes.SECTION_DIRECTIVE;
        boolean isClosingTag = !isOpeningTag && BladeTokenSets.CLOSING_SECTION_DIRECTIVES.contains(openingTag);

        if (isOpeningTag) {
          // A new opening directive implicitly closes the previous section, without any closing
          // block.
          if (null != currentSection) {
            currentSection.closeAndFlushBlocks(result, null);
          }
          // An inlined section has no separate content, so it is kept as a plain top-level block
          // and no section is opened.
          if (BladeClosingSectionInspection.isInlinedSection(((BladeLeafBlock)block).getNode())) {
            currentSection = null;
            highLevelBlocks.add(block);
          } else {
            currentSection = new SectionBlockDescription(block);
          }
          // Top-level blocks seen before this directive are emitted now, so they stay ahead of the
          // section in result.
          flushContentsIfNeeded(result, highLevelBlocks, false);
          highLevelBlocks = new ArrayList<Block>();
          return;
        } else if (isClosingTag) {
          if (null != currentSection) {
            currentSection.closeAndFlushBlocks(result, block);
          }
          else {
            // closing directive without an opening one stays a top-level block
            highLevelBlocks.add(block);
          }
          // Any section is ended here, so the blocks that follow go to highLevelBlocks.
          currentSection = null;
          return;
        }
      }
    }
    // Any block that is not a recognised section directive, including a directive node with no
    // first child, is routed here.
    if (null != currentSection) {
      currentSection.addContentBlock(block);
    }
    else {
      highLevelBlocks.add(block);
    }
  }

  public List<Block> getResult() {
    return result;
  }

  private static void flushContentsIfNeeded(List<Block> result, List<Block> sectionContents, boolean wrapWithSectionContent) {
    // A null or empty list adds nothing to result.
    if (null != sectionContents && !sectionContents.isEmpty()) {
      List<Block> patchedContent = BladeDirectiveFormattingStack.patchBlocksWithStructureDirectives(sectionContents);
      // if flushing not section content, we shouldn't wrap it with BladeSectionContentBlock in order not to lose blocks context
      if (wrapWithSectionContent) {
        BladeSectionContentBlock.flushToBladeSectionContentBlock(patchedContent, result);
      }
      else {
        result.addAll(patchedContent);
      }
    }
  }

  /**
   * Holds one section's blocks until it is closed; resultingBlocks starts with the opening
   * directive.
   */
  private static class SectionBlockDescription {

    /** sequence of the opening and closing directives with the section content block
     * holding all intermediate blocks */
    private final List<Block> resultingBlocks = new ArrayList<Block>();
    private final List<Block> currentSectionContents = new ArrayList<Block>();

    public SectionBlockDescription(Block openingBlock) {
      this.resultingBlocks.add(openingBlock);
    }

    private void addContentBlock(Block block) {
      // Content is only accepted after the opening block has been recorded by the constructor.
      assert !this.resultingBlocks.isEmpty();
      currentSectionContents.add(block);
    }

    private void closeAndFlushBlocks(List<Block> result, @Nullable Block closingBlock) {
      // The content is wrapped first so that it sits between the opening and closing directives in
      // resultingBlocks.
      flushContentsIfNeeded(resultingBlocks, currentSectionContents, true);
      if (closingBlock != null) resultingBlocks.add(closingBlock);
      BladeDirectiveStructureBlock.flushToBladeDirectiveStructureBlock(resultingBlocks, result);
    }
  }
}
