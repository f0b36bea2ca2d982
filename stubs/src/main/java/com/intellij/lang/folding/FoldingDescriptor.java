// Stand-in for the IDE platform's FoldingDescriptor: a range of text that the editor may fold.
package com.intellij.lang.folding;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.FoldingGroup;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class FoldingDescriptor {
  public static final FoldingDescriptor[] EMPTY_ARRAY = new FoldingDescriptor[0];
  public static final FoldingDescriptor[] EMPTY = EMPTY_ARRAY;

  private final ASTNode myElement;
  private final TextRange myRange;
  private final FoldingGroup myGroup;
  private boolean myCanBeRemovedWhenCollapsed;

  public FoldingDescriptor(@NotNull ASTNode node, @NotNull TextRange range) {
    this(node, range, null);
  }

  /**
   * Unlike the platform's constructor, which asserts that the range is not empty, this stub
   * accepts any range.
   */
  public FoldingDescriptor(@NotNull ASTNode node, @NotNull TextRange range, FoldingGroup group) {
    myElement = node;
    myRange = range;
    myGroup = group;
  }

  public FoldingGroup getGroup() {
    return myGroup;
  }

  public boolean canBeRemovedWhenCollapsed() {
    return myCanBeRemovedWhenCollapsed;
  }

  public void setCanBeRemovedWhenCollapsed(boolean canBeRemovedWhenCollapsed) {
    myCanBeRemovedWhenCollapsed = canBeRemovedWhenCollapsed;
  }

  public FoldingDescriptor(@NotNull PsiElement element, @NotNull TextRange range) {
    this(element.getNode(), range);
  }

  public @NotNull ASTNode getElement() {
    return myElement;
  }

  public @NotNull TextRange getRange() {
    return myRange;
  }
}
