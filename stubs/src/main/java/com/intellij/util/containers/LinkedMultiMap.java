// Stand-in for the IDE platform's LinkedMultiMap: a MultiMap that keeps its keys in insertion order.
package com.intellij.util.containers;

import java.util.LinkedHashMap;

public class LinkedMultiMap<K, V> extends MultiMap<K, V> {
  public LinkedMultiMap() {
    super(new LinkedHashMap<>());
  }
}
