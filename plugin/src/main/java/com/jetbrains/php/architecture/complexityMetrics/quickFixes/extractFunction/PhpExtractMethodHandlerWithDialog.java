/*
 * Runs the PHP extract-method refactoring and, each time the base handler yields settings for a
 * fragment, sends metrics about that fragment through PhpExtractFunctionFixLogger. The constructor
 * stores the project, the candidate list and the selected block fragment. getSettings first
 * delegates to the superclass, then measures the fragment by wrapping its generated code in a
 * temporary function. It logs those figures together with whether settings came back. The stored
 * fields are final and are only read after construction.
 */
package com.jetbrains.php.architecture.complexityMetrics.quickFixes.extractFunction;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodBlockCodeFragment;
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodCodeFragment;
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodHandler;
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodSettings;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.php.architecture.complexityMetrics.inspections.method.PhpComplexFunctionInspection.getCyclomaticComplexity;
import static com.jetbrains.php.architecture.complexityMetrics.inspections.method.PhpComplexFunctionInspection.getMaxNestingDepth;
import static com.jetbrains.php.architecture.complexityMetrics.inspections.method.PhpComplexFunctionInspection.getNumberOfLines;
import static com.jetbrains.php.architecture.complexityMetrics.quickFixes.extractFunction.PhpExtractFunctionFixLogger.CHOSEN_CANDIDATE_NUMBER;
import static com.jetbrains.php.architecture.complexityMetrics.quickFixes.extractFunction.PhpExtractFunctionFixLogger.CYCLOMATIC_COMPLEXITY;
import static com.jetbrains.php.architecture.complexityMetrics.quickFixes.extractFunction.PhpExtractFunctionFixLogger.LINES_OF_CODE;
import static com.jetbrains.php.architecture.complexityMetrics.quickFixes.extractFunction.PhpExtractFunctionFixLogger.MAX_NESTING_DEPTH;
import static com.jetbrains.php.architecture.complexityMetrics.quickFixes.extractFunction.PhpExtractFunctionFixLogger.NUMBER_OF_CANDIDATES;
import static com.jetbrains.php.architecture.complexityMetrics.quickFixes.extractFunction.PhpExtractFunctionFixLogger.OUTPUT_VARIABLES;
import static com.jetbrains.php.architecture.complexityMetrics.quickFixes.extractFunction.PhpExtractFunctionFixLogger.REFACTORING_APPLIED;

/**
 * Extract-method handler that logs metrics about the chosen fragment each time settings are
 * requested for a fragment.
 */
public class PhpExtractMethodHandlerWithDialog extends PhpExtractMethodHandler {

  /**
   * Used both to build the temporary PSI function and as the context for the log event.
   */
  @NotNull
  private final Project myProject;
  /**
   * The size of this list is logged as the number of candidates, and its order sets the logged
   * candidate number.
   */
  @NotNull
  private final List<PhpExtractMethodCandidate> myFilteredFragments;
  /**
   * Output variables and the candidate index are taken from this fragment, not from the fragment
   * passed to getSettings.
   */
  @NotNull
  private final PhpExtractMethodBlockCodeFragment myBlockCodeFragment;

  /**
   * The list is kept by reference, so later changes the caller makes to it show up in later logged
   * counts and indexes.
   */
  public PhpExtractMethodHandlerWithDialog(@NotNull Project project, @NotNull List<PhpExtractMethodCandidate> filteredFragments,
                                           @NotNull PhpExtractMethodBlockCodeFragment selectedBlockFragment) {
    super();
    myProject = project;
    myFilteredFragments = filteredFragments;
    myBlockCodeFragment = selectedBlockFragment;
  }

  /**
   * The superclass call must come first because its result decides the logged applied flag.
   */
  @Override
  @Nullable
  protected PhpExtractMethodSettings getSettings(@NotNull PhpExtractMethodCodeFragment fragment,
                                                 @NotNull Set<CharSequence> inputVariables,
                                                 @NotNull Set<CharSequence> outputVariables) {
    // Settings may be null, and that is recorded below as the refactoring not being applied.
    final PhpExtractMethodSettings settings = super.getSettings(fragment, inputVariables, outputVariables);
    // The fragment text is wrapped in a throwaway function so that the metric helpers, which take
    // a Function, can measure the fragment alone. The name is never used.
    final Function functionFromBlockFragment = PhpPsiElementFactory.createFunction(myProject,
                                                                                   "function f() {" + fragment.generateCodeText() +
                                                                                   "}");
    // indexOf compares by equals, so choosing the third candidate logs 2, and a fragment not in
    // the list logs -1. Line count, complexity and nesting come from the fragment argument. The
    // output-variable count comes from the stored block fragment.
    PhpExtractFunctionFixLogger.DIALOG_CLOSED.
      log(myProject, NUMBER_OF_CANDIDATES.with(myFilteredFragments.size()),
          LINES_OF_CODE.with(getNumberOfLines(functionFromBlockFragment)),
          OUTPUT_VARIABLES.with(getOutputVariables(myBlockCodeFragment).size()),
          CYCLOMATIC_COMPLEXITY.with(getCyclomaticComplexity(functionFromBlockFragment)),
          MAX_NESTING_DEPTH.with(getMaxNestingDepth(functionFromBlockFragment)),
          CHOSEN_CANDIDATE_NUMBER.with(myFilteredFragments.indexOf(myBlockCodeFragment)),
          REFACTORING_APPLIED.with(settings != null));
    // Logging has no effect on the result, and the settings are returned unchanged.
    return settings;
  }
}
