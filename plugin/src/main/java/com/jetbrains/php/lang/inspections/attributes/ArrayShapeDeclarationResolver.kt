package com.jetbrains.php.lang.inspections.attributes

import com.intellij.psi.PsiElement
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.elements.Parameter
import com.jetbrains.php.lang.psi.elements.ParameterList
import java.util.LinkedList

/**
 * Resolves the declarations describing the keys of an array passed as a function argument:
 * either the keys inside the PhpDoc type of the corresponding parameter tag
 * or the keys inside the [ArrayCreationExpression] of the corresponding parameter's ArrayShape attribute.
 * The declaration is found by following the given key path.
 */
internal abstract class ArrayShapeDeclarationResolver {
    /**
     * Each element of the returned sequence is the key declaration reached by following every key
     * of path, outermost key first; an empty path yields nothing.
     */
    abstract fun resolve(expression: ArrayCreationExpression, path: LinkedList<String>): Sequence<PsiElement>

    private fun resolveTopLevelArrayCreationExpression(arrayCreationExpression: ArrayCreationExpression): ArrayCreationExpression {
        // e.g. for a function call like this: $this->do(['a' => ['b' => ['c' => 2]]]) we want to find the outermost argument ['a' => ...] starting from a nested array
        val parameterList = PhpPsiUtil.getParentOfClass(arrayCreationExpression, ParameterList::class.java)
        // Without an enclosing argument list the given expression is treated as the top-level
        // argument itself.
        parameterList?.let {
            var argument: PsiElement = arrayCreationExpression
            while (argument.parent != it) argument = argument.parent
            val firstArgumentCreationExpression = argument as? ArrayCreationExpression
            // This picks the array literal among the arguments that contains the given expression.
            firstArgumentCreationExpression?.let { expression -> return expression }
        }
        return arrayCreationExpression
    }

    protected fun resolveShapeDeclarationParameter(expression: ArrayCreationExpression): Sequence<Parameter> {
        val referencedFunctionCall = PhpPsiUtil.getParentOfClass(expression, FunctionReference::class.java)
        // The labelled let lets a negative index fall through to the empty sequence below.
        referencedFunctionCall?.let foo@{func ->
            // the index of the argument is used to pick the matching parameter of the resolved functions,
            // e.g. in case of <func>($b, ['a' => 'b']) the array is matched with the second function parameter
            val argumentIndex = func.parameters.indexOf(resolveTopLevelArrayCreationExpression(expression))
            // A negative index means the top-level array is not itself one of the call's
            // arguments, so no parameter can be matched.
            if (argumentIndex < 0) return@foo
            return func.resolveGlobal(false)
                .asSequence()
                .mapNotNull { (it as? Function)?.parameters?.getOrNull(argumentIndex) }
        }
        return emptySequence()
    }
}
