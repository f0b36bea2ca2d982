// Stand-in for the IDE platform's EventField: a named, typed field of a usage statistics event.
package com.intellij.internal.statistic.eventLog.events;

public abstract class EventField<T> {
  public abstract String getName();

  public EventPair<T> with(T value) {
    return new EventPair<>(this, value);
  }
}
