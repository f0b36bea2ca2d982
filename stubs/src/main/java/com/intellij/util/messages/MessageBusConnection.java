// Stand-in for the IDE platform's MessageBusConnection: one subscriber's link to a message bus.
package com.intellij.util.messages;

import java.util.ArrayList;
import java.util.List;

public class MessageBusConnection {
  private final MessageBus myBus;
  private final List<Object[]> mySubscriptions = new ArrayList<>();

  MessageBusConnection(MessageBus bus) {
    myBus = bus;
  }

  public <L> void subscribe(Topic<L> topic, L handler) {
    myBus.subscribers(topic).add(handler);
    mySubscriptions.add(new Object[]{topic, handler});
  }

  /** Ends the subscriptions of this connection. */
  public void disconnect() {
    for (Object[] subscription : mySubscriptions) myBus.subscribers((Topic<?>)subscription[0]).remove(subscription[1]);
    mySubscriptions.clear();
  }
}
