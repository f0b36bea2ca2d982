// Stand-in for the IDE platform's own HashSet: a java.util.HashSet.
package com.intellij.util.containers;

import java.util.Collection;

public class HashSet<E> extends java.util.HashSet<E> {
  public HashSet() {
  }

  public HashSet(int initialCapacity) {
    super(initialCapacity);
  }

  public HashSet(Collection<? extends E> collection) {
    super(collection);
  }
}
