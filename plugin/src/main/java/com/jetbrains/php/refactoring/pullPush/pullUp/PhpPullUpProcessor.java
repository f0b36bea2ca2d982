/*
 * Pulls the selected members of a PHP class up into a chosen superclass or interface, and can
 * optionally add overriding methods to the target's subclasses. The target class set in the
 * constructor becomes the single usage returned by findUsages. preprocessUsages checks that usage
 * for conflicts and lets the user decide, and performRefactoring then reads the target back from
 * it. The moved members are cut from the source class and inserted into the target. When
 * myAddMethodsImplementation is set, the moved methods are then added to concrete subclasses that
 * lack them.
 */
package com.jetbrains.php.refactoring.pullPush.pullUp;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewBundle;
import com.intellij.usageView.UsageViewDescriptor;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.actions.generation.PhpDocCreationOption;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.PhpMoveClassMemberBase;
import com.jetbrains.php.refactoring.importReferences.PhpClassReferenceResolver;
import com.jetbrains.php.refactoring.pullPush.PhpPullPushBaseProcessor;
import com.jetbrains.php.refactoring.pushDown.PhpPushDownProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPullUpProcessor extends PhpPullPushBaseProcessor
{
	private static final Logger LOG = Logger.getInstance(PhpPushDownProcessor.class.getName());

	/**
	 * Target of the pull-up; when null, findUsages returns no usage at all.
	 */
	private PhpClass mySuperClass;
	/**
	 * When true, performRefactoring adds overriding copies of every moved method to the subclasses
	 * of the target that need them.
	 */
	private boolean myAddMethodsImplementation;

	public PhpPullUpProcessor(@NotNull Project project, @NotNull PhpClass clazz, @Nullable PhpClass superClazz, boolean addMethodsImplementation, Collection<PhpMemberInfo> selectedMemberInfos)
	{
		super(project, clazz, selectedMemberInfos);
		mySuperClass = superClazz;
		myAddMethodsImplementation = addMethodsImplementation;
	}

	@NotNull
	@Override
	protected UsageViewDescriptor createUsageViewDescriptor(@NotNull UsageInfo[] usages)
	{
		// The descriptor lists no elements and returns null for comment references, so only the
		// header and code-reference texts are shown.
		return new UsageViewDescriptor()
		{
			@NotNull
			public PsiElement[] getElements()
			{
				return PsiElement.EMPTY_ARRAY;
			}

			public String getProcessedElementsHeader()
			{
				return RefactoringBundle.message("pull.members.up.title");
			}

			public String getCodeReferencesText(int usagesCount, int filesCount)
			{
				return RefactoringBundle.message("members.to.be.pulled.up", UsageViewBundle.getReferencesString(usagesCount, filesCount));
			}

			@Nullable
			public String getCommentReferencesText(int usagesCount, int filesCount)
			{
				return null;
			}
		};
	}

	@NotNull
	@Override
	protected UsageInfo[] findUsages()
	{
		// Wrapping the target class as the only usage is how performRefactoring later finds it,
		// through usages[0].
		if (mySuperClass != null)
		{
			return new UsageInfo[]{new UsageInfo(mySuperClass)};
		}
		return UsageInfo.EMPTY_ARRAY;
	}

	@Override
	protected boolean preprocessUsages(@NotNull Ref<UsageInfo[]> ref)
	{
		UsageInfo[] usages = ref.get();

		// Conflicts are collected in two passes: first against the superclass, then against each
		// class carried by the usages.
		PhpPullUpConflicts conflicts = new PhpPullUpConflicts(myClass, mySelectedMemberInfos);

		conflicts.checkForConflicts(mySuperClass);
		for (UsageInfo usage : usages)
		{
			PhpClass clazz = (PhpClass) usage.getElement();
			LOG.assertTrue(clazz != null);
			conflicts.checkTargetClassConflicts(clazz);
		}

		// The flag returned by showConflicts decides whether the refactoring goes on to
		// performRefactoring.
		return showConflicts(conflicts.getConflicts(), usages);
	}

	@Override
	protected void performRefactoring(@NotNull final UsageInfo[] usages)
	{
		List<PhpClassMember> members = getSelectedMembers();
		LOG.assertTrue(usages.length == 1);

		PhpClass targetClass = (PhpClass) usages[0].getElement();
		LOG.assertTrue(targetClass != null);

		// The boolean argument is true only when the target is a class and false for an interface.
		// The returned list holds the inserted members, and only its Method elements are passed to
		// addMethodToSubclasses.
		List<PsiElement> movedMembers = PhpMoveClassMemberBase.getInstance(targetClass, true).cutAndMove(members, !targetClass.isInterface());

		if (myAddMethodsImplementation)
		{
			List<Method> methodDeclarations = new ArrayList<>();
			for (PsiElement member : movedMembers)
			{
				if (member instanceof Method)
				{
					methodDeclarations.add((Method) member);
				}
			}
			addMethodToSubclasses(targetClass, methodDeclarations);
		}
	}

	/**
	 * Walks the direct subclasses of clazz for each method; an interface subclass makes the call
	 * recurse into that interface's own direct subclasses, so for I <- J <- C pulling foo into I,
	 * C gets the override via J.
	 */
	private void addMethodToSubclasses(@NotNull PhpClass clazz, @NotNull List<Method> methods)
	{
		Collection<PhpClass> subclasses = PhpClassHierarchyUtils.getDirectSubclasses(clazz);
		for (Method method : methods)
		{
			for (PhpClass subclass : subclasses)
			{
				// The overriding text is built for every subclass before the checks, so it is also
				// produced for interfaces and for classes that end up skipped.
				String methodCode = PhpCodeUtil.createOverridingMethodText(subclass, method, PhpDocCreationOption.COPY_IF_ABSTRACT);
				if (subclass.isInterface())
				{
					addMethodToSubclasses(subclass, Collections.singletonList(method));
				}
				else if (!subclass.isAbstract() && !PhpCodeUtil.isImplemented(subclass, method))
				{
					// Only a concrete subclass that does not already implement the method reaches
					// this branch; abstract subclasses are neither changed nor descended into.
					PhpClassReferenceResolver referenceResolver = new PhpClassReferenceResolver();
					// Collects the class references used by the pulled method, so they can be
					// imported into the subclass's scope once the copy is inserted.
					referenceResolver.processElement(method);
					// Doc-only methods are inserted as a doc block before the class
					if (!(method instanceof PhpDocMethod))
					{
						Method newMethod = PhpPsiElementFactory.createMethod(myProject, methodCode);
						PsiElement insertedMember = PhpCodeEditUtil.insertClassMember(subclass, newMethod);
						referenceResolver.importReferences(getScopeHolder(subclass), insertedMember);
					}
					else
					{
						// A doc-only method has no body to insert as a member, so its parent doc
						// block is placed before the subclass instead.
						PsiElement element = PhpCodeEditUtil.insertDocMethodBeforeClass(subclass, method.getParent());
						referenceResolver.importReferences(getScopeHolder(subclass), element);
					}
				}
			}
		}
	}

	@Override
	protected String getCommandName()
	{
		return PhpPullUpHandler.REFACTORING_NAME;
	}
}
