// Stand-in for the IDE platform's Stack: a list used as a last-in, first-out stack.
package com.intellij.util.containers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EmptyStackException;

/**
 * Keeps the top at the list's end, so push appends, peek and pop read the last element and throw
 * EmptyStackException when empty, and tryPop gives null instead.
 */
public class Stack<T> extends ArrayList<T> {
  public Stack() {
  }

  public Stack(int initialCapacity) {
    super(initialCapacity);
  }

  public Stack(Collection<? extends T> init) {
    super(init);
  }

  public void push(T t) {
    add(t);
  }

  public T peek() {
    if (isEmpty()) throw new EmptyStackException();
    return get(size() - 1);
  }

  public T pop() {
    if (isEmpty()) throw new EmptyStackException();
    return remove(size() - 1);
  }

  public T tryPop() {
    return isEmpty() ? null : pop();
  }

  public boolean empty() {
    return isEmpty();
  }
}
