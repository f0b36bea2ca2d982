// Stand-in for the IDE platform's CharTable: interns token texts of a tree.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public interface CharTable {
  @NotNull CharSequence intern(@NotNull CharSequence text);
}
