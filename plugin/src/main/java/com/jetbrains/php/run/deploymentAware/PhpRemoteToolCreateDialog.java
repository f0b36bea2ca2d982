package com.jetbrains.php.run.deploymentAware;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks which interpreter new tool settings run through. {@code P} is the kind of the settings that
 * exist, {@code S} the kind bound to an interpreter, {@code C} the chooser.
 */
public abstract class PhpRemoteToolCreateDialog<P, S extends P, C extends JComponent> extends DialogWrapper {
  @Nullable protected final Project myProject;
  /**
   * The existing settings that are bound to an interpreter.
   */
  protected final List<S> mySettings = new ArrayList<>();
  protected C myComboBox;

  @SuppressWarnings("unchecked")
  protected PhpRemoteToolCreateDialog(@Nullable Project project, @NotNull List<P> settings) {
    super(project, true);
    myProject = project;
    for (P setting : settings) {
      if (canProcessSetting(setting)) {
        mySettings.add((S)setting);
      }
    }
  }

  protected abstract boolean canProcessSetting(@NotNull P settings);

  protected abstract void initComboBox();

  protected abstract String getLabelText();

  @Override
  protected JComponent createCenterPanel() {
    initComboBox();
    JPanel panel = new JPanel(new BorderLayout(5, 0));
    panel.add(new JLabel(getLabelText()), BorderLayout.WEST);
    panel.add(myComboBox, BorderLayout.CENTER);
    return panel;
  }
}
