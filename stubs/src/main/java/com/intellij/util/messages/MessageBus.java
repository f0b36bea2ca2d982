// Stand-in for the IDE platform's MessageBus: topics that listeners subscribe to (here: nothing is published).
package com.intellij.util.messages;

public class MessageBus {
  public MessageBusConnection connect() {
    return new MessageBusConnection();
  }

  public MessageBusConnection connect(com.intellij.openapi.Disposable parentDisposable) {
    return new MessageBusConnection();
  }
}
