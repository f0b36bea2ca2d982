// Stand-in for the IDE platform's BooleanStack: a stack of booleans.
package com.intellij.util.containers;

import java.util.BitSet;

public class BooleanStack {
  private final BitSet myBits = new BitSet();
  private int mySize;

  public void push(boolean value) {
    myBits.set(mySize++, value);
  }

  public boolean pop() {
    if (mySize == 0) throw new java.util.EmptyStackException();
    return myBits.get(--mySize);
  }

  public boolean peek() {
    if (mySize == 0) throw new java.util.EmptyStackException();
    return myBits.get(mySize - 1);
  }

  public int size() {
    return mySize;
  }

  public boolean empty() {
    return mySize == 0;
  }
}
