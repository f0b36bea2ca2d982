// Stand-in for the IDE platform's MessageBus: topics that listeners subscribe to through a connection; a message
// published on a topic goes at once to each listener subscribed to it on this bus.
package com.intellij.util.messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageBus {
  private final Map<Topic<?>, List<Object>> myListeners = new ConcurrentHashMap<>();

  public MessageBusConnection connect() {
    return new MessageBusConnection(this);
  }

  public MessageBusConnection connect(com.intellij.openapi.Disposable parentDisposable) {
    return new MessageBusConnection(this);
  }

  void subscribe(Topic<?> topic, Object handler) {
    myListeners.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(handler);
  }

  void unsubscribe(Topic<?> topic, Object handler) {
    List<Object> listeners = myListeners.get(topic);
    if (listeners != null) listeners.remove(handler);
  }

  @SuppressWarnings("unchecked")
  public <L> L syncPublisher(Topic<L> topic) {
    Class<L> listenerClass = topic.getListenerClass();
    return (L)java.lang.reflect.Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class[]{listenerClass}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) {
        return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "publisher of " + listenerClass.getName();
      }
      for (Object listener : new ArrayList<>(myListeners.getOrDefault(topic, List.of()))) {
        method.setAccessible(true);
        try {
          method.invoke(listener, args);
        }
        catch (java.lang.reflect.InvocationTargetException e) {
          throw e.getCause();
        }
      }
      return null;
    });
  }
}
