/*
 * Represents a statement range offered as an extract-function candidate, computing the variables
 * the extracted code would have to return once at construction through the shared extract-method
 * handler, and storing them so callers can read them repeatedly without recomputing.
 */
package com.jetbrains.php.architecture.complexityMetrics.quickFixes.extractFunction;

import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodBlockCodeFragment;
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodHandler;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpExtractMethodCandidate extends PhpExtractMethodBlockCodeFragment {

  @NotNull
  private final Set<CharSequence> myOutputVariables;

  public PhpExtractMethodCandidate(@NotNull Statement startStatement,
                                   @NotNull Statement endStatement,
                                   @NotNull PhpScopeHolder scopeHolder) {
    super(startStatement, endStatement, scopeHolder);
    // Runs after super so the fragment's range and scope are set before the analysis reads them.
    myOutputVariables = PhpExtractMethodHandler.getOutputVariables(this);
  }

  @NotNull
  public Set<CharSequence> getOutputVariables() {
    return myOutputVariables;
  }
}
