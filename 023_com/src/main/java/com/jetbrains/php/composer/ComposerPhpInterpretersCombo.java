/*
 * A combo box for picking the PHP interpreter that Composer runs, where an empty selection stands
 * for the interpreter configured on the project, or on the default project. The choice is stored
 * in ComposerDataService as an interpreter id. reset maps the stored id to a name to select, and
 * apply maps the selected name back to an id. getPhpPath turns an id, or null for the configured
 * interpreter, into an executable path. validateInterpreter checks that this fallback is usable
 * when nothing is selected.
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
   * Rejects remote SDK data, so the filter handed to the superclass lets only local interpreters
   * through.
   */
  private static final Condition<PhpSdkAdditionalData> LOCAL_INTERPRETERS =
    data -> !(data instanceof RemoteSdkAdditionalData);

  public ComposerPhpInterpretersCombo(@Nullable Project project) {
    super(project, LOCAL_INTERPRETERS);
    String text;
    // The no-item text says what an empty selection falls back to: the default interpreter when
    // there is no real project, otherwise the project's own.
    if (project == null || project.isDefault()) {
      text = PhpBundle.message("framework.composer.interpreters.combo.default.interpreter");
    } else {
      text = PhpBundle.message("framework.composer.interpreters.combo.default.project.interpreter");
    }
    setNoItemText(text);

  }

  @NotNull
  public static String getPhpPath(@Nullable Project project, String id) {
    // A null project becomes the default project, so the service lookups below always have a
    // project to work with.
    if (project == null) {
      project = ProjectManager.getInstance().getDefaultProject();
    }

    String phpPath;
    // A null id means no explicit choice, so the project's configured interpreter is used, but
    // only if it is local; a missing or remote one yields "".
    if (id == null) {
      PhpProjectConfigurationFacade configurationFacade = PhpProjectConfigurationFacade.getInstance(project);
      PhpInterpreter interpreter = configurationFacade.getInterpreter();
      if (interpreter != null && !interpreter.isRemote()) {
        phpPath = StringUtil.notNullize(interpreter.getPathToPhpExecutable());
      }
      else {
        phpPath = "";
      }
    }
    else {
      PhpInterpretersManagerImpl phpInterpretersManager = PhpInterpretersManagerImpl.getInstance(project);
      PhpInterpreter selectedInterpreter = phpInterpretersManager.findInterpreterById(id);
      // An id that matches no interpreter gives "" rather than null, which keeps the @NotNull
      // contract.
      if (selectedInterpreter != null) {
        phpPath = StringUtil.notNullize(selectedInterpreter.getPathToPhpExecutable());
      }
      else {
        phpPath = "";
      }
    }
    return phpPath;
  }

  public boolean isModified(final String savedName) {
    String name = getSelectedItemName();
    // Two nulls count as unmodified, and so do two equal names; for example, saved "php7" with
    // nothing selected counts as modified.
    return !(savedName == null && name == null) && !StringUtil.equals(savedName, name);
  }

  public void apply(final ComposerDataService service) {
    String name = getSelectedItemName();
    // The service holds ids while the combo shows names, so the selected name is converted before
    // it is stored.
    String newId = PhpInterpretersManagerImpl.getInstance(myProject).findInterpreterId(name);
    service.setInterpreterId(newId);
  }

  public void reset(ComposerDataService service) {
    String id = service.getInterpreterId();
    // This reverses apply: the stored id is mapped back to a display name, and that name is
    // selected.
    String newName = PhpInterpretersManagerImpl.getInstance(myProject).findInterpreterName(id);
    reset(newName);
  }

  public ValidationInfo validateInterpreter() {
    String name = getSelectedItemName();
    // Only an empty selection is checked. The fallback interpreter must exist, be local and have a
    // non-blank executable path, matching what getPhpPath returns for a null id.
    if (name == null) {
      final PhpProjectConfigurationFacade facade = PhpProjectConfigurationFacade.getInstance(myProject);
      final PhpInterpreter defaultInterpreter = facade.getInterpreter();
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
      final String defaultPhpPath = defaultInterpreter.getPathToPhpExecutable();
      if (StringUtil.isEmptyOrSpaces(defaultPhpPath)) {
        return new ValidationInfo(PhpBundle.message("framework.composer.interpreters.combo.default.interpreter.no.php.path"), this);
      }
    }
    // A null result means the selection is valid.
    return null;
  }
}
