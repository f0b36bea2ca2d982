// Stand-in for the IDE platform's EventDispatcher: a list of listeners of one type.
package com.intellij.util;

import java.util.EventListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventDispatcher<T extends EventListener> {
  private final List<T> myListeners = new CopyOnWriteArrayList<>();

  private final T myMulticaster;

  @SuppressWarnings("unchecked")
  private EventDispatcher(Class<T> listenerClass) {
    myMulticaster = (T)java.lang.reflect.Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[]{listenerClass}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) {
        return method.invoke(this, args);
      }
      for (T listener : myListeners) {
        method.invoke(listener, args);
      }
      return null;
    });
  }

  /** A listener that passes each call on to every added listener. */
  public T getMulticaster() {
    return myMulticaster;
  }

  public static <T extends EventListener> EventDispatcher<T> create(Class<T> listenerClass) {
    return new EventDispatcher<>(listenerClass);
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

  /** Adds the listener until the parent is disposed. */
  public void addListener(T listener, com.intellij.openapi.Disposable parentDisposable) {
    addListener(listener);
    com.intellij.openapi.util.Disposer.register(parentDisposable, () -> removeListener(listener));
  }
}
