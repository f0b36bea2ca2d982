// Stand-in for the IDE platform's Topic: a kind of message on the message bus.
package com.intellij.util.messages;

public class Topic<L> {
  private final Class<L> myListenerClass;

  public Topic(String displayName, Class<L> listenerClass) {
    this(listenerClass);
  }

  public Topic(Class<L> listenerClass) {
    myListenerClass = listenerClass;
  }

  public static <L> Topic<L> create(String displayName, Class<L> listenerClass) {
    return new Topic<>(listenerClass);
  }

  public Class<L> getListenerClass() {
    return myListenerClass;
  }

  /** Marks a topic that is published on a project's bus only. */
  @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
  @java.lang.annotation.Target(java.lang.annotation.ElementType.FIELD)
  public @interface ProjectLevel {
  }
}
