// Stand-in for the IDE platform's Disposer: the tree of disposables; disposing a parent disposes its children first.
package com.intellij.openapi.util;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import com.intellij.openapi.Disposable;

public class Disposer {
  private static final Map<Disposable, List<Disposable>> ourChildren = new IdentityHashMap<>();

  public static synchronized void register(Disposable parent, Disposable child) {
    ourChildren.computeIfAbsent(parent, k -> new ArrayList<>()).add(child);
  }

  public static void dispose(Disposable disposable) {
    List<Disposable> children;
    synchronized (Disposer.class) {
      children = ourChildren.remove(disposable);
    }
    if (children != null) children.forEach(Disposer::dispose);
    disposable.dispose();
  }

  /** A fresh node of the tree that does nothing itself when disposed. */
  public static Disposable newDisposable() {
    return () -> { };
  }

  /** A fresh node registered under parent, so it goes when parent is disposed. */
  public static Disposable newDisposable(Disposable parent, String debugName) {
    Disposable result = newDisposable();
    register(parent, result);
    return result;
  }
}
