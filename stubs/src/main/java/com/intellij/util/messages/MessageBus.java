// Stand-in for the IDE platform's MessageBus: topics that listeners subscribe to; what is published on a topic reaches
// the listeners subscribed to it on this bus.
package com.intellij.util.messages;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageBus {
  private final Map<Topic<?>, List<Object>> mySubscribers = new ConcurrentHashMap<>();

  public MessageBusConnection connect() {
    return new MessageBusConnection(this);
  }

  public MessageBusConnection connect(com.intellij.openapi.Disposable parentDisposable) {
    return new MessageBusConnection(this);
  }

  List<Object> subscribers(Topic<?> topic) {
    return mySubscribers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>());
  }

  @SuppressWarnings("unchecked")
  public <L> L syncPublisher(Topic<L> topic) {
    Class<L> listenerClass = topic.getListenerClass();
    return (L)java.lang.reflect.Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class[]{listenerClass}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
      for (Object handler : subscribers(topic)) method.invoke(handler, args);
      return null;
    });
  }
}
