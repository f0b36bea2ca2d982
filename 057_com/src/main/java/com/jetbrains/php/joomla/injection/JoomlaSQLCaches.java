/*
 * Keeps a per-project, synchronized map from PSI elements to parsed query-builder results, and
 * empties it whenever the project's PSI changes, when the IDE reports low memory, and on disposal.
 * getInstance looks the component up from the project, and the PSI listener is attached only once
 * initComponent runs.
 */
package com.jetbrains.php.joomla.injection;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.BaseComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.LowMemoryWatcher;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiModificationTracker;
import com.jetbrains.php.joomla.injection.builder.JDatabaseQuery;

import gnu.trove.THashMap;

import java.util.Collections;
import java.util.Map;

public class JoomlaSQLCaches implements BaseComponent, Disposable {
  public Map<PsiElement, JDatabaseQuery> SQL_CACHE = Collections.synchronizedMap(new THashMap<>());
  final Project myProject;


  public JoomlaSQLCaches(Project project) {
    myProject = project;
    LowMemoryWatcher.register(this::clearCaches, project);
  }

  public void initComponent() {
    myProject.getMessageBus().connect(this).subscribe(PsiModificationTracker.TOPIC, (PsiModificationTracker.Listener)this::clearCaches);
  }

  public void dispose() {
    clearCaches();
  }

  /**
   * Swaps in a fresh map before clearing the old one, so readers of SQL_CACHE see an empty map at
   * once; an already empty cache is left in place.
   */
  private void clearCaches() {
    Map<PsiElement, JDatabaseQuery> type_cache = SQL_CACHE;
    if (SQL_CACHE.size() > 0) {
      SQL_CACHE = Collections.synchronizedMap(new THashMap<>());
      type_cache.clear();
    }
  }

  public static JoomlaSQLCaches getInstance(Project project) {
    return project.getComponent(JoomlaSQLCaches.class);
  }
}
