// Stand-in for the IDE platform's QueryExecutorBase: a searcher that adds results of a query through a processor.
package com.intellij.openapi.application;

import com.intellij.util.Processor;

import org.jetbrains.annotations.NotNull;

public abstract class QueryExecutorBase<Result, Params> {
  private final boolean myRequireReadAction;

  protected QueryExecutorBase() {
    this(false);
  }

  /** With true the query runs inside a read action (here it simply runs). */
  protected QueryExecutorBase(boolean requireReadAction) {
    myRequireReadAction = requireReadAction;
  }

  public abstract void processQuery(@NotNull Params queryParameters, @NotNull Processor<? super Result> consumer);

  /** Runs the query; true to go on with other searchers. */
  public boolean execute(@NotNull Params queryParameters, @NotNull Processor<? super Result> consumer) {
    processQuery(queryParameters, consumer);
    return true;
  }
}
