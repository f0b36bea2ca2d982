/*
 * Describes a test framework configuration tied to one PHP interpreter, identified only by that
 * interpreter's id. The name, the project-level check, the "interpreter-" id and the description
 * are all derived by looking that id up in the interpreters manager. copyWithSettingsSource clones
 * the interpreter as a project-level interpreter, copies its cached phpinfo, and returns a
 * configuration copy bound to the clone. Values are serialized unchanged, and executable paths of
 * remote interpreters can be mapped back to local paths.
 */
package com.jetbrains.php.testFramework;

import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.Transient;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpInterpretersPhpInfoCacheImpl;
import com.jetbrains.php.config.interpreters.PhpSdkDependentConfiguration;
import com.jetbrains.php.config.phpInfo.PhpInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Test framework configuration, dependent on interpreter
 *
 * @see PhpTestFrameworkBySdkDialog for new framework configuration
 */
@Tag("configuration_by_sdk")
public class PhpTestFrameworkBySdkConfiguration extends PhpTestFrameworkConfigurationIml implements PhpSdkDependentConfiguration {
  /**
   * Forms getId. For example, interpreter id "abc" gives "interpreter-abc", and a null id gives
   * "interpreter-null" through string concatenation.
   */
  public static final String ID_PREFIX = "interpreter-";
  private static final String UNDEFINED = "Undefined interpreter";

  private String myInterpreterId;

  @Attribute("interpreter_id")
  @Nullable
  @Override
  public String getInterpreterId() {
    return myInterpreterId;
  }

  @Override
  public void setInterpreterId(@NotNull String interpreterId) {
    myInterpreterId = interpreterId;
  }

  @Transient
  @Override
  public boolean isProjectLevel() {
    // Looks the id up in the manager obtained without a project. A configuration whose interpreter
    // is not found there counts as project level.
    PhpInterpretersManagerImpl interpretersManager = PhpInterpretersManagerImpl.getInstance(null);
    return interpretersManager.findInterpreterById(getInterpreterId()) == null;
  }

  @Nullable
  @Override
  public PhpTestFrameworkConfiguration copyWithSettingsSource(@Nullable Project project) {
    // Returns null when the interpreter id is not found, in which case nothing is created or
    // registered.
    PhpInterpretersManagerImpl manager = PhpInterpretersManagerImpl.getInstance(project);
    PhpInterpreter interpreter = manager.findInterpreterById(getInterpreterId());
    if (interpreter == null) {
      return null;
    }
    // The clone gets a fresh id and a project-level flag. Its name is made unique from a "
    // (project level)" suffix, so "PHP 8" becomes "PHP 8 (project level)" unless that name is
    // already taken.
    PhpInterpreter newInterpreter = interpreter.clone();
    newInterpreter.setId(PhpInterpreter.getNextId());
    newInterpreter.setIsProjectLevel(true);
    newInterpreter.setName(manager.getUniqueName(interpreter.getName() + " (project level)"));

    // copy interpreter phpinfo to new one
    PhpInfo phpInfo = PhpInterpretersPhpInfoCacheImpl.getInstance(project).getPhpInfo(interpreter.getName());
    if (phpInfo != null) {
      PhpInterpretersPhpInfoCacheImpl.getInstance(project).setPhpInfo(newInterpreter.getName(), phpInfo);
    }

    manager.addInterpreter(newInterpreter);
    // This configuration stays on the original interpreter, and only the returned copy is bound to
    // the new id.
    PhpTestFrameworkBySdkConfiguration newConfiguration = this.copy();
    newConfiguration.setInterpreterId(newInterpreter.getId());
    return newConfiguration;
  }

  @NotNull
  @Override
  public String getPresentableName(@Nullable Project project) {
    String interpreterName = PhpInterpretersManagerImpl.getInstance(project).findInterpreterName(getInterpreterId());

    // A missing or unknown interpreter shows the fixed undefined text instead of a name.
    return interpreterName != null ? interpreterName : UNDEFINED;
  }

  @NotNull
  @Override
  public String getId() {
    return ID_PREFIX + getInterpreterId();
  }

  @NotNull
  @Override
  public PhpTestFrameworkBySdkConfiguration copy() {
    PhpTestFrameworkBySdkConfiguration configuration = new PhpTestFrameworkBySdkConfiguration();
    // The id is copied directly, and copyTo then carries over the fields kept by the base
    // configuration.
    configuration.myInterpreterId = myInterpreterId;
    copyTo(configuration);

    return configuration;
  }

  @Override
  protected String serialize(@Nullable String originalValue) {
    // Values are stored exactly as given, and deserialize returns them unchanged in the same way.
    return originalValue;
  }

  @Override
  protected String deserialize(@Nullable String originalValue) {
    return originalValue;
  }

  /** "Interpreter: name" of the interpreter with the given id, or the undefined-interpreter text. */
  public static @NotNull String getTestFrameworkDescription(@Nullable Project project, @Nullable String interpreterId) {
    String name = PhpInterpretersManagerImpl.getInstance(project).findInterpreterName(interpreterId);
    return name == null ? UNDEFINED : "Interpreter: " + name;
  }

  /** The executable path as a local path: a remote interpreter's path is mapped back through its path mappings. */
  public static @Nullable String getLocalExecutablePath(@Nullable String executablePath, @Nullable String interpreterId, @Nullable Project project) {
    com.jetbrains.php.config.interpreters.PhpSdkAdditionalData data = PhpInterpretersManagerImpl.getInstance(project).findInterpreterDataById(interpreterId);
    com.jetbrains.php.run.remote.PhpRemoteInterpreterManager manager = com.jetbrains.php.run.remote.PhpRemoteInterpreterManager.getInstance();
    // The path comes back unchanged when it is null, when no remote interpreter manager exists, or
    // when the interpreter's data is not remote.
    if (executablePath == null || manager == null || !(data instanceof com.intellij.remote.RemoteSdkAdditionalData)) return executablePath;
    return manager.createPathMappings(project, data).convertToLocal(executablePath);
  }
}
