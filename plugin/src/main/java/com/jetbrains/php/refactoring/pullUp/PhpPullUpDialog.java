/*
 * Dialog where the user picks a target super class from a combo box and ticks the members to move,
 * then starts a PhpPullUpProcessor with that choice. The combo and the member table share
 * myMemberInfos and myMemberInfoModel: changing the combo pushes the new super class into the
 * model and refreshes the table, and getSelectedMemberInfos later reads the check state the table
 * wrote into the same infos. The constructor fills the super class set and member infos before
 * init(), which builds both panels from them.
 */
package com.jetbrains.php.refactoring.pullUp;

import com.intellij.openapi.project.Project;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.classMembers.AbstractUsesDependencyMemberInfoModel;
import com.intellij.refactoring.classMembers.DependencyMemberInfoModel;
import com.intellij.refactoring.classMembers.MemberInfoChange;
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPullUpDialog  extends RefactoringDialog {
  private JComboBox myClassCombo;
  /**
   * Holds the candidate targets sorted by fully qualified name; see the comparator below.
   */
  @NotNull private final Collection<PhpClass> mySuperClasses;

  private final PhpMemberInfoStorage myStorage;
  protected List<PhpMemberInfo> myMemberInfos;
  protected DependencyMemberInfoModel<PhpPsiElement, PhpMemberInfo> myMemberInfoModel;
  @Nullable protected PhpMemberSelectionPanel myMemberSelectionPanel;
  protected PhpClass myClass;

  public PhpPullUpDialog(@NotNull final Project project, final PhpClass clazz, @NotNull Collection<PhpClass> superClasses, PhpMemberInfoStorage storage) {
    super(project, true);

    myClass = clazz;
    myStorage = storage;

    // Ordering by FQN sorts the combo alphabetically, so "\A\B" comes before "\A\C", and two
    // classes with equal FQNs collapse into one entry.
    mySuperClasses = new TreeSet<PhpClass>(new Comparator<PhpClass>() {
      @Override
      public int compare(@NotNull final PhpClass o1, @NotNull final PhpClass o2) {
        final String name1 = (o1).getFQN();
        final String name2 = (o2).getFQN();
        return name1.compareTo(name2);
      }
    });
    mySuperClasses.addAll(superClasses);

    myMemberInfos = myStorage.getClassMemberInfos(clazz);
    setTitle(RefactoringBundle.message("pull.members.up.title"));

    // Must run last, because building the panels reads mySuperClasses, myMemberInfos and myClass.
    init();
  }

  @Override
  protected void doAction() {
    // Returns without doing anything while OK is disabled.
    if (!isOKActionEnabled()) {
      return;
    }

    PhpPullUpProcessor processor = new PhpPullUpProcessor(getProject(),
                                                                 myClass,
                                                                 getSuperClass(),
                                                                 getSelectedMemberInfos());
    invokeRefactoring(processor);
  }

  @Override
  protected JComponent createNorthPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new GridBagLayout());
    final GridBagConstraints gbConstraints = new GridBagConstraints();
    gbConstraints.insets = new Insets(4, 8, 4, 8);
    gbConstraints.weighty = 1;
    gbConstraints.weightx = 1;
    gbConstraints.gridy = 0;
    gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gbConstraints.fill = GridBagConstraints.BOTH;
    gbConstraints.anchor = GridBagConstraints.WEST;

    final JLabel classComboLabel = new JLabel();
    panel.add(classComboLabel, gbConstraints);

    // Items follow the FQN order of mySuperClasses, and the first one starts out selected.
    myClassCombo = new JComboBox(mySuperClasses.toArray());
    myClassCombo.setRenderer(new PhpClassCellRenderer());

    final String fqn = myClass.getFQN();

    // The label names the source class by its FQN, not a super class.
    classComboLabel.setText(RefactoringBundle.message("pull.up.members.to", fqn));
    classComboLabel.setLabelFor(myClassCombo);

    myClassCombo.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(@NotNull final ItemEvent e) {
        // A selection change also fires a DESELECTED event for the old item; reacting only to
        // SELECTED refreshes the table once per change.
        if (e.getStateChange() == ItemEvent.SELECTED) {
          // Skips the refresh until the center panel and its model exist.
          if (myMemberSelectionPanel != null) {
            ((MyMemberInfoModel)myMemberInfoModel).setSuperClass(getSuperClass());
            // Re-setting the infos and firing a change makes the table re-evaluate each member's
            // problems against the newly chosen super class.
            myMemberSelectionPanel.getTable().setMemberInfos(myMemberInfos);
            myMemberSelectionPanel.getTable().fireExternalDataChange();
          }
        }
      }
    });
    gbConstraints.gridy++;
    panel.add(myClassCombo, gbConstraints);

    return panel;
  }

  @NotNull
  public Collection<PhpMemberInfo> getSelectedMemberInfos() {
    ArrayList<PhpMemberInfo> list = new ArrayList<PhpMemberInfo>(myMemberInfos.size());
    for (PhpMemberInfo info : myMemberInfos) {
      // A member counts only when it is both ticked and enabled; with MyMemberInfoModel every
      // member is enabled, so this reduces to the ticked ones.
      if (info.isChecked() && myMemberInfoModel.isMemberEnabled(info)) {
        list.add(info);
      }
    }
    return list;
  }

  @NotNull
  protected DependencyMemberInfoModel<PhpPsiElement, PhpMemberInfo> createMemberInfoModel() {
    final MyMemberInfoModel model = new MyMemberInfoModel(myClass);
    return model;
  }

  @Override
  @Nullable
  protected JComponent createCenterPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    // The panel works on the same myMemberInfos list, so ticking a row changes the infos that
    // doAction later reads.
    myMemberSelectionPanel = new PhpMemberSelectionPanel(getMembersBorderTitle(), myMemberInfos, null);
    myMemberInfoModel = createMemberInfoModel();
    // Feeds every member info to the model once up front, so dependencies are computed before the
    // table first shows problem marks.
    myMemberInfoModel.memberInfoChanged(new MemberInfoChange<PhpPsiElement, PhpMemberInfo>(myMemberInfos));
    myMemberSelectionPanel.getTable().setMemberInfoModel(myMemberInfoModel);
    // Registering the model as a listener keeps dependency results current as the user ticks or
    // unticks members.
    myMemberSelectionPanel.getTable().addMemberInfoChangeListener(myMemberInfoModel);

    panel.add(myMemberSelectionPanel, BorderLayout.CENTER);
    return panel;
  }

  @Nullable
  public PhpClass getSuperClass(){
    // Returns null until the north panel has created the combo.
    return myClassCombo != null ? ((PhpClass)myClassCombo.getSelectedItem()) : null;
  }

  protected String getMembersBorderTitle() {
    return RefactoringBundle.message("members.to.be.pulled.up");
  }

  /**
   * Member model that enables every member, never offers making members abstract, and softens
   * dependency errors for static members.
   */
  private class MyMemberInfoModel extends AbstractUsesDependencyMemberInfoModel<PhpPsiElement, PhpClass, PhpMemberInfo> {
    public MyMemberInfoModel(final PhpClass clazz) {
      // Takes the super class selected at construction time; the dialog's item listener updates it
      // on later combo changes.
      super(clazz, getSuperClass(), false);
    }

    @Override
    public boolean isMemberEnabled(final PhpMemberInfo member) {
      return true;
    }

    @Override
    public boolean isAbstractEnabled(final PhpMemberInfo member) {
      return false;
    }

    @Override
    public int checkForProblems(@NotNull final PhpMemberInfo member) {
      // Ticked members are never flagged; unticked ones go through the base dependency check.
      return member.isChecked() ? OK : super.checkForProblems(member);
    }

    @Override
    protected int doCheck(@NotNull final PhpMemberInfo memberInfo, final int problem) {
      // static members only downgrade a dependency error to a warning
      if (problem == ERROR) {
        if (memberInfo.isStatic()) return WARNING;
      }
      // Warnings and OK pass through unchanged, as do errors for non-static members.
      return problem;
    }
  }
}
