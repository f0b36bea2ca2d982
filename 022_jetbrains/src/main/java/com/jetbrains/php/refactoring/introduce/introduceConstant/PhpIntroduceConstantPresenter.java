/*
 * Drives the introduce-constant dialog. On construction it gathers the constants already declared
 * in the target scope and records their names as taken. It then fills the display with the
 * occurrence count, suggested names and scope flags. Each typed name is checked against PHP
 * identifier rules, reserved keywords and those taken names. The display also acts as the settings
 * object, so the handler reads the user's choices straight from the dialog fields.
 */
package com.jetbrains.php.refactoring.introduce.introduceConstant;

import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBasePresenter;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceRefactoringHandler;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class PhpIntroduceConstantPresenter extends
		PhpIntroduceBasePresenter<PhpIntroduceConstantDisplay, PhpIntroduceConstantSettings, PhpIntroduceRefactoringHandler<PhpIntroduceConstantSettings>>
		implements PhpIntroduceBasePresenter.DisplayHandler<PhpIntroduceConstantDisplay>
{
	public PhpIntroduceConstantPresenter(PhpIntroduceConstantDisplay display, PhpIntroduceRefactoringHandler<PhpIntroduceConstantSettings> refactoringHandler,
			PhpIntroduceContext introduceContext)
	{
		super(display, refactoringHandler, introduceContext);
		// This must run before show(), because initDisplay and validate both read the
		// myOccupiedNames set that handleDeclarations builds.
		handleDeclarations(collectConstDeclarations(introduceContext));
	}

	@Override
	public PhpIntroduceConstantSettings getSettings()
	{
		// The display implements the settings interface, so the settings are not kept in a
		// separate copy.
		return myDisplay;
	}

	@Override
	protected void initDisplay()
	{
		boolean isFileScope = myIntroduceContext.getScope() instanceof PhpFile;
		// const syntax is offered only in file scope, and only when the expression is allowed as a
		// constant value; for a class or namespace scope both flags are false.
		boolean allowConstSyntax = isFileScope && PhpCodeValidationUtil.isAllowedAsConstantValue(myIntroduceContext.getLogicalElement());
		myDisplay.setData(myIntroduceContext.getOccurrencesCount(),
				new PhpIntroduceConstantNameSuggestionProvider(myIntroduceContext, myOccupiedNames).getSuggestedNames(), this, isFileScope,
				allowConstSyntax);
	}

	@NotNull
	@Override
	public Pair<Boolean, String> validate(PhpIntroduceConstantDisplay display)
	{
		String name = display.getName();
		if(!PhpLangUtil.isPhpIdentifier(name))
		{
			return new Pair<Boolean, String>(false, PhpBundle.message("refactoring.introduce.base.validator.not.valid.identifier", name));
		}
		else if(PhpLangUtil.isPhpReservedKeyword(name))
		{
			return new Pair<Boolean, String>(false, PhpBundle.message("refactoring.introduce.base.validator.reserved.keyword", name));
		}
		else if(myOccupiedNames.contains(name))
		{
			// Unlike the two checks above, the first element is true here. An existing name comes
			// back with a conflict message, but it is not marked invalid the way a bad identifier
			// or keyword is.
			return new Pair<Boolean, String>(true, PhpBundle.message("refactoring.introduce.constant.conflict.already.exists", name));
		}
		return EVERYTHING_IS_OK;
	}

	/**
	 * No extra conflicts are gathered here, so handleOKAction always returns ALLOW for this
	 * presenter.
	 */
	@Override
	public void collectConflicts(MultiMap<PsiElement, String> conflicts)
	{
	}

	private static Set<? extends PhpNamedElement> collectConstDeclarations(final PhpIntroduceContext introduceContext)
	{
		final PsiElement scope = introduceContext.getScope();

		if(scope instanceof PhpClass)
		{
			return FieldImpl.collectClassConstDeclarations((PhpClass) scope);
		}
		if(scope instanceof PhpFile)
		{
			final Set<Constant> constants = new HashSet<Constant>();
			scope.accept(new PhpElementVisitor()
			{
				@Override
				public void visitPhpElement(PhpPsiElement element)
				{
					// The walk stops at classes, namespaces and functions and does not descend
					// into a found Constant. Only constants outside those constructs are
					// collected.
					if(element instanceof PhpClass || element instanceof PhpNamespace || element instanceof Function)
					{
						return;
					}

					if(element instanceof Constant)
					{
						constants.add((Constant) element);
					}
					else
					{
						element.acceptChildren(this);
					}
				}
			});
			return constants;
		}
		if(scope instanceof PhpNamespace)
		{
			final Set<Constant> constants = new HashSet<Constant>();
			scope.accept(new PhpElementVisitor()
			{
				@Override
				public void visitPhpElement(PhpPsiElement element)
				{
					// This is the same walk for a namespace, except that it stops at nested files
					// instead of nested namespaces.
					if(element instanceof PhpClass || element instanceof PhpFile || element instanceof Function)
					{
						return;
					}

					if(element instanceof Constant)
					{
						constants.add((Constant) element);
					}
					else
					{
						element.acceptChildren(this);
					}
				}
			});
			return constants;
		}
		// Only class, file and namespace scopes are handled.
		assert false;
		return null;
	}
}
