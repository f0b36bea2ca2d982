/*
 * Builds a panel with the tool path field, a Validate button and a hidden error label, and keeps
 * the path in step with the configuration through isModified, apply and reset. The panel is built
 * once and kept until disposeUIResources drops it, while the path field is created with the form
 * and reused by every rebuilt panel. Validation checks the path, runs the script with --version
 * and hands the trimmed reply to the subclass's validateMessage. updateValidationLabel then shows
 * a failure message or hides the label.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Settings form of one quality tool configuration: the path to the tool's script and a check that
 * runs it and reads its reply. Subclasses judge the reply and the script's file name.
 */
public abstract class QualityToolConfigurableForm<C extends QualityToolConfiguration> implements SearchableConfigurable {
  protected final Project myProject;
  private final C myConfiguration;
  private final String myToolName;
  private final String myToolLauncherName;
  protected final TextFieldWithBrowseButton myToolPathField = new TextFieldWithBrowseButton();
  private JPanel myPanel;

  protected QualityToolConfigurableForm(@NotNull Project project, @NotNull C configuration,
                                        @NotNull String toolName, @NotNull String toolLauncherName) {
    myProject = project;
    myConfiguration = configuration;
    myToolName = toolName;
    myToolLauncherName = toolLauncherName;
  }

  @NotNull
  public C getConfiguration() {
    return myConfiguration;
  }

  @NotNull
  public String getToolName() {
    return myToolName;
  }

  @NotNull
  public String getToolLauncherName() {
    return myToolLauncherName;
  }

  /** Judges what the tool printed when asked for its version: (true, text to show) when it fits. */
  @NotNull
  public abstract Pair<Boolean, String> validateMessage(String message);

  /**
   * The default accepts any file; subclasses can narrow it so a wrongly named script is rejected
   * before it is run.
   */
  public boolean isValidToolFile(VirtualFile file) {
    return true;
  }

  @Override
  public JComponent createComponent() {
    // The panel is built only on the first call after construction or after disposeUIResources,
    // and reset runs only then.
    if (myPanel == null) {
      myPanel = new JPanel();
      myPanel.setLayout(new BoxLayout(myPanel, BoxLayout.Y_AXIS));
      JLabel errorLabel = new JLabel();
      errorLabel.setVisible(false);
      JButton validate = new JButton("Validate");
      // Checks the field's text as typed, not the stored path, so a path can be tried before
      // apply.
      validate.addActionListener(e -> updateValidationLabel(validateConfiguration(myToolPathField.getText(), myPanel), errorLabel, myPanel));
      myPanel.add(new JLabel(myToolName + " path:"));
      myPanel.add(myToolPathField);
      myPanel.add(validate);
      myPanel.add(errorLabel);
      reset();
    }
    return myPanel;
  }

  @Override
  public boolean isModified() {
    // No trimming here: a stored null equals an empty field, but stored "a" against field "a "
    // counts as modified.
    return !StringUtil.equals(myToolPathField.getText(), StringUtil.notNullize(myConfiguration.getToolPath()));
  }

  @Override
  public void apply() throws ConfigurationException {
    // Stores the text as typed, so an empty field stores an empty string.
    myConfiguration.setToolPath(myToolPathField.getText());
  }

  @Override
  public void reset() {
    myToolPathField.setText(StringUtil.notNullize(myConfiguration.getToolPath()));
  }

  public void disposeUIResources() {
    // Only the panel is dropped; the configuration and path field stay, and the next
    // createComponent builds a new panel.
    myPanel = null;
  }

  /** Same as {@link #validateConfiguration(String)}, with a failure to run told as the result. */
  @NotNull
  public Pair<Boolean, String> validateConfiguration(@Nullable String toolPath, @Nullable JComponent parent) {
    // Only a failure to start the process arrives here; every other failed check already comes
    // back as a (false, message) pair.
    try {
      return validateConfiguration(toolPath);
    }
    catch (QualityToolValidationException e) {
      return Pair.create(false, e.getMessage());
    }
  }

  /** Checks that the path names the tool's script, runs it with --version and judges the reply. */
  @NotNull
  public Pair<Boolean, String> validateConfiguration(@Nullable String toolPath) throws QualityToolValidationException {
    // Each check ends with (false, reason): first an empty path, then a missing file or a
    // directory, then a wrong script name. Only a path passing all three is run.
    if (StringUtil.isEmpty(toolPath)) {
      return Pair.create(false, "Path to " + myToolName + " is empty");
    }
    VirtualFile file = LocalFileSystem.getInstance().findFileByPath(toolPath);
    if (file == null || file.isDirectory()) {
      return Pair.create(false, myToolName + " not found at " + toolPath);
    }
    if (!isValidToolFile(file)) {
      return Pair.create(false, "Expected a " + myToolLauncherName + " script, found " + file.getName());
    }
    ProcessOutput output;
    try {
      // The script is run as the command itself, not through an interpreter, with --version as its
      // only argument.
      output = new CapturingProcessHandler(new GeneralCommandLine(toolPath, "--version")).runProcess();
    }
    catch (ExecutionException e) {
      throw new QualityToolValidationException(e.getMessage());
    }
    // Stdout is used unless it is empty, then stderr; for example, empty stdout and stderr " tool
    // 2.1\n" pass "tool 2.1" to validateMessage.
    String reply = StringUtil.isEmpty(output.getStdout()) ? output.getStderr() : output.getStdout();
    return validateMessage(StringUtil.notNullize(reply).trim());
  }

  /** Shows a failed check's message in the label, or hides the label when the check passed. */
  public static void updateValidationLabel(@NotNull Pair<Boolean, String> result, @NotNull JLabel label, @Nullable JComponent panel) {
    // A failure with an empty message leaves the label hidden, as does any passed check.
    boolean failed = !result.first && !StringUtil.isEmpty(result.second);
    label.setText(failed ? result.second : "");
    label.setVisible(failed);
    if (panel != null) {
      // Lays the panel out again, since showing or hiding the label changes its layout.
      panel.revalidate();
    }
  }
}
