// Stand-in for the database plug-in's DataSourceManagerImpl: the project's data sources, with the run configuration each is
// tied to, read from the project's settings as the IDE keeps them: each <data-source> of .idea/dataSources.xml gives a
// local data source by its name, <jdbc-driver> and <jdbc-url>; its user (<user-name>) stands there or, by the data
// source's uuid, in .idea/dataSources.local.xml.
package com.intellij.j2ee.openapi.impl;

import com.intellij.javaee.dataSource.DataSource;
import com.intellij.javaee.dataSource.DataSourceManager;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;

@State(name = "DataSourceManagerImpl", storages = @Storage("dataSources.xml"))
public class DataSourceManagerImpl extends DataSourceManager implements PersistentStateComponent<Element> {
  private final Map<DataSource, String> myRunConfigurationNames = new HashMap<>();
  /** The data sources read from the settings, by their uuid. */
  private final Map<String, LocalDataSource> myByUuid = new HashMap<>();

  public String getRunConfigurationName(DataSource dataSource) {
    return myRunConfigurationNames.get(dataSource);
  }

  public void setRunConfigurationName(DataSource dataSource, String name) {
    myRunConfigurationNames.put(dataSource, name);
  }

  @Override
  public Element getState() {
    return null;
  }

  @Override
  public void loadState(@NotNull Element state) {
    for (Object child : state.getChildren("data-source")) {
      Element element = (Element)child;
      LocalDataSource dataSource = new LocalDataSource();
      dataSource.setName(element.getAttributeValue("name"));
      dataSource.setDriverClass(element.getChildTextTrim("jdbc-driver"));
      dataSource.setUrl(element.getChildTextTrim("jdbc-url"));
      dataSource.setUsername(element.getChildTextTrim("user-name"));
      if (element.getAttributeValue("uuid") != null) myByUuid.put(element.getAttributeValue("uuid"), dataSource);
      addDataSource(dataSource);
    }
  }

  /** The settings of this machine (.idea/dataSources.local.xml): the users of the data sources. */
  @State(name = "dataSourceStorageLocal", storages = @Storage("dataSources.local.xml"))
  public final class LocalSettings implements PersistentStateComponent<Element> {
    @Override
    public Element getState() {
      return null;
    }

    @Override
    public void loadState(@NotNull Element state) {
      for (Object child : state.getChildren("data-source")) {
        LocalDataSource dataSource = myByUuid.get(((Element)child).getAttributeValue("uuid"));
        String user = ((Element)child).getChildTextTrim("user-name");
        if (dataSource != null && user != null && !user.isEmpty()) dataSource.setUsername(user);
      }
    }
  }
}
