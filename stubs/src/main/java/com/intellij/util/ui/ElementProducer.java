// Stand-in for the IDE platform's ElementProducer: makes the new row a decorated table's add button appends.
package com.intellij.util.ui;

public interface ElementProducer<E> {
  E createElement();

  boolean canCreateElement();
}
