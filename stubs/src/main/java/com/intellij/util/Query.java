// Stand-in for the IDE platform's Query: the lazily run results of a search.
package com.intellij.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

public interface Query<T> extends Iterable<T> {
  Collection<T> findAll();

  @Override
  default Iterator<T> iterator() {
    return findAll().iterator();
  }

  default T findFirst() {
    Collection<T> all = findAll();
    return all.isEmpty() ? null : all.iterator().next();
  }

  default boolean forEach(Processor<? super T> consumer) {
    for (T t : findAll()) {
      if (!consumer.process(t)) return false;
    }
    return true;
  }

  /** Lets the results be processed on several threads; the stand-in runs them on one, as before. */
  default Query<T> allowParallelProcessing() {
    return this;
  }

  default Iterable<T> asIterable() {
    return findAll();
  }

  default T[] toArray(T[] a) {
    return findAll().toArray(a);
  }

  default List<T> toList() {
    return new ArrayList<>(findAll());
  }

  default Stream<T> stream() {
    return findAll().stream();
  }

  default <R> Query<R> map(Function<? super T, ? extends R> mapper) {
    List<R> result = new ArrayList<>();
    for (T t : findAll()) result.add(mapper.apply(t));
    return () -> result;
  }
}
