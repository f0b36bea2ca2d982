// Stand-in for the IDE platform's MessageBusConnection: one subscriber's link to a message bus.
package com.intellij.util.messages;

import java.util.ArrayList;
import java.util.List;

public class MessageBusConnection {
  private final MessageBus myBus;
  private final List<Object[]> mySubscriptions = new ArrayList<>();

  public MessageBusConnection() {
    this(new MessageBus());
  }

  MessageBusConnection(MessageBus bus) {
    myBus = bus;
  }

  public <L> void subscribe(Topic<L> topic, L handler) {
    myBus.subscribe(topic, handler);
    mySubscriptions.add(new Object[]{topic, handler});
  }

  /** Ends the subscriptions of this connection. */
  public void disconnect() {
    for (Object[] subscription : mySubscriptions) myBus.unsubscribe((Topic<?>)subscription[0], subscription[1]);
    mySubscriptions.clear();
  }
}
