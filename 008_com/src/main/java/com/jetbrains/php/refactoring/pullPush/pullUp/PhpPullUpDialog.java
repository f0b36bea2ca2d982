/*
 * Pull Members Up dialog: the user picks a target from the given superclasses and interfaces,
 * ticks members, and may ask for method implementations when the target is an interface. The
 * constructor sorts the targets and loads member infos from the storage before calling init(),
 * since the panels built during init read those fields. Changing the combo selection pushes the
 * new target into the dependency model and refreshes the member table. doValidate rejects
 * selections the target cannot hold. doAction hands the selected members, the target and the
 * implementation flag to PhpPullUpProcessor.
 */
package com.jetbrains.php.refactoring.pullPush.pullUp;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.classMembers.DependencyMemberInfoModel;
import com.intellij.refactoring.classMembers.MemberInfoChange;
import com.intellij.ui.components.JBCheckBox;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpDependencyMemberInfoModel;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.PhpMemberInfoStorage;
import com.jetbrains.php.refactoring.pullPush.PhpPullPushBaseDialog;
import com.jetbrains.php.refactoring.ui.PhpMemberSelectionPanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.Comparator;
import java.util.TreeSet;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPullUpDialog extends PhpPullPushBaseDialog {
  /**
   * Prefix of the key under which the dialog's size is remembered; the constructor appends a
   * suffix per layout.
   */
  private static final String DIMENSION_SERVICE_KEY_BASE = "#com.jetbrains.php.refactoring.pullPush.pullUp.PhpPullUpDialog#";

  private JComboBox myClassCombo;
  private JBCheckBox myAddMethodsImplementation;
  private final @NotNull Collection<PhpClass> mySuperClasses;
  private final PhpMemberInfoStorage myStorage;
  protected @Nullable PhpMemberSelectionPanel myMemberSelectionPanel;

  protected PhpClass myClass;
  private final String myDimensionServiceKey;
  private final boolean myContainSuperInterfaces;

  public PhpPullUpDialog(@NotNull Project project, final PhpClass clazz, @NotNull Collection<PhpClass> superClasses,
                         final PhpMemberInfoStorage storage) {
    super(project, true);

    myClass = clazz;
    myStorage = storage;

    // Sorting by FQN gives a stable combo order, for example \A\Base before \A\IFoo. Two classes
    // with the same FQN compare equal, so the TreeSet keeps only the first.
    mySuperClasses = new TreeSet<PhpClass>(new Comparator<PhpClass>() {
      @Override
      public int compare(@NotNull PhpClass o1, @NotNull PhpClass o2) {
        String name1 = o1.getFQN();
        String name2 = o2.getFQN();
        return name1.compareTo(name2);
      }
    });
    mySuperClasses.addAll(superClasses);

    myMemberInfos = myStorage.getClassMemberInfos(clazz);
    myContainSuperInterfaces = containInterfaces(superClasses);
    // The checkbox is shown only when an interface is among the targets, so the two layouts ("0"
    // with interfaces, "1" without) keep separate remembered sizes.
    myDimensionServiceKey = DIMENSION_SERVICE_KEY_BASE + (myContainSuperInterfaces ? "0" : "1");

    setTitle(RefactoringBundle.message("pull.members.up.title"));

    // Must stay last: init() builds the north and center panels, which use mySuperClasses,
    // myMemberInfos, myClass and myContainSuperInterfaces.
    init();
  }

  private static boolean containInterfaces(@NotNull Collection<PhpClass> superClasses) {
    for (PhpClass clazz :  superClasses) {
      if (clazz.isInterface()) {
        return true;
      }
    }

    return false;
  }

  protected void doAction() {
    final PhpClass targetClass = getSuperClass();

    PhpPullUpProcessor processor =
      new PhpPullUpProcessor(getProject(), myClass, targetClass, addMethodImplementation(targetClass), getSelectedMemberInfos());

    invokeRefactoring(processor);
  }

  private boolean addMethodImplementation(@NotNull PhpClass clazz) {
    // The checkbox starts selected and is merely disabled for class targets, so the interface test
    // is what keeps the flag false for classes.
    return clazz.isInterface() && myAddMethodsImplementation.isSelected();
  }

  protected void configureClassComboSelection() {
    // If every target is an interface, nothing is set here and the combo keeps its default first
    // item, the interface with the smallest FQN.
    for (PhpClass clazz : mySuperClasses) {
      if (!clazz.isInterface()) {
        myClassCombo.setSelectedItem(clazz);

        // the first non-interface super class is preselected
        return;
      }
    }
  }

  @Override
  protected JComponent createNorthPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new java.awt.GridBagLayout());
    java.awt.GridBagConstraints gbConstraints = new java.awt.GridBagConstraints();
    gbConstraints.insets = new Insets(4, 8, 4, 8);
    gbConstraints.weighty = 1;
    gbConstraints.weightx = 1;
    gbConstraints.gridy = 0;
    gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gbConstraints.fill = GridBagConstraints.BOTH;
    gbConstraints.anchor = GridBagConstraints.WEST;
    final JLabel classComboLabel = new JLabel();
    panel.add(classComboLabel, gbConstraints);
    // configureClassComboSelection runs before the item listener is attached, so the initial
    // selection fires no event. The checkbox's initial enabled state is therefore set explicitly
    // further down.
    myClassCombo = new JComboBox(mySuperClasses.toArray());
    configureClassComboSelection();
    myClassCombo.setRenderer(new PhpClassCellRenderer());

    final String fqn = myClass.getFQN();
    classComboLabel.setText(RefactoringBundle.message("pull.up.members.to", fqn));
    classComboLabel.setLabelFor(myClassCombo);
    // The listener refers to myAddMethodsImplementation, which is assigned later in this method.
    // That works because it only runs on later user selections.
    myClassCombo.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
          // Skipped while the member table does not exist yet; the target is then picked up when
          // the model is created.
          if (myMemberSelectionPanel != null) {
            ((PhpDependencyMemberInfoModel)myMemberInfoModel).setSuperClass(getSuperClass());
            myMemberSelectionPanel.getTable().setMemberInfos(myMemberInfos);
            myMemberSelectionPanel.getTable().fireExternalDataChange();
          }

          myAddMethodsImplementation.setEnabled(getSuperClass().isInterface());
        }
      }
    });

    gbConstraints.gridy++;
    panel.add(myClassCombo, gbConstraints);

    JPanel northPanel = new JPanel(new VerticalFlowLayout(1, 2, 1, true, true));
    myAddMethodsImplementation = new JBCheckBox(PhpBundle.message("refactoring.pull.up.implement.method"), true);
    myAddMethodsImplementation.setEnabled(getSuperClass().isInterface());
    myAddMethodsImplementation.setVisible(myContainSuperInterfaces);

    northPanel.add(panel);
    northPanel.add(myAddMethodsImplementation);
    return northPanel;
  }

  protected @NotNull DependencyMemberInfoModel<PhpClassMember, PhpMemberInfo> createMemberInfoModel() {
    final PhpDependencyMemberInfoModel model = new PhpDependencyMemberInfoModel(myClass);
    assert model != null;

    return model;
  }

  @Override
  protected @Nullable JComponent createCenterPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    myMemberSelectionPanel = new PhpMemberSelectionPanel(getMembersBorderTitle(), myMemberInfos, null);
    myMemberInfoModel = createMemberInfoModel();
    // Sends one change covering all member infos so the model evaluates the initial checked state
    // before the table is linked to it.
    myMemberInfoModel.memberInfoChanged(new MemberInfoChange<PhpClassMember, PhpMemberInfo>(myMemberInfos));
    myMemberSelectionPanel.getTable().setMemberInfoModel(myMemberInfoModel);
    myMemberSelectionPanel.getTable().addMemberInfoChangeListener(myMemberInfoModel);

    panel.add(myMemberSelectionPanel, BorderLayout.CENTER);
    return panel;
  }

  public @NotNull PhpClass getSuperClass() {
    // The handler only opens the dialog with at least one target, so the combo always has a
    // selection.
    final PhpClass selectedItem = (PhpClass)myClassCombo.getSelectedItem();
    assert selectedItem != null;

    return selectedItem;
  }

  @Override
  protected ValidationInfo doValidate() {
    final PhpClass clazz = getSuperClass();
    boolean isInterface = clazz.isInterface();

    final Collection<PhpMemberInfo> memberInfos = getSelectedMemberInfos();
    // Reports only the first offending member; later members are not checked once one fails.
    for (PhpMemberInfo memberInfo : memberInfos) {
      PhpPsiElement member = memberInfo.getMember();

      // only constants may be pulled up into an interface
      if (isInterface && member instanceof Field &&  !((Field)member).isConstant()) {
        return new ValidationInfo(PhpBundle.message("refactoring.pull.up.validation.field.into.interface"));
      }

      PhpModifier modifier = ((PhpClassMember)member).getModifier();
      PhpModifier.Access access = modifier.getAccess();
      // Private members are rejected for any target, and protected members for interfaces. For a
      // protected method into an interface, the message carries the capitalized access name and
      // suggests "public".
      if (access.isPrivate() || isInterface && access.isProtected()) {
        return new ValidationInfo(PhpBundle.message("refactoring.pull.up.private.access", StringUtil.capitalize(access.toString()), isInterface?"public":"protected"));
      }

      // An abstract member may move only into an abstract class; interface targets are judged by
      // whatever isAbstract reports for them.
      if (!clazz.isAbstract() && modifier.isAbstract()) {
        return new ValidationInfo(PhpBundle.message("refactoring.pull.up.abstract.method", clazz.getName()));
      }
    }

    // Reached only when every selected member passes the checks above.
    return super.doValidate();
  }

  protected String getMembersBorderTitle() {
    return RefactoringBundle.message("members.to.be.pulled.up");
  }

  protected String getDimensionServiceKey() {
    return myDimensionServiceKey;
  }

  @Override
  protected @Nullable String getHelpId() {
    return "refactoring.pullMembersUp";
  }
}
