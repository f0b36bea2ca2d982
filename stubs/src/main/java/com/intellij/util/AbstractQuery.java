// Stand-in for the IDE platform's AbstractQuery: a query whose results a subclass feeds to a processor.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class AbstractQuery<Result> implements Query<Result> {
  /** Feeds the results to the consumer; false when it asked to stop. */
  protected abstract boolean processResults(@NotNull Processor<? super Result> consumer);

  @Override
  public @NotNull Collection<Result> findAll() {
    List<Result> result = new ArrayList<>();
    processResults(r -> {
      result.add(r);
      return true;
    });
    return result;
  }
}
