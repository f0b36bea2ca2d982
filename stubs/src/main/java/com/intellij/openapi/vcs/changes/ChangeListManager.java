// Stand-in for the IDE platform's ChangeListManager: here only the per-project list of files version control ignores.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps one instance per project in a weak map, holding only an ignore list that calls copy out,
 * extend or replace.
 */
public class ChangeListManager {
  private static final Map<Project, ChangeListManager> ourInstances = new WeakHashMap<>();
  private final List<IgnoredFileBean> myFilesToIgnore = new ArrayList<>();

  public static synchronized ChangeListManager getInstance(Project project) {
    return ourInstances.computeIfAbsent(project, p -> new ChangeListManager());
  }

  public synchronized IgnoredFileBean[] getFilesToIgnore() {
    return myFilesToIgnore.toArray(new IgnoredFileBean[0]);
  }

  public synchronized void addFilesToIgnore(IgnoredFileBean... files) {
    myFilesToIgnore.addAll(Arrays.asList(files));
  }

  public synchronized void setFilesToIgnore(IgnoredFileBean... files) {
    myFilesToIgnore.clear();
    if (files != null) myFilesToIgnore.addAll(Arrays.asList(files));
  }
}
