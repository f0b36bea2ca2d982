// Stand-in for the IDE platform's Topic: a kind of message on the message bus.
package com.intellij.util.messages;

public class Topic<L> {
  private final Class<L> myListenerClass;

  public Topic(Class<L> listenerClass) {
    myListenerClass = listenerClass;
  }

  public Class<L> getListenerClass() {
    return myListenerClass;
  }
}
