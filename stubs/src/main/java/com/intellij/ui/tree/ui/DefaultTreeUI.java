// Stand-in for the IDE platform's DefaultTreeUI: the client-property keys a tree reads.
package com.intellij.ui.tree.ui;

import com.intellij.openapi.util.Key;

import kotlin.jvm.functions.Function1;

public class DefaultTreeUI {
  /** Which nodes may expand on their own. */
  public static final Key<Function1<Object, Boolean>> AUTO_EXPAND_FILTER = Key.create("auto expand filter");
}
