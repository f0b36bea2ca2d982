// Stand-in for the IDE platform's DataSink: receives data a provider offers under a key.
package com.intellij.openapi.actionSystem;

public interface DataSink {
  <T> void put(DataKey<T> key, T data);
}
