/*
 * Dialog in which the user picks which members of a PHP class to push down into its subclasses.
 * The constructor takes the class's member infos from the storage and then builds the UI. That
 * builds a north label naming the class and a center table backed by a dependency-aware member
 * model. On OK, the checked members that the model still allows are handed to a
 * PhpPushDownProcessor.
 */
package com.jetbrains.php.refactoring.pushDown;

import com.intellij.openapi.project.Project;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.classMembers.MemberInfoChange;
import com.intellij.refactoring.classMembers.MemberInfoModel;
import com.intellij.refactoring.classMembers.UsedByDependencyMemberInfoModel;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.PhpMemberInfoStorage;
import com.jetbrains.php.refactoring.ui.PhpMemberSelectionPanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class PhpPushDownDialog extends RefactoringDialog {
  protected final List<PhpMemberInfo> myMemberInfos;
  protected final PhpClass myClass;
  /**
   * Set only in createCenterPanel, so getSelectedMemberInfos depends on the UI having been built
   * first.
   */
  protected MemberInfoModel<PhpPsiElement, PhpMemberInfo> myMemberInfoModel;

  public PhpPushDownDialog(@NotNull Project project, PhpClass aClass, @NotNull PhpMemberInfoStorage memberInfos) {
    super(project, true);
    myMemberInfos = memberInfos.getClassMemberInfos(aClass);
    myClass = aClass;
    setTitle(PhpPushDownHandler.REFACTORING_NAME);
    // init builds the panels, which read myClass and myMemberInfos, so both fields must be
    // assigned before this call.
    init();
  }

  @Override
  protected String getHelpId() {
    return "php.reference.pushMembersDown";
  }

  @Override
  protected void doAction() {
    // Returns without running anything while OK is disabled, so a disabled OK can never start the
    // refactoring.
    if(!isOKActionEnabled()){
      return;
    }
    invokeRefactoring(new PhpPushDownProcessor(getProject(), myClass, getSelectedMemberInfos()));
  }

  @Override
  protected JComponent createNorthPanel() {
    final GridBagConstraints gbConstraints = new GridBagConstraints();
    JPanel panel = new JPanel(new GridBagLayout());
    gbConstraints.insets = new Insets(4, 0, 4, 8);
    gbConstraints.weighty = 1;
    gbConstraints.weightx = 1;
    gbConstraints.gridy = 0;
    gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gbConstraints.fill = GridBagConstraints.BOTH;
    gbConstraints.anchor = GridBagConstraints.WEST;
    // The label shows the class's short name from getName.
    String fqn = myClass.getName();
    panel.add(new JLabel(RefactoringBundle.message("push.members.from.0.down.label", fqn)), gbConstraints);
    return panel;
  }

  @Override
  protected JComponent createCenterPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    PhpMemberSelectionPanel memberSelectionPanel =
      new PhpMemberSelectionPanel(RefactoringBundle.message("members.to.be.pushed.down.panel.title"), myMemberInfos, null);
    panel.add(memberSelectionPanel, BorderLayout.CENTER);
    // The model judges members by how they are used inside the class, and its verdict controls
    // whether each table row can be selected.
    myMemberInfoModel = new UsedByDependencyMemberInfoModel(myClass);
    // Feeding one change covering every member makes the model compute enablement up front, before
    // the table attaches to it and starts sending its own updates.
    myMemberInfoModel.memberInfoChanged(new MemberInfoChange<PhpPsiElement, PhpMemberInfo>(myMemberInfos));
    memberSelectionPanel.getTable().setMemberInfoModel(myMemberInfoModel);
    memberSelectionPanel.getTable().addMemberInfoChangeListener(myMemberInfoModel);
    return panel;
  }

  @NotNull
  public Collection<PhpMemberInfo> getSelectedMemberInfos() {
    ArrayList<PhpMemberInfo> list = new ArrayList<PhpMemberInfo>(myMemberInfos.size());
    for (PhpMemberInfo info : myMemberInfos) {
      // A member must be both checked and enabled. One that was checked and later disabled by the
      // model, for example because of a dependency, is left out.
      if (info.isChecked() && myMemberInfoModel.isMemberEnabled(info)) {
        list.add(info);
      }
    }

    return list;
  }
}
