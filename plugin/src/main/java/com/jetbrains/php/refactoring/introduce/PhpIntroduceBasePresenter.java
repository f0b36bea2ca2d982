/*
 * Shared base for introduce-refactoring presenters. It keeps the display, the refactoring handler,
 * the context, and the set of names already in use, which subclasses fill through
 * handleDeclarations. show() asks the subclass to fill the display before showing it.
 * handleOKAction asks the subclass for conflicts and turns the handler's conflict-dialog result
 * into a reaction for the display.
 */
package com.jetbrains.php.refactoring.introduce;

import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class PhpIntroduceBasePresenter<D extends PhpIntroduceBaseDisplay, S extends PhpIntroduceBaseSettings, R extends PhpIntroduceRefactoringHandler<S>>
{
	/**
	 * Shared validation result: true with no message.
	 */
	protected static Pair<Boolean, String> EVERYTHING_IS_OK = new Pair<Boolean, String>(true, null);

	protected D myDisplay;

	protected Set<String> myOccupiedNames;

	protected Set<? extends PhpNamedElement> myDeclarations;

	protected R myRefactoringHandler;

	protected PhpIntroduceContext myIntroduceContext;

	public PhpIntroduceBasePresenter(D display, R refactoringHandler, PhpIntroduceContext introduceContext)
	{
		myDisplay = display;
		myRefactoringHandler = refactoringHandler;
		myIntroduceContext = introduceContext;
	}

	protected void handleDeclarations(@NotNull Set<? extends PhpNamedElement> declarations)
	{
		myDeclarations = declarations;

		myOccupiedNames = new HashSet<String>();
		for(PhpNamedElement declaration : declarations)
		{
			myOccupiedNames.add(declaration.getName());
		}
	}

	/**
	 * Works like the other overload but also marks the given internal names as taken; duplicate
	 * names collapse in the set.
	 */
	protected void handleDeclarations(Set<? extends PhpNamedElement> declarations, String[] internalOccupiedNames)
	{
		myDeclarations = declarations;

		myOccupiedNames = new HashSet<String>();
		for(PhpNamedElement declaration : declarations)
		{
			myOccupiedNames.add(declaration.getName());
		}

		for(String internalName : internalOccupiedNames)
		{
			myOccupiedNames.add(internalName);
		}
	}

	public void show()
	{
		// initDisplay runs first so the dialog already has its data when it is shown.
		initDisplay();
		myDisplay.show();
	}

	public boolean isOkExit()
	{
		return myDisplay.isOK();
	}

	protected abstract void initDisplay();

	public abstract S getSettings();

	public abstract void collectConflicts(MultiMap<PsiElement, String> conflicts);

	public DisplayHandler.HandleReaction handleOKAction(D display)
	{
		MultiMap<PsiElement, String> conflicts = new MultiMap<PsiElement, String>();
		collectConflicts(conflicts);
		// With no conflicts, the action is allowed without calling reportConflicts.
		if(conflicts.size() > 0)
		{
			// exit code of the conflicts dialog
			int exitCode = myRefactoringHandler.reportConflicts(conflicts, myIntroduceContext.getProject());
			// Exit codes 0, 1 and 4 map to ALLOW, RETURN and BREAK; any other code falls through
			// to the ALLOW below.
			switch(exitCode)
			{
				case 0:
					return DisplayHandler.HandleReaction.ALLOW;
				case 1:
					return DisplayHandler.HandleReaction.RETURN;
				case 4:
					return DisplayHandler.HandleReaction.BREAK;
			}
		}

		return DisplayHandler.HandleReaction.ALLOW;
	}

	protected void checkLoopConditionConflict(MultiMap<PsiElement, String> conflicts, PhpIntroduceContext introduceContext)
	{
		PsiElement[] introducedElements;
		S settings = getSettings();
		// With replace-all set, the array holds every other occurrence followed by the physical
		// element; otherwise it holds only the physical element.
		if(settings.isReplaceAllOccurrences())
		{
			PsiElement[] elements = introduceContext.getOccurrences();
			introducedElements = ArrayUtil.append(elements, introduceContext.getPhysicalElement());
		}
		else
		{
			introducedElements = new PsiElement[]{introduceContext.getPhysicalElement()};
		}

		for(PsiElement element : introducedElements)
		{
		}
	}

	public static interface DisplayHandler<T extends PhpIntroduceBaseDisplay>
	{
		@NotNull
		Pair<Boolean, String> validate(T t);

		enum HandleReaction
		{
			ALLOW,
			RETURN,
			BREAK
		}

		HandleReaction handleOKAction(T t);
	}
}
