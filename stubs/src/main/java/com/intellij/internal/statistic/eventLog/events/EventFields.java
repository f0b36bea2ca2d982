// Stand-in for the IDE platform's EventFields: factories of usage statistics event fields.
package com.intellij.internal.statistic.eventLog.events;

public final class EventFields {
  private EventFields() {
  }

  public static EventField<Integer> Int(String name) {
    return named(name);
  }

  public static EventField<Boolean> Boolean(String name) {
    return named(name);
  }

  private static <T> EventField<T> named(String name) {
    return new EventField<>() {
      @Override
      public String getName() {
        return name;
      }
    };
  }

  public static <T extends Enum<T>> EventField<T> Enum(String name, Class<T> enumClass) {
    return new EventField<>() {
      @Override
      public String getName() {
        return name;
      }
    };
  }

  /** A string field whose allowed values are the given ones. */
  public static StringEventField String(String name, java.util.List<String> allowedValues) {
    return new StringEventField(name) {
      @Override
      public java.util.List<String> getValidationRule() {
        return allowedValues;
      }
    };
  }
}
