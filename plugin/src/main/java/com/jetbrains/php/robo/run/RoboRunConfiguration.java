package com.jetbrains.php.robo.run;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.run.script.PhpScriptRunConfiguration;

/**
 * Runs one Robo task: the PHP script is the project's robo runner, its parameters the task name and the
 * RoboFile to load it from (see {@link RoboRunConfigurationProducer#setUpConfiguration}).
 */
public class RoboRunConfiguration extends PhpScriptRunConfiguration {
  public RoboRunConfiguration(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }
}
