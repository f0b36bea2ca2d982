// Stand-in for the IDE platform's CoverageRunner: reads a coverage tool's data file; one instance per runner class.
package com.intellij.coverage;

import com.intellij.rt.coverage.data.ProjectData;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class CoverageRunner {
  private static final Map<Class<?>, CoverageRunner> ourInstances = new ConcurrentHashMap<>();

  /** The shared instance of the runner class (made with its no-argument constructor). */
  @SuppressWarnings("unchecked")
  public static <T extends CoverageRunner> T getInstance(Class<T> runnerClass) {
    return (T)ourInstances.computeIfAbsent(runnerClass, c -> {
      try {
        return (CoverageRunner)c.getDeclaredConstructor().newInstance();
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create " + c.getName(), e);
      }
    });
  }

  public abstract ProjectData loadCoverageData(File sessionDataFile, CoverageSuite baseCoverageSuite);

  public abstract String getPresentableName();

  public abstract String getId();

  public abstract String getDataFileExtension();
}
