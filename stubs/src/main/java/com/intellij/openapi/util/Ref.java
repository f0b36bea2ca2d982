// Stand-in for the IDE platform's Ref: a mutable holder of one value.
package com.intellij.openapi.util;

public class Ref<T> {
  private T myValue;

  public Ref() {
  }

  public Ref(T value) {
    myValue = value;
  }

  public static <T> Ref<T> create() {
    return new Ref<>();
  }

  public static <T> Ref<T> create(T value) {
    return new Ref<>(value);
  }

  public static <T> T deref(Ref<T> ref) {
    return ref == null ? null : ref.get();
  }

  public T get() {
    return myValue;
  }

  public void set(T value) {
    myValue = value;
  }

  public boolean setIfNull(T value) {
    if (myValue == null) {
      myValue = value;
      return true;
    }
    return false;
  }

  public boolean isNull() {
    return myValue == null;
  }

  @Override
  public String toString() {
    return String.valueOf(myValue);
  }
}
