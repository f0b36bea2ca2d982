// Stand-in for the IDE platform's PsiBuilder: the builder a PSI parser reads tokens from and marks tree nodes with.
package com.intellij.lang;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PsiBuilder extends SyntaxTreeBuilder, UserDataHolder {
  @Nullable Project getProject();

  @Override
  @NotNull Marker mark();

  @NotNull ASTNode getTreeBuilt();

  interface Marker extends SyntaxTreeBuilder.Marker {
    @Override
    @NotNull Marker precede();
  }
}
