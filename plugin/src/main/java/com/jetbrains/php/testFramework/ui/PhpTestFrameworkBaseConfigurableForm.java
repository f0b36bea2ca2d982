/*
 * Builds a Swing panel for editing one test framework configuration and keeps it in step with that
 * configuration through isModified, apply and reset. createComponent wires the two browse buttons
 * to their listener lists and stacks the executable path, the use-configuration-file checkbox, the
 * configuration file path and an optional download text in one column. An optional extra component
 * goes below them, and the method ends with reset so the fields show the stored values. apply
 * writes trimmed paths back and tells a field's listeners only when its path really changed. The
 * configuration object is shared with the extra component, which is checked, applied and reset
 * after the form's own fields.
 */
package com.jetbrains.php.testFramework.ui;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextBrowseFolderListener;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpTestFrameworkVersionDetector;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;
import com.jetbrains.php.testFramework.PhpTestFrameworkType;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The settings form of one test framework configuration: the path to the framework's executable
 * and, optionally, its configuration file. Listeners hear when a path is picked through the browse
 * button (onFileChosen) and when the form writes a changed path back (onFileUpdated). Its icon is the framework's, beside the
 * configuration's row in the Test Frameworks page.
 */
public class PhpTestFrameworkBaseConfigurableForm<C extends PhpTestFrameworkConfiguration> implements PhpTestFrameworkConfigurableForm<C>, Iconable {
  /** Told about path changes of one of the form's fields. */
  public interface PhpFilePathUpdateListener {
    /**
     * Called after the browse button has put the picked path into the field, with the field's text
     * at that moment.
     */
    default void onFileChosen(@NotNull String path) {
    }

    /**
     * Called from apply only when the stored path differed from the trimmed field text, with the
     * new trimmed path.
     */
    default void onFileUpdated(@NotNull String path) {
    }
  }

  protected final Project myProject;
  protected final PhpTestFrameworkType myFrameworkType;
  private final C myConfiguration;
  /**
   * Each list belongs to one field: this one hears about the executable path and the next about
   * the configuration file path, and apply tells them in that order.
   */
  private final List<PhpFilePathUpdateListener> myExecutionPathListeners = new ArrayList<>();
  private final List<PhpFilePathUpdateListener> myConfigurationPathListeners = new ArrayList<>();
  private final TextFieldWithBrowseButton myExecutablePathField = new TextFieldWithBrowseButton();
  private final TextFieldWithBrowseButton myConfigurationFileField = new TextFieldWithBrowseButton();
  private final JCheckBox myUseConfigurationFileCheckBox = new JCheckBox(PhpBundle.message("php.test.framework.use.configuration.file"));
  private AnAction myActionsToolbar;
  private PhpTestFrameworkVersionDetector<?> myVersionDetector;
  /**
   * Nothing in the form sets this apart from setLastDetectedVersion; it is only held for callers
   * of the getter.
   */
  private String myLastDetectedVersion;
  private String myDownloadLink;
  private PhpTestAdditionalInfoComponent myAdditionalInfoComponent;

  public PhpTestFrameworkBaseConfigurableForm(@NotNull Project project, @NotNull PhpTestFrameworkType frameworkType, @NotNull C configuration) {
    myProject = project;
    myFrameworkType = frameworkType;
    myConfiguration = configuration;
  }

  @Override
  @NotNull
  public C getConfiguration() {
    return myConfiguration;
  }

  @Override
  @Nullable
  public String getLastDetectedVersion() {
    return myLastDetectedVersion;
  }

  @Override
  public Icon getIcon(int flags) {
    return myFrameworkType.getIcon();
  }

  public void setLastDetectedVersion(@Nullable String version) {
    myLastDetectedVersion = version;
  }

  public void setVersionDetector(@Nullable PhpTestFrameworkVersionDetector<?> versionDetector) {
    myVersionDetector = versionDetector;
  }

  @Nullable
  public PhpTestFrameworkVersionDetector<?> getVersionDetector() {
    return myVersionDetector;
  }

  /** The action shown beside the executable path (a version reload, for one). */
  /** An extra part shown under the fields and edited with them (e.g. PhpSpec's prefixes). */
  public void setAdditionalInfoComponent(@Nullable PhpTestAdditionalInfoComponent component) {
    myAdditionalInfoComponent = component;
  }

  public void setActionsToolbar(@Nullable AnAction action) {
    myActionsToolbar = action;
  }

  /** The address where the framework can be downloaded, shown under the fields. */
  public void setDownloadLink(@Nullable String downloadLink) {
    myDownloadLink = downloadLink;
  }

  public void addExecutionPathListener(@NotNull PhpFilePathUpdateListener listener) {
    myExecutionPathListeners.add(listener);
  }

  public void addConfigurationPathListener(@NotNull PhpFilePathUpdateListener listener) {
    myConfigurationPathListeners.add(listener);
  }

  /**
   * Trimmed, so surrounding spaces never reach the configuration or the comparisons in isModified
   * and apply.
   */
  @NotNull
  public String getPathToExecutable() {
    return myExecutablePathField.getText().trim();
  }

  /**
   * Sets the raw text; trimming happens only when the path is read back.
   */
  public void setPathToExecutable(@NotNull String path) {
    myExecutablePathField.setText(path);
  }

  @Override
  public JComponent createComponent() {
    // Both fields are set up to pick files only, since folderAllowed is false in both calls.
    addBrowseFolderListener(myProject, myExecutablePathField, myExecutionPathListeners, false);
    addBrowseFolderListener(myProject, myConfigurationFileField, myConfigurationPathListeners, false);
    JPanel fields = new JPanel(new GridLayout(0, 1));
    fields.add(new JLabel(PhpBundle.message("php.test.framework.path.to.executable", myFrameworkType.getDisplayName())));
    fields.add(myExecutablePathField);
    fields.add(myUseConfigurationFileCheckBox);
    fields.add(myConfigurationFileField);
    // The download address is shown as plain label text, and only if it was set before the
    // component was built.
    if (myDownloadLink != null) {
      fields.add(new JLabel(myDownloadLink));
    }
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(fields, BorderLayout.NORTH);
    if (myAdditionalInfoComponent != null) panel.add(myAdditionalInfoComponent.getComponent(), BorderLayout.CENTER);
    // Filling the fields here means the returned panel already shows the stored configuration,
    // including the extra component's part.
    reset();
    return panel;
  }

  /** Lets the browse button of the field pick a file (or a folder) and tells the listeners the chosen path. */
  protected void addBrowseFolderListener(@NotNull Project project,
                                         @NotNull TextFieldWithBrowseButton textField,
                                         @NotNull List<PhpFilePathUpdateListener> listeners,
                                         boolean folderAllowed) {
    // The first flag lets files be chosen; folders can be chosen only when folderAllowed is true.
    FileChooserDescriptor descriptor = new FileChooserDescriptor(true, folderAllowed);
    textField.addBrowseFolderListener(new TextBrowseFolderListener(descriptor) {
      @Override
      protected void onFileChosen(@NotNull VirtualFile chosenFile) {
        // The superclass writes the chosen path into the field first, so the text read on the next
        // line is the new path.
        super.onFileChosen(chosenFile);
        onExecutablePathChosen(textField.getText(), listeners);
      }
    });
  }

  /**
   * Serves both fields; which one it concerns is decided only by the list passed in. The path
   * arrives as the field shows it, untrimmed.
   */
  protected void onExecutablePathChosen(@NotNull String path, @NotNull List<PhpFilePathUpdateListener> listeners) {
    for (PhpFilePathUpdateListener listener : listeners) {
      listener.onFileChosen(path);
    }
  }

  @Override
  public boolean isModified() {
    // A null stored path counts as empty and the field text is trimmed, so a stored null against a
    // field of only spaces is not modified, while stored "a" against field "b" is. The extra
    // component is asked last, and only when one is set.
    return !StringUtil.equals(StringUtil.notNullize(myConfiguration.getExecutablePath()), getPathToExecutable()) ||
           !StringUtil.equals(StringUtil.notNullize(myConfiguration.getConfigurationFilePath()), myConfigurationFileField.getText().trim()) ||
           myConfiguration.isUseConfigurationFile() != myUseConfigurationFileCheckBox.isSelected() ||
           myAdditionalInfoComponent != null && myAdditionalInfoComponent.isModified(myConfiguration);
  }

  @Override
  public void apply() throws ConfigurationException {
    // Paths are stored as the trimmed field text, so clearing a field stores an empty string, not
    // null.
    String executablePath = getPathToExecutable();
    // Listeners hear onFileUpdated only on a real change; a stored null and an empty field count
    // as equal, so nothing is stored or told then.
    if (!StringUtil.equals(StringUtil.notNullize(myConfiguration.getExecutablePath()), executablePath)) {
      myConfiguration.setExecutablePath(executablePath);
      for (PhpFilePathUpdateListener listener : myExecutionPathListeners) {
        listener.onFileUpdated(executablePath);
      }
    }
    String configurationPath = myConfigurationFileField.getText().trim();
    if (!StringUtil.equals(StringUtil.notNullize(myConfiguration.getConfigurationFilePath()), configurationPath)) {
      myConfiguration.setConfigurationFilePath(configurationPath);
      for (PhpFilePathUpdateListener listener : myConfigurationPathListeners) {
        listener.onFileUpdated(configurationPath);
      }
    }
    // The checkbox state is written every time, changed or not.
    myConfiguration.setUseConfigurationFile(myUseConfigurationFileCheckBox.isSelected());
    // Applied last, so the extra component sees the paths just written.
    if (myAdditionalInfoComponent != null) myAdditionalInfoComponent.apply(myConfiguration);
  }

  @Override
  public void reset() {
    // A stored null shows as an empty field, which matches how isModified compares, so a freshly
    // reset form reports no change.
    myExecutablePathField.setText(StringUtil.notNullize(myConfiguration.getExecutablePath()));
    myConfigurationFileField.setText(StringUtil.notNullize(myConfiguration.getConfigurationFilePath()));
    myUseConfigurationFileCheckBox.setSelected(myConfiguration.isUseConfigurationFile());
    if (myAdditionalInfoComponent != null) myAdditionalInfoComponent.reset(myConfiguration);
  }
}
