package com.jetbrains.php.lang.inspections

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.PsiUpdateModCommandQuickFix
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.createSmartPointer
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.AssignmentExpression
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.elements.ParameterList
import com.jetbrains.php.lang.psi.elements.PhpPsiElement
import com.jetbrains.php.lang.psi.elements.PipeExpression
import com.jetbrains.php.lang.psi.elements.Statement
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpPipeOperatorCanBeUsedInspection : PhpInspection() {

  override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel = PhpLanguageLevel.PHP850

  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    return object : PhpElementVisitor() {

      override fun visitPhpFunctionCall(reference: FunctionReference) {
        if (reference.parameters.isEmpty()) {
          return
        }
        if (reference.parameters.any { it is Function }) {
          // The inspection is not applicable when function definition inside of function reference, as the readability can be strongly reduced
          return
        }
        // A call whose arguments contain a call with arguments is not innermost; that inner call
        // will be visited and start the chain itself, so each chain is reported once.
        if (reference.parameters.any { it is FunctionReference && it.parameters.isNotEmpty() }) {
          // Only the innermost function call with arguments starts a chain
          return
        }
        checkOuterNestedFunctionCalls(reference)
      }

      override fun visitPhpAssignmentExpression(expression: AssignmentExpression) {
        val variable = expression.variable ?: return
        // Later assignments of the same chain would otherwise report overlapping shorter chains.
        if (!isFirstAssignmentOfVariable(expression, variable)) {
          // Collect chains from the first assignment only
          return
        }
        checkAssignments(expression, variable)
      }

      private fun checkOuterNestedFunctionCalls(reference: FunctionReference) {
        val singleInnerParameter = reference.parameters.size == 1
        // only one of the nested functions can be without parameters but only if it is an inner one
        val i = if (singleInnerParameter) {
          // When the only argument is itself a zero-argument call, that inner call counts as a
          // level too, so the walk starts at depth 2; e.g. c(b(a())) reaches depth 3 at the outer
          // call.
          if (reference.parameters.first() is FunctionReference) 2 else 1
        }
        else {
          1
        }
        var functionCall = reference
        for (i in i..MAX_DEPTH) {
          val parent = functionCall.parent
          if (parent !is ParameterList) {
            if (i < MIN_DEPTH) {
              return
            }
            // Registered on the outermost call, but the fix keeps a pointer to the innermost call
            // and walks up again when applied.
            holder.registerProblem(functionCall,
                                   PhpBundle.message("inspection.php.pipe.operator.can.be.used.nested.function.calls.can.be.replaced"),
                                   PhpConvertNestedFunctionCallsToPipeExpressionQuickFix(reference.createSmartPointer(), singleInnerParameter))
            return
          }
          // More than one call among the arguments means the value does not flow through a single
          // path, so no pipe can express it.
          if (hasSeveralParamsWithFunctionCalls(parent)) {
            return
          }
          // A parameter list not owned by a function call ends the search silently, with no
          // problem reported.
          functionCall = parent.parent as? FunctionReference ?: return
        }
      }

      private fun hasSeveralParamsWithFunctionCalls(parameterList: ParameterList): Boolean {
        return parameterList.parameters.filterIsInstance<FunctionReference>().size > 1
      }

      /**
       * Checks if the assignment is the first assignment of a given variable in the collected assignments chain.
       *
       * ```
       * $value = mb_strtolower($value); // --> true
       * $value = trim($value); // --> false
       * $value = htmlspecialchars($value); // --> false
       * ```
       */
      private fun isFirstAssignmentOfVariable(expression: AssignmentExpression, variable: PhpPsiElement): Boolean {
        val statement = expression.parent as? Statement ?: return true
        val prevPsiSibling = statement.prevPsiSibling ?: return true
        val firstChild = prevPsiSibling.firstChild ?: return true
        if (firstChild !is AssignmentExpression) {
          return true
        }
        // The chain starts here unless the directly preceding statement assigns the same variable.
        return !PhpPsiUtil.areElementsEquivalent(firstChild.variable, variable)
      }

      /**
       * Checks if it is a valid chain of pipes.
       *
       * ```
       * $value = ltrim($value);
       *    |
       * $value = htmlspecialchars($value);
       *    |
       * $value = mb_strtolower($value);
       * ```
       */
      private fun checkAssignments(expression: AssignmentExpression, variable: PhpPsiElement) {
        val firstAssignedValue = expression.value_2 ?: return
        if (firstAssignedValue is Function) {
          // The inspection is not applicable when function definition inside of function, as the readability can be strongly reduced
          return
        }
        // If the first call already reads the variable, or nests another call, the chain does not
        // start from a fresh value.
        if (firstAssignedValue is FunctionReference && firstFunctionCallInvalid(firstAssignedValue, variable)) {
          // Quick fix is not applicable to such a chain
          return
        }
        val statement = expression.parent as? Statement ?: return
        var currentStatement: Statement = statement
        val assignmentList = mutableListOf(expression)
        var numberOfAssignments = 1
        // Chains longer than MAX_DEPTH are never reported, since the loop ends without
        // registering.
        while (numberOfAssignments <= MAX_DEPTH) {
          val nextStatement = currentStatement.nextPsiSibling
          if (nextStatement == null) {
            if (numberOfAssignments < MIN_DEPTH) {
              return
            }
            registerProblemOnAssignments(assignmentList)
            return
          }
          // A sibling with no children stops the search without reporting even a long enough
          // chain.
          val nextExpression = nextStatement.firstChild ?: return
          if (nextExpression is AssignmentExpression && PhpPsiUtil.areElementsEquivalent(nextExpression.variable, variable)) {
            // A same-variable assignment from anything other than a call ends the search without
            // reporting.
            val reference = nextExpression.value_2 as? FunctionReference ?: return
            if (functionCallInvalid(reference, variable)) {
              // Quick fix is not applicable to such a chain:
              // $value = trim($value)
              // $value = htmlspecialchars($value)
              // $value = mb_strtolower($value)
              // $value = multiPipeQuickFixNotApplicable($notVariable)
              return
            }
            assignmentList.add(nextExpression)
            currentStatement = nextStatement as Statement
            numberOfAssignments++
          }
          else {
            if (numberOfAssignments < MIN_DEPTH) {
              return
            }
            registerProblemOnAssignments(assignmentList)
            return
          }
        }
      }

      /**
       * Checks if the first function call contains a nested function call or uses the variable itself
       */
      private fun firstFunctionCallInvalid(functionCall: FunctionReference, variable: PhpPsiElement): Boolean =
        functionCall.parameters.any { param ->
          param is FunctionReference || PhpPsiUtil.areElementsEquivalent(param, variable)
        }

      /**
       * Checks if the function call contains a nested function call or does not include the variable:
       * ```
       * // FunctionReference has a nested function call
       * $value = otherPipeTransformation($value)
       * // FunctionReference does not include the same variable
       * $anotherValue = htmlspecialchars($anotherValue)
       * // Correct chain
       * $value = htmlspecialchars($value)
       * ```
       */
      private fun functionCallInvalid(functionCall: FunctionReference, variable: PhpPsiElement): Boolean {
        val hasNestedFunctionCalls = functionCall.parameters.any { it is FunctionReference }
        val hasVariableUsage = functionCall.parameters.any { PhpPsiUtil.areElementsEquivalent(it, variable) }
        return hasNestedFunctionCalls || !hasVariableUsage
      }

      private fun registerProblemOnAssignments(assignmentList: List<AssignmentExpression>) {
        // One fix instance is shared by every highlighted assignment, and always rewrites from the
        // first one.
        val quickFix = PhpConvertAssignmentChainToPipeExpressionQuickFix(assignmentList.first().createSmartPointer())
        for (assignment in assignmentList) {
          holder.registerProblem(assignment,
                                 PhpBundle.message("inspection.php.pipe.operator.can.be.used.nested.chained.assignments.can.be.replaced"),
                                 quickFix)
        }
      }
    }
  }

  private class PhpConvertNestedFunctionCallsToPipeExpressionQuickFix(
    private val functionReferencePointer: SmartPsiElementPointer<FunctionReference>,
    private val singleInnerParameter: Boolean,
  ) : PsiUpdateModCommandQuickFix() {

    override fun getFamilyName(): String =
      PhpBundle.message("quick.fix.convert.nested.function.calls.to.pipe.expression")

    override fun applyFix(project: Project, element: PsiElement, updater: ModPsiUpdater) {
      val reference = updater.getWritable(functionReferencePointer.element) ?: return
      val functionCalls = collectFunctionCalls(reference)
      val numberOfFunctionCalls = if (singleInnerParameter) {
        // the inner function call without parameters shall be covered but the first one in a real code contains the parameters
        if (reference.parameters.first() is FunctionReference) functionCalls.size + 1 else functionCalls.size
      }
      else {
        functionCalls.size
      }
      // The tree may have changed since the problem was registered, so the chain is recounted and
      // the fix gives up outside 3..10 calls.
      if (numberOfFunctionCalls !in MIN_DEPTH..MAX_DEPTH) {
        return
      }
      val pipeExpressionText = buildPipeExpressionString(reference, functionCalls, singleInnerParameter) ?: return
      val pipeExpression = PhpPsiElementFactory.createPhpPsiFromText(project, PipeExpression::class.java, pipeExpressionText)
      val result = functionCalls.last().replace(pipeExpression)
      updater.moveCaretTo(result)
    }

    /**
     * Collects chain of function calls from the last one.
     *
     * ```
     * trim($value)
     *    |
     * htmlspecialchars(trim($value))
     *    |
     * mb_strtolower(htmlspecialchars(trim($value)))
     * ```
     */
    private fun collectFunctionCalls(reference: FunctionReference): List<FunctionReference> {
      val functionCalls = ArrayList<FunctionReference>()
      var currentFunction = reference
      while (true) {
        functionCalls.add(currentFunction)
        val parent = currentFunction.parent
        if (parent !is ParameterList) {
          return functionCalls
        }
        // Returns an empty list when the chain is broken, which then fails the depth check in
        // applyFix.
        currentFunction = (parent.parent as? FunctionReference) ?: return emptyList()
      }
    }

    /**
     * Starts from the last function call in the chain and tries to build PHP 8.5 pipe expression.
     *
     * ```
     * mb_strtolower(htmlspecialchars(trim($value))) -->
     * $value
     * |> trim(...)
     * |> htmlspecialchars(...)
     * |> mb_strtolower(...)
     * ```
     */
    private fun buildPipeExpressionString(
      reference: FunctionReference,
      functionCalls: List<FunctionReference>,
      singleInnerParameter: Boolean,
    ): String? {
      val startingValue: String = if (singleInnerParameter) {
        // With a single argument the pipe starts from that argument, so the innermost call becomes
        // the first pipe step; otherwise the innermost call is kept whole as the starting value
        // and skipped below.
        reference.parameters.first().text
      }
      else {
        reference.text
      }
      return buildString {
        append(startingValue)
        var textToReplace = startingValue
        for (i in functionCalls.indices) {
          if (i == 0 && !singleInnerParameter) {
            continue
          }
          val funcRef = functionCalls[i]
          append("\n |> ")
          // Calls with at most one argument become first-class callables; calls with more need an
          // arrow function to place the piped value.
          if (funcRef.parameters.size <= 1) {
            // (...)
            append(funcRef.firstChild?.text ?: return null)
            append("(...)")
          }
          else {
            // (fn($x) => mb_strtolower($x))
            append("(fn(\$x) => ")
            // Earlier call text is swapped for $x by plain string replace, so every textual
            // occurrence of the previous call is replaced, and line breaks are dropped to keep the
            // arrow function on one line.
            append(funcRef.text.replace(textToReplace, "\$x").replace("\n", ""))
            append(")")
          }
          textToReplace = funcRef.text
        }
      }
    }
  }

  private class PhpConvertAssignmentChainToPipeExpressionQuickFix(
    private val initialAssignmentPointer: SmartPsiElementPointer<AssignmentExpression>,
  ) : PsiUpdateModCommandQuickFix() {

    override fun getFamilyName(): String =
      PhpBundle.message("quick.fix.convert.assignment.chain.to.pipe.expression")

    override fun applyFix(project: Project, element: PsiElement, updater: ModPsiUpdater) {
      val initialAssignment = updater.getWritable(initialAssignmentPointer.element) ?: return
      val variable = initialAssignment.variable ?: return
      val assignments = collectAssignments(initialAssignment, variable)
      val size = assignments.size
      // Recounted here because the statements after the first assignment may have changed since
      // highlighting; outside 3..10 assignments nothing is rewritten.
      if (size !in MIN_DEPTH..MAX_DEPTH) {
        return
      }
      val pipeExpressionText = buildPipeExpressionString(variable.text, assignments) ?: return
      val pipeExpression = PhpPsiElementFactory.createPhpPsiFromText(project, PipeExpression::class.java, pipeExpressionText)
      // Only the first assignment keeps its statement; its right side becomes the whole pipe and
      // the later statements are removed below.
      val result = assignments.first().value_2!!.replace(pipeExpression)
      assignments.drop(1).forEach {
        it.parent.delete()
      }
      updater.moveCaretTo(result)
    }

    /**
     * Collects assignments chain from the first one.
     *
     * ```
     * $value = trim($value)
     *    |
     * $value = htmlspecialchars($value)
     *    |
     * $value = mb_strtolower($value)
     * ```
     */
    private fun collectAssignments(initialAssignment: AssignmentExpression, variable: PhpPsiElement): List<AssignmentExpression> {
      val assignments = mutableListOf<AssignmentExpression>(initialAssignment)
      var statement = initialAssignment.parent as? Statement ?: return emptyList()
      while (true) {
        val nextStatement = statement.nextPsiSibling ?: return assignments
        val nextExpression = nextStatement.firstChild
        if (nextExpression !is AssignmentExpression) {
          return assignments
        }
        val nextVariable = nextExpression.variable
        if (PhpPsiUtil.areElementsEquivalent(nextVariable, variable) && nextExpression.value_2 is FunctionReference) {
          assignments.add(nextExpression)
          statement = nextStatement as Statement
        }
        else {
          return assignments
        }
      }
    }

    /**
     * Starts from the first assignment in the chain and tries to build PHP 8.5 pipe expression.
     *
     * ```
     * $value = trim($value); -->
     * $value =
     * $value
     * |> trim(...)
     * |> htmlspecialchars(...)
     * |> mb_strtolower(...)
     * ```
     */
    private fun buildPipeExpressionString(variableName: String, assignments: List<AssignmentExpression>): String? {
      val initialAssignmentValue = assignments.first().value_2!!
      // A single-argument first call is split so its argument starts the pipe; otherwise the whole
      // first right-hand side is the starting value.
      val extractFirstCallParameter = initialAssignmentValue is FunctionReference && initialAssignmentValue.parameters.size == 1
      val startingValue: String = if (extractFirstCallParameter) {
        (initialAssignmentValue as FunctionReference).parameters.first().text
      }
      else {
        initialAssignmentValue.text
      }
      return buildString {
        append(variableName).append(" = ").append(startingValue)
        for (i in assignments.indices) {
          if (i == 0 && !extractFirstCallParameter) {
            continue
          }
          val funcRef = assignments[i].value_2 as FunctionReference
          append("\n |> ")
          if (funcRef.parameters.size <= 1) {
            append(funcRef.firstChild?.text ?: return null)
            append("(...)")
          }
          else {
            append("(fn(\$x) => ")
            // The variable name is replaced textually with $x, except where more identifier
            // characters follow it as part of a longer name.
            append(funcRef.text.replace(Regex(Regex.escape(variableName) + "(?![A-Za-z0-9_\\u0080-\\uFFFF])"), Regex.escapeReplacement("\$x")).replace("\n", ""))
            append(")")
          }
        }
      }
    }
  }

  companion object {
    /**
     * Chains shorter than three steps are not reported, and both quick fixes use the same bounds.
     */
    private const val MIN_DEPTH = 3
    private const val MAX_DEPTH = 10
  }
}
