// Stand-in for the IDE platform's StringListEventField: a list of strings field of a usage statistics event.
package com.intellij.internal.statistic.eventLog.events;

public class StringListEventField extends EventField<java.util.List<String>> {
  private final String myName;

  public StringListEventField(String name) {
    myName = name;
  }

  @Override
  public String getName() {
    return myName;
  }
}
