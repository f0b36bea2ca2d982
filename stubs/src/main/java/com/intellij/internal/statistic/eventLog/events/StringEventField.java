// Stand-in for the IDE platform's StringEventField: a string field of a usage statistics event with validation rules.
package com.intellij.internal.statistic.eventLog.events;

import java.util.List;

public abstract class StringEventField extends EventField<String> {
  private final String myName;

  public StringEventField(String name) {
    myName = name;
  }

  @Override
  public String getName() {
    return myName;
  }

  public abstract List<String> getValidationRule();
}
