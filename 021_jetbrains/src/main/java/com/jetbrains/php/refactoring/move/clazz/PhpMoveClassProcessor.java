/*
 * Moves a PHP class to another namespace using the settings built by the dialog. findUsages
 * collects one declaration usage for the class's scope holder and one usage for each project
 * reference that PhpMoveClassUsageInfo turns into an info. performRefactoring runs every usage's
 * first step before any second step. It gathers the files the second step returns and optimizes
 * their imports when the IDE option for that is on.
 */
package com.jetbrains.php.refactoring.move.clazz;

import com.intellij.codeInsight.actions.OptimizeImportsProcessor;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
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

public class PhpMoveClassProcessor extends BaseRefactoringProcessor {
    public static final String REFACTORING_NAME = PhpBundle.message("refactoring.move.class.name");
    private PhpMoveClassSettings mySettings;

    protected PhpMoveClassProcessor(@NotNull Project project, @NotNull PhpMoveClassSettings settings) {
        super(project);
        mySettings = settings;
    }

    @NotNull
    @Override
    protected UsageViewDescriptor createUsageViewDescriptor(UsageInfo[] usages) {
        final UsageViewDescriptorAdapter descriptor = new UsageViewDescriptorAdapter() {
            @NotNull
            public PsiElement[] getElements() {
                // The usage view lists the class itself as the element being moved.
                final PsiElement[] elements = {mySettings.getClassForRefactoring()};
                return elements;
            }

            @Override
            public String getProcessedElementsHeader() {
                return REFACTORING_NAME;
            }
        };
        return descriptor;
    }

    @NotNull
    @Override
    protected UsageInfo[] findUsages() {
        // A hash set drops usage infos that are equal to ones already collected.
        final Set<UsageInfo> usages = new THashSet<UsageInfo>();
        final PhpClass clazz = mySettings.getClassForRefactoring();
        final PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(clazz);
        // The declaration usage is always present, whatever references the search finds.
        usages.add(PhpMoveClassUsageInfo.createDeclarationUsageInfo(scopeHolder, mySettings));

        final CommonProcessors.FindProcessor<PsiReference> finder = new CommonProcessors.FindProcessor<PsiReference>() {
            @Override
            protected boolean accept(PsiReference psiReference) {
                // A null result means the reference gets no usage and is skipped.
                final PhpMoveClassUsageInfo usageInfo = PhpMoveClassUsageInfo.createReferenceUsageInfo(scopeHolder, mySettings, psiReference);
                if (usageInfo != null) {
                    usages.add(usageInfo);
                }
                // Returning false means the FindProcessor never records a match, so the search
                // keeps going through every reference.
                return false;
            }
        };

        final GlobalSearchScope scope = GlobalSearchScope.projectScope(clazz.getProject());
        // The search covers project files only. With false, the element's access scope stays
        // applied to the search.
        final ReferencesSearch.SearchParameters searchParameters = new ReferencesSearch.SearchParameters(clazz, scope, false);
        ReferencesSearch.search(searchParameters).forEach(finder);
        final UsageInfo[] infos = usages.toArray(new UsageInfo[usages.size()]);
        return infos;
    }

    protected void performRefactoring(UsageInfo[] usages) {
        // First step runs for every usage before any second step
        for (UsageInfo usage : usages) {
            // Every element comes from findUsages, which creates only PhpMoveClassUsageInfo
            // values. The assert checks this when assertions are enabled.
            assert usage instanceof PhpMoveClassUsageInfo;
            ((PhpMoveClassUsageInfo)usage).firstStepProcess(myProject, mySettings.getDestinationNamespace(), mySettings.getClassForRefactoring());
        }
        // The set keeps each file once, even when several usages report the same file.
        Set<PsiFile> affectedFiles = new THashSet<PsiFile>();
        for (UsageInfo usage : usages) {
            assert usage instanceof PhpMoveClassUsageInfo;
            final PsiFile file = ((PhpMoveClassUsageInfo)usage).secondStepProcess(myProject, mySettings.getDestinationNamespace(), mySettings.getClassForRefactoring());
            if (file != null) {
                affectedFiles.add(file);
            }
        }
        // Reads the stored optimize-imports option of the layout-code action, which defaults to
        // off.
        boolean optimizeImports = PropertiesComponent.getInstance().getBoolean("LayoutCode.optimizeImports", false);
        if (optimizeImports) {
            final PsiFile[] files = affectedFiles.toArray(new PsiFile[affectedFiles.size()]);
            // No runnable is passed, so nothing follows the optimization.
            new OptimizeImportsProcessor(myProject, files, null).run();
        }
    }

    protected String getCommandName() {
        return REFACTORING_NAME;
    }
}
