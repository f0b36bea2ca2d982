/*
 * Builds the visitor for an inspection that reports exceptions thrown by calls, object creation
 * and throw expressions that nothing handles, and supplies the helpers that compute those
 * exception types. getExceptionClasses finds the nearest scope holder that is not a closure and
 * asks PhpThrownExceptionsAnalyzer for the exceptions in the element's text range. It then passes
 * them through filterOutPhpUnitExpectedTypes. That filter acts only inside methods of classes
 * extending the PHPUnit root test class: it walks control flow backwards from each throwing
 * statement and drops types named in earlier expectException or setExpectedException calls, and
 * PHPUnit framework types in test classes. A throw inside a closure passed as the first argument
 * of set_error_handler yields no exceptions.
 */
package com.jetbrains.php.lang.inspections.probablyBug

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.codeInspection.options.OptPane
import com.intellij.lang.injection.InjectedLanguageManager
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.codeInsight.PhpScopeHolder
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.inspections.PhpThrownExceptionsAnalyzer
import com.jetbrains.php.lang.inspections.exception.PhpExceptionAnalysisService.PhpThrownExceptionItem
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ClassConstantReference
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.elements.NewExpression
import com.jetbrains.php.lang.psi.elements.ParameterList
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.jetbrains.php.lang.psi.elements.PhpThrowExpression
import com.jetbrains.php.lang.psi.elements.Statement
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor
import com.jetbrains.php.phpunit.PhpUnitUtil

/**
 * Detects and reports unhandled exceptions which can be thrown from a function call
 */
class PhpUnhandledExceptionInspection : PhpInspection() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PhpElementVisitor {
    // Injected fragments get the empty visitor, so nothing is reported inside them.
    if (InjectedLanguageManager.getInstance(holder.project).isInjectedFragment(holder.file)) {
      return PhpElementVisitor.EMPTY
    }

    return PhpUnhandledExceptionVisitor(isOnTheFly, holder)
  }

  override fun getOptionsPane(): OptPane {
    // The pane has no options of its own, only a link to the settings page given by the help id
    // string.
    return OptPane.pane(
      OptPane.settingLink(PhpBundle.message("exception.analysis.settings.path"),
                          "reference.webide.settings.project.settings.php",
                          PhpBundle.message("PhpProjectConfigurable.analysis"))
    )
  }

  companion object {
    fun PsiElement.getExceptionClasses(): Set<PhpType> =
      when {
        // The throw case is tested first, so a throw inside a set_error_handler callback returns
        // empty before any analysis runs; element kinds other than the three listed also give an
        // empty set.
        this is PhpThrowExpression && isInSetErrorHandlerCallback() -> emptySet()
        this is FunctionReference || this is NewExpression || this is PhpThrowExpression -> {
          val scopeHolder = getScopeHolderSkippingClosures()
          if (scopeHolder != null) {
            // Passing this element's textRange limits the query to what lies in that range of the
            // scope holder.
            val exceptions = PhpThrownExceptionsAnalyzer.getExceptionClasses(scopeHolder, textRange, null, true, true)
            // The items are flattened to their exception types, so their ranges are dropped and
            // equal types merge in the set.
            filterOutPhpUnitExpectedTypes(scopeHolder, exceptions).map { it.exception }.toSet()
          } else emptySet()
        }
        else -> emptySet()
      }

    /**
     * Recursion continues while the holder found is a closure, asking getScopeHolder again from
     * that closure; the first holder that is not a closure, or null, is returned.
     */
    private fun PsiElement.getScopeHolderSkippingClosures(): PhpScopeHolder? {
      val scopeHolder = PhpPsiUtil.getScopeHolder(this)
      return if (scopeHolder is Function && scopeHolder.isClosure) {
        scopeHolder.getScopeHolderSkippingClosures()
      }
      else scopeHolder
    }

    fun Function.getDocCommentToAddException(): PhpDocComment? {
      // For a closure without a doc comment the search moves to the enclosing function,
      // repeatedly; a non-closure without one ends the chain with null.
      return docComment ?: getClosureOuterFunction()?.getDocCommentToAddException()
    }

    private fun Function.getClosureOuterFunction(): Function? {
      return if (isClosure) PhpPsiUtil.getParentOfClass(this, Function::class.java) else null
    }
  }
}

/**
 * If we have expectException('FooException'); statement somewhere in the code and then we call
 * some function which throws FooException, then this exception will be ignored, due to the fact
 * that the exception is expected, so there is no need to mark.
 * For local scope we take straight all processed call instructions and choose only setExpectedException
 * or expectException references and check what exactly they resolved to and take exception.
 */
private fun collectExpectedPhpUnitExceptionsBeforeStatement(containingFunction: Function, statement: Statement?): PhpType {
  // A null statement, or one with no instruction in the function's control flow graph, gives
  // PhpType.EMPTY and so filters nothing.
  if (statement == null) return PhpType.EMPTY

  val instruction = PhpControlFlowUtil.getStatementInstruction(containingFunction.controlFlow, statement)
                    ?: return PhpType.EMPTY
  val result = PhpType()
  // Each call instruction among the statement's predecessors is checked; names from an expect
  // call's first argument are normalized with PhpLangUtil.toFQN so they compare with the FQNs in
  // the thrown types.
  PhpControlFlowUtil.processPredecessors<PhpInstruction?>(instruction, false, object : PhpInstructionProcessor() {
    override fun processPhpCallInstruction(instruction: PhpCallInstruction?): Boolean {
      val functionReference = instruction?.getFunctionReference()
      if (functionReference != null && functionReference.isExpectedExceptionCall()) {
        functionReference.getParameter(0)?.getExceptionFqns()?.forEach {
          result.add(PhpLangUtil.toFQN(it))
        }
      }
      // Returning the superclass result leaves the decision whether to continue the walk to the
      // base processor.
      return super.processPhpCallInstruction(instruction)
    }
  })
  return result
}

private fun FunctionReference.isExpectedExceptionCall(): Boolean {
  // The name check runs before multiResolve, so only calls with these two names are resolved; one
  // resolved target being either TestCase method is enough.
  if (name != "setExpectedException" && name != "expectException") return false
  return multiResolve(false)
    .map { it.element }
    .any {
      it is Method
      && (PhpLangUtil.equalsClassNames(it.getFQN(), "\\PHPUnit\\Framework\\TestCase.setExpectedException")
          || PhpLangUtil.equalsClassNames(it.getFQN(), "\\PHPUnit\\Framework\\TestCase.expectException"))
    }
}

/**
 * Only string literals and ::class references yield names; a variable or any other argument yields
 * an empty list, so it expects nothing.
 */
private fun PsiElement.getExceptionFqns(): Collection<String> = when (this) {
  is StringLiteralExpression -> {
    // A quoted literal keeps doubled backslashes, so 'Foo\\Bar' or "Foo\\Bar" unescapes to Foo\Bar.
    listOf(StringUtil.unescapeBackSlashes(this.contents))
  }
  is ClassConstantReference -> {
    if (name == "class") {
      // The class reference's type can hold several types, and each is returned.
      classReference?.type?.types ?: emptyList()
    } else {
      emptyList()
    }
  }
  else -> emptyList()
}

/**
 * Removes exceptions that are expected by PHPUnit in test methods.
 */
fun filterOutPhpUnitExpectedTypes(scopeHolder: PhpScopeHolder, thrownExceptions: Set<PhpThrownExceptionItem>): Set<PhpThrownExceptionItem> {
  val method = PhpPsiUtil.getParentByCondition(scopeHolder, false, Function.INSTANCEOF) as? Function
  val containingClass = (method as? Method)?.containingClass
  // Outside a method of a class extending the PHPUnit root test class, the thrown items come back
  // unfiltered.
  if (method == null || containingClass == null || !PhpUnitUtil.extendsRootTestClass(containingClass)) {
    return thrownExceptions.toSet()
  }

  val result = mutableSetOf<PhpThrownExceptionItem>()
  val containingFile = scopeHolder.containingFile
  for (exception in thrownExceptions) {
    // The statement is found from the token at the start of each item's thrown range; an item with
    // no enclosing statement is kept as is.
    val statement: Statement? = PhpPsiUtil.getParentByCondition(containingFile.findElementAt(exception.thrownRange.startOffset),
                                                                false,
                                                                Statement.INSTANCEOF) as? Statement
    if (statement == null) {
      result.add(exception)
    }
    else {
      // Expected types are computed per statement, so an expectException call hides only
      // exceptions thrown at points it precedes; expecting \Foo\E before a call throwing
      // \Foo\E|\Bar\F leaves an item with just \Bar\F.
      val phpUnitExpectedTypes = collectExpectedPhpUnitExceptionsBeforeStatement(method, statement)
      val filteredExceptions = exception.exception.filterOut {
        phpUnitExpectedTypes.types.contains(it) || isPhpUnitExceptionInTestClass(it, containingClass)
      }
      // An item whose types all filter out is dropped; survivors are rebuilt with the same range
      // and false as the third argument.
      if (!filteredExceptions.isEmpty()) {
        result.add(PhpThrownExceptionItem(filteredExceptions, exception.thrownRange, false))
      }
    }
  }
  return result
}

private fun isPhpUnitExceptionInTestClass(exceptionFqn: String, containingClass: PhpClass): Boolean {
  // Types under \PHPUnit\Framework\ are dropped only when PhpUnitUtil.isTestClass also accepts the
  // class, a check separate from extendsRootTestClass.
  return exceptionFqn.startsWith("\\PHPUnit\\Framework\\") && PhpUnitUtil.isTestClass(containingClass)
}

private fun PsiElement.isInSetErrorHandlerCallback(): Boolean {
  // True only when the nearest enclosing function is a closure inside the first argument of a call
  // named set_error_handler, as in set_error_handler(function () { throw new E(); }); the call is
  // matched by name, not resolved.
  val closure = PhpPsiUtil.getParentOfClass<Function?>(this, Function::class.java)
  if (closure == null || !closure.isClosure) return false
  val parameterList = PhpPsiUtil.getParentOfClass<ParameterList?>(closure, ParameterList::class.java) ?: return false
  val reference = parameterList.parent as? FunctionReference
  if (reference == null || reference.name != "set_error_handler") return false

  val parameters = parameterList.parameters
  // The non-strict isAncestor also accepts the closure being the first argument itself; a closure
  // given as a later argument returns false.
  return parameters.isNotEmpty() && (PsiTreeUtil.isAncestor(parameters[0], closure, false))
}
