/*
 * Regroups a flat list of formatting blocks so that each Blade structure directive, its
 * continuation directives (such as elseif or else), its closing directive and the blocks between
 * them form one nested group. patchBlocksWithStructureDirectives feeds every block, in order, to a
 * fresh stack instance through addBlock, then calls flushBlocks once. Open structures live on
 * myDataStack, and a directive arriving while one is open is first checked as a closer of the top
 * entry, then as its continuation, then as the opener of a new nested structure. Blocks at top
 * level go straight into myResultingBlocks, and any structure still open at the end is flushed
 * without a closing block.
 */
package com.jetbrains.php.blade.formatter;

import com.intellij.formatting.Block;
import com.intellij.lang.ASTNode;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.Stack;
import com.jetbrains.php.blade.parser.BladeDirectiveStructureData;
import com.jetbrains.php.blade.parser.BladeElementTypes;
import com.jetbrains.php.blade.psi.BladePsiDirective;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A utility class for handling methods like:
 * if (condition)
 *      <p>text</p>
 * elseif (condition)
 *      <p>text2</p>
 * else
 *      <p>text2</p>
 * endif
 */
class BladeDirectiveFormattingStack {
    /**
     * One entry per structure that is open but not yet closed; the top entry is the innermost, so
     * nested structures must close before the outer ones.
     */
    private final Stack<BlockData> myDataStack = new Stack<BlockData>();
    /**
     * Blocks that sit outside every open structure, kept in input order.
     */
    private final List<Block> myResultingBlocks = new ArrayList<Block>();

    static List<Block> patchBlocksWithStructureDirectives(List<Block> contents, BladeFormattingModelBuilder builder) {
        return patchBlocksWithStructureDirectives(contents);
    }

    /**
     * Builds a new stack per call, so no state is carried between calls.
     */
    static List<Block> patchBlocksWithStructureDirectives(List<Block> contents) {
        BladeDirectiveFormattingStack stack = new BladeDirectiveFormattingStack();
        for (Block content : contents) {
            stack.addBlock(content);
        }
        return stack.flushBlocks();
    }

    private void addBlock(Block block) {
        // Only a directive node with a first child can open, continue or close a structure; every
        // other block, including a directive whose typed add fails, is treated as plain content.
        if (block instanceof BladeLeafBlock && BladeElementTypes.DIRECTIVE == ((BladeLeafBlock)block).getNode().getElementType()) {
            ASTNode childNode = ((BladeLeafBlock) block).getNode().getFirstChildNode();
            if (childNode != null) {
                IElementType type = childNode.getElementType();
                if (addTypedBlock(type, block)) {
                    return;
                }
            }
        }

        addContentBlock(block);
    }

    /**
     * Content goes to the innermost open structure, or to the top-level result when nothing is
     * open.
     */
    void addContentBlock(Block block) {
        if (myDataStack.isEmpty()) {
            myResultingBlocks.add(block);
        } else {
            myDataStack.peek().addContentBlock(block);
        }
    }

    /**
     * For if, elseif, endif: if is pushed, elseif is accepted by tryToContinue as a child of it,
     * and endif then satisfies isClosed on that child, so the pop yields if, its content, elseif,
     * its content and endif. The cast below relies on addBlock having already checked that the
     * block is a BladeLeafBlock.
     */
    private boolean addTypedBlock(IElementType type, Block block) {
        if (!myDataStack.isEmpty()) {
            BlockData data = myDataStack.peek();
            if (data.isClosed(type)) {
                myDataStack.pop();
                // The finished group is passed, together with this stack, to
                // BladeDirectiveStructureBlock, which receives the popped data's result and the
                // closing block.
                BladeDirectiveStructureBlock.flushToBladeDirectiveStructureBlockToContent(data.flushResult(block), this);
                return true;
            } else if (data.tryToContinue(type, block)) {
                return true;
            }
        }

        // A directive that neither matches an open structure nor starts a new one returns false,
        // so a stray closer becomes ordinary content.
        if (BladeDirectiveStructureData.isContinued(type) || BladeDirectiveStructureData.isToBeClosed(type, (BladePsiDirective)((BladeLeafBlock)block).getNode().getPsi())) {
            myDataStack.push(new BlockData(type, block));
            return true;
        }

        return false;
    }

    /**
     * Unclosed structures are popped innermost first with no closing block; each inner group goes
     * back through this stack, and the outermost one is appended to the result after the top-level
     * blocks.
     */
    private List<Block> flushBlocks() {
        List<Block> result = new ArrayList<Block>();
        result.addAll(myResultingBlocks);
        while (!myDataStack.isEmpty()) {
            BlockData data = myDataStack.pop();
            List<Block> blocks = data.flushResult(null);
            if (!myDataStack.isEmpty()) {
                BladeDirectiveStructureBlock.flushToBladeDirectiveStructureBlockToContent(blocks, this);
            } else {
                BladeDirectiveStructureBlock.flushToBladeDirectiveStructureBlock(blocks, result);
            }
        }
        return result;
    }

    /**
     * A chain of segments for one structure: the opening directive, its content, and optionally a
     * child segment started by a continuation directive.
     */
    private static class BlockData {
        private final IElementType myType;
        private final Block myOpeningBlock;

        private final List<Block> myContentBlocks = new ArrayList<Block>();
        /**
         * Once set, content, continuations and closing checks are all delegated to the last
         * segment of the chain.
         */
        private BlockData myChildData;

        public BlockData(IElementType type, Block openingBlock) {
            myType = type;
            myOpeningBlock = openingBlock;
        }

        public boolean tryToContinue(@NotNull IElementType type, Block block) {
            if (myChildData != null) {
                return myChildData.tryToContinue(type, block);
            } else {
                boolean continues = BladeDirectiveStructureData.continues(type, myType);
                if (continues) {
                    myChildData = new BlockData(type, block);
                }
                return continues;
            }
        }

        public void addContentBlock(Block block) {
            if (myChildData != null) {
                myChildData.addContentBlock(block);
            } else {
                myContentBlocks.add(block);
            }
        }

        public boolean isClosed(IElementType type) {
            if (myChildData != null) {
                return myChildData.isClosed(type);
            } else {
                return BladeDirectiveStructureData.closes(type, myType);
            }
        }

        /**
         * The content of this segment is wrapped through BladeSectionContentBlock before the
         * child's blocks, and the closing block, when given, is appended only by the last segment.
         */
        public List<Block> flushResult(@Nullable Block block) {
            List<Block> result = new ArrayList<Block>();
            result.add(myOpeningBlock);
            BladeSectionContentBlock.flushToBladeSectionContentBlock(myContentBlocks, result);
            if (myChildData != null) {
                result.addAll(myChildData.flushResult(block));
            } else if (block != null) {
                result.add(block);
            }
            return result;
        }
    }
}
