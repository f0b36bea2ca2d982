// Stand-in for the IDE platform's EventDispatcher: a list of listeners of one type.
package com.intellij.util;

import java.util.EventListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventDispatcher<T extends EventListener> {
  private final List<T> myListeners = new CopyOnWriteArrayList<>();

  private EventDispatcher() {
  }

  public static <T extends EventListener> EventDispatcher<T> create(Class<T> listenerClass) {
    return new EventDispatcher<>();
  }

  public void addListener(T listener) {
    myListeners.add(listener);
  }

  public void removeListener(T listener) {
    myListeners.remove(listener);
  }

  public List<T> getListeners() {
    return myListeners;
  }
}
