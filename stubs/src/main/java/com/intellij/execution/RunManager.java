// Stand-in for the IDE platform's RunManager: the run configurations of a project.
package com.intellij.execution;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class RunManager {
  private static final Map<Project, RunManager> ourManagers = new WeakHashMap<>();
  private final Project myProject;
  private final List<RunnerAndConfigurationSettings> mySettings = new ArrayList<>();

  private RunManager(Project project) {
    myProject = project;
  }

  public static synchronized RunManager getInstance(Project project) {
    return ourManagers.computeIfAbsent(project, RunManager::new);
  }

  public RunnerAndConfigurationSettings createConfiguration(String name, ConfigurationFactory factory) {
    RunConfiguration configuration = factory.createConfiguration(name, factory.createTemplateConfiguration(myProject));
    return () -> configuration;
  }

  public synchronized void addConfiguration(RunnerAndConfigurationSettings settings) {
    mySettings.add(settings);
  }

  public synchronized List<RunConfiguration> getAllConfigurationsList() {
    List<RunConfiguration> result = new ArrayList<>();
    for (RunnerAndConfigurationSettings settings : mySettings) {
      result.add(settings.getConfiguration());
    }
    return result;
  }
}
