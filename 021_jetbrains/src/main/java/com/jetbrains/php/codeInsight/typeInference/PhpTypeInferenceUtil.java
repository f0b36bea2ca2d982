/*
 * Static helpers that compute PHP types for variables and references from the PSI tree, plus two
 * operations that merge per-variable type maps. The parameter and closure-import lookups are
 * name-based searches, while inferType reads a type straight from where an element sits, such as a
 * foreach key, a catch variable or an assignment target. The map operations combine per-variable
 * results: and keeps every variable from either side, while or keeps only variables known on both
 * sides. getType prefers a declared type and falls back to full inference only when none exists.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpDynamicTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpTypeInferenceUtil
{
	private PhpTypeInferenceUtil()
	{
	}

	/**
	 * Returns the type of the first parameter whose name matches under PhpLangUtil's variable-name
	 * comparison, or null when none matches, so callers can tell "not a parameter" apart from an
	 * empty type.
	 */
	@Nullable
	public static PhpType getParameterType(@NotNull Function function, @NotNull CharSequence parameterName)
	{
		for(Parameter parameter : function.getParameters())
		{
			if(PhpLangUtil.equalsVariableNames(parameterName, parameter.getName()))
				return parameter.getType();
		}
		return null;
	}

	@Nullable
	public static PhpType getImportedVariableType(@NotNull Function function, @NotNull CharSequence variableName)
	{
		// Scans the variables collected by PhpPsiUtil.getUsedVariables for the function; null
		// entries are skipped and the first name match wins, returning null when nothing matches.
		Collection<Variable> variables = PhpPsiUtil.getUsedVariables(function);
		for(Variable variable : variables)
		{
			if(variable != null && PhpLangUtil.equalsVariableNames(variableName, variable.getName()))
				return variable.getType();
		}
		return null;
	}

	@NotNull
	public static PhpType getLocalType(@NotNull PhpReference reference)
	{
		PhpType type = new PhpType();
		Collection<? extends PhpNamedElement> namedElements = reference.resolveLocal();
		// When local resolution finds nothing, the reference's own signature is kept so the type
		// can be resolved later; otherwise each local declaration is added to the type.
		if(namedElements.size() == 0)
			type.add(reference.getSignature());
		else
		{
			for(PhpNamedElement namedElement : namedElements)
				type.add(namedElement);
		}
		return type;
	}

	/**
	 * Union of keys: a variable present on both sides gets PhpType.or of the two types, and one
	 * present on a single side keeps its type, so {a:int, b:string} with {a:float} gives {a:
	 * or(int, float), b:string}. If either map is empty the other map itself is returned, not a
	 * copy.
	 */
	@NotNull
	public static Map<CharSequence, PhpType> and(@NotNull Map<CharSequence, PhpType> left, @NotNull Map<CharSequence, PhpType> right)
	{
		if(left.isEmpty())
			return right;
		if(right.isEmpty())
			return left;

		Map<CharSequence, PhpType> result = new HashMap<CharSequence, PhpType>();
		for(CharSequence varName : left.keySet())
		{
			// Holds the left map's type for this key; the right map's type, if any, is read next.
			PhpType rightPhpType = left.get(varName);
			assert rightPhpType != null;
			PhpType leftPhpType = right.get(varName);
			if(leftPhpType == null)
				result.put(varName, rightPhpType);
			else
				result.put(varName, PhpType.or(rightPhpType, leftPhpType));
		}
		// Adds variables that appear only in the right map; keys shared with left were already
		// merged by the first loop.
		for(CharSequence varName : right.keySet())
		{
			if(left.get(varName) == null)
			{
				PhpType phpType = right.get(varName);
				assert phpType != null;
				result.put(varName, phpType);
			}
		}
		return result;
	}

	/**
	 * Intersection of keys: only variables present on both sides survive, with PhpType.and of
	 * their types, so {a:int, b:string} with {a:float} gives {a: and(int, float)}. An empty side
	 * yields an immutable empty map.
	 */
	@NotNull
	public static Map<CharSequence, PhpType> or(@NotNull Map<CharSequence, PhpType> left, @NotNull Map<CharSequence, PhpType> right)
	{
		if(left.isEmpty() || right.isEmpty())
			return Collections.emptyMap();

		Map<CharSequence, PhpType> result = new HashMap<CharSequence, PhpType>();
		for(CharSequence varName : left.keySet())
		{
			PhpType leftPhpType = right.get(varName);
			if(leftPhpType != null)
			{
				PhpType rightPhpType = left.get(varName);
				assert rightPhpType != null;
				result.put(varName, PhpType.and(rightPhpType, leftPhpType));
			}
		}
		return result;
	}

	/**
	 * Returns null when no rule applies, including a foreach variable whose array is not a
	 * PhpTypedElement or that is neither the key nor the value.
	 */
	@Nullable
	public static PhpType inferType(@NotNull PhpPsiElement anchor)
	{
		if(anchor instanceof Variable)
		{
			Variable var = (Variable) anchor;
			PsiElement context = var.getParent();
			if(context instanceof ForeachStatement)
			{
				ForeachStatement forBlock = (ForeachStatement) context;
				PsiElement arrVar = forBlock.getArray();
				if(arrVar instanceof PhpTypedElement)
				{
					PhpType collection = ((PhpTypedElement) arrVar).getType();
					// The key is typed NUMERIC whatever the array's type; the value gets the
					// element type of the iterated collection.
					if(var == forBlock.getKey())
						return PhpType.NUMERIC;
					else if(var == forBlock.getValue())
						return collection.elementType();
				}
			}
			else if(context instanceof Catch)
			{
				// Starts from the generic EXCEPTION type and adds the class named in the catch
				// clause when there is one.
				PhpType type = new PhpType().add(PhpType.EXCEPTION);
				ClassReference references = ((Catch) context).getExceptionType();
				if(references != null)
				{
					type.add(references.getType());
				}
				return type;
			}
			else if(context instanceof Global)
			{
				// A global import has no local definition, so the variable's signature is returned
				// for later resolution.
				return new PhpType().add(var.getSignature());
			}
		}
		// Applies to any anchor, including a Variable whose parent matched none of the cases
		// above.
		PsiElement context = anchor.getParent();
		if(context instanceof SelfAssignmentExpression)
		{
			SelfAssignmentExpression assignment = (SelfAssignmentExpression) context;
			PhpPsiElement var = assignment.getVariable();
			// Only the assigned-to side gets a type; an anchor inside the value expression is not
			// typed here.
			if(var == anchor)
			{
				PsiElement operation = assignment.getOperation();
				if(operation != null)
				{
					IElementType opType = operation.getNode().getElementType();
					// A concatenating assignment always yields a string, whatever the right-hand
					// side; other compound operators take the value's type.
					if(opType == PhpTokenTypes.opCONCAT_ASGN)
						return PhpType.STRING;
				}
				PhpPsiElement expr = assignment.getValue();
				if(expr instanceof PhpTypedElement)
				{
					return ((PhpTypedElement) expr).getType();
				}
			}
		}
		else if(context instanceof AssignmentExpression)
		{
			AssignmentExpression assignment = (AssignmentExpression) context;
			if(assignment.getVariable() == anchor)
			{
				PhpPsiElement expr = assignment.getValue();
				if(expr instanceof PhpTypedElement)
				{
					return ((PhpTypedElement) expr).getType();
				}
			}
		}
		else if(context instanceof ArrayAccessExpression)
		{
			ArrayAccessExpression arrayAccess = (ArrayAccessExpression) context;
			ArrayIndex arrayIndex = arrayAccess.getIndex();
			// array push
			if(arrayIndex != null && arrayIndex.getFirstPsiChild() == null)
				return PhpType.ARRAY;
		}
		return null;
	}

	public static boolean isTypeDefined(@NotNull Project project, @NotNull PhpTypedElement typedElement)
	{
		// Resolves the type project-wide first, so the element counts as defined only when that
		// yields a non-empty type with no unknown part.
		PhpType type = typedElement.getType().global(project);
		return !type.isEmpty() && !type.hasUnknown();
	}

	@NotNull
	public static <T extends PhpDynamicTypedElement & PsiElement> PhpType getType(@NotNull T element, int callstackDepth)
	{
		// Declared types win; inference runs only when the declared type is empty, with
		// callstackDepth passed unchanged to both lookups.
		PhpType type = PhpTypeInfo.getDeclaredType(element, callstackDepth);
		if(!type.isEmpty())
			return type;
		return PhpTypeInfo.getType(element, callstackDepth);
	}
}
