/*
 * In PHPUnit test methods, removes from a set of thrown-exception items the types that an earlier
 * expectException or setExpectedException call already announces. filterOutPhpUnitExpectedTypes
 * maps each item's start offset to its statement. For that statement,
 * collectExpectedPhpUnitExceptionsBeforeStatement walks the control-flow predecessors and gathers
 * the first arguments of matching calls. getExceptionFqns turns each argument into names, and the
 * item keeps only the types that were not announced.
 */
@file:JvmName("PhpUnhandledExceptionInspectionKt")

package com.jetbrains.php.lang.inspections.probablyBug

import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.jetbrains.php.codeInsight.PhpScopeHolder
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.inspections.exception.PhpExceptionAnalysisService
import com.jetbrains.php.lang.inspections.exception.PhpExceptionAnalysisService.PhpThrownExceptionItem
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ClassConstantReference
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.elements.Statement
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.phpunit.PhpUnitUtil

/**
 * Returns the union of fully-qualified names from every qualifying expect call among the
 * predecessors of the statement's instruction; it returns an empty type when the statement is null
 * or has no instruction in the function's control flow.
 */
private fun collectExpectedPhpUnitExceptionsBeforeStatement(containingFunction: Function, statement: Statement?): PhpType {
  if (statement == null) return PhpType.EMPTY
  val instruction = PhpControlFlowUtil.getStatementInstruction(containingFunction.controlFlow, statement) ?: return PhpType.EMPTY
  val result = PhpType()

  PhpControlFlowUtil.processPredecessors(instruction, false, object : PhpInstructionProcessor() {
    override fun processPhpCallInstruction(instruction: PhpCallInstruction?): Boolean {
      val functionReference = instruction?.functionReference
      if (functionReference != null && isExpectedExceptionCall(functionReference)) {
        functionReference.getParameter(0)?.let {
          // Names pass through PhpLangUtil.toFQN so that a literal 'Foo\Bar' and Foo\Bar::class
          // end up in one form for the comparison in filterOutPhpUnitExpectedTypes.
          getExceptionFqns(it).forEach { result.add(PhpLangUtil.toFQN(it)) }
        }
      }
      // Delegating to the base processor leaves it to decide whether the predecessor walk
      // continues.
      return super.processPhpCallInstruction(instruction)
    }
  })

  return result
}

private fun isExpectedExceptionCall(functionReference: FunctionReference): Boolean {
  // The cheap name check comes first; a call only counts if it also resolves to one of the two
  // TestCase methods, so a same-named method on an unrelated class is ignored.
  if (functionReference.getName() != "setExpectedException" && functionReference.getName() != "expectException") return false
  return functionReference.multiResolve(false)
    .map { it.element }
    .any {
      it is Method &&
      (PhpLangUtil.equalsClassNames(it.getFQN(), "\\PHPUnit\\Framework\\TestCase.setExpectedException") ||
       PhpLangUtil.equalsClassNames(it.getFQN(), "\\PHPUnit\\Framework\\TestCase.expectException"))
    }
}

/**
 * Turns a string literal into its unescaped contents and X::class into the types of X's class
 * reference. Any other argument, including other class constants such as X::FOO, yields an empty
 * list.
 */
private fun getExceptionFqns(element: PsiElement): Collection<String> {
  when (element) {
    is StringLiteralExpression -> {
      // In PHP strings, single- or double-quoted, a doubled backslash stands for one, so '\\Foo\\Bar'
      // becomes \Foo\Bar.
      val unescaped = StringUtil.unescapeBackSlashes(element.contents)
      return listOf(unescaped)
    }
    is ClassConstantReference -> {
      if (element.getName() == "class") {
        val type = element.classReference?.type
        return type?.types ?: emptyList()
      }
    }
    else -> return emptyList()
  }
  return emptyList()
}

// Inside PHPUnit test methods, drops exceptions already announced by a preceding expectException/setExpectedException call.
fun filterOutPhpUnitExpectedTypes(scopeHolder: PhpScopeHolder,
                                  thrownExceptions: Set<PhpThrownExceptionItem>): Set<PhpThrownExceptionItem> {
  // Items come back unchanged, as a copy, unless the scope lies in a method of a class that
  // extends the root PHPUnit test class.
  val method = PhpPsiUtil.getParentByCondition(scopeHolder, false, Function.INSTANCEOF) as Function?
  val containingClass = (method as? Method)?.getContainingClass()
  if (method == null || containingClass == null || !PhpUnitUtil.extendsRootTestClass(containingClass)) return thrownExceptions.toSet()

  val result = HashSet<PhpThrownExceptionItem>()
  val file = scopeHolder.getContainingFile()
  thrownExceptions.forEach {
    // An item whose start offset lies in no statement cannot be ordered against expect calls, so
    // it is kept as is.
    val statement = PhpPsiUtil.getParentByCondition(file.findElementAt(it.thrownRange.startOffset), false, Statement.INSTANCEOF) as Statement?
    if (statement == null) {
      result.add(it)
    } else {
      val phpUnitExpectedTypes = collectExpectedPhpUnitExceptionsBeforeStatement(method, statement)
      // For example, an item throwing \A|\B after expectException(\A::class) is rebuilt with only
      // \B and the same range. If every type is announced, the item is dropped entirely.
      val filteredExceptions = it.exception.filterOut {
        phpUnitExpectedTypes.types.contains(it)
      }
      if (!filteredExceptions.isEmpty()) {
        result.add(PhpExceptionAnalysisService.PhpThrownExceptionItem(filteredExceptions, it.thrownRange, false))
      }
    }
  }
  return result
}
