// Stand-in for the IDE platform's QueryExecutor: a searcher that adds results of one kind of search; returns false to
// stop the search.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public interface QueryExecutor<Result, Param> {
  boolean execute(@NotNull Param queryParameters, @NotNull Processor<Result> consumer);
}
