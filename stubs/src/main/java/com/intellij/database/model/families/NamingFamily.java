// Stand-in for the database plug-in's NamingFamily: children of one kind, found by name.
package com.intellij.database.model.families;

import com.intellij.database.model.basic.BasicElement;
import com.intellij.openapi.util.Condition;

import java.util.Objects;

public interface NamingFamily<T extends BasicElement> extends Iterable<T> {
  default T get(String name) {
    for (T t : this) {
      if (Objects.equals(t.getName(), name)) return t;
    }
    return null;
  }

  /** Whether some member passes the condition. */
  default boolean has(Condition<? super T> condition) {
    for (T t : this) {
      if (condition.value(t)) return true;
    }
    return false;
  }

  static <T extends BasicElement> NamingFamily<T> of(Iterable<T> items) {
    return items::iterator;
  }
}
