// Stand-in for the IDE platform's JBIterable: a lazily filtered and mapped sequence.
package com.intellij.util.containers;

import com.intellij.openapi.util.Condition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

public class JBIterable<E> implements Iterable<E> {
  private final Iterable<? extends E> myItems;

  protected JBIterable(Iterable<? extends E> items) {
    myItems = items;
  }

  public static <E> JBIterable<E> from(Iterable<? extends E> items) {
    return items instanceof JBIterable ? (JBIterable<E>)items : new JBIterable<>(items == null ? List.of() : items);
  }

  @SafeVarargs
  public static <E> JBIterable<E> of(E... items) {
    return from(items == null ? List.of() : java.util.Arrays.asList(items));
  }

  /**
   * Here flatMap, like map, filter and append below, walks every item during the call and copies
   * the results into a new list; the platform's JBIterable is lazy and does this work only when
   * iterated, so a source changed afterwards or a function with side effects behaves differently.
   */
  public <T> JBIterable<T> flatMap(Function<? super E, ? extends Iterable<? extends T>> function) {
    List<T> result = new ArrayList<>();
    for (E e : this) for (T t : function.apply(e)) result.add(t);
    return from(result);
  }

  public <T> JBIterable<T> transform(Function<? super E, ? extends T> function) {
    return map(function);
  }

  public JBIterable<E> append(Iterable<? extends E> other) {
    List<E> result = toList();
    for (E e : other) result.add(e);
    return from(result);
  }

  public JBIterable<E> append(E element) {
    List<E> result = toList();
    if (element != null) result.add(element);
    return from(result);
  }

  public boolean isNotEmpty() {
    return !isEmpty();
  }

  public static <E> JBIterable<E> empty() {
    return new JBIterable<>(List.of());
  }

  @Override
  @SuppressWarnings("unchecked")
  public Iterator<E> iterator() {
    return (Iterator<E>)myItems.iterator();
  }

  public JBIterable<E> filter(Condition<? super E> condition) {
    List<E> result = new ArrayList<>();
    for (E e : this) if (condition.value(e)) result.add(e);
    return from(result);
  }

  public <T> JBIterable<T> filter(Class<T> type) {
    List<T> result = new ArrayList<>();
    for (E e : this) if (type.isInstance(e)) result.add(type.cast(e));
    return from(result);
  }

  public <T> JBIterable<T> map(Function<? super E, ? extends T> function) {
    List<T> result = new ArrayList<>();
    for (E e : this) result.add(function.apply(e));
    return from(result);
  }

  public E first() {
    Iterator<E> it = iterator();
    return it.hasNext() ? it.next() : null;
  }

  public boolean isEmpty() {
    return !iterator().hasNext();
  }

  public List<E> toList() {
    List<E> result = new ArrayList<>();
    for (E e : this) result.add(e);
    return result;
  }

  public E find(Condition<? super E> condition) {
    for (E e : this) if (condition.value(e)) return e;
    return null;
  }

  /** How split treats the separators: OFF drops them. */
  public enum Split { OFF, AROUND, BEFORE, AFTER }

  /** Groups of consecutive items between the items the separator condition accepts. */
  public JBIterable<JBIterable<E>> split(Split mode, Condition<? super E> separator) {
    List<JBIterable<E>> groups = new ArrayList<>();
    List<E> current = new ArrayList<>();
    for (E e : this) {
      if (separator.value(e)) {
        if (mode == Split.AFTER) current.add(e);
        if (!current.isEmpty() || mode != Split.OFF) groups.add(JBIterable.from(current));
        current = new ArrayList<>();
        if (mode == Split.AROUND) groups.add(JBIterable.of(e));
        if (mode == Split.BEFORE) current.add(e);
      }
      else {
        current.add(e);
      }
    }
    if (!current.isEmpty()) groups.add(JBIterable.from(current));
    return JBIterable.from(groups);
  }

  /** Hands each element to the processor until it answers false; true when all were processed. */
  public boolean processEach(com.intellij.util.Processor<? super E> processor) {
    for (E e : this) {
      if (!processor.process(e)) return false;
    }
    return true;
  }

  public java.util.stream.Stream<E> toStream() {
    return java.util.stream.StreamSupport.stream(spliterator(), false);
  }

  /** The items in order, each once. */
  public java.util.Set<E> toSet() {
    return new java.util.LinkedHashSet<>(toList());
  }
}
