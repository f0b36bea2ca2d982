// Stand-in for the IDE platform's FoldingGroup: folding regions that collapse and expand together.
package com.intellij.openapi.editor;

public final class FoldingGroup {
  private final String myDebugName;

  private FoldingGroup(String debugName) {
    myDebugName = debugName;
  }

  public static FoldingGroup newGroup(String debugName) {
    return new FoldingGroup(debugName);
  }

  @Override
  public String toString() {
    return myDebugName;
  }
}
