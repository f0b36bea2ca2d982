// Stand-in for the IDE platform's MemberChooser: a dialog that lets the user pick class members (nothing is shown; the preselected ones count as picked).
package com.intellij.ide.util;

import com.intellij.codeInsight.generation.ClassMember;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class MemberChooser<T extends ClassMember> extends DialogWrapper {
  protected JComponent[] myOptionControls;
  private final boolean myAllowEmptySelection;
  private final boolean myAllowMultiSelection;
  private final List<T> myElements = new ArrayList<>();
  private final List<T> mySelected = new ArrayList<>();
  private boolean myCopyJavadocVisible = true;

  public MemberChooser(T[] elements, boolean allowEmptySelection, boolean allowMultiSelection, @NotNull Project project) {
    // isInsertOverrideVisible and headerPanel are ignored here, unlike in the platform dialog.
    this(allowEmptySelection, allowMultiSelection, project, false, null, null);
    resetElements(elements);
    init();
  }

  protected MemberChooser(boolean allowEmptySelection, boolean allowMultiSelection, @NotNull Project project,
                          boolean isInsertOverrideVisible, @Nullable JComponent headerPanel, JComponent @Nullable [] optionControls) {
    super(project, true);
    myAllowEmptySelection = allowEmptySelection;
    myAllowMultiSelection = allowMultiSelection;
    myOptionControls = optionControls;
  }

  /** The members to choose from; all of them start selected. */
  public void resetElements(T[] elements) {
    myElements.clear();
    mySelected.clear();
    if (elements != null) {
      myElements.addAll(Arrays.asList(elements));
      mySelected.addAll(myElements);
    }
  }

  public void selectElements(ClassMember[] elements) {
    mySelected.clear();
    for (T element : myElements) {
      if (Arrays.asList(elements).contains(element)) mySelected.add(element);
    }
  }

  /** The members picked, or null when the dialog was cancelled. */
  public @Nullable List<T> getSelectedElements() {
    return isOK() || getExitCode() == OK_EXIT_CODE ? new ArrayList<>(mySelected) : null;
  }

  public void setCopyJavadocVisible(boolean visible) {
    myCopyJavadocVisible = visible;
  }

  public boolean isCopyJavadoc() {
    // Always false here; the platform dialog returns the state of its copy-Javadoc check box.
    return false;
  }

  @Override
  protected JComponent createCenterPanel() {
    return new JPanel();
  }

  protected void fillToolbarActions(DefaultActionGroup group) {
    group.add(getShowContainersAction());
  }

  protected ShowContainersAction getShowContainersAction() {
    return new ShowContainersAction();
  }

  /** The toolbar toggle that shows members under their classes. */
  protected static class ShowContainersAction extends AnAction {
    /**
     * Does nothing here; the platform toggle regroups the members under their classes.
     */
    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
    }
  }
}
