// Stand-in for the IDE platform's TestStateStorage: the last result of each test, by test URL (kept in memory here).
package com.intellij.execution;

import com.intellij.openapi.project.Project;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TestStateStorage {
  private static final Map<Project, TestStateStorage> INSTANCES = new ConcurrentHashMap<>();
  private final Map<String, Record> myRecords = new ConcurrentHashMap<>();

  public static TestStateStorage getInstance(Project project) {
    return INSTANCES.computeIfAbsent(project, p -> new TestStateStorage());
  }

  /** The last record of the test, or null. */
  public Record getState(String testUrl) {
    return testUrl == null ? null : myRecords.get(testUrl);
  }

  public void writeState(String testUrl, Record record) {
    myRecords.put(testUrl, record);
  }

  public Collection<String> getKeys() {
    return List.copyOf(myRecords.keySet());
  }

  public static class Record {
    public final int magnitude;
    public final Date date;
    public final long configurationHash;
    /** The line the test failed at, or -1. */
    public final int failedLine;
    public final String failedMethod;
    public final String errorMessage;
    public final String topStacktraceLine;

    public Record(int magnitude, Date date, long configurationHash, int failedLine, String failedMethod, String errorMessage,
                  String topStacktraceLine) {
      this.magnitude = magnitude;
      this.date = date;
      this.configurationHash = configurationHash;
      this.failedLine = failedLine;
      this.failedMethod = failedMethod;
      this.errorMessage = errorMessage;
      this.topStacktraceLine = topStacktraceLine;
    }
  }
}
