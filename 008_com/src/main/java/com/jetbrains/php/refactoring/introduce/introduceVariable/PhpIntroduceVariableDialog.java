/*
 * Builds the Swing dialog for introducing a PHP variable on top of the shared introduce dialog,
 * adding an optional panel with two exclusive radio buttons. The constructor lays out the
 * components and hides that panel, then setData fills the shared fields, reveals the panel with
 * embedding preselected when asked, and calls init last. The caller reads the user's choice back
 * through isEmbedVariable.
 */
package com.jetbrains.php.refactoring.introduce.introduceVariable;

import com.intellij.openapi.project.Project;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseDialog;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBasePresenter;

import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

import org.jetbrains.annotations.NotNull;

public class PhpIntroduceVariableDialog extends PhpIntroduceBaseDialog implements PhpIntroduceVariableDisplay{
    /**
     * Its selection state is the whole answer of isEmbedVariable, so it must stay in the same
     * button group as the concatenation button.
     */
    private JRadioButton myEmbedingRadioButton;
    private JRadioButton myConcatenationRadioButton;
    private JPanel myIntroduceMethodPanel;
    private JPanel myCenterPanel;

    public PhpIntroduceVariableDialog(Project project) {
        super(project);
        $$$setupUI$$$();
        // The panel is hidden by default and only setData can reveal it, so callers that never
        // allow it see just the shared fields.
        myIntroduceMethodPanel.setVisible(false);
        myIntroduceMethodPanel.setFocusable(false);
    }

    @Override
    protected String getHelpId() {
        return PhpBundle.message("refactoring.introduce.variable.help.id");
    }

    @Override
    public String getTitle() {
        return PhpBundle.message("refactoring.introduce.variable.name");
    }

    @Override
    public void setData(int expressionOccurrences, @NotNull final String[] suggestedNames, @NotNull PhpIntroduceBasePresenter.DisplayHandler handler, boolean allowIntroduceMethodPanel) {
        setData(expressionOccurrences, suggestedNames, handler);
        if (allowIntroduceMethodPanel){
            myEmbedingRadioButton.setSelected(true);
            myIntroduceMethodPanel.setVisible(true);
        }
        init();
    }

    @Override
    protected JPanel createCenterPanel() {
        return myCenterPanel;
    }

    @Override
    protected boolean isReplaceAllOccurrencesByDefault() {
        // Leaves the "replace all occurrences" choice off initially, so only the selected
        // occurrence is replaced unless the user opts in.
        return false;
    }

    @Override
    public boolean isEmbedVariable() {
        return myEmbedingRadioButton.isSelected();
    }

    /**
     * Lays out a two-row center panel: the radio-button panel sits in row 0, filling both
     * directions, and a spacer in row 1 takes up the extra height.
     */
    private void $$$setupUI$$$() {
        final JPanel centerPanel = new JPanel();
        myCenterPanel = centerPanel;
        centerPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JPanel methodPanel = new JPanel();
        myIntroduceMethodPanel = methodPanel;
        methodPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        methodPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
        centerPanel.add(methodPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 7, 7, null, null, null));
        methodPanel.setBorder(IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(null, "Introduce Method", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JRadioButton embedingButton = new JRadioButton();
        myEmbedingRadioButton = embedingButton;
        embedingButton.setText("Embeding");
        embedingButton.setMnemonic('E');
        embedingButton.setDisplayedMnemonicIndex(0);
        methodPanel.add(embedingButton, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        final JRadioButton concatenationButton = new JRadioButton();
        myConcatenationRadioButton = concatenationButton;
        concatenationButton.setSelected(false);
        concatenationButton.setText("Concatenation");
        concatenationButton.setMnemonic('C');
        concatenationButton.setDisplayedMnemonicIndex(0);
        methodPanel.add(concatenationButton, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        centerPanel.add(new Spacer(), new GridConstraints(1, 0, 1, 1, 0, 2, 1, 6, null, null, null));
        // The group keeps the two buttons mutually exclusive: selecting concatenation clears
        // embedding, which makes isEmbedVariable return false.
        final ButtonGroup group = new ButtonGroup();
        group.add(concatenationButton);
        group.add(concatenationButton);
        group.add(embedingButton);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return myCenterPanel;
    }
}
