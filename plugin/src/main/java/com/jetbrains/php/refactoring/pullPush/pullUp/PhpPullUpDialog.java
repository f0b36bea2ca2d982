/*
 * Dialog for pulling members up: the user picks a target from the origin's superclasses and
 * interfaces in a combo box, ticks members in a table, and on OK a PhpPullUpProcessor gets the
 * target, the selection and the implementation flag. The constructor sorts the supers, loads the
 * origin's member infos from the storage and calls init, which builds the combo and checkbox panel
 * and the member table with its dependency model. The model's constructor reads getSuperClass(),
 * so the combo must exist before createCenterPanel runs. A new combo selection retargets the model
 * and refreshes the table, and doValidate checks the selection against the chosen target on every
 * edit.
 */
package com.jetbrains.php.refactoring.pullPush.pullUp;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.classMembers.AbstractUsesDependencyMemberInfoModel;
import com.intellij.refactoring.classMembers.DependencyMemberInfoModel;
import com.intellij.refactoring.classMembers.MemberInfoChange;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.intellij.ui.components.JBCheckBox;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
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

public class PhpPullUpDialog extends RefactoringDialog {
    /**
     * The suffix "0" is used when any super is an interface, which makes the checkbox visible, and
     * "1" otherwise, so the two layouts keep their sizes apart.
     */
    private static final String DIMENSION_SERVICE_KEY_BASE = "#com.jetbrains.php.refactoring.pullPush.pullUp.PhpPullUpDialog#";
    private JComboBox myClassCombo;
    private JBCheckBox myAddMethodsImplementation;

    @NotNull
    private final Collection<PhpClass> mySuperClasses;
    private final PhpMemberInfoStorage myStorage;
    protected List<PhpMemberInfo> myMemberInfos;
    protected DependencyMemberInfoModel<PhpPsiElement, PhpMemberInfo> myMemberInfoModel;
    @Nullable
    protected PhpMemberSelectionPanel myMemberSelectionPanel;
    protected PhpClass myClass;

    private final String myDimensionServiceKey;
    private final boolean myContainSuperInterfaces;

    public PhpPullUpDialog(@NotNull final Project project, final PhpClass originClass, @NotNull final Collection<PhpClass> superClasses, PhpMemberInfoStorage storage) {
        super(project, true);
        myClass = originClass;
        myStorage = storage;
        // Sorting is by fully qualified name, so two classes with the same name fall into one
        // entry and only the first one added stays.
        mySuperClasses = new TreeSet<PhpClass>(new Comparator<PhpClass>() {
            @Override
            public int compare(@NotNull PhpClass o1, @NotNull PhpClass o2) {
                String name1 = o1.getFQN();
                String name2 = o2.getFQN();
                return name1.compareTo(name2);
            }
        });
        mySuperClasses.addAll(superClasses);
        myMemberInfos = myStorage.getClassMemberInfos(originClass);
        myContainSuperInterfaces = containInterfaces(superClasses);

        myDimensionServiceKey = DIMENSION_SERVICE_KEY_BASE + (myContainSuperInterfaces ? "0" : "1");
        setTitle(RefactoringBundle.message("pull.members.up.title"));
        init();
    }

    private static boolean containInterfaces(@NotNull Collection<PhpClass> superClasses) {
        for (PhpClass superClass : superClasses) {
            if (superClass.isInterface()) {
                return true;
            }
        }
        return false;
    }

    protected void doAction() {
        final PhpClass targetClass = getSuperClass();
        final PhpPullUpProcessor processor = new PhpPullUpProcessor(getProject(), myClass, targetClass, addMethodImplementation(targetClass), getSelectedMemberInfos());
        invokeRefactoring(processor);
    }

    /**
     * The checkbox counts only for an interface target; for a class target false is passed even if
     * it is ticked.
     */
    private boolean addMethodImplementation(@NotNull PhpClass targetClass) {
        return targetClass.isInterface() && myAddMethodsImplementation.isSelected();
    }

    /**
     * The first class in name order that is not an interface is selected; if every super is an
     * interface, the combo keeps its default first item. The loop variable hides the field
     * myClass, so the origin class is not touched here.
     */
    protected void configureClassComboSelection() {
        for (PhpClass myClass : mySuperClasses) {
            if (!myClass.isInterface()) {
                myClassCombo.setSelectedItem(myClass);
                break;
            }
        }
    }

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

        // The combo lists the supers in the same fully-qualified-name order as the sorted set.
        myClassCombo = new JComboBox(mySuperClasses.toArray());
        configureClassComboSelection();
        myClassCombo.setRenderer(new PhpClassCellRenderer());
        String fqn = myClass.getFQN();
        classComboLabel.setText(RefactoringBundle.message("pull.up.members.to", fqn));
        classComboLabel.setLabelFor(myClassCombo);
        // Registered after the initial selection, so the selection made just above does not fire
        // it.
        myClassCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(@NotNull ItemEvent e) {
                // A change fires DESELECTED for the old item and SELECTED for the new one; only
                // SELECTED acts here.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    // The table may not exist yet; once it does, the model is retargeted and the
                    // infos are set again so that problem marks are recomputed for the new target.
                    if (myMemberSelectionPanel != null) {
                        ((MyMemberInfoModel) myMemberInfoModel).setSuperClass(getSuperClass());
                        myMemberSelectionPanel.getTable().setMemberInfos(myMemberInfos);
                        myMemberSelectionPanel.getTable().fireExternalDataChange();
                    }
                    // The implementation option applies only to an interface target.
                    myAddMethodsImplementation.setEnabled(getSuperClass().isInterface());
                }
            }
        });
        gbConstraints.gridy++;

        panel.add(myClassCombo, gbConstraints);


        JPanel northPanel = new JPanel(new VerticalFlowLayout(VerticalFlowLayout.MIDDLE, 2, 1, true, true));

        // Ticked by default. It is visible only if some super is an interface and enabled only
        // while an interface is selected.
        myAddMethodsImplementation = new JBCheckBox(PhpBundle.message("refactoring.pull.up.implement.method"), true);
        myAddMethodsImplementation.setEnabled(getSuperClass().isInterface());
        myAddMethodsImplementation.setVisible(myContainSuperInterfaces);

        northPanel.add(panel);
        northPanel.add(myAddMethodsImplementation);

        return northPanel;
    }

    @NotNull
    public Collection<PhpMemberInfo> getSelectedMemberInfos() {
        // With MyMemberInfoModel every member counts as enabled, so in effect this returns the
        // checked members in table order.
        ArrayList<PhpMemberInfo> list = new ArrayList<PhpMemberInfo>(myMemberInfos.size());
        for (PhpMemberInfo info : myMemberInfos) {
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

    @Nullable
    protected JComponent createCenterPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        myMemberSelectionPanel = new PhpMemberSelectionPanel(getMembersBorderTitle(), myMemberInfos, null);
        myMemberInfoModel = createMemberInfoModel();
        // Every member info is passed to the model once, so that it works out dependencies for the
        // initial checked state before the table shows them.
        myMemberInfoModel.memberInfoChanged(new MemberInfoChange<PhpPsiElement, PhpMemberInfo>(myMemberInfos));
        myMemberSelectionPanel.getTable().setMemberInfoModel(myMemberInfoModel);
        // The model listens to the table, so later ticks update its dependency state.
        myMemberSelectionPanel.getTable().addMemberInfoChangeListener(myMemberInfoModel);
        panel.add(myMemberSelectionPanel, BorderLayout.CENTER);
        return panel;
    }

    @NotNull
    public PhpClass getSuperClass() {
        // The cast relies on the combo holding only PhpClass items, as set up in createNorthPanel.
        return (PhpClass) myClassCombo.getSelectedItem();
    }

    /**
     * Returning false makes validation run as the user edits instead of waiting for OK.
     */
    protected boolean postponeValidation() {
        return false;
    }


    protected ValidationInfo doValidate() {
        PhpClass superClass = getSuperClass();
        boolean isSuperClassInterface = superClass.isInterface();
        Collection<PhpMemberInfo> memberInfos = getSelectedMemberInfos();

        // Validation stops at the first member that breaks a rule, so only one message is shown at
        // a time.
        for (PhpMemberInfo memberInfo : memberInfos) {
            PhpPsiElement member = memberInfo.getMember();
            assert member instanceof PhpClassMember;

            // PHP interfaces can hold constants but not properties, so a property into an
            // interface is rejected.
            if (isSuperClassInterface && member instanceof Field && !((Field)member).isConstant()) {
                return new ValidationInfo(PhpBundle.message("refactoring.pull.up.validation.field.into.interface"));
            }

            PhpModifier modifier = ((PhpClassMember)member).getModifier();
            PhpModifier.Access access = modifier.getAccess();
            // For example, a protected method going into an interface gives "Protected" and
            // "public", while a private member going into a class gives "Private" and "protected".
            if (access.isPrivate() || (isSuperClassInterface && access.isProtected())) {
                String superClassAccess = isSuperClassInterface ? "public" : "protected";
                return new ValidationInfo(PhpBundle.message("refactoring.pull.up.private.access", StringUtil.capitalize(access.toString()), superClassAccess));
            }

            // An abstract member needs an abstract target class.
            if (!superClass.isAbstract() && modifier.isAbstract()) {
                return new ValidationInfo(PhpBundle.message("refactoring.pull.up.abstract.method", superClass.getName()));
            }
        }

        return super.doValidate();
    }

    protected String getMembersBorderTitle() {
        return RefactoringBundle.message("members.to.be.pulled.up");
    }

    protected String getDimensionServiceKey() {
        return myDimensionServiceKey;
    }

    /**
     * Dependency model that lets every member be selected and never offers the abstract option.
     * Its base is built with the origin class and the superclass selected at construction time,
     * and the combo listener later swaps that superclass through setSuperClass.
     */
    private class MyMemberInfoModel extends AbstractUsesDependencyMemberInfoModel<PhpPsiElement, PhpClass, PhpMemberInfo> {
        public MyMemberInfoModel(PhpClass clazz) {
            super(clazz, getSuperClass(), false);
        }

        @Override
        public boolean isMemberEnabled(PhpMemberInfo member) {
            return true;
        }

        @Override
        public boolean isAbstractEnabled(PhpMemberInfo member) {
            return false;
        }

        @Override
        public int checkForProblems(@NotNull PhpMemberInfo member) {
            // A checked member is always OK; only unchecked members go through the base dependency
            // check.
            return member.isChecked() ? OK : super.checkForProblems(member);
        }

        @Override
        protected int doCheck(@NotNull final PhpMemberInfo memberInfo, final int problem) {
            // Only ERROR is softened; OK and WARNING pass through unchanged, and so does ERROR for
            // a non-static member.
            if (problem == ERROR && memberInfo.isStatic()) {
                // do not respect non-static dependencies in static context
                return WARNING;
            }
            return problem;
        }
    }
}
