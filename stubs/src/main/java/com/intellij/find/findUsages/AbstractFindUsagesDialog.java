// Stand-in for the IDE platform's AbstractFindUsagesDialog: the options dialog of a find-usages run; nothing is shown.
package com.intellij.find.findUsages;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.StateRestoringCheckBox;

import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class AbstractFindUsagesDialog extends DialogWrapper {
  private final FindUsagesOptions myFindUsagesOptions;

  protected AbstractFindUsagesDialog(Project project, FindUsagesOptions findUsagesOptions, boolean toShowInNewTab,
                                     boolean mustOpenInNewTab, boolean isSingleFile, boolean searchForTextOccurrencesAvailable,
                                     boolean searchInLibrariesAvailable) {
    super(project, true);
    myFindUsagesOptions = findUsagesOptions;
  }

  public final FindUsagesOptions calcFindUsagesOptions() {
    calcFindUsagesOptions(myFindUsagesOptions);
    return myFindUsagesOptions;
  }

  /**
   * Changes nothing here, whereas the platform's dialog copies the chosen scope and
   * text-occurrence choice into the options.
   */
  public void calcFindUsagesOptions(FindUsagesOptions options) {
  }

  protected boolean shouldDoOkAction() {
    return true;
  }

  protected void addUsagesOptions(JPanel optionsPanel) {
  }

  protected StateRestoringCheckBox addCheckboxToPanel(String name, boolean toSelect, JPanel panel, boolean toUpdate) {
    StateRestoringCheckBox checkBox = new StateRestoringCheckBox(name, toSelect);
    panel.add(checkBox);
    return checkBox;
  }

  @Override
  protected JComponent createCenterPanel() {
    JPanel panel = new JPanel();
    addUsagesOptions(panel);
    return panel;
  }
}
