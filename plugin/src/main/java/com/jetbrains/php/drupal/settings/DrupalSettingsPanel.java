package com.jetbrains.php.drupal.settings;

import com.intellij.facet.impl.ui.FacetErrorPanel;
import com.intellij.facet.ui.FacetEditorValidator;
import com.intellij.facet.ui.ValidationResult;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.Comparing;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.EnumComboBoxModel;
import com.intellij.ui.ListCellRendererWrapper;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.drupal.DrupalBundle;
import com.jetbrains.php.drupal.DrupalUtil;
import com.jetbrains.php.drupal.DrupalVersion;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DrupalSettingsPanel extends JPanel {
	private JPanel myMainPanel;
	private TextFieldWithBrowseButton myDrupalPathField;
	private JComboBox myVersionComboBox;
	private JPanel myErrorPanel;
	private JBCheckBox mySetupIncludePathCheckBox;
	private FacetErrorPanel myFacetErrorPanel;
	private boolean myEnabled;

	public DrupalSettingsPanel(@Nullable final Project project, boolean internalValidation) {
		super(new BorderLayout());
		setupUI();

		add(myMainPanel);

		myVersionComboBox.setModel(new EnumComboBoxModel<DrupalVersion>(DrupalVersion.class));
		myVersionComboBox.setRenderer(new ListCellRendererWrapper<Object>() {
			@Override
			public void customize(JList list, Object value, int index, boolean selected, boolean hasFocus) {
				String text = "";
				if (value instanceof DrupalVersion) {
					int version = ((DrupalVersion)value).getNumber();
					text = String.valueOf(version);
				}

				setText(text);
			}
		});
		FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor();
		myDrupalPathField.addBrowseFolderListener(DrupalBundle.message("drupal.select.drupal.directory"), DrupalBundle.message("drupal.select.drupal.root.directory"),
				project, descriptor, TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT, false);

		myEnabled = isEnabled();
		if (internalValidation) {
			initErrorValidation();
		}
	}

	private void initErrorValidation() {
		myFacetErrorPanel = new FacetErrorPanel();
		myErrorPanel.add(myFacetErrorPanel.getComponent(), BorderLayout.CENTER);
		myErrorPanel.setMinimumSize(new Dimension(-1, 40));

		myFacetErrorPanel.getValidatorsManager().registerValidator(new FacetEditorValidator() {
			@NotNull
			@Override
			public ValidationResult check() {
				String message = getValidationMessage();
				if (message != null) {
					return new ValidationResult(message);
				}
				return ValidationResult.OK;
			}
		}, myDrupalPathField.getTextField(), myVersionComboBox);
		myFacetErrorPanel.getValidatorsManager().validate();
	}

	@Nullable
	public String getValidationMessage() {
		if (!myEnabled) {
			return null;
		}

		Object versionObj = myVersionComboBox.getSelectedItem();
		if (!(versionObj instanceof DrupalVersion)) {
			return DrupalBundle.message("drupal.please.choose.drupal.version");
		}
		DrupalVersion version = (DrupalVersion) versionObj;

		String errorMessage = DrupalUtil.validateDrupalFolder(myDrupalPathField.getText(), version);
		if (errorMessage != null) {
			return errorMessage;
		}

		return null;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		myEnabled = enabled;
		if (myFacetErrorPanel != null) {
			myFacetErrorPanel.getValidatorsManager().validate();
		}
	}

	public boolean isModified(DrupalDataService dataService) {
		if (!Comparing.strEqual(myDrupalPathField.getText(), dataService.getDrupalPath())) {
			return true;
		}

		DrupalVersion oldVersion = dataService.getVersion();
		DrupalVersion newVersion = (DrupalVersion) myVersionComboBox.getSelectedItem();
		if (oldVersion == null && newVersion == null) {
			return dataService.isUpdateIncludePath() != mySetupIncludePathCheckBox.isSelected();
		}
		if (oldVersion != newVersion) {
			return true;
		}

		if (dataService.isUpdateIncludePath() != mySetupIncludePathCheckBox.isSelected()) {
			return true;
		}

		return false;
	}

	public void apply(DrupalDataService.State state) {
		state.setDrupalPath(myDrupalPathField.getText());
		DrupalVersion version = ((DrupalVersion) myVersionComboBox.getSelectedItem());
		state.setVersion(version == null ? 0 : version.getNumber());
		state.setUpdateIncludePath(mySetupIncludePathCheckBox.isSelected());
	}

	public void reset(DrupalDataService dataService) {
		myDrupalPathField.setText(dataService.getDrupalPath());
		myVersionComboBox.setSelectedItem(dataService.getVersion());
		mySetupIncludePathCheckBox.setSelected(dataService.isUpdateIncludePath());
	}

	public void addComponentChangesListener(final Runnable listener) {
		myDrupalPathField.getTextField().getDocument().addDocumentListener(new DocumentAdapter() {
			@Override
			protected void textChanged(DocumentEvent e) {
				listener.run();
			}
		});
		myVersionComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				listener.run();
			}
		});
	}

	/**
	 * Method generated by IntelliJ IDEA GUI Designer
	 * >>> IMPORTANT!! <<<
	 * DO NOT edit this method OR call it in your code!
	 *
	 * @noinspection ALL
	 */
	private void setupUI() {
		myMainPanel = new JPanel();
		myMainPanel.setLayout(new GridLayoutManager(5, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
		myDrupalPathField = new TextFieldWithBrowseButton();
		myMainPanel.add(myDrupalPathField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final Spacer spacer1 = new Spacer();
		myMainPanel.add(spacer1, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
		final JBLabel jBLabel1 = new JBLabel();
		jBLabel1.setText("Drupal installation path:");
		jBLabel1.setDisplayedMnemonic('D');
		jBLabel1.setDisplayedMnemonicIndex(0);
		myMainPanel.add(jBLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		myVersionComboBox = new ComboBox();
		myMainPanel.add(myVersionComboBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(50, -1), null, null));
		final JBLabel jBLabel2 = new JBLabel();
		jBLabel2.setText("Version:");
		jBLabel2.setDisplayedMnemonic('V');
		jBLabel2.setDisplayedMnemonicIndex(0);
		myMainPanel.add(jBLabel2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		myErrorPanel = new JPanel();
		myErrorPanel.setLayout(new BorderLayout(0, 0));
		myMainPanel.add(myErrorPanel, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		mySetupIncludePathCheckBox = new JBCheckBox();
		mySetupIncludePathCheckBox.setText("Set up PHP | Include paths");
		mySetupIncludePathCheckBox.setMnemonic('I');
		mySetupIncludePathCheckBox.setDisplayedMnemonicIndex(13);
		mySetupIncludePathCheckBox.setSelected(true);
		myMainPanel.add(mySetupIncludePathCheckBox, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1));
		jBLabel1.setLabelFor(myDrupalPathField);
		jBLabel2.setLabelFor(myVersionComboBox);
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent getRootComponent() {
		return myMainPanel;
	}
}
