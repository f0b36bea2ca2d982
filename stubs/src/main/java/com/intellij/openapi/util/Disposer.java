// Stand-in for the IDE platform's Disposer: the tree of disposables (here: nothing is tracked).
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

public class Disposer {
  public static void register(Disposable parent, Disposable child) {
  }
}
