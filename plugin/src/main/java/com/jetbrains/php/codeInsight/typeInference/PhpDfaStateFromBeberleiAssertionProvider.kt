/*
 * Turns a recognised `\Assert\Assertion` static call into a data-flow state for its first
 * argument, where `result` says whether the assertion is taken to hold. isInstanceOf builds an
 * instanceof type state, true and false hand the argument to performDFA, and the comparison names
 * become an equality operator passed to computeStateFromConditionalGuard. An unrecognised name or
 * a missing second argument yields null.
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
 * Provides DFA states from assertion methods of the `\Assert\Assertion` class.
 */
class PhpDfaStateFromBeberleiAssertionProvider : PhpDfaStateFromAssertionProvider {

  /**
   * The class must be referenced by name, so a call through a variable holding the class does not
   * match.
   */
  override fun isApplicable(assertion: FunctionReference): Boolean =
    assertion is MethodReference &&
    (assertion.classReference as? ClassReference)?.fqn == "\\Assert\\Assertion" &&
    assertion.name in SUPPORTED_ASSERTIONS

  override fun computeState(assertion: FunctionReference,
                            analyzer: PhpDfaBaseStateConditionDFAnalyzer,
                            result: Boolean): PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState? {
    val assertionName = assertion.name
    // Argument 0 is the checked value and argument 1 the expected class or compared value;
    // argument 1 can be null when the call has fewer arguments.
    val variable = assertion.getParameter(0)
    val firstParameter = assertion.getParameter(1)
    return when (assertionName) {
      "isInstanceOf" -> {
        // Only a passing assertion narrows the type; a failing isInstanceOf gives no state, since
        // "not an instance of Foo" is not recorded here.
        if (result && firstParameter != null && analyzer.needToProcessElement(variable)) {
          // The class comes from a `Foo::class` constant or a string such as '\App\Foo'; any other
          // expression, such as a variable, gives null.
          val className = when (firstParameter) {
            is ClassConstantReference -> PhpTypeConditionDFAnalyzer.inferClassName(firstParameter)
            is StringLiteralExpression -> PhpTypeConditionDFAnalyzer.getClassFqnFromContent(firstParameter)
            else -> null
          }
          if (className != null) {
            // createInstance can return null, and then no state is produced.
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
            // This return leaves computeState directly, so the true and false branches never reach
            // the comparison below.
            return analyzer.performDFA(variable, result)
          }
          assertionName == "false" -> {
            // The result is inverted, so a passing false($x) is handled like a failing `if ($x)`.
            return analyzer.performDFA(variable, !result)
          }
          // For example, same($x, null) maps to opIDENTICAL and is treated like `$x === null`.
          firstParameter != null -> {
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

        // The arguments are tried in swapped order too, so eq(null, $x) still yields a state for
        // $x.
        analyzer.computeStateFromConditionalGuard(variable, firstParameter, opType, result)
        ?: analyzer.computeStateFromConditionalGuard(firstParameter, variable, opType, result)
      }
    }
  }
}
