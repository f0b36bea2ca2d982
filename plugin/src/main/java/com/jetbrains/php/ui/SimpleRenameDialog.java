/*
 * Base dialog that holds one name text field whose edits schedule validation in the base class.
 * The constructor builds the field, its document listener and the title before calling init(),
 * which sets the title and attaches the listener; dispose() detaches the listener again before the
 * base disposal. getName() returns the field's trimmed text.
 */
package com.jetbrains.php.ui;

import com.intellij.openapi.project.Project;
import com.intellij.ui.DocumentAdapter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract public class SimpleRenameDialog extends DialogWrapperWithValidation {
    protected final JTextField myNameField;
    protected final DocumentListener myNameFieldListener;
    protected final String myTitle;

    /**
     * Field, listener and title must all be assigned before init() runs, because the overriding
     * init() reads myTitle and myNameFieldListener; a null initialName gives an empty field.
     */
    protected SimpleRenameDialog(@NotNull Project project, @NotNull String title, @Nullable String initialName) {
        super(project);
        this.myNameField = new JTextField(initialName);
        this.myNameFieldListener = new DocumentAdapter() {
            protected void textChanged(DocumentEvent e) {
                SimpleRenameDialog.this.scheduleValidation();
            }
        };
        this.myTitle = title;
        this.init();
    }

    protected void init() {
        super.init();
        this.setTitle(this.myTitle);
        this.myNameField.getDocument().addDocumentListener(this.myNameFieldListener);
    }

    /**
     * Detaches the listener from the field's document before base disposal, pairing with the
     * attach in init().
     */
    protected void dispose() {
        this.myNameField.getDocument().removeDocumentListener(this.myNameFieldListener);
        super.dispose();
    }

    /**
     * Lays out only the name field, stretched by weightx 1 with 4-pixel insets on every side; the
     * first weightx of 0 is overwritten before use.
     */
    protected JComponent createNorthPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbConstraints = new GridBagConstraints();
        gbConstraints.insets = new Insets(4, 4, 4, 4);
        gbConstraints.anchor = GridBagConstraints.WEST;
        gbConstraints.fill = GridBagConstraints.BOTH;
        gbConstraints.gridwidth = 1;
        gbConstraints.gridheight = 1;
        gbConstraints.weightx = 0.0D;
        gbConstraints.weighty = 0.0D;
        gbConstraints.weightx = 1.0D;
        gbConstraints.gridx = 1;
        gbConstraints.gridy = 1;
        panel.add(this.myNameField, gbConstraints);
        return panel;
    }

    /**
     * Returning null leaves the center empty, so the north panel with the name field is the
     * dialog's whole content.
     */
    protected JComponent createCenterPanel() {
        return null;
    }

    public JComponent getPreferredFocusedComponent() {
        return this.myNameField;
    }

    protected int getValidationDelay() {
        return 100;
    }

    @NotNull
    public String getName() {
        // Surrounding whitespace is dropped, so "  foo " yields "foo" and an all-blank field
        // yields an empty string.
        String name = this.myNameField.getText().trim();
        if (name == null) {
            throw new IllegalStateException("@NotNull method com/jetbrains/php/ui/SimpleRenameDialog.getName must not return null");
        } else {
            return name;
        }
    }
}
