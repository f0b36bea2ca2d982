// Stand-in for the SQL plug-in's SqlExecutionFlowAnalyzer: tells what running a statement may change.
package com.intellij.sql.psi;

import com.intellij.util.ThreeState;

public interface SqlExecutionFlowAnalyzer<T> {
  interface FlowTransformer<R> {
    R dml();

    R ddl();

    R routine();
  }

  /** What one statement does: whether it is free of side effects, and of which kind its changes are. */
  interface Flow {
    ThreeState isPure();

    <R> R transform(FlowTransformer<R> transformer);
  }

  boolean isAcceptable(T element);

  Flow analyze(T element);
}
