/*
 * Reports calls to functions and methods whose resolved return type is exactly void when the
 * surrounding code uses the call's value. Function calls and method calls are sent to the shared
 * analyzeCall with different message keys. Method references inside trait use rules are excluded,
 * since they are not calls.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public class PhpVoidFunctionResultUsedInspection extends PhpInspection
{
	/**
	 * Message key for plain function calls; PROBLEM_2_DESCRIPTION is used for method calls. Both
	 * receive the called name as their argument.
	 */
	public static final String PROBLEM_1_DESCRIPTION = "inspection.void.function.result.used.problem1";

	public static final String PROBLEM_2_DESCRIPTION = "inspection.void.function.result.used.problem2";

	@NotNull
	public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly)
	{
		return new PhpElementVisitor()
		{
			@Override
			public void visitPhpFunctionCall(FunctionReference reference)
			{
				analyzeCall(reference, holder, PROBLEM_1_DESCRIPTION);
			}

			@Override
			public void visitPhpMethodReference(MethodReference reference)
			{
				// method references inside trait use rules are skipped
				if (PhpPsiUtil.isOfType(reference.getParent(), PhpStubElementTypes.TRAIT_USE_RULE))
				{
					return;
				}

				analyzeCall(reference, holder, PROBLEM_2_DESCRIPTION);
			}
		};
	}

	private static void analyzeCall(@NotNull final FunctionReference reference, @NotNull final ProblemsHolder holder,
									@NotNull @PropertyKey(resourceBundle = "messages.PhpBundle") final String problemDescription)
	{
		String name = reference.getName();
		if (StringUtil.isEmptyOrSpaces(name))
		{
			return;
		}

		// The type is globally resolved first; only an exact match with void triggers a report, so
		// a mixed type such as `void|null` does not.
		PhpType functionType = reference.getType().global(holder.getProject());
		if (!PhpType.VOID.equals(functionType))
		{
			return;
		}
		final PsiElement parent = reference.getParent();
		// A void call inside a binary expression is reported only as the right operand of a
		// short-circuit operator whose own value is used, as in `$ok = check() && log();`. Any
		// other binary placement produces no report here.
		if (parent instanceof BinaryExpression)
		{
			final BinaryExpression binaryExpression = (BinaryExpression) parent;
			PsiElement rightOperand = binaryExpression.getRightOperand();
			if (rightOperand == reference && PhpLangUtil.isShortCircuitOperator(binaryExpression.getOperationType()) &&
					PhpCodeInsightUtil.isResultUsed(parent))
			{
				holder.registerProblem(reference, PhpBundle.message(problemDescription, name));
			}
		}
		else if (PhpCodeInsightUtil.isResultUsed(reference))
		{
			// The body of a short arrow function, as in `fn() => log()`, counts as a used result
			// but is exempt, since the arrow function simply yields nothing.
			if (parent instanceof FunctionImpl && FunctionImpl.isShortArrowFunction((Function) parent) &&
					FunctionImpl.getShortArrowFunctionArgument((Function) parent) == reference)
			{

				return;
			}
			holder.registerProblem(reference, PhpBundle.message(problemDescription, name));
		}
	}
}
