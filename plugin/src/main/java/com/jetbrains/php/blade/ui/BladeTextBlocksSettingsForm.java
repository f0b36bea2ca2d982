/*
 * Edits six delimiter strings, a start tag and an end tag for each of raw, content and escaped
 * text blocks, and checks them on every edit, showing the first problem found in a warning label
 * below the fields. One document listener shared by all six fields calls validateAndInform, which
 * walks a fixed order of checks and stops at the first message. Each field carries its display
 * name as a Swing client property, set once in the constructor and read back when a message is
 * built. isModified, apply and reset compare, copy out and copy in the same six values against a
 * BladeInjectionMappingService.BladeState, treating null and empty text alike when comparing.
 */
package com.jetbrains.php.blade.ui;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.blade.BladeBundle;
import com.jetbrains.php.blade.injection.BladeInjectionMappingService;
import com.jetbrains.php.blade.lexer.BladeCustomizedLexer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BladeTextBlocksSettingsForm
{
	/**
	 * Client property key under which each field stores its display name for validation messages.
	 */
	@NonNls
	private static final String TEXT_FIELD_NAME_KEY = "BladeTextFieldSettingsNameKey";
	private JTextField myRawStartField;
	private JTextField myRawEndField;
	private JTextField myContentStartField;
	private JTextField myContentEndField;
	private JTextField myEscapedStartField;
	private JTextField myEscapedEndField;
	private JBLabel myErrorLabel;
	private JPanel myMainPanel;

	public BladeTextBlocksSettingsForm()
	{
		// Builds all fields and the label, which must exist before the listeners and names below
		// are attached.
		setupUI();

		// One listener instance is shared by all six fields, so any edit revalidates the whole
		// form rather than just the changed field.
		final DocumentAdapter validationListener = new DocumentAdapter()
		{
			@Override
			protected void textChanged(@NotNull DocumentEvent e)
			{
				validateAndInform();
			}
		};
		myRawStartField.getDocument().addDocumentListener(validationListener);
		myRawEndField.getDocument().addDocumentListener(validationListener);
		myContentStartField.getDocument().addDocumentListener(validationListener);
		myContentEndField.getDocument().addDocumentListener(validationListener);
		myEscapedStartField.getDocument().addDocumentListener(validationListener);
		myEscapedEndField.getDocument().addDocumentListener(validationListener);

		putPresentableName(myRawStartField, BladeBundle.message("blade.raw.start.tag"));
		putPresentableName(myRawEndField, BladeBundle.message("blade.raw.end.tag"));
		putPresentableName(myContentStartField, BladeBundle.message("blade.content.start.tag"));
		putPresentableName(myContentEndField, BladeBundle.message("blade.content.end.tag"));
		putPresentableName(myEscapedStartField, BladeBundle.message("blade.escaped.start.tag"));
		putPresentableName(myEscapedEndField, BladeBundle.message("blade.escaped.end.tag"));
		// The label starts with no text, and validateAndInform decides whether it is shown.
		myErrorLabel.setIcon(UIUtil.getBalloonWarningIcon());
	}

	private static void putPresentableName(JTextField field, @Nls String name)
	{
		field.putClientProperty(TEXT_FIELD_NAME_KEY, name);
	}

	/**
	 * Returns the name stored by putPresentableName, and a field never given one yields null,
	 * which is then passed into the message.
	 */
	private static String getPresentableName(JTextField field)
	{
		//noinspection ConstantConditions
		return (String) field.getClientProperty(TEXT_FIELD_NAME_KEY);
	}

	/**
	 * Hides the label when every check passes and otherwise shows it with the first failing
	 * message, so only one problem is visible at a time.
	 */
	final void validateAndInform()
	{
		String message = getValidationMessage();
		if (message == null)
		{
			myErrorLabel.setVisible(false);
		}
		else
		{
			myErrorLabel.setVisible(true);
			myErrorLabel.setText(message);
		}
	}

	/**
	 * Checks run in a fixed order: first each of the six fields against the lexer's delimiter rule
	 * (raw, content and escaped, start before end), then the three start tags pairwise for
	 * equality. End tags are never compared with each other. For example, raw start and content
	 * start set to the same text that passes the delimiter rule produce the equality message
	 * naming those two fields, unless an earlier field already failed.
	 */
	@Nullable
	private String getValidationMessage()
	{
		String message;
		if ((message = getValidationMessage(myRawStartField)) != null)
		{
			return message;
		}
		if ((message = getValidationMessage(myRawEndField)) != null)
		{
			return message;
		}
		if ((message = getValidationMessage(myContentStartField)) != null)
		{
			return message;
		}
		if ((message = getValidationMessage(myContentEndField)) != null)
		{
			return message;
		}
		if ((message = getValidationMessage(myEscapedStartField)) != null)
		{
			return message;
		}
		if ((message = getValidationMessage(myEscapedEndField)) != null)
		{
			return message;
		}
		if ((message = checkEquality(myRawStartField, myContentStartField)) != null)
		{
			return message;
		}
		if ((message = checkEquality(myContentStartField, myEscapedStartField)) != null)
		{
			return message;
		}
		if ((message = checkEquality(myRawStartField, myEscapedStartField)) != null)
		{
			return message;
		}
		return null;
	}

	/**
	 * Delegates the rule to BladeCustomizedLexer.isDelimiterReasonable and only adds the field's
	 * display name to the message.
	 */
	@Nullable
	private static String getValidationMessage(JTextField field)
	{
		if (!BladeCustomizedLexer.isDelimiterReasonable(field.getText()))
		{
			String name = getPresentableName(field);
			return BladeBundle.message("blade.text.block.settings.unnamed.validation.0", name);
		}
		return null;
	}

	/**
	 * Uses an exact, case-sensitive comparison, and null text on the first field counts as no
	 * conflict. The message names both fields in argument order.
	 */
	@Nullable
	private static String checkEquality(JTextField field, JTextField otherField)
	{
		String text = field.getText();
		String otherText = otherField.getText();
		if (text != null && text.equals(otherText))
		{
			return BladeBundle.message("settings.blocks.please.check.settings.0.and.1.are.equal", getPresentableName(field), getPresentableName(otherField));
		}
		return null;
	}

	public Component createComponent()
	{
		return myMainPanel;
	}

	public boolean isModified(final BladeInjectionMappingService.BladeState state)
	{
		return determineIsModified(state);
	}

	/**
	 * Compares the six fields with the state one by one and returns true at the first difference.
	 */
	private boolean determineIsModified(BladeInjectionMappingService.BladeState state)
	{
		if (!equalIgnoringNullity(myRawStartField.getText(), state.getRawTextBlockStart()))
		{
			return true;
		}
		if (!equalIgnoringNullity(myRawEndField.getText(), state.getRawTextBlockEnd()))
		{
			return true;
		}
		if (!equalIgnoringNullity(myContentStartField.getText(), state.getTextBlockStart()))
		{
			return true;
		}
		if (!equalIgnoringNullity(myContentEndField.getText(), state.getTextBlockEnd()))
		{
			return true;
		}
		if (!equalIgnoringNullity(myEscapedStartField.getText(), state.getEscapedTextBlockStart()))
		{
			return true;
		}
		if (!equalIgnoringNullity(myEscapedEndField.getText(), state.getEscapedTextBlockEnd()))
		{
			return true;
		}
		return false;
	}

	/**
	 * Treats null and the empty string as the same value and otherwise uses plain equals. For
	 * example, (null, "") and ("", null) are equal, (null, null) is equal, and ("{{", null) is
	 * not.
	 */
	private static boolean equalIgnoringNullity(@Nullable String s1, @Nullable String s2)
	{
		if (s1 == null)
		{
			return s2 == null || s2.isEmpty();
		}
		if (s2 == null)
		{
			return s1.isEmpty();
		}
		return s1.equals(s2);
	}

	/**
	 * Writes every field into the given state with null text turned into an empty string, so the
	 * state receives no null from this form. Validation is not consulted here, so a delimiter that
	 * failed the checks is stored as typed.
	 */
	public void apply(BladeInjectionMappingService.BladeState state)
	{
		state.setTextBlockStart(getText(myContentStartField));
		state.setTextBlockEnd(getText(myContentEndField));
		state.setRawTextBlockStart(getText(myRawStartField));
		state.setRawTextBlockEnd(getText(myRawEndField));
		state.setEscapedTextBlockStart(getText(myEscapedStartField));
		state.setEscapedTextBlockEnd(getText(myEscapedEndField));
	}

	@NotNull
	private static String getText(JTextField field)
	{
		final String text = field.getText();
		return StringUtil.notNullize(text);
	}

	/**
	 * Copies the six state values into the fields, and each setText can fire the shared listener.
	 * The explicit call at the end keeps the label in step even when no document event occurs,
	 * such as setting an empty field to empty.
	 */
	public void reset(final BladeInjectionMappingService.BladeState state)
	{
		myContentStartField.setText(state.getTextBlockStart());
		myContentEndField.setText(state.getTextBlockEnd());
		myRawStartField.setText(state.getRawTextBlockStart());
		myRawEndField.setText(state.getRawTextBlockEnd());
		myEscapedStartField.setText(state.getEscapedTextBlockStart());
		myEscapedEndField.setText(state.getEscapedTextBlockEnd());
		validateAndInform();
	}

    /** @noinspection ALL */
    private void setupUI() {
        this.myMainPanel = new JPanel();
        // The grid has 5 rows and 7 columns: rows 0 to 2 hold the raw, content and escaped tags,
        // row 3 is a spacer, and row 4 is the error label spanning all columns. Within a row,
        // column 0 is the caption, columns 2 and 4 are the Start and End labels, columns 3 and 5
        // are the text fields, and columns 1 and 6 are spacers.
        this.myMainPanel.setLayout(new GridLayoutManager(5, 7, new Insets(0, 0, 0, 0), -1, -1, false, false));
        this.myMainPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndentWithoutInsets");
        this.myMainPanel.setBorder(IdeBorderFactory.PlainSmallWithIndentWithoutInsets.createTitledBorder((Border) null, ResourceBundle.getBundle("messages/BladeBundle").getString("settings.panel.text.blocks"), 0, 0, (Font) null, (Color) null));
        final Spacer spacer1 = new Spacer();
        this.myMainPanel.add(spacer1, new GridConstraints(3, 0, 1, 7, 0, 2, 1, 6, null, null, null, 0, false));
        final JLabel label1 = new JBLabel();
        // Captions here are literal strings, while the panel title and validation messages come
        // from the bundle.
        label1.setText("Raw tags");
        this.myMainPanel.add(label1, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 3, null, null, null, 0, false));
        this.myRawStartField = new JTextField();
        this.myMainPanel.add(this.myRawStartField, new GridConstraints(0, 3, 1, 1, 8, 0, 6, 0, null, new Dimension(150, -1), null, 0, false));
        final JLabel label2 = new JBLabel();
        label2.setText("Start:");
        this.myMainPanel.add(label2, new GridConstraints(0, 2, 1, 1, 0, 0, 0, 0, null, null, null, 0, false));
        this.myRawEndField = new JTextField();
        this.myMainPanel.add(this.myRawEndField, new GridConstraints(0, 5, 1, 1, 8, 0, 6, 0, null, new Dimension(150, -1), null, 0, false));
        final JLabel label3 = new JBLabel();
        label3.setText("End:");
        this.myMainPanel.add(label3, new GridConstraints(0, 4, 1, 1, 0, 0, 0, 0, null, null, null, 0, false));
        final JLabel label4 = new JBLabel();
        label4.setText("Content tags");
        this.myMainPanel.add(label4, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 3, null, null, null, 0, false));
        this.myContentStartField = new JTextField();
        this.myMainPanel.add(this.myContentStartField, new GridConstraints(1, 3, 1, 1, 8, 0, 6, 0, null, new Dimension(150, -1), null, 0, false));
        this.myContentEndField = new JTextField();
        this.myMainPanel.add(this.myContentEndField, new GridConstraints(1, 5, 1, 1, 8, 0, 6, 0, null, new Dimension(150, -1), null, 0, false));
        final JLabel label5 = new JBLabel();
        label5.setText("Start:");
        this.myMainPanel.add(label5, new GridConstraints(1, 2, 1, 1, 0, 0, 0, 0, null, null, null, 0, false));
        final JLabel label6 = new JBLabel();
        label6.setText("End:");
        this.myMainPanel.add(label6, new GridConstraints(1, 4, 1, 1, 0, 0, 0, 0, null, null, null, 0, false));
        final JLabel label7 = new JBLabel();
        label7.setText("Escaped tags");
        this.myMainPanel.add(label7, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 3, null, null, null, 0, false));
        this.myEscapedStartField = new JTextField();
        this.myMainPanel.add(this.myEscapedStartField, new GridConstraints(2, 3, 1, 1, 8, 0, 6, 0, null, new Dimension(150, -1), null, 0, false));
        this.myEscapedEndField = new JTextField();
        this.myMainPanel.add(this.myEscapedEndField, new GridConstraints(2, 5, 1, 1, 8, 0, 6, 0, null, new Dimension(150, -1), null, 0, false));
        final JLabel label8 = new JBLabel();
        label8.setText("Start:");
        this.myMainPanel.add(label8, new GridConstraints(2, 2, 1, 1, 0, 0, 0, 0, null, null, null, 0, false));
        final JLabel label9 = new JBLabel();
        label9.setText("End:");
        this.myMainPanel.add(label9, new GridConstraints(2, 4, 1, 1, 0, 0, 0, 0, null, null, null, 0, false));
        final Spacer spacer2 = new Spacer();
        this.myMainPanel.add(spacer2, new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null, 0, false));
        final Spacer spacer3 = new Spacer();
        this.myMainPanel.add(spacer3, new GridConstraints(0, 6, 1, 1, 0, 1, 6, 1, null, null, null, 0, false));
        // Sits in row 4 across all seven columns, below the fields it reports on.
        final JBLabel errorLabel = new JBLabel();
        this.myErrorLabel = errorLabel;
        errorLabel.setText("");
        this.myMainPanel.add(errorLabel, new GridConstraints(4, 0, 1, 7, 8, 0, 0, 0, null, null, null, 0, false));
    }

    /** @noinspection ALL */
    public JComponent getRootComponent() {
        // Returns the same panel as createComponent.
        return myMainPanel;
    }
}
