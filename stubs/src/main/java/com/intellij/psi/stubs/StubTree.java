// Stand-in for the IDE platform's StubTree: a file's stubs, root first, in a flat list.
package com.intellij.psi.stubs;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class StubTree {
  private final List<StubElement<?>> myPlainList = new ArrayList<>();

  public StubTree(@NotNull StubElement<?> root) {
    collect(root);
  }

  private void collect(StubElement<?> stub) {
    myPlainList.add(stub);
    for (StubElement<?> child : stub.getChildrenStubs()) {
      collect(child);
    }
  }

  public @NotNull List<StubElement<?>> getPlainList() {
    return myPlainList;
  }
}
