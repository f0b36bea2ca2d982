/*
 * Drives the PHP change-signature refactoring through the platform processor base. The constructor
 * wraps the dialog's choices in a PhpChangeInfo, and usages are presented through
 * PhpChangeSignatureUsageViewDescriptor. preprocessUsages lets each registered usage processor
 * report conflicts before the base preprocessing runs, and a rejected conflicts dialog stops the
 * refactoring.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.changeSignature.ChangeSignatureProcessorBase;
import com.intellij.refactoring.changeSignature.ChangeSignatureUsageProcessor;
import com.intellij.refactoring.ui.ConflictsDialog;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.lang.psi.elements.Function;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpChangeSignatureProcessor extends ChangeSignatureProcessorBase {

    protected PhpChangeSignatureProcessor(Project project,
                                          Function method,
                                          String newVisibility,
                                          String newName,
                                          PhpParameterInfo[] parameterInfo,
                                          @Nullable Set<Function> methodsToPropagateParameters,
                                          boolean initializeParameters)
    {
        // The change info is built before the super call, because the base class receives it as a
        // constructor argument and later exposes it as myChangeInfo.
        super(
            project,
            generateChangeInfo(method,
                               newVisibility,
                               newName,
                               parameterInfo,
                               methodsToPropagateParameters,
                               initializeParameters)
        );
    }

    private static PhpChangeInfo generateChangeInfo(Function method,
                                                    String newVisibility,
                                                    String newName,
                                                    PhpParameterInfo[] parameterInfo,
                                                    @Nullable Set<Function> methodsToPropagateParameters,
                                                    boolean initializeParameters)
    {
        return new PhpChangeInfo(method, parameterInfo, newVisibility, newName, methodsToPropagateParameters, initializeParameters);
    }

    @NotNull
    protected UsageViewDescriptor createUsageViewDescriptor(UsageInfo[] usages) {
        final PhpChangeSignatureUsageViewDescriptor descriptor = new PhpChangeSignatureUsageViewDescriptor(usages);

        return descriptor;
    }

    @Override
    protected boolean preprocessUsages(Ref<UsageInfo[]> refUsages) {
        // Conflicts are checked one processor at a time; the first processor whose conflicts the
        // user does not accept ends the loop, so later processors are not asked.
        ChangeSignatureUsageProcessor[] processors = ChangeSignatureUsageProcessor.EP_NAME.getExtensions();

        for (ChangeSignatureUsageProcessor processor : processors) {
            MultiMap<PsiElement,String> conflicts = processor.findConflicts(myChangeInfo, refUsages);

            if (conflicts.size() != 0) {
                ConflictsDialog conflictsDialog = prepareConflictsDialog(conflicts, refUsages.get());

                conflictsDialog.show();

                // If the user declines but chose to show the conflicts, prepareSuccessful is still
                // called before returning false; the refactoring stops in both cases.
                if (!conflictsDialog.isOK()) {
                    if (conflictsDialog.isShowConflicts()) {
                        prepareSuccessful();
                    }
                    return false;
                }
            }
        }

        // Reached only when no processor reported conflicts, or the user accepted every conflicts
        // dialog.
        return super.preprocessUsages(refUsages);
    }


}
