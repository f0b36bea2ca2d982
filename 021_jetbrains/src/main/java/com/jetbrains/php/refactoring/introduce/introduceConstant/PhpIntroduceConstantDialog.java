/*
 * Builds the options panel of the Introduce Constant dialog, adding to the base introduce dialog a
 * titled "Constant syntax" group with mutually exclusive define and const radio buttons. The
 * constructor lays out the panel and hides that group. setData then passes the occurrence count,
 * suggested names and handler to the base, reveals the group only for a file-level scope and picks
 * its default. Only after that does it call init(), so setData has to run before the dialog is
 * used. The presenter reads the user's choice back through isDefineSyntax.
 */
package com.jetbrains.php.refactoring.introduce.introduceConstant;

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

public class PhpIntroduceConstantDialog extends PhpIntroduceBaseDialog implements PhpIntroduceConstantDisplay {
	private JPanel myCenterPanel;
	private JPanel myFileScopePanel;
	private JRadioButton myDefineRadioButton;
	private JRadioButton myConstRadioButton;

	public PhpIntroduceConstantDialog(Project project) {
		super(project);
		$$$setupUI$$$();
		// The group stays hidden unless setData reports a file scope. In every other scope neither
		// radio button is ever selected, so isDefineSyntax returns false.
		myFileScopePanel.setVisible(false);
	}

	@Override
	protected String getHelpId() {
		return PhpBundle.message("refactoring.introduce.constant.help.id");
	}

	public String getTitle() {
		return PhpBundle.message("refactoring.introduce.constant.name");
	}

	@NotNull
	@Override
	protected JPanel createCenterPanel() {
		return myCenterPanel;
	}

	@Override
	protected boolean isReplaceAllOccurrencesByDefault() {
		// Replacing every occurrence is pre-selected for constants.
		return true;
	}

	/**
	 * The syntax flags matter only when isFileScope is true; allowConstSyntax is ignored
	 * otherwise. init() comes last so that the panel state is settled before it runs.
	 */
	public void setData(int expressionOccurrences, @NotNull String[] suggestedNames, @NotNull PhpIntroduceBasePresenter.DisplayHandler handler, boolean isFileScope, boolean allowConstSyntax) {
		super.setData(expressionOccurrences, suggestedNames, handler);
		if (isFileScope) {
			myFileScopePanel.setVisible(true);
			if (allowConstSyntax) {
				myConstRadioButton.setSelected(true);
			} else {
				// When const syntax is not allowed, the const option is disabled and define is
				// selected, so the user cannot choose the const form.
				myConstRadioButton.setEnabled(false);
				myDefineRadioButton.setSelected(true);
			}
		}
		init();
	}

	public boolean isDefineSyntax() {
		// Reports define only when that button is selected, which happens only for a file scope;
		// every other case yields false.
		return myDefineRadioButton.isSelected();
	}

	private void $$$setupUI$$$() {
		myCenterPanel = new JPanel();
		// The center panel has two rows: the syntax group on top and a spacer below that takes any
		// extra vertical space.
		myCenterPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
		myFileScopePanel = new JPanel();
		myFileScopePanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
		myFileScopePanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
		myCenterPanel.add(myFileScopePanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		myFileScopePanel.setBorder(IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(null, "Constant syntax", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		myDefineRadioButton = new JRadioButton();
		myDefineRadioButton.setText("define");
		myDefineRadioButton.setMnemonic('D');
		myDefineRadioButton.setDisplayedMnemonicIndex(0);
		myFileScopePanel.add(myDefineRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		myConstRadioButton = new JRadioButton();
		myConstRadioButton.setText("const");
		myConstRadioButton.setMnemonic('C');
		myConstRadioButton.setDisplayedMnemonicIndex(0);
		myFileScopePanel.add(myConstRadioButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final Spacer spacer1 = new Spacer();
		myCenterPanel.add(spacer1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
		// Grouping the two radio buttons makes them mutually exclusive.
		final ButtonGroup buttonGroup;
		buttonGroup = new ButtonGroup();
		buttonGroup.add(myDefineRadioButton);
		buttonGroup.add(myDefineRadioButton);
		buttonGroup.add(myConstRadioButton);
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		return myCenterPanel;
	}

}
