// Stand-in for the IDE platform's own LinkedHashMap: a map that keeps the order entries were put in.
package com.intellij.util.containers.hash;

public class LinkedHashMap<K, V> extends java.util.LinkedHashMap<K, V> {
  public LinkedHashMap() {
  }

  public LinkedHashMap(int capacity) {
    super(capacity);
  }
}
