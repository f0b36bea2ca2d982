// Stand-in for the database plug-in's DataSourceExplainPlanConfiguration: which explain-plan provider a data source uses, with its settings.
package com.intellij.database.dataSource;

import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class DataSourceExplainPlanConfiguration {
  /** The only provider the stand-in knows. */
  public static final String DEFAULT_PROVIDER = "default";

  private String myProviderClass = DEFAULT_PROVIDER;
  private final Map<String, String> myProviderConfig = new LinkedHashMap<>();

  /**
   * This stub ignores the connection point and always returns the one fixed provider name, whereas
   * the plug-in picks the default explain-plan provider by the kind of database.
   */
  public static String getDefaultProviderClass(DatabaseConnectionPoint point) {
    return DEFAULT_PROVIDER;
  }

  public static String resetToDefaultIfInvalid(String providerClass, DatabaseConnectionPoint point) {
    return providerClass == null || providerClass.isEmpty() ? getDefaultProviderClass(point) : providerClass;
  }

  public String getProviderClass() {
    return myProviderClass;
  }

  public void setProviderClass(String providerClass) {
    myProviderClass = providerClass;
  }

  public Map<String, String> getProviderConfig() {
    return myProviderConfig;
  }

  public boolean isEmpty() {
    return (myProviderClass.isEmpty() || DEFAULT_PROVIDER.equals(myProviderClass)) && myProviderConfig.isEmpty();
  }

  public boolean equalConfiguration(DataSourceExplainPlanConfiguration o) {
    return Objects.equals(myProviderClass, o.myProviderClass) && myProviderConfig.equals(o.myProviderConfig);
  }

  public void serialize(HierarchicalStreamWriter writer) {
    writer.addAttribute("provider", myProviderClass);
    for (Map.Entry<String, String> e : myProviderConfig.entrySet()) {
      writer.startNode("option");
      writer.addAttribute("name", e.getKey());
      writer.addAttribute("value", e.getValue());
      writer.endNode();
    }
  }

  public void deserialize(HierarchicalStreamReader reader) {
    myProviderClass = Objects.toString(reader.getAttribute("provider"), "");
    myProviderConfig.clear();
    while (reader.hasMoreChildren()) {
      reader.moveDown();
      myProviderConfig.put(reader.getAttribute("name"), reader.getAttribute("value"));
      reader.moveUp();
    }
  }
}
