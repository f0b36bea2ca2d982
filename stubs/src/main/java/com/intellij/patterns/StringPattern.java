// Stand-in for the IDE platform's StringPattern: matches a string by its value, suffix or a set of values.
package com.intellij.patterns;

import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public class StringPattern implements ElementPattern<String> {
  private final List<Predicate<String>> myConditions = new ArrayList<>();

  private StringPattern with(Predicate<String> condition) {
    // Conditions pile up on this object, which is returned; the platform's StringPattern leaves
    // the receiver unchanged and returns a new pattern.
    myConditions.add(condition);
    return this;
  }

  public @NotNull StringPattern oneOf(@NotNull String... values) {
    return oneOf(Arrays.asList(values));
  }

  public @NotNull StringPattern oneOf(@NotNull Collection<String> values) {
    Set<String> set = new HashSet<>(values);
    return with(set::contains);
  }

  public @NotNull StringPattern endsWith(@NotNull String suffix) {
    return with(s -> s.endsWith(suffix));
  }

  public @NotNull StringPattern startsWith(@NotNull String prefix) {
    return with(s -> s.startsWith(prefix));
  }

  @Override
  public boolean accepts(@Nullable Object o) {
    return accepts(o, new ProcessingContext());
  }

  @Override
  public boolean accepts(@Nullable Object o, ProcessingContext context) {
    if (!(o instanceof String)) return false;
    for (Predicate<String> condition : myConditions) {
      if (!condition.test((String)o)) return false;
    }
    return true;
  }
}
