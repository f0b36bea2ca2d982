// Stand-in for the coverage runtime's ProjectData: the class data of one coverage run, by name.
package com.intellij.rt.coverage.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProjectData {
  private final Map<String, ClassData> myClasses = new LinkedHashMap<>();

  public ClassData getOrCreateClassData(String name) {
    return myClasses.computeIfAbsent(name, ClassData::new);
  }

  public ClassData getClassData(String name) {
    return myClasses.get(name);
  }

  public Map<String, ClassData> getClasses() {
    return myClasses;
  }
}
