// Stand-in for the IDE platform's Block: a block of the formatter's model.
package com.intellij.formatting;

import com.intellij.openapi.util.TextRange;

import java.util.Collections;
import java.util.List;

public interface Block {
  TextRange getTextRange();

  default List<Block> getSubBlocks() {
    return Collections.emptyList();
  }

  default Wrap getWrap() {
    return null;
  }

  default Indent getIndent() {
    return null;
  }

  default Alignment getAlignment() {
    return null;
  }

  /** The spacing between two adjacent children; null leaves it as it is. */
  default Spacing getSpacing(Block child1, Block child2) {
    return null;
  }

  default ChildAttributes getChildAttributes(int newChildIndex) {
    return new ChildAttributes(null, null);
  }

  default boolean isIncomplete() {
    return false;
  }

  default boolean isLeaf() {
    return getSubBlocks().isEmpty();
  }
}
