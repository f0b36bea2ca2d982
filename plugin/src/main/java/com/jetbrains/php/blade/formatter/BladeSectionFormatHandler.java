/*
 * Splits a flat block list into section groups, each made of a section-opening directive, its
 * content and an optional closing directive, and runs everything else through
 * BladeDirectiveFormattingStack. The constructor walks the blocks once through handleBlock, closes
 * any section left open, and then flushes the remaining top-level blocks; patchBlocksWithSections
 * returns the finished result. Blocks outside a section gather in highLevelBlocks and are written
 * to result only when a new section starts or the input ends, which keeps output in input order.
 */
package com.jetbrains.php.blade.formatter;

import com.intellij.formatting.Block;
import com.intellij.lang.ASTNode;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.blade.parser.BladeElementTypes;
import com.jetbrains.php.blade.psi.BladeTokenSets;
import com.jetbrains.php.blade.psi.BladeTokenTypes;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BladeSectionFormatHandler {
    /**
     * Output list, filled in order while the constructor runs.
     */
    private List<Block> result;
    /**
     * Pending blocks outside any section, not yet processed for structure directives.
     */
    private List<Block> highLevelBlocks;
    /**
     * The open section, or null when none is open.
     */
    private SectionBlockDescription currentSection;

    @NotNull
    static List<Block> patchBlocksWithSections(List<Block> blocks) {
        BladeSectionFormatHandler handler = new BladeSectionFormatHandler(blocks);
        return handler.getResult();
    }

    private BladeSectionFormatHandler(List<Block> blocks) {
        this.result = new ArrayList<Block>(blocks.size());
        this.highLevelBlocks = new ArrayList<Block>(blocks.size());

        for (Block block : blocks) {
            handleBlock(block);
        }

        if (currentSection != null) {
            currentSection.closeAndFlushBlocks(result, null);
        }

        flushContentsIfNeeded(result, highLevelBlocks, false);
    }

    private void handleBlock(Block block) {
        if (block instanceof BladeLeafBlock && BladeElementTypes.DIRECTIVE == ((BladeLeafBlock)block).getNode().getElementType()) {
            ASTNode childNode = ((BladeLeafBlock) block).getNode().getFirstChildNode();
            if (childNode != null) {
                IElementType type = childNode.getElementType();

                boolean openingSection = type == BladeTokenTypes.SECTION_DIRECTIVE;
                // A section-opening type is never tested as a closer, so it cannot count as both.
                boolean closingSection = !openingSection && BladeTokenSets.CLOSING_SECTION_DIRECTIVES.contains(type);

                if (openingSection) {
                    // A new section implicitly ends the previous one, which is flushed without a
                    // closing block.
                    if (currentSection != null) {
                        currentSection.closeAndFlushBlocks(result, null);
                    }
                    currentSection = new SectionBlockDescription(block);
                    // Top-level blocks seen before this section are written out before the
                    // section's own blocks, keeping order: for A, @section, B, @stop, C the result
                    // is A, then the section group, then C.
                    flushContentsIfNeeded(result, highLevelBlocks, false);
                    highLevelBlocks = new ArrayList<Block>();
                    return;
                } else if (closingSection) {
                    if (currentSection != null) {
                        currentSection.closeAndFlushBlocks(result, block);
                    } else {
                        // A closing directive with no open section stays as ordinary top-level
                        // content.
                        highLevelBlocks.add(block);
                    }
                    currentSection = null;
                    return;
                }
            }
        }

        if (currentSection != null) {
            currentSection.addContentBlock(block);
        } else {
            highLevelBlocks.add(block);
        }
    }

    public List<Block> getResult() {
        return result;
    }

    /**
     * Empty or null contents add nothing; otherwise structure directives are grouped first, and
     * the output is optionally wrapped as section content.
     */
    private static void flushContentsIfNeeded(List<Block> result, List<Block> sectionContents, boolean wrapWithSectionContent) {
        if (sectionContents != null && !sectionContents.isEmpty()) {
            List<Block> patchedContent = BladeDirectiveFormattingStack.patchBlocksWithStructureDirectives(sectionContents);
            if (wrapWithSectionContent) {
                BladeSectionContentBlock.flushToBladeSectionContentBlock(patchedContent, result);
            } else {
                result.addAll(patchedContent);
            }
        }
    }

    /**
     * Collects one section: resultingBlocks starts with the opening directive, and content is kept
     * apart until closing.
     */
    private static class SectionBlockDescription {
        private final List<Block> resultingBlocks = new ArrayList<Block>();
        private final List<Block> currentSectionContents = new ArrayList<Block>();

        public SectionBlockDescription(Block openingBlock) {
            resultingBlocks.add(openingBlock);
        }

        private void addContentBlock(Block block) {
            assert !resultingBlocks.isEmpty();
            currentSectionContents.add(block);
        }

        /**
         * Content is structured and wrapped, then the closing block, if any, is appended, and the
         * whole group is handed to BladeDirectiveStructureBlock for output.
         */
        private void closeAndFlushBlocks(List<Block> result, @Nullable Block closingBlock) {
            flushContentsIfNeeded(resultingBlocks, currentSectionContents, true);

            if (closingBlock != null) {
                resultingBlocks.add(closingBlock);
            }

            BladeDirectiveStructureBlock.flushToBladeDirectiveStructureBlock(resultingBlocks, result);
        }
    }
}
