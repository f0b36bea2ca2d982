// Stand-in for the IDE platform's DiffRequestProcessor: shows diff requests (here: it keeps its context data, draws nothing).
package com.intellij.diff.impl;

import com.intellij.openapi.util.Key;

import java.util.HashMap;
import java.util.Map;

public abstract class DiffRequestProcessor implements DiffEditorViewer {
  private final Map<Key<?>, Object> myContext = new HashMap<>();

  public <T> void putContextUserData(Key<T> key, T value) {
    myContext.put(key, value);
  }

  @SuppressWarnings("unchecked")
  public <T> T getContextUserData(Key<T> key) {
    return (T)myContext.get(key);
  }

  @Override
  public void dispose() {
  }
}
