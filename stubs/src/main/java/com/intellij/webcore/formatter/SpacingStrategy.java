// Stand-in for the IDE platform's SpacingStrategy: decides the spacing between two neighbouring formatter blocks.
package com.intellij.webcore.formatter;

import com.intellij.formatting.Block;
import com.intellij.formatting.Spacing;

public interface SpacingStrategy {
  Spacing getSpacing(Block child1, Block child2);
}
