/*
 * Infers the type of one named variable while control-flow instructions of a scope holder are
 * processed. A matching variable access goes to the inherited processAccessInstruction, a
 * condition contributes a type when data-flow analysis of it covers the variable, and reaching the
 * entry point falls back to what the scope implies: $this, $GLOBALS, superglobals, parameters or
 * closure imports. Every entry-point path returns false, with or without a type set.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PhpVariableInferredTypeAnalyzerProcessor extends PhpTypeAnalyzerProcessor
{
	@NotNull
	private final CharSequence myVariableName;
	@NotNull
	private final PhpScopeHolder myScopeHolder;

	public PhpVariableInferredTypeAnalyzerProcessor(int callstackDepth, @NotNull CharSequence variableName, @NotNull PhpScopeHolder scopeHolder)
	{
		super(callstackDepth);
		myVariableName = variableName;
		myScopeHolder = scopeHolder;
	}

	@Override
	public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction)
	{
		if(myVariableName.equals(instruction.getVariableName()))
		{
			PhpPsiElement anchor = instruction.getAnchor();
			if(!(anchor instanceof Variable))
				return true;

			return processAccessInstruction(instruction);
		}
		return true;
	}

	@Override
	public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction)
	{
		if(PhpLangUtil.isThisReference(myVariableName))
		{
			PhpScopeHolder closestScopeHolder = myScopeHolder;
			// For $this, climbs out of nested closures until reaching a method or a non-closure
			// function, so a closure inside a method gets that method's class.
			while(!(closestScopeHolder instanceof Method) && closestScopeHolder instanceof Function)
			{
				Function function = (Function) closestScopeHolder;
				if(!function.isClosure())
					break;

				PsiElement scope = function.getParent();
				// A closure without a parent ends the climb with a null holder, which then fails
				// the Method test.
				closestScopeHolder = scope != null ? PhpPsiUtil.getScopeHolder(scope) : null;
			}

			if(closestScopeHolder instanceof Method)
			{
				PhpClass clazz = ((Method) closestScopeHolder).getContainingClass();
				if(clazz != null)
				{
					setType(clazz.getType());
					return false;
				}
			}
		}
		else if(PhpLangUtil.equalsVariableNames("GLOBALS", myVariableName))
		{
			setType(PhpType.ARRAY);
			return false;
		}

		// At file level a superglobal is an array, and any other variable gets a VARIABLE
		// signature key so its type can be resolved later.
		if(myScopeHolder instanceof PhpFile)
		{
			if(PhpLangUtil.isSuperGlobal(myVariableName))
			{
				setType(PhpType.ARRAY);
				return false;
			}
			setType(new PhpType().add(PhpTypeSignatureKey.VARIABLE.sign(myVariableName)));
			return false;
		}
		else if(myScopeHolder instanceof Method)
		{
			Method method = (Method) myScopeHolder;
			// In a non-static method $this takes the enclosing class's type, and if no class is
			// found the search ends without a type instead of trying parameters; in a static
			// method $this falls through to the parameter lookup.
			if(PhpLangUtil.isThisReference(myVariableName) && !method.isStatic())
			{
				PhpClass phpClass = (PhpClass) PhpPsiUtil.getParentByCondition(method, true, PhpClass.INSTANCEOF);
				if(phpClass != null && PhpLangUtil.isThisReference(myVariableName))
				{
					setType(phpClass.getType());
					return false;
				}
				return false;
			}

			PhpType type = PhpTypeInferenceUtil.getParameterType(method, myVariableName);
			if(type != null)
			{
				setType(type);
				return false;
			}
		}
		else if(myScopeHolder instanceof Function)
		{
			Function function = (Function) myScopeHolder;
			PhpType type = PhpTypeInferenceUtil.getParameterType(function, myVariableName);
			if(type != null)
			{
				setType(type);
				return false;
			}

			// A closure's own parameters are checked before the variables it imports through its
			// use list.
			if(function.isClosure())
			{
				PhpType typeFromClosure = PhpTypeInferenceUtil.getImportedVariableType(function, myVariableName);
				if(typeFromClosure != null)
				{
					setType(typeFromClosure);
					return false;
				}
			}
		}
		// No rule matched, so processing ends with no type set.
		return false;
	}

	@Override
	public boolean processConditionInstruction(PhpConditionInstruction instruction)
	{
		// Runs data-flow analysis on the condition for the outcome recorded in the instruction; if
		// it yields a type for this variable that type is taken, otherwise processing continues
		// past the condition.
		Map<CharSequence, PhpType> dfPhpTypes = PhpVariableTypeDFAnalyzer.INSTANCE.performDFA(instruction.getCondition(), instruction.getResult());
		if(dfPhpTypes.containsKey(myVariableName))
		{
			setType(dfPhpTypes.get(myVariableName));
			return false;
		}
		return true;
	}
}
