// Stand-in for the IDE platform's SmartHashSet: a set meant for few elements (a HashSet here).
package com.intellij.util.containers;

import java.util.Collection;

public class SmartHashSet<E> extends java.util.HashSet<E> {
  public SmartHashSet() {
  }

  public SmartHashSet(Collection<? extends E> collection) {
    super(collection);
  }
}
