/*
 * Resolves which quality-tool configuration a project should use and checks it before handing it
 * back. The selected id is either the default-interpreter marker, in which case the project's
 * interpreter is mapped to a configuration through the subclass's manager, or a plain id matched
 * against every stored setting. Lookup and validation failures become a
 * QualityToolValidationException with a localized message naming the tool. Subclasses supply only
 * the tool name and the configuration manager; the lookup and validation order is fixed here.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class QualityToolProjectConfiguration<C extends QualityToolConfiguration> {
  /**
   * Marker id meaning "use the configuration bound to the project's PHP interpreter" instead of a
   * stored configuration's own id.
   */
  public static final String DEFAULT_INTERPRETER_CONFIGURATION_ID = "DEFAULT_INTERPRETER";
  /**
   * Starts as "Local" and may be set to null; a null id then matches only a stored configuration
   * whose id is also null, because StringUtil.equals treats two nulls as equal.
   */
  private String mySelectedConfigurationId = "Local";

  @Nullable
  public String getSelectedConfigurationId() {
    return mySelectedConfigurationId;
  }

  public void setSelectedConfigurationId(@Nullable String selectedConfigurationId) {
    mySelectedConfigurationId = selectedConfigurationId;
  }

  /**
   * Calling equals on the constant keeps this null-safe: a null id yields false.
   */
  public static boolean isByDefaultInterpreter(@Nullable String configurationId) {
    return DEFAULT_INTERPRETER_CONFIGURATION_ID.equals(configurationId);
  }

  @Nullable
  public C findSelectedConfiguration(@NotNull Project project) throws QualityToolValidationException {
    final String configurationId = getSelectedConfigurationId();
    return findConfiguration(project, configurationId);
  }


  /**
   * Returns only a configuration that was found and passed validate; every other outcome throws,
   * so callers can use the result directly.
   */
  @Nullable
  public C findConfiguration(@NotNull Project project, @Nullable String configurationId) throws QualityToolValidationException {
    final C configuration = isByDefaultInterpreter(configurationId)
                            ? findConfigurationByInterpreter(project)
                            : findConfigurationById(configurationId);
    // Only the id branch can get here with null, since the interpreter branch throws its own, more
    // specific message instead of returning null.
    if (configuration == null) {
      throw new QualityToolValidationException(PhpBundle.message("quality.tool.configuration.can.not.find.configuration.by.id",
                                                                 getQualityToolName(), configurationId));
    }
    // validate signals success with null; any non-empty text is turned into the exception message.
    final String error = validate(project, configuration);
    if (StringUtil.isNotEmpty(error)) {
      throw new QualityToolValidationException(error);
    }
    return configuration;
  }

  @NotNull
  private C findConfigurationByInterpreter(@NotNull Project project) throws QualityToolValidationException {
    final PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
    if (interpreter == null) {
      final String message = PhpBundle.message("quality.tool.configuration.default.interpreter.is.not.found", getQualityToolName());
      throw new QualityToolValidationException(message);
    }
    final C configuration = getConfigurationManager().getConfigurationByInterpreter(interpreter);
    if (configuration == null) {
      final String message =
              PhpBundle.message("quality.tool.configuration.for.interpreter.is.not.found", getQualityToolName(), interpreter.getName());
      throw new QualityToolValidationException(message);
    }
    return configuration;
  }

  @Nullable
  public C findConfigurationById(@Nullable String configurationId) {
    final List<C> settings = getConfigurationManager().getAllSettings();
    for (C configuration : settings) {
      if (StringUtil.equals(configurationId, configuration.getId())) {
        return configuration;
      }
    }
    return null;
  }

  @Nullable
  private String validate(@Nullable Project project, @NotNull C configuration) {
    final String toolPath = configuration.getToolPath();
    if (StringUtil.isEmpty(toolPath)) {
      return PhpBundle.message("quality.tool.configuration.tool.path.is.empty", getQualityToolName());
    }
    final String interpreterId = configuration.getInterpreterId();
    if (StringUtil.isNotEmpty(interpreterId)) {
      final PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(interpreterId);
      if (interpreter == null) {
        return PhpBundle.message("quality.tool.configuration.interpreter.is.undefined", getQualityToolName());
      }
      if (interpreter.isProjectLevel()) {
        return PhpBundle.message("quality.tool.configurable.by.interpreter.interpreter.is.project.level.warning",
                                 getQualityToolName());
      }
    }
    return null;
  }

  @NotNull
  protected abstract String getQualityToolName();

  @NotNull
  protected abstract QualityToolConfigurationManager<C> getConfigurationManager();
}
