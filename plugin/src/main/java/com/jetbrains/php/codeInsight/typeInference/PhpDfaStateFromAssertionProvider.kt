package com.jetbrains.php.codeInsight.typeInference

import com.jetbrains.php.lang.psi.elements.FunctionReference

/**
 * The assertion methods of the assertion libraries the DFA states come from (\Assert\Assertion,
 * \Webmozart\Assert\Assert): each provider answers only for these names, and its computeState
 * gives no state for a name it does not handle.
 */
internal val SUPPORTED_ASSERTIONS: Set<String> =
  setOf("isInstanceOf", "true", "false", "notFalse", "eq", "notEq", "same", "notSame")

/**
 * Gives the DFA state an assertion call leaves behind: what the asserted value is known to be once
 * the call returned (result true) or threw (result false).
 */
interface PhpDfaStateFromAssertionProvider {
  fun isApplicable(assertion: FunctionReference): Boolean

  fun computeState(assertion: FunctionReference,
                   analyzer: PhpDfaBaseStateConditionDFAnalyzer,
                   result: Boolean): PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState?
}
