/*
 * Assembles a two-tab settings panel, with the text-block delimiter form on one tab and the
 * directives form on the other, and forwards modification checks, apply and reset to both against
 * the state of BladeInjectionMappingService. The tab containers exist only after $$$setupUI$$$ has
 * run, so the constructor builds them before adding each sub-form's component to the center of its
 * container. On each call, both sub-forms read from or write into one shared BladeState object.
 */
package com.jetbrains.php.blade.ui;

import com.intellij.ui.components.JBTabbedPane;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.jetbrains.php.blade.injection.BladeInjectionMappingService;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class BladeSettingsForm
{
	private BladeTextBlocksSettingsForm myTextForm;
	private BladeDirectivesSettingsForm myDirectivesForm;
	private JPanel myMainPanel;
	private JPanel myDirectivesPanel;
	private JPanel myTextBlocksPanel;

	public BladeSettingsForm()
	{
		// This must come first, because myDirectivesPanel and myTextBlocksPanel stay null until it
		// builds them and the two add calls below would fail otherwise.
		$$$setupUI$$$();
		myTextForm = new BladeTextBlocksSettingsForm();
		myDirectivesForm = new BladeDirectivesSettingsForm();
		myDirectivesPanel.add(myDirectivesForm.createComponent(), BorderLayout.CENTER);
		myTextBlocksPanel.add(myTextForm.createComponent(), BorderLayout.CENTER);
	}

	public JComponent createComponent()
	{
		return myMainPanel;
	}

	public boolean isModified(BladeInjectionMappingService mappingService)
	{
		// The text form is asked first, and if it reports a change the directives form is not
		// consulted.
		@SuppressWarnings("ConstantConditions") BladeInjectionMappingService.BladeState state = mappingService.getState();
		if (myTextForm.isModified(state))
		{
			return true;
		}
		return myDirectivesForm.isModified(state);
	}

	public void apply(BladeInjectionMappingService instance)
	{
		// A new state is filled by both forms in turn and then passed to the service through
		// resetFormState, rather than editing the service's state in place.
		BladeInjectionMappingService.BladeState state = new BladeInjectionMappingService.BladeState();
		myTextForm.apply(state);
		myDirectivesForm.apply(state);
		instance.resetFormState(state);
	}

	public void reset(BladeInjectionMappingService instance)
	{
		// One state object feeds both forms, and each copies only its own values from it.
		BladeInjectionMappingService.BladeState state = instance.getState();
		//noinspection ConstantConditions
		myTextForm.reset(state);
		myDirectivesForm.reset(state);
	}

	private void $$$setupUI$$$() {
        this.myMainPanel = new JPanel();
        this.myMainPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JTabbedPane tabbedPane1 = new JBTabbedPane();
        this.myMainPanel.add(tabbedPane1, new GridConstraints(0, 0, 1, 1, 0, 3, 7, 7, null, new Dimension(200, 200), null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        // Tab titles come from the messages/BladeBundle resource bundle, so a missing key there
        // throws while the form is being constructed.
        tabbedPane1.addTab(ResourceBundle.getBundle("messages/BladeBundle").getString("settings.tab.text.tags"), null, panel1, null);
        this.myTextBlocksPanel = new JPanel();
        this.myTextBlocksPanel.setLayout(new BorderLayout(0, 0));
        panel1.add(this.myTextBlocksPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        tabbedPane1.addTab(ResourceBundle.getBundle("messages/BladeBundle").getString("settings.tab.directives"), null, panel2, null);
        this.myDirectivesPanel = new JPanel();
        this.myDirectivesPanel.setLayout(new BorderLayout(0, 0));
        panel2.add(this.myDirectivesPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
    }

    /** @noinspection ALL */
    public JComponent $$$getRootComponent$$$() {
        return myMainPanel;
    }
}
