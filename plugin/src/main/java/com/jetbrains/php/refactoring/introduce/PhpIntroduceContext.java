/*
 * Holds everything about one introduce refactoring: the editor, file, scope and context, the
 * selected physical and logical elements, and the occurrences grouped by context. The constructor
 * decides whether the selection is an assigned variable whose assignment should be replaced, and
 * picks the initial value from that decision. setOccurrences must be called before any occurrence
 * query, because those fields stay null until then.
 */
package com.jetbrains.php.refactoring.introduce;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.Set;

public final class PhpIntroduceContext
{
	private final Project myProject;
	private final Editor myEditor;
	private final PsiFile myFile;
	private final PsiElement myScope;

	private final PsiElement myLogicalElement;
	private final PsiElement myPhysicalElement;
	private final boolean myReplaceSourceElement;
	private PsiElement myInitValue;
	private final PsiElement myContext;
	private final TextRange myLogicalElementRange;
	private MultiMap<PsiElement, PsiElement> myOccurrences;
	private PsiElement[] myElementOccurrences;

	public PhpIntroduceContext(Editor editor, PsiElement physicalElement, PsiElement logicalElement, TextRange logicalElementRange,
			PsiElement scope, PsiElement context, PsiFile file, boolean replaceSourceElement)
	{
		myEditor = editor;
		myPhysicalElement = physicalElement;
		myLogicalElement = logicalElement;

		// Finds the enclosing assignment, if any, to test whether the selected element is that
		// assignment's variable.
		AssignmentExpression anAssign = (AssignmentExpression) PhpPsiUtil.getParentByCondition(myPhysicalElement, AssignmentExpression.INSTANCEOF);
		PhpPsiElement anAssignVariable = anAssign == null ? null : anAssign.getVariable();

		boolean variableHasBeenSelected = myPhysicalElement instanceof Variable && anAssignVariable == myPhysicalElement;
		// Source replacement needs both the caller's request and a selected Variable that is the
		// assignment's own variable. For example, selecting $x in $x = 5; with the request set
		// makes the initial value the result of getValue_2(); otherwise the logical element is
		// used.
		myReplaceSourceElement = replaceSourceElement && variableHasBeenSelected;
		myInitValue = myReplaceSourceElement ? anAssign.getValue_2() : myLogicalElement;

		myLogicalElementRange = logicalElementRange;
		myFile = file;
		// file must be non-null, since the project is taken from it.
		myProject = file.getProject();
		myScope = scope;
		myContext = context;
	}

	public void setOccurrences(MultiMap<PsiElement, PsiElement> elementOccurrences)
	{
		myOccurrences = elementOccurrences;
		// Flattens the occurrences of all contexts into one array for the array-based getters.
		myElementOccurrences = PsiUtilCore.toPsiElementArray(myOccurrences.values());
	}

	public PsiElement getLogicalElement()
	{
		return myLogicalElement;
	}

	public TextRange getLogicalElementRange()
	{
		return myLogicalElementRange;
	}

	public TextRange getPhysicalElementRange()
	{
		return myPhysicalElement.getTextRange();
	}

	public PsiElement[] getOccurrences()
	{
		return myElementOccurrences;
	}

	/**
	 * The other occurrences followed by the selected (logical) element itself.
	 */
	public PsiElement[] getOccurrencesWithLogicalElement()
	{
		return ArrayUtil.append(myElementOccurrences, myLogicalElement);
	}

	public MultiMap<PsiElement, PsiElement> getOccurrencesWithContext()
	{
		return myOccurrences;
	}

	public int getOccurrencesCount()
	{
		// Adds one for the selected element itself, so two other occurrences give a count of 3.
		return myElementOccurrences.length + 1;
	}

	public boolean isPhysical()
	{
		// Passing false lets the physical element count as its own ancestor, so identical elements
		// give true.
		return PsiTreeUtil.isAncestor(myPhysicalElement, myLogicalElement, false);
	}

	public PsiElement getScope()
	{
		return myScope;
	}

	public Project getProject()
	{
		return myProject;
	}

	public Editor getEditor()
	{
		return myEditor;
	}

	public PsiFile getFile()
	{
		return myFile;
	}

	public PsiElement getPhysicalElement()
	{
		return myPhysicalElement;
	}

	public PsiElement getContext()
	{
		return myContext;
	}

	/**
	 * A class reference with a known FQN yields that name in single quotes, e.g. \A\B becomes
	 * '\A\B'. Otherwise the result is the initial value's text, or an empty string when there is
	 * no initial value.
	 */
	public String getElementDeclarationText()
	{
		String declarationText = "";

		if(myInitValue instanceof ClassReference)
		{
			String fqn = ((ClassReference) myInitValue).getFQN();
			if(fqn != null)
			{
				declarationText = "'" + fqn + "'";
			}
		}

		if(declarationText == "")
		{
			declarationText = myInitValue == null ? "" : myInitValue.getText();
		}

		return declarationText;
	}

	public boolean isInSameContext()
	{
		Set<PsiElement> keySet = myOccurrences.keySet();
		// Zero contexts give true, exactly one gives true only when it is myContext, and two or
		// more give false.
		if(keySet.size() == 1)
		{
			return keySet.contains(myContext);
		}
		else if(keySet.size() == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public PsiElement getInitializeValue()
	{
		return myInitValue;
	}

	public boolean isToReplaceSourceElement()
	{
		return myReplaceSourceElement;
	}
}
