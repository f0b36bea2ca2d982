// Stand-in for the IDE platform's RunManager: the run configurations of a project, with those the user keeps in the
// project's workspace (the "RunManager" component of .idea/workspace.xml: <configuration name=".." type="TYPE_ID"
// factoryName=".."> with the configuration's own settings), each made by the factory of its registered configuration type.
package com.intellij.execution;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import org.jdom.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

@State(name = "RunManager", storages = @Storage("$WORKSPACE_FILE$"))
public class RunManager implements PersistentStateComponent<Element> {
  private static final ExtensionPointName<ConfigurationType> CONFIGURATION_TYPE_EP = ExtensionPointName.create("com.intellij.configurationType");
  private static final Map<Project, RunManager> ourManagers = new WeakHashMap<>();
  private final Project myProject;
  private final List<RunnerAndConfigurationSettings> mySettings = new ArrayList<>();

  private RunManager(Project project) {
    myProject = project;
  }

  public static synchronized RunManager getInstance(Project project) {
    return ourManagers.computeIfAbsent(project, p -> {
      RunManager manager = new RunManager(p);
      com.intellij.openapi.components.impl.stores.ComponentStore.loadState(manager, p);
      return manager;
    });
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

  public synchronized RunnerAndConfigurationSettings findConfigurationByName(String name) {
    for (RunnerAndConfigurationSettings settings : mySettings) {
      if (settings.getName().equals(name)) return settings;
    }
    return null;
  }

  @Override
  public Element getState() {
    return null;
  }

  /** Makes each stored configuration (not the types' templates, default="true") whose type is registered. */
  @Override
  public void loadState(Element state) {
    for (Object child : state.getChildren("configuration")) {
      Element element = (Element)child;
      if (Boolean.parseBoolean(element.getAttributeValue("default"))) continue;
      ConfigurationFactory factory = factory(element.getAttributeValue("type"), element.getAttributeValue("factoryName"));
      if (factory == null) continue;
      RunnerAndConfigurationSettings settings = createConfiguration(element.getAttributeValue("name"), factory);
      settings.getConfiguration().readExternal(element);
      addConfiguration(settings);
    }
  }

  /** The factory of the registered type of that id: the one of that name, else the type's only one. */
  private static ConfigurationFactory factory(String typeId, String factoryName) {
    for (ConfigurationType type : CONFIGURATION_TYPE_EP.getExtensionList()) {
      if (!type.getId().equals(typeId)) continue;
      ConfigurationFactory[] factories = type.getConfigurationFactories();
      for (ConfigurationFactory factory : factories) {
        if (factory.getId().equals(factoryName) || factory.getName().equals(factoryName)) return factory;
      }
      return factories.length == 1 ? factories[0] : null;
    }
    return null;
  }
}
