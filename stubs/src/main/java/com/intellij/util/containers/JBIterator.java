// Stand-in for the IDE platform's JBIterator: an iterator that is advanced and then read.
package com.intellij.util.containers;

import java.util.Iterator;

public final class JBIterator<E> {
  private final Iterator<? extends E> myIterator;
  private E myCurrent;

  private JBIterator(Iterator<? extends E> iterator) {
    myIterator = iterator;
  }

  public static <E> JBIterator<E> from(Iterator<? extends E> iterator) {
    return new JBIterator<>(iterator);
  }

  public boolean advance() {
    if (!myIterator.hasNext()) return false;
    myCurrent = myIterator.next();
    return true;
  }

  public E current() {
    return myCurrent;
  }
}
