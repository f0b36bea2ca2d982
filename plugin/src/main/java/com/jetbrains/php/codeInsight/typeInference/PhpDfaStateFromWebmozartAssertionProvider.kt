/*
 * Turns a recognised `\Webmozart\Assert\Assert` static call into a data-flow state for its first
 * argument, with `result` telling whether the assertion holds. isInstanceOf yields an instanceof
 * type state, true and false go to performDFA, notFalse builds a comparison-with-false state, and
 * the comparison names map to an equality operator tried through computeStateFromConditionalGuard.
 * Any other name, or a comparison without a second argument, returns null.
 */
package com.jetbrains.php.codeInsight.typeInference

import com.jetbrains.php.codeInsight.dataFlow.type.PhpTypeConditionDFAnalyzer
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.psi.elements.ClassConstantReference
import com.jetbrains.php.lang.psi.elements.ClassReference
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.elements.MethodReference
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression

/**
 * Provides DFA states from assertion methods in Webmozart's Assert.
 */
class PhpDfaStateFromWebmozartAssertionProvider : PhpDfaStateFromAssertionProvider {

  /**
   * Matching is by the referenced class name, so a call through a variable holding the class is
   * not recognised.
   */
  override fun isApplicable(assertion: FunctionReference): Boolean =
    assertion is MethodReference &&
    (assertion.classReference as? ClassReference)?.fqn == "\\Webmozart\\Assert\\Assert" &&
    assertion.name in SUPPORTED_ASSERTIONS

  override fun computeState(assertion: FunctionReference,
                            analyzer: PhpDfaBaseStateConditionDFAnalyzer,
                            result: Boolean): PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState? {
    val assertionName = assertion.name
    // Argument 0 is the asserted value and argument 1 the expected class or compared value;
    // argument 1 is null when the call has only one argument.
    val variable = assertion.getParameter(0)
    val firstParameter = assertion.getParameter(1)
    return when (assertionName) {
      "isInstanceOf" -> {
        // A failing isInstanceOf gives no state; only a passing one narrows the value to the
        // class.
        if (result && firstParameter != null && analyzer.needToProcessElement(variable)) {
          // The name is taken from a `Foo::class` constant or a string literal such as '\App\Foo';
          // other expressions give null and hence no state.
          val className = when (firstParameter) {
            is ClassConstantReference -> PhpTypeConditionDFAnalyzer.inferClassName(firstParameter)
            is StringLiteralExpression -> PhpTypeConditionDFAnalyzer.getClassFqnFromContent(firstParameter)
            else -> null
          }
          if (className != null) {
            // createInstance may return null, in which case no state is created.
            PhpDfaDelegateBasedTypeState.PhpInstanceofTypeState.createInstance(firstParameter.project, className, analyzer.myGlobal)
              ?.let { analyzer.createState(variable, it) }
          }
          else {
            null
          }
        }
        else {
          null
        }
      }
      else -> {
        val opType = when {
          assertionName == "true" -> {
            // The return exits computeState at once, bypassing the comparison handling after the
            // when.
            return analyzer.performDFA(variable, result)
          }
          assertionName == "false" -> {
            // Here the result is negated, so a passing false($x) is processed as a failing `if
            // ($x)` would be.
            return analyzer.performDFA(variable, !result)
          }
          // A passing notFalse narrows the value as `$x !== false` does, so 0, "", null and [] stay;
          // a failing one gives no state.
          assertionName == "notFalse" -> {
            // Elements the analyzer does not need to process get no state.
            return if (analyzer.needToProcessElement(variable)) analyzer.createFalseComparisonState(variable, result, true) else null
          }
          firstParameter != null -> {
            // For example, notSame($x, null) maps to opNOT_IDENTICAL, like `$x !== null`.
            when (assertionName) {
              "eq" -> PhpTokenTypes.opEQUAL
              "notEq" -> PhpTokenTypes.opNOT_EQUAL
              "same" -> PhpTokenTypes.opIDENTICAL
              "notSame" -> PhpTokenTypes.opNOT_IDENTICAL
              else -> return null
            }
          }
          else -> {
            return null
          }
        }

        // If no state comes from the value on the left, the arguments are swapped, so same(null,
        // $x) still narrows $x.
        analyzer.computeStateFromConditionalGuard(variable, firstParameter, opType, result)
        ?: analyzer.computeStateFromConditionalGuard(firstParameter, variable, opType, result)
      }
    }
  }
}
