// Stand-in for the IDE platform's IntEventField: an integer field of a usage statistics event.
package com.intellij.internal.statistic.eventLog.events;

public class IntEventField extends EventField<Integer> {
  private final String myName;

  public IntEventField(String name) {
    myName = name;
  }

  @Override
  public String getName() {
    return myName;
  }
}
