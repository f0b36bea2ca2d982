/*
 * A combo box for choosing the PHP interpreter that Composer runs, offering only interpreters
 * whose SDK data is not remote. An empty selection means "use the project's interpreter".
 * Selections are stored by interpreter id and shown by name: setInterpreterId turns an id into a
 * name before resetting the combo, and getInterpreterId maps the selected name back to an id.
 * validateInterpreter and the static getPhpPath both resolve the empty-selection case to the
 * project interpreter, and both reject a remote or missing one.
 */
package com.jetbrains.php.composer;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpreterComboBox;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerPhpInterpretersCombo extends PhpInterpreterComboBox {
  /**
   * Condition handed to the base combo that accepts only interpreter data that is not
   * RemoteSdkAdditionalData.
   */
  private static final Condition<PhpSdkAdditionalData> LOCAL_INTERPRETERS = data -> !(data instanceof RemoteSdkAdditionalData);

  public ComposerPhpInterpretersCombo(@NotNull Project project) {
    super(project, LOCAL_INTERPRETERS);

    // The no-item label differs for the default project, where there is no concrete project
    // interpreter to point at.
    String text;
    if (project.isDefault()) {
      text = PhpBundle.message("framework.composer.interpreters.combo.default.interpreter");
    }
    else {
      text = PhpBundle.message("framework.composer.interpreters.combo.default.project.interpreter");
    }
    setNoItemText(text);
  }

  /**
   * Never returns null. A missing project falls back to the default project. An interpreter that
   * is absent, remote or has no executable path yields "".
   */
  @NotNull
  public static String getPhpPath(@Nullable Project project, String interpreterId) {
    if (project == null) {
      project = ProjectManager.getInstance().getDefaultProject();
    }

    // A null id stands for the empty "project interpreter" choice, so the project's own
    // interpreter is resolved instead of a lookup by id.
    if (interpreterId == null) {
      PhpInterpreter projectInterpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
      if (projectInterpreter == null || projectInterpreter.isRemote()) {
        return "";
      }
      String pathToPhpExecutable = projectInterpreter.getPathToPhpExecutable();
      return StringUtil.notNullize(pathToPhpExecutable);
    }
    else {
      // An id that no longer matches any interpreter, such as one that was deleted, yields ""
      // rather than failing.
      PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(interpreterId);
      return interpreter != null ? StringUtil.notNullize(interpreter.getPathToPhpExecutable()) : "";
    }
  }

  /**
   * Compares by name, so both sides being null counts as unchanged.
   */
  public boolean isModified(String savedInterpreterName) {
    String interpreterName = getSelectedItemName();
    if (savedInterpreterName == null && interpreterName == null) {
      return false;
    }
    return !StringUtil.equals(savedInterpreterName, interpreterName);
  }

  @Nullable
  public String getInterpreterId() {
    String name = getSelectedItemName();
    return PhpInterpretersManagerImpl.getInstance(myProject).findInterpreterId(name);
  }

  public void setInterpreterId(@Nullable String interpreterId) {
    String newName = PhpInterpretersManagerImpl.getInstance(myProject).findInterpreterName(interpreterId);
    reset(newName);
  }

  /**
   * Returns null when the choice is usable. Only an empty selection is checked here, by following
   * it to the project interpreter; a named selection passes as is.
   */
  public ValidationInfo validateInterpreter() {
    String interpreterName = getSelectedItemName();
    if (interpreterName == null) {
      PhpInterpreter defaultInterpreter = PhpProjectConfigurationFacade.getInstance(myProject).getInterpreter();
      if (defaultInterpreter == null) {
        String message;
        if (myProject == null || myProject.isDefault()) {
          message = PhpBundle.message("framework.composer.interpreters.combo.no.default.interpreter");
        }
        else {
          message = PhpBundle.message("framework.composer.interpreters.combo.no.default.interpreter.in.project");
        }
        return new ValidationInfo(message, this);
      }
      if (defaultInterpreter.isRemote()) {
        return new ValidationInfo(PhpBundle.message("framework.composer.interpreters.combo.remote.default.interpreter"), this);
      }
      String pathToPhpExecutable = defaultInterpreter.getPathToPhpExecutable();
      // A path that is blank or only whitespace fails here, even when the interpreter itself
      // exists.
      if (StringUtil.isEmptyOrSpaces(pathToPhpExecutable)) {
        return new ValidationInfo(PhpBundle.message("framework.composer.interpreters.combo.default.interpreter.no.php.path"), this);
      }
    }
    return null;
  }
}
