/*
 * Builds a PHPUnit settings panel with a context form, created by the subclass, above the base
 * form's path fields. The four-argument addBrowseFolderListener stores folderAllowed in
 * myFolderAllowed, calls the three-argument overload that subclasses override, and clears the
 * field afterwards, so the flag reaches overrides whose signature lacks it.
 */
package com.jetbrains.php.run.deploymentAware.phpunit;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.jetbrains.php.phpunit.PhpUnitFrameworkType;
import com.jetbrains.php.phpunit.PhpUnitSettings;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkBaseConfigurableForm;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * Settings form of PHPUnit run elsewhere than on the local interpreter: the context form (where the
 * tests run) above the PHPUnit paths, whose browse buttons subclasses may point at the remote side.
 */
public abstract class PhpUnitRemoteConfigurableForm<S extends PhpUnitSettings, C extends PhpUnitContextConfigurationForm>
  extends PhpTestFrameworkBaseConfigurableForm<S> {
  protected final S mySettings;
  /**
   * True only while the four-argument addBrowseFolderListener is running.
   */
  private boolean myFolderAllowed;

  protected PhpUnitRemoteConfigurableForm(@NotNull Project project, @NotNull S settings) {
    super(project, PhpUnitFrameworkType.getInstance(), settings);
    mySettings = settings;
  }

  protected abstract @NotNull C createContextForm(@NotNull Project project, @NotNull S settings, @NotNull JPanel parent);

  @Override
  public JComponent createComponent() {
    JPanel panel = new JPanel(new BorderLayout());
    // Each call builds a new context form, handing it the outer panel it is added to.
    panel.add(createContextForm(myProject, mySettings, panel).getMainComponent(), BorderLayout.NORTH);
    panel.add(super.createComponent(), BorderLayout.CENTER);
    return panel;
  }

  @Override
  protected void addBrowseFolderListener(@NotNull Project project,
                                         @NotNull TextFieldWithBrowseButton textField,
                                         @NotNull List<PhpFilePathUpdateListener> listeners,
                                         boolean folderAllowed) {
    // E.g. folderAllowed true sets this field, the overload passes true to the base class, and the
    // field then returns to false.
    myFolderAllowed = folderAllowed;
    try {
      addBrowseFolderListener(project, textField, listeners);
    }
    finally {
      // Cleared in finally, even after an exception, so later direct calls of the overload never
      // see a stale true.
      myFolderAllowed = false;
    }
  }

  /** Local files by default. */
  protected void addBrowseFolderListener(@NotNull Project project,
                                         @NotNull TextFieldWithBrowseButton textField,
                                         @NotNull List<PhpFilePathUpdateListener> listeners) {
    super.addBrowseFolderListener(project, textField, listeners, myFolderAllowed);
  }
}
