// Stand-in for the IDE platform's TimedReference: holds a value (the stand-in never lets it expire).
package com.intellij.util;

public class TimedReference<T> {
  private volatile T myValue;

  public TimedReference(T value) {
    myValue = value;
  }

  public T get() {
    return myValue;
  }

  public void set(T value) {
    myValue = value;
  }
}
