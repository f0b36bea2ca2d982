// Stand-in for the IDE platform's MessageBus: topics that listeners subscribe to (here: nothing is published).
package com.intellij.util.messages;

public class MessageBus {
  public MessageBusConnection connect() {
    return new MessageBusConnection();
  }

  public MessageBusConnection connect(com.intellij.openapi.Disposable parentDisposable) {
    return new MessageBusConnection();
  }

  @SuppressWarnings("unchecked")
  public <L> L syncPublisher(Topic<L> topic) {
    Class<L> listenerClass = topic.getListenerClass();
    return (L)java.lang.reflect.Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class[]{listenerClass}, (proxy, method, args) -> null);
  }
}
