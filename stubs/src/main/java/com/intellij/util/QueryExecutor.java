// Stand-in for the IDE platform's QueryExecutor: one searcher of a query; false stops the search.
package com.intellij.util;

public interface QueryExecutor<Result, Param> {
  boolean execute(Param queryParameters, Processor<Result> consumer);
}
