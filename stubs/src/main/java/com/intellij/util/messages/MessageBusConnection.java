// Stand-in for the IDE platform's MessageBusConnection: one subscriber's link to a message bus.
package com.intellij.util.messages;

public class MessageBusConnection {
  public <L> void subscribe(Topic<L> topic, L handler) {
  }

  /** Ends the subscriptions of this connection. */
  public void disconnect() {
  }
}
