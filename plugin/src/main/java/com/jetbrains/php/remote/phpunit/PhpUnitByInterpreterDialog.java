/*
 * Dialog that lets the user pick a remote interpreter for a new PHPUnit-by-interpreter entry. The
 * constructor titles and builds it, and initComboBox fills the picker with remote interpreters
 * only. doValidate checks the pick against the entries already passed in as mySettings. Callers
 * read the chosen name through getSelectedInterpreterName.
 */
package com.jetbrains.php.remote.phpunit;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.config.interpreters.PhpInterpreterComboBox;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.remote.PhpRemoteSdkBundle;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;
import com.jetbrains.php.run.deploymentAware.PhpRemoteToolCreateDialog;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks which remote interpreter new PHPUnit settings run through; an interpreter gets at most one
 * such settings entry.
 */
public class PhpUnitByInterpreterDialog
  extends PhpRemoteToolCreateDialog<PhpTestFrameworkConfiguration, PhpUnitByInterpreterSettings, PhpInterpreterComboBox> {

  public PhpUnitByInterpreterDialog(@Nullable Project project, @NotNull List<PhpTestFrameworkConfiguration> settings) {
    super(project, settings);
    setTitle(PhpRemoteSdkBundle.message("quality.tool.configurable.by.interpreter.new.settings.dialog.title", "PHPUnit"));
    // Called after setTitle, because DialogWrapper subclasses must call init() from their
    // constructor to build the dialog.
    init();
  }

  @Override
  protected boolean canProcessSetting(@NotNull PhpTestFrameworkConfiguration settings) {
    return settings instanceof PhpUnitByInterpreterSettings;
  }

  @Override
  protected void initComboBox() {
    // The filter passed here limits the offered interpreters to those with remote SDK data.
    myComboBox = new PhpInterpreterComboBox(myProject, PhpRemoteSdkAdditionalData.getRemoteSdkFilter());
    myComboBox.reset();
    // Registered on the dialog's disposable so the combo box is disposed together with the dialog.
    Disposer.register(getDisposable(), myComboBox);
  }

  @Override
  protected String getLabelText() {
    return PhpRemoteSdkBundle.message("quality.tool.configurable.by.interpreter.dialog.label");
  }

  @Nullable
  public String getSelectedInterpreterName() {
    return myComboBox.getSelectedItemName();
  }

  @Nullable
  @Override
  protected ValidationInfo doValidate() {
    final PhpInterpretersManagerImpl manager = PhpInterpretersManagerImpl.getInstance(myProject);
    // The box yields a display name, so it is mapped to the interpreter id that the settings
    // entries store.
    final String interpreterId = manager.findInterpreterId(myComboBox.getSelectedItemName());
    // A local interpreter fails here, and so does a lookup that yields null, since null is never
    // an instance of anything.
    if (!(manager.findInterpreterDataById(interpreterId) instanceof PhpRemoteSdkAdditionalData)) {
      return new ValidationInfo(PhpRemoteSdkBundle.message("quality.tool.configurable.by.interpreter.settings.select.server", "PHPUnit"),
                                myComboBox);
    }
    // Rejects a second entry for an interpreter that already has one; StringUtil.equals tolerates
    // null on either side.
    for (PhpUnitByInterpreterSettings settings : mySettings) {
      if (StringUtil.equals(interpreterId, settings.getInterpreterId())) {
        return new ValidationInfo(PhpRemoteSdkBundle.message("quality.tool.configurable.by.interpreter.settings.already.exist", "PHPUnit"),
                                  myComboBox);
      }
    }
    // The base class's own checks run only when both checks above pass.
    return super.doValidate();
  }
}
