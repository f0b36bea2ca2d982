/*
 * Holds PHPUnit settings bound to one PHP interpreter, persisted through the interpreter_id and
 * interpreter_name XML attributes. The id is the primary key; when it is empty, the project-aware
 * methods resolve it from the stored name through the interpreter manager and cache it in the
 * field. Presentation, description and project-level checks all go through that resolution first.
 * copyWithSettingsSource registers a project-level clone of the interpreter and returns a copy of
 * these settings pointing at it.
 */
package com.jetbrains.php.remote.phpunit;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.Transient;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpInterpretersPhpInfoCacheImpl;
import com.jetbrains.php.config.interpreters.PhpSdkDependentConfiguration;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.phpunit.PhpUnitSettings;
import com.jetbrains.php.remote.PhpRemoteSdkBundle;
import com.jetbrains.php.testFramework.PhpTestFrameworkBySdkConfiguration;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfigurationIml;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Tag("phpunit_by_interpreter")
public class PhpUnitByInterpreterSettings extends PhpUnitSettings implements PhpSdkDependentConfiguration {

  @NlsSafe
  private String myInterpreterId;
  private String myInterpreterName;

  public PhpUnitByInterpreterSettings() {
  }

  @Override
  @Attribute("interpreter_id")
  @Nullable
  public String getInterpreterId() {
    return myInterpreterId;
  }

  public void setInterpreterId(@NotNull String interpreterId) {
    myInterpreterId = interpreterId;
  }

  @Attribute("interpreter_name")
  public @Nullable String getInterpreterName() {
    return myInterpreterName;
  }

  public void setInterpreterName(String interpreterName) {
    myInterpreterName = interpreterName;
  }

  @Nullable
  public @NlsSafe String getInterpreterName(@Nullable Project project)  {
    return PhpInterpretersManagerImpl.getInstance(project).findInterpreterName(getInterpreterId(project));
  }

  /**
   * Only an empty or null id triggers a lookup by the stored name, and whatever the lookup returns
   * is written back to the field, so later calls, including getId, see it.
   */
  public String getInterpreterId(@Nullable Project project) {
    if (StringUtil.isEmpty(myInterpreterId)) {
      myInterpreterId = PhpInterpretersManagerImpl.getInstance(project).findInterpreterId(myInterpreterName);
    }
    return myInterpreterId;
  }

  public @NotNull
  @Nls String getPresentableName(@Nullable Project project) {
    // The registry flag picks the label. When it is on, the label is the executable path relative
    // to the project base directory. When it is off, the label is the interpreter name, or an
    // undefined-interpreter label when the id matches no interpreter.
    if (Registry.is("php.multiple.testframework.configs.per.interpreter")) {
      String executablePath = PhpTestFrameworkBySdkConfiguration.getLocalExecutablePath(getImmediateExecutablePath(), getInterpreterId(project), project);
      return PhpTestFrameworkConfigurationIml.getBaseDirRelativePath(project, executablePath);
    } else {
      String name = PhpInterpretersManagerImpl.getInstance(project).findInterpreterName(getInterpreterId(project));
      return name == null ? PhpRemoteSdkBundle.message("label.undefined.interpreter")
                          : PhpBundle.message("label.interpreter", name);
    }
  }

  public @NotNull
  String getDescription(@Nullable Project project) {
    return PhpTestFrameworkBySdkConfiguration.getTestFrameworkDescription(project, getInterpreterId(project));
  }

  @Transient
  public boolean isProjectLevel() {
    // Uses a null project for both the manager and the id resolution, and counts these settings as
    // project level whenever no interpreter matches the id.
    return PhpInterpretersManagerImpl.getInstance(null).findInterpreterById(getInterpreterId(null)) == null;
  }

  public @NotNull
  @Nls String getId(@Nullable Project project) {
    // Reads the raw field without resolving by name, so an unresolved id yields the suffix "null"
    // through string concatenation.
    return PhpRemoteSdkBundle.message("interpreter") + "-" + myInterpreterId;
  }

  public boolean isLocal() {
    return false;
  }

  // Registers a project-level clone of the interpreter and returns settings bound to that clone
  @Override
  public @Nullable PhpUnitSettings copyWithSettingsSource(@Nullable Project project) {
    PhpInterpretersManagerImpl manager = PhpInterpretersManagerImpl.getInstance(project);
    PhpInterpreter interpreter = manager.findInterpreterById(getInterpreterId(project));
    // Nothing is cloned or registered when the id matches no interpreter.
    if (interpreter == null) {
      return null;
    }

    PhpInterpreter projectLevel = interpreter.clone();
    // The fresh id and the unique name keep the clone from colliding with the original interpreter
    // in the manager.
    projectLevel.setId(PhpInterpreter.getNextId());
    projectLevel.setIsProjectLevel(true);
    projectLevel.setName(manager.getUniqueName(interpreter.getName() + " (project level)"));

    // The PhpInfo cache is keyed by interpreter name, so any cached info is re-stored under the
    // clone's new name.
    PhpInfo info = PhpInterpretersPhpInfoCacheImpl.getInstance(project).getPhpInfo(interpreter.getName());
    if (info != null) {
      PhpInterpretersPhpInfoCacheImpl.getInstance(project).setPhpInfo(projectLevel.getName(), info);
    }
    manager.addInterpreter(projectLevel);

    // The copy keeps the original interpreter name but gets the clone's id, and since the id is
    // non-empty, name lookup is never used for it.
    PhpUnitByInterpreterSettings phpunitCopy = copy();
    phpunitCopy.setInterpreterId(projectLevel.getId());
    return phpunitCopy;
  }

  @Override
  public @NotNull PhpUnitByInterpreterSettings copy() {
    PhpUnitByInterpreterSettings clone = new PhpUnitByInterpreterSettings();
    clone.myInterpreterName = myInterpreterName;
    clone.myInterpreterId = myInterpreterId;
    // Copies the state held by the base class, which is separate from the two interpreter fields
    // set just above.
    copyTo(clone);
    return clone;
  }

  /**
   * Paths are stored and read back unchanged in both directions.
   */
  protected String serialize(@Nullable String path) {
    return path;
  }

  protected String deserialize(@Nullable String path) {
    return path;
  }
}
