// Stand-in for the IDE platform's RefVisitor: visits the nodes of the reference graph.
package com.intellij.codeInspection.reference;

import org.jetbrains.annotations.NotNull;

public class RefVisitor {
  public void visitElement(@NotNull RefEntity elem) {
  }
}
