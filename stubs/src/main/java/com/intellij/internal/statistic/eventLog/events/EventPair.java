// Stand-in for the IDE platform's EventPair: a field of a usage-statistics event with its value.
package com.intellij.internal.statistic.eventLog.events;

import org.jetbrains.annotations.NotNull;

public class EventPair<T> {
  private final EventField<T> myField;
  private final T myData;

  public EventPair(@NotNull EventField<T> field, T data) {
    myField = field;
    myData = data;
  }

  public @NotNull EventField<T> getField() {
    return myField;
  }

  public T getData() {
    return myData;
  }
}
