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

/**
 * Per-tool project settings that hold which tool configuration is selected, and that resolve and
 * validate that selection on request.
 */
public abstract class QualityToolProjectConfiguration<C extends QualityToolConfiguration> {
  public static final String DEFAULT_INTERPRETER_CONFIGURATION_ID = "DEFAULT_INTERPRETER";

  /**
   * Holds either a configuration ID or DEFAULT_INTERPRETER_CONFIGURATION_ID. Starts as "Local" and
   * may be set to null.
   */
  private String mySelectedConfigurationId = "Local";

  public String getSelectedConfigurationId() {
    return mySelectedConfigurationId;
  }

  public void setSelectedConfigurationId(String selectedConfigurationId) {
    mySelectedConfigurationId = selectedConfigurationId;
  }

  public static boolean isByDefaultInterpreter(@Nullable String configurationId) {
    return DEFAULT_INTERPRETER_CONFIGURATION_ID.equals(configurationId);
  }

  /**
   * Returns quality tool configuration selected within project settings tool pane.
   * Could be either general or related to the default PHP interpreter.
   *
   * @param project the project opened in the IntelliJ IDEA.
   * @return a selected quality tool configuration.
   * @throws QualityToolValidationException if the configuration can't be found, the tool path is not provided, or
   *                                        related PHP interpreter doesn't exist.
   */
  @Nullable
  public C findSelectedConfiguration(@NotNull Project project) throws QualityToolValidationException {
    String configurationId = getSelectedConfigurationId();
    return findConfiguration(project, configurationId);
  }

  /** As findSelectedConfiguration(project); no caller shows what the flag means, so it is not used. */
  @Nullable
  public C findSelectedConfiguration(@NotNull Project project, boolean flag) throws QualityToolValidationException {
    return findSelectedConfiguration(project);
  }

  /**
   * Returns quality tool configuration by either ID of general settings
   * or the default interpreter configuration ID.
   *
   * @param project         the project opened in the IntelliJ IDEA.
   * @param configurationId either ID of {@link QualityToolConfiguration} or {@link #DEFAULT_INTERPRETER_CONFIGURATION_ID}.
   * @return a quality tool configuration.
   * @throws QualityToolValidationException if the configuration can't be found, the tool path is not provided, or
   *                                        related PHP interpreter doesn't exist.
   */
  @Nullable
  public C findConfiguration(@NotNull Project project, @Nullable String configurationId) throws QualityToolValidationException {
    // The default-interpreter marker is tested first, so a stored configuration whose ID equals
    // that marker is never reached by ID lookup.
    C configuration = isByDefaultInterpreter(configurationId)
                      ? findConfigurationByInterpreter(project)
                      : findConfigurationById(configurationId, project);
    // Only the ID lookup can return null here. The interpreter path throws its own, more specific
    // exception instead.
    if (configuration == null) {
      throw new QualityToolValidationException(
        PhpBundle.message("quality.tool.configuration.can.not.find.configuration.by.id", getQualityToolName(), configurationId));
    }

    // A configuration that was found but is unusable is reported as an exception too, so a
    // non-null return is always a validated configuration.
    String error = validate(project, configuration);
    if (StringUtil.isNotEmpty(error)) {
      throw new QualityToolValidationException(error);
    }

    return configuration;
  }

  @NotNull
  private C findConfigurationByInterpreter(@NotNull Project project) throws QualityToolValidationException {
    PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
    if (interpreter == null) {
      String message = PhpBundle.message("quality.tool.configuration.default.interpreter.is.not.found", getQualityToolName());
      throw new QualityToolValidationException(message);
    }

    C configuration = getConfigurationManager(project).getConfigurationByInterpreter(interpreter);
    if (configuration == null) {
      String message = PhpBundle.message("quality.tool.configuration.for.interpreter.is.not.found", getQualityToolName(), interpreter.getName());
      throw new QualityToolValidationException(message);
    }

    return configuration;
  }

  @Nullable
  public C findConfigurationById(@Nullable String configurationId, @NotNull Project project) {
    // Linear scan that returns the first match. With duplicate IDs the earlier one in the
    // manager's list wins, and a null ID matches only a configuration whose ID is null.
    List<C> settings = getConfigurationManager(project).getAllSettings();
    for (C configuration : settings) {
      if (StringUtil.equals(configurationId, configuration.getId())) {
        return configuration;
      }
    }

    return null;
  }

  @Nullable
  private String validate(@Nullable Project project, @NotNull C configuration) {
    String toolPath = configuration.getToolPath();
    if (StringUtil.isEmpty(toolPath)) {
      return PhpBundle.message("quality.tool.configuration.tool.path.is.empty", getQualityToolName());
    }

    String interpreterId = configuration.getInterpreterId();
    // An empty interpreter ID is accepted without a lookup. Only a non-empty ID that names no
    // existing interpreter fails.
    if (StringUtil.isNotEmpty(interpreterId)) {
      PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(interpreterId);
      if (interpreter == null) {
        return PhpBundle.message("quality.tool.configuration.interpreter.is.undefined", getQualityToolName());
      }
    }

    return null;
  }

  @NotNull
  protected abstract String getQualityToolName();

  @NotNull
  protected abstract QualityToolConfigurationManager<C> getConfigurationManager(@NotNull Project project);
}
