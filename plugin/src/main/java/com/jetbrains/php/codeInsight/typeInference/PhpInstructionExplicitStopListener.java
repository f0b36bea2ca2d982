package com.jetbrains.php.codeInsight.typeInference;

/**
 * A processor that wants to know when a walk over the flow ended because it returned false.
 */
public interface PhpInstructionExplicitStopListener {
  void handleExplicitTraversalTermination();
}
