/*
 * Provides the find-usages dialog for methods, which adds a checkbox for including overloaded
 * methods. addUsagesOptions creates the checkbox and seeds it from the global FindSettings.
 * calcFindUsagesOptions copies its state into PhpFindUsagesOptions.isOverridingMethods, and an
 * accepted OK stores that state back into FindSettings. The checkbox field stays null until
 * addUsagesOptions has run, so the other two methods rely on that order.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.find.FindBundle;
import com.intellij.find.FindSettings;
import com.intellij.find.findUsages.CommonFindUsagesDialog;
import com.intellij.find.findUsages.FindUsagesHandler;
import com.intellij.find.findUsages.FindUsagesOptions;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.ui.StateRestoringCheckBox;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class PhpFindMethodUsagesDialog extends CommonFindUsagesDialog {
    private StateRestoringCheckBox myCbIncludeOverloadedMethods;

    public PhpFindMethodUsagesDialog(@NotNull PsiElement element,
                                     @NotNull Project project,
                                     @NotNull FindUsagesOptions findUsagesOptions,
                                     boolean toShowInNewTab,
                                     boolean mustOpenInNewTab,
                                     boolean isSingleFile,
                                     FindUsagesHandler handler) {
        super(element, project, findUsagesOptions, toShowInNewTab, mustOpenInNewTab, isSingleFile, handler);
    }

    @Override
    public void calcFindUsagesOptions(FindUsagesOptions options) {
        // Option objects of any other type are left unchanged.
        if (options instanceof PhpFindUsagesOptions) {
            PhpFindUsagesOptions methodUsagesOptions = (PhpFindUsagesOptions) options;
            methodUsagesOptions.isOverridingMethods = myCbIncludeOverloadedMethods.isSelected();
        }
    }

    @Override
    protected void doOKAction() {
        // The preference is saved only when shouldDoOkAction passes, so a rejected OK leaves the
        // stored setting as it was.
        if (shouldDoOkAction()) {
            FindSettings.getInstance().setSearchOverloadedMethods(myCbIncludeOverloadedMethods.isSelected());
            super.doOKAction();
        }
    }

    @Override
    protected void addUsagesOptions(JPanel optionsPanel) {
        super.addUsagesOptions(optionsPanel);
        // Because the initial state is read from FindSettings, the choice saved on the last OK
        // appears again the next time the dialog opens.
        myCbIncludeOverloadedMethods = addCheckboxToPanel(FindBundle.message("find.options.include.overloaded.methods.checkbox"),
                FindSettings.getInstance().isSearchOverloadedMethods(), optionsPanel, false);
    }
}
