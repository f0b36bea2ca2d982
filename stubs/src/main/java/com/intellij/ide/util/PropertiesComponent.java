// Stand-in for the IDE platform's PropertiesComponent: named settings values, kept in memory.
package com.intellij.ide.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PropertiesComponent {
  private static final PropertiesComponent INSTANCE = new PropertiesComponent();
  private final Map<String, String> myValues = new ConcurrentHashMap<>();

  public static PropertiesComponent getInstance() {
    return INSTANCE;
  }

  public String getValue(String name) {
    return myValues.get(name);
  }

  /** A null value removes the setting. */
  public void setValue(String name, String value) {
    if (value == null) myValues.remove(name);
    else myValues.put(name, value);
  }

  public boolean getBoolean(String name, boolean defaultValue) {
    String value = getValue(name);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  /** A value equal to the default is not stored. */
  public void setValue(String name, boolean value) {
    setValue(name, String.valueOf(value));
  }

  public void setValue(String name, boolean value, boolean defaultValue) {
    setValue(name, value == defaultValue ? null : String.valueOf(value));
  }

  /** The project's properties; one store serves all here. */
  public static PropertiesComponent getInstance(com.intellij.openapi.project.Project project) {
    return getInstance();
  }

  public boolean isTrueValue(String name) {
    return Boolean.parseBoolean(getValue(name));
  }

  public String getValue(String name, String defaultValue) {
    String value = getValue(name);
    return value == null ? defaultValue : value;
  }

  /** A value equal to the default is not stored. */
  public void setValue(String name, String value, String defaultValue) {
    setValue(name, value == null || value.equals(defaultValue) ? null : value);
  }
}
