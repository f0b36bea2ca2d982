// Stand-in for the IDE platform's BooleanEventField: a true/false field of a usage statistics event.
package com.intellij.internal.statistic.eventLog.events;

public class BooleanEventField extends EventField<Boolean> {
  private final String myName;

  public BooleanEventField(String name) {
    myName = name;
  }

  @Override
  public String getName() {
    return myName;
  }
}
