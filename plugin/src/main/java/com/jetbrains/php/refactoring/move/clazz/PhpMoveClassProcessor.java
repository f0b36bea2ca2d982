/*
 * Runs the move-class refactoring configured by the dialog. findUsages gathers a declaration usage
 * for the class's scope, each project reference that the usage-info provider turns into a usage,
 * and optional non-code text matches of the old name, then drops duplicates. Changes are applied
 * in two passes over the same usages: performMainRefactoring runs firstStepProcess on each
 * PhpMoveClassUsageInfo and queues non-code usages, then performPostRefactoring runs
 * secondStepProcess, collects the files it touched and optimizes their imports once.
 */
package com.jetbrains.php.refactoring.move.clazz;

import com.jetbrains.php.refactoring.move.PhpMoveClassSettings;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.ui.UsageViewDescriptorAdapter;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.refactoring.util.NonCodeUsageInfo;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.usageView.UsageViewUtil;
import com.intellij.util.CommonProcessors;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpBaseRefactoringProcessor;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpMoveClassProcessor extends PhpBaseRefactoringProcessor {
    private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.refactoring.move.clazz.PhpMoveClassProcessor");
    public static final String REFACTORING_NAME = PhpBundle.message("refactoring.move.class.name");
    private PhpMoveClassSettings mySettings;
    private final boolean mySearchInStringsAndComments;
    private final boolean mySearchForTextOccurrences;


    protected PhpMoveClassProcessor(@NotNull Project project, @NotNull PhpMoveClassSettings settings, boolean searchInStringsAndComments, boolean searchForTextOccurrences) {
        super(project);
        mySettings = settings;
        mySearchInStringsAndComments = searchInStringsAndComments;
        mySearchForTextOccurrences = searchForTextOccurrences;
    }

    @NotNull
    @Override
    protected UsageViewDescriptor createUsageViewDescriptor(@NotNull UsageInfo[] usages) {
        UsageViewDescriptorAdapter descriptor = new UsageViewDescriptorAdapter() {
            @NotNull
            @Override
            public PsiElement[] getElements() {
                // The usage view lists only the moved class as the processed element.
                PsiElement[] elements = { mySettings.getClassForRefactoring() };
                return elements;
            }

            @Override
            public String getProcessedElementsHeader() {
                return REFACTORING_NAME;
            }

            @Override
            public String getCommentReferencesText(int usagesCount, int filesCount) {
                // Returns the same fixed message for any counts, so usagesCount and filesCount are
                // not used.
                return PhpBundle.message("refactoring.move.class.in.non.code.message");
            }
        };
        return descriptor;
    }

    @NotNull
    @Override
    protected UsageInfo[] findUsages() {
        final List<UsageInfo> result = new ArrayList<UsageInfo>();

        final PhpClass clazz = mySettings.getClassForRefactoring();
        // An invalid class yields no usages, so nothing is changed; the warning goes only to the
        // log.
        if (!clazz.isValid()) {
            LOG.warn("Target class psi element is invalid");
            return UsageInfo.EMPTY_ARRAY;
        }
        final PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(clazz);
        // The declaration usage is added first, ahead of every reference usage.
        result.add(PhpMoveClassUsageInfoProvider.createDeclarationUsageInfo(scopeHolder, mySettings));

        CommonProcessors.FindProcessor<PsiReference> finder = new CommonProcessors.FindProcessor<PsiReference>() {
            @Override
            protected boolean accept(PsiReference reference) {
                // The provider may return null for a reference, which is then skipped.
                PhpMoveClassUsageInfo info = PhpMoveClassUsageInfoProvider.createReferenceUsageInfo(scopeHolder, mySettings, reference);
                if (info != null) {
                    result.add(info);
                }
                // FindProcessor stops once accept returns true; returning false keeps the search
                // going so every reference is visited.
                return false;
            }
        };

        // References are searched only within project files.
        GlobalSearchScope scope = GlobalSearchScope.projectScope(clazz.getProject());
        ReferencesSearch.search(new ReferencesSearch.SearchParameters(clazz, scope, false)).forEach(finder);

        String fqn = clazz.getFQN();
        // The new name is the destination, a backslash and the class name, or the bare name for an
        // empty destination: destination App\Model and class User give App\Model\User.
        if (fqn != null) {
            StringBuilder fqnBuilder = new StringBuilder();
            if (StringUtil.isNotEmpty(mySettings.getDestinationNamespace())) {
                fqnBuilder.append(mySettings.getDestinationNamespace()).append("\\");
            }
            fqnBuilder.append(clazz.getName());
            List<UsageInfo> nonCodeUsages = new ArrayList<UsageInfo>();
            String name = PhpLangUtil.toName(fqn);
            findNonCodeUsages(clazz, name, fqnBuilder.toString(), nonCodeUsages, mySearchInStringsAndComments, mySearchForTextOccurrences);
            if (!nonCodeUsages.isEmpty()) {
                result.addAll(nonCodeUsages);
            }
        }
        UsageInfo[] usageInfos = result.toArray(new UsageInfo[result.size()]);
        // Removes usages that were collected more than once, for example by both the reference and
        // text searches.
        return UsageViewUtil.removeDuplicatedUsages(usageInfos);
    }

    @Override
    protected void performMainRefactoring(UsageInfo[] usages) {
        for (UsageInfo usage : usages) {
            if (usage instanceof PhpMoveClassUsageInfo) {
                ((PhpMoveClassUsageInfo)usage).firstStepProcess(myProject, mySettings.getDestinationNamespace(), mySettings.getClassForRefactoring());
            } else if (usage instanceof NonCodeUsageInfo) {
                // Non-code usages are only queued here in the inherited list, not rewritten by
                // this loop.
                myNonCodeUsageInfos.add((NonCodeUsageInfo)usage);
            }
        }
    }

    @Override
    protected void performPostRefactoring(UsageInfo[] usages) {
        // A set, so a file touched by several usages is optimized only once.
        Set<PsiFile> affectedFiles = new THashSet<PsiFile>();
        for (UsageInfo usage : usages) {
            if (usage instanceof PhpMoveClassUsageInfo) {
                try {
                    PsiFile file = ((PhpMoveClassUsageInfo)usage).secondStepProcess(myProject, mySettings.getDestinationNamespace(), mySettings.getClassForRefactoring());
                    if (file != null) {
                        affectedFiles.add(file);
                    }
                } catch (IncorrectOperationException e) {
                    // An error in one usage is reported and the loop continues with the remaining
                    // usages.
                    CommonRefactoringUtil.showErrorMessage(REFACTORING_NAME, e.getMessage(), null, myProject);
                }
            }
        }
        // Runs after all second steps, so imports are optimized against the final state of each
        // file.
        optimizeImports(affectedFiles);
    }

    @Override
    protected String getCommandName() {
        return REFACTORING_NAME;
    }
}
