// Stand-in for the IDE platform's DistinctRootsCollection: keeps only the outermost of the roots added, as the subclass's isAncestor says.
package com.intellij.util.containers;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class DistinctRootsCollection<T> extends AbstractCollection<T> {
  private final List<T> myRoots = new ArrayList<>();

  protected abstract boolean isAncestor(T ancestor, T child);

  /** A root under a kept root is dropped; a root above kept roots replaces them. */
  @Override
  public boolean add(T root) {
    for (T kept : myRoots) {
      if (kept.equals(root) || isAncestor(kept, root)) return false;
    }
    myRoots.removeIf(kept -> isAncestor(root, kept));
    return myRoots.add(root);
  }

  @Override
  public Iterator<T> iterator() {
    return myRoots.iterator();
  }

  @Override
  public int size() {
    return myRoots.size();
  }
}
