// Stand-in for the IDE platform's MessageBus: topics that listeners subscribe to; a message published on a topic reaches
// every listener subscribed to it on this bus, at once and in the order they subscribed.
package com.intellij.util.messages;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MessageBus {
  private final Map<Topic<?>, List<Object>> myListeners = new LinkedHashMap<>();

  public MessageBusConnection connect() {
    return new MessageBusConnection(this);
  }

  public MessageBusConnection connect(com.intellij.openapi.Disposable parentDisposable) {
    return new MessageBusConnection(this);
  }

  synchronized void subscribe(Topic<?> topic, Object handler) {
    myListeners.computeIfAbsent(topic, t -> new ArrayList<>()).add(handler);
  }

  synchronized void unsubscribe(Topic<?> topic, Object handler) {
    List<Object> listeners = myListeners.get(topic);
    if (listeners != null) listeners.remove(handler);
  }

  @SuppressWarnings("unchecked")
  public <L> L syncPublisher(Topic<L> topic) {
    Class<L> listenerClass = topic.getListenerClass();
    return (L)java.lang.reflect.Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class[]{listenerClass}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
      List<Object> listeners;
      synchronized (this) {
        listeners = new ArrayList<>(myListeners.getOrDefault(topic, List.of()));
      }
      for (Object listener : listeners) method.invoke(listener, args);
      return null;
    });
  }
}
