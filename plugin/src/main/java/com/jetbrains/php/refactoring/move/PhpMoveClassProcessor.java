/*
 * Drives the move-class refactoring through IntelliJ's BaseRefactoringProcessor, reading every
 * choice from a PhpMoveClassSettings. findUsages collects one usage for the class declaration,
 * plus one for each project reference that yields a usage info. performRefactoring then runs those
 * usages in two passes. The usage view lists only the class being moved, under the refactoring
 * name.
 */
package com.jetbrains.php.refactoring.move;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.ui.UsageViewDescriptorAdapter;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.util.CommonProcessors;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import gnu.trove.THashSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpMoveClassProcessor extends BaseRefactoringProcessor
{
	public static final String REFACTORING_NAME = PhpBundle.message("refactoring.move.class.name");
	private PhpMoveClassSettings mySettings;

	protected PhpMoveClassProcessor(@NotNull Project project, @NotNull PhpMoveClassSettings settings)
	{
		super(project);
		mySettings = settings;
	}

	@NotNull
	@Override
	protected UsageViewDescriptor createUsageViewDescriptor(UsageInfo[] usages)
	{
		return new UsageViewDescriptorAdapter()
		{
			@NotNull
			@Override
			public PsiElement[] getElements()
			{
				return new PsiElement[] {mySettings.getClassForRefactoring()};
			}

			@Override
			public String getProcessedElementsHeader()
			{
				return REFACTORING_NAME;
			}
		};
	}

	@NotNull
	@Override
	protected UsageInfo[] findUsages()
	{
		// A set, so usage infos that are equal to each other are kept only once.
		Set<UsageInfo> usages = new THashSet<>();
		PhpClass clazz = mySettings.getClassForRefactoring();
		// The scope holder for use statements is looked up once and shared by the declaration
		// usage and every reference usage.
		PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(clazz);
		usages.add(PhpMoveClassUsageInfo.createDeclarationUsageInfo(scopeHolder, mySettings));
		CommonProcessors.FindProcessor<PsiReference> finder = new CommonProcessors.FindProcessor<PsiReference>()
		{
			@Override
			protected boolean accept(PsiReference reference)
			{
				PhpMoveClassUsageInfo info = PhpMoveClassUsageInfo.createReferenceUsageInfo(scopeHolder, mySettings, reference);
				if(info != null) usages.add(info);
				// FindProcessor stops at the first element it accepts. Returning false keeps the
				// search going over every reference, with usages gathered as a side effect.
				return false;
			}
		};
		// Only references inside project files are searched, with the class itself as the search
		// target.
		GlobalSearchScope scope = GlobalSearchScope.projectScope(clazz.getProject());
		ReferencesSearch.search(new ReferencesSearch.SearchParameters(clazz, scope, false)).forEach(finder);
		UsageInfo[] infos = usages.toArray(new UsageInfo[usages.size()]);
		return infos;
	}

	@Override
	protected void performRefactoring(UsageInfo[] usages)
	{
		// Every usage runs its first step before any usage runs its second, so each second step
		// works on the tree as all first steps left it.
		for(UsageInfo usage : usages)
		{
			assert usage instanceof PhpMoveClassUsageInfo;
			((PhpMoveClassUsageInfo) usage).firstStepProcess(myProject, mySettings.getDestinationNamespace(), mySettings.getClassForRefactoring());
		}
		for(UsageInfo usage : usages)
		{
			assert usage instanceof PhpMoveClassUsageInfo;
			((PhpMoveClassUsageInfo) usage).secondStepProcess(myProject, mySettings.getDestinationNamespace(), mySettings.getClassForRefactoring());
		}
	}

	@Override
	protected String getCommandName()
	{
		return REFACTORING_NAME;
	}
}
