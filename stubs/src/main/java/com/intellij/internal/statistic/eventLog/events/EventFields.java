// Stand-in for the IDE platform's EventFields: factories of usage statistics event fields.
package com.intellij.internal.statistic.eventLog.events;

public final class EventFields {
  private EventFields() {
  }

  /** A count field named "count". */
  public static final IntEventField Count = Int("count");
  /** A flag field named "enabled". */
  public static final BooleanEventField Enabled = Boolean("enabled");

  public static IntEventField Int(String name) {
    return new IntEventField(name);
  }

  /** An integer field whose values are rounded when logged (here: kept as they are). */
  public static IntEventField RoundedInt(String name) {
    return new IntEventField(name);
  }

  public static BooleanEventField Boolean(String name) {
    return new BooleanEventField(name);
  }

  /** A string field whose values must be one of the allowed ones. */
  public static StringEventField String(String name, java.util.List<String> allowedValues) {
    return new StringEventField(name) {
      @Override
      public java.util.List<String> getValidationRule() {
        return allowedValues;
      }
    };
  }

  public static StringEventField StringValidatedByInlineRegexp(String name, String regexp) {
    return new StringEventField(name) {
      @Override
      public java.util.List<String> getValidationRule() {
        return java.util.List.of("{regexp:" + regexp + "}");
      }
    };
  }

  public static StringEventField StringValidatedByCustomRule(String name, String customRuleId) {
    return new StringEventField(name) {
      @Override
      public java.util.List<String> getValidationRule() {
        return java.util.List.of("{util#" + customRuleId + "}");
      }
    };
  }

  public static StringListEventField StringListValidatedByRegexp(String name, String regexpRef) {
    return new StringListEventField(name);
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

  /** An enum field; the type argument names the enum (Kotlin callers write Enum<T>(name)). */
  public static <T extends Enum<T>> EventField<T> Enum(String name) {
    return named(name);
  }
}
