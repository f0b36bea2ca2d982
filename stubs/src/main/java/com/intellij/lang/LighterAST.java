// Stand-in for the IDE platform's LighterAST: a light syntax tree, navigated from its root.
package com.intellij.lang;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public abstract class LighterAST {
  public abstract @NotNull LighterASTNode getRoot();

  public abstract @Nullable LighterASTNode getParent(@NotNull LighterASTNode node);

  public abstract @NotNull List<LighterASTNode> getChildren(@NotNull LighterASTNode parent);
}
