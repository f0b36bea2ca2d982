/*
 * Builds upper-case name suggestions for a new constant, first from the selected expression and
 * then from its place in the code, using the introduce context and the set of names already taken.
 */
package com.jetbrains.php.refactoring.introduce.introduceConstant;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.refactoring.PhpNameSuggestionUtil;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseNameSuggestionProvider;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpIntroduceConstantNameSuggestionProvider extends PhpIntroduceBaseNameSuggestionProvider
{
	public PhpIntroduceConstantNameSuggestionProvider(PhpIntroduceContext introduceContext, Set<String> occupiedNames)
	{
		super(introduceContext, occupiedNames);
	}

	@NotNull
	@Override
	protected String getDefaultName()
	{
		return "C";
	}

	@Override
	protected void suggest()
	{
		suggestByExpression();
		suggestByPlace();
	}

	@NotNull
	@Override
	protected PhpNameUtil.GENERATE_MODE getGenerateMode()
	{
		return PhpNameUtil.GENERATE_MODE.UPPERCASE;
	}

	private void suggestByExpression()
	{
		final PsiElement element = myIntroduceContext.getLogicalElement();
		// A reference contributes its own name, converted with UPPERCASE mode. A string literal
		// goes to suggestByString. Any other element adds nothing here, leaving only the
		// place-based and default suggestions.
		if(element instanceof PhpReference)
		{
			myManager.add(PhpNameSuggestionUtil.nameByReference((PhpReference) element, getGenerateMode()), 2);
		}
		else if(element instanceof StringLiteralExpression)
		{
			suggestByString((StringLiteralExpression) element);
		}
	}
}
