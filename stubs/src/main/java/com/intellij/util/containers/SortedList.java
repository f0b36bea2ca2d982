// Stand-in for the IDE platform's SortedList: a list kept in the order of its comparator.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

public class SortedList<T> extends ArrayList<T> {
  private final Comparator<? super T> myComparator;

  public SortedList(@NotNull Comparator<? super T> comparator) {
    myComparator = comparator;
  }

  @Override
  public boolean add(T t) {
    int i = 0;
    while (i < size() && myComparator.compare(get(i), t) <= 0) i++;
    super.add(i, t);
    return true;
  }

  @Override
  public boolean addAll(@NotNull Collection<? extends T> c) {
    for (T t : c) add(t);
    return !c.isEmpty();
  }
}
