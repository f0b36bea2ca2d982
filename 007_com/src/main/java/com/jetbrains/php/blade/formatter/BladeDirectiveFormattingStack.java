/*
 * Groups a flat list of formatting blocks so that each structure-opening directive, its
 * continuation directives, the blocks between them and its closing directive end up inside one
 * BladeDirectiveStructureBlock. Blocks go one by one through addBlock. A directive leaf is first
 * matched against the innermost open structure on myDataStack. Any other block becomes content of
 * that structure, or goes to the result when nothing is open. A closed structure is popped,
 * wrapped and fed back through addContentBlock, so it becomes content of the enclosing structure.
 * flushBlocks must run after the last block, because it wraps whatever is still open.
 */
package com.jetbrains.php.blade.formatter;

import com.intellij.formatting.Block;
import com.intellij.lang.ASTNode;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.Stack;
import com.jetbrains.php.blade.parser.BladeDirectiveStructureData;
import com.jetbrains.php.blade.parser.BladeElementTypes;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Patches blocks with {@code @foreach ... @endforeach}, etc. directives.
 */
class BladeDirectiveFormattingStack {
  private final Stack<BlockData> myDataStack = new Stack<BlockData>();
  private final List<Block> myResultingBlocks = new ArrayList<Block>();

  static List<Block> patchBlocksWithStructureDirectives(List<Block> blocks) {
    BladeDirectiveFormattingStack stack = new BladeDirectiveFormattingStack();
    for (Block block : blocks) {
      stack.addBlock(block);
    }

    return stack.flushBlocks();
  }

  private void addBlock(Block block) {
    // Only the element type of a directive's first child decides its role, so a directive without
    // children is treated as plain content like any other block.
    if (block instanceof BladeLeafBlock && BladeElementTypes.DIRECTIVE == ((BladeLeafBlock)block).getNode().getElementType()) {
      final ASTNode childNode = ((BladeLeafBlock)block).getNode().getFirstChildNode();
      if (childNode != null) {
        final IElementType type = childNode.getElementType();
        if (addTypedBlock(type, block)) {
          return;
        }
      }
    }

    addContentBlock(block);
  }

  void addContentBlock(Block block) {
    if (myDataStack.isEmpty()) {
      myResultingBlocks.add(block);
    }
    else {
      myDataStack.peek().addContentBlock(block);
    }
  }

  /**
   * Closing is tested before continuing, and only against the top entry. A directive that does
   * neither may still open a nested structure; otherwise the false result makes it plain content.
   */
  private boolean addTypedBlock(IElementType type, Block block) {
    if (!myDataStack.isEmpty()) {
      BlockData data = myDataStack.peek();
      if (data.isClosed(type)) {
        myDataStack.pop();
        BladeDirectiveStructureBlock.flushToBladeDirectiveStructureBlockToContent(data.flushResult(block), this);
        return true;
      }
      else if (data.tryToContinue(type, block)) {
        return true;
      }
    }

    if (BladeDirectiveStructureData.isContinued(type) || BladeDirectiveStructureData.isToBeClosed(type)) {
      myDataStack.push(new BlockData(type, block));
      return true;
    }

    return false;
  }

  /**
   * unclosed directives.
   */
  private List<Block> flushBlocks() {
    List<Block> result = new ArrayList<Block>();
    result.addAll(myResultingBlocks);

    while (!myDataStack.isEmpty()) {
      BlockData data = myDataStack.pop();
      List<Block> blocks = data.flushResult(null);

      // An unclosed inner structure is wrapped into its parent's content, and the outermost one is
      // added after the top-level blocks that were already finished.
      if (!myDataStack.isEmpty()) {
        BladeDirectiveStructureBlock.flushToBladeDirectiveStructureBlockToContent(blocks, this);
      }
      else {
        BladeDirectiveStructureBlock.flushToBladeDirectiveStructureBlock(blocks, result);
      }
    }

    return result;
  }

  private static class BlockData {
    private final IElementType myType;
    private final Block myOpeningBlock;
    private final List<Block> myContentBlocks = new ArrayList<Block>();
    /**
     * Next link of the chain, created by a continuation directive; only the deepest link receives
     * content and is tested for continuing or closing.
     */
    private BlockData myChildData;

    public BlockData(IElementType type, Block openingBlock) {
      myType = type;
      myOpeningBlock = openingBlock;
    }

    public boolean tryToContinue(final @NotNull IElementType type, Block block) {
      if (myChildData != null) {
        return myChildData.tryToContinue(type, block);
      }

      boolean continues = BladeDirectiveStructureData.continues(type, myType);
      if (continues) {
        myChildData = new BlockData(type, block);
      }

      return continues;
    }

    public void addContentBlock(Block block) {
      if (myChildData != null) {
        myChildData.addContentBlock(block);
      }
      else {
        myContentBlocks.add(block);
      }
    }

    public boolean isClosed(IElementType type) {
      if (myChildData != null) {
        return myChildData.isClosed(type);
      }
      return BladeDirectiveStructureData.closes(type, myType);
    }

    /**
     * @param lastBlock may be null for unclosed
     */
    public List<Block> flushResult(@Nullable Block lastBlock) {
      // Output order is the opening block, then the content grouped by
      // BladeSectionContentBlock.flushToBladeSectionContentBlock, then the child link's output;
      // lastBlock is appended only by the deepest link.
      List<Block> result = new ArrayList<Block>();
      result.add(myOpeningBlock);

      BladeSectionContentBlock.flushToBladeSectionContentBlock(myContentBlocks, result);

      if (myChildData != null) {
        result.addAll(myChildData.flushResult(lastBlock));
      }
      else if (lastBlock != null) {
        result.add(lastBlock);
      }

      return result;
    }
  }
}
