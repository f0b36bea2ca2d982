/*
 * Caches PHP type inference results, signature lookups and class, interface, trait and subclass
 * lookups for one project, and empties them when PSI changes or memory runs low. initComponent
 * connects both triggers to clearCaches. Until it has run, nothing resets the maps automatically.
 * The string-keyed maps are swapped for fresh instances on reset. The two element-keyed maps are
 * swapped and then the old instance is also cleared, so a caller holding the old reference sees it
 * emptied. Callers get the instance through getInstance, which keeps it in the project's user
 * data.
 */
package com.jetbrains.php;

import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.LowMemoryWatcher;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.messages.MessageBusConnection;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import gnu.trove.THashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PhpCaches implements ProjectComponent {
  public static final int TYPE_CACHE_SIZE = 3000;
  private final static Key<PhpCaches> PHP_CACHES_KEY = Key.create("PhpCaches");
  private final Project myProject;
  private LowMemoryWatcher myLowMemoryWatcher;
  public Map<String, PhpType> TYPE_COMPLETION_CACHE = ContainerUtil.newConcurrentMap();
  /**
   * Static, so one intern map is shared by every project's instance; clearCaches leaves it alone
   * and only disposeComponent empties it.
   */
  private static final Map<String, String> TYPE_NAME_STRINGS_INTERN = ContainerUtil.newConcurrentMap();
  public Map<String, Collection<? extends PhpNamedElement>> SIGNATURES_CACHE = ContainerUtil
    .newConcurrentMap();

  public Map<String, Collection<PhpClass>> subclassCache = ContainerUtil.newConcurrentMap();
  public Map<String, Collection<PhpClass>> classCache = ContainerUtil.newConcurrentMap();
  public Map<String, Collection<PhpClass>> interfaceCache = ContainerUtil.newConcurrentMap();
  public Map<String, Collection<PhpClass>> traitCache = ContainerUtil.newConcurrentMap();
  /**
   * Keyed by PSI element rather than by string, so it is wrapped in a synchronized map instead of
   * a concurrent one; callers iterating it must hold its lock.
   */
  public Map<PsiElement, PhpType> TYPE_CACHE = Collections.synchronizedMap(new THashMap<PsiElement, PhpType>());
  public Map<PsiElement, PhpType> DECLARED_TYPE_CACHE = Collections.synchronizedMap(new THashMap<PsiElement, PhpType>());


  public PhpCaches(Project project) {
    myProject = project;
  }

  @NotNull
  public String getComponentName() {
    return getClass().getName();
  }

  public void initComponent() {
    PsiModificationTracker.Listener modificationHandler = new PsiModificationTracker.Listener() {
      @Override
      public void modificationCountChanged() {
        // Any PSI modification drops every cache, so cached types never outlive the tree they were
        // computed from.
        clearCaches(false);
      }
    };

    // The connection is bound to the project as its disposable, so the subscription ends when the
    // project is disposed.
    final MessageBusConnection connection = myProject.getMessageBus().connect(myProject);
    connection.subscribe(PsiModificationTracker.TOPIC, modificationHandler);
    // The watcher returned by register is kept in a field; disposeComponent drops that reference.
    myLowMemoryWatcher = LowMemoryWatcher.register(new Runnable() {
      @Override
      public void run() {
        clearCaches(true);
      }
    });

  }

  public void clearCaches(boolean onLowMem) {
    // The size check avoids allocating a new map when the cache is already empty, which matters
    // because this runs on every PSI change.
    if (TYPE_COMPLETION_CACHE.size() > 0) {
      TYPE_COMPLETION_CACHE = ContainerUtil.newConcurrentMap();
    }
    if (SIGNATURES_CACHE.size() > 0) {
      SIGNATURES_CACHE = ContainerUtil.newConcurrentMap();
    }
    if (classCache.size() > 0) {
      classCache = ContainerUtil.newConcurrentMap();
    }
    if (interfaceCache.size() > 0) {
      interfaceCache = ContainerUtil.newConcurrentMap();
    }
    if (traitCache.size() > 0) {
      traitCache = ContainerUtil.newConcurrentMap();
    }
    if (subclassCache.size() > 0) {
      subclassCache = ContainerUtil.newConcurrentMap();
    }
    // The old map is captured first so that new readers immediately see the fresh field value
    // while the old contents are still being cleared.
    Map<PsiElement, PhpType> typeCache = TYPE_CACHE;
    if (TYPE_CACHE.size() > 0) {
      TYPE_CACHE = Collections.synchronizedMap(new THashMap<PsiElement, PhpType>());
      typeCache.clear();
    }
    Map<PsiElement, PhpType> declaredTypeCache = DECLARED_TYPE_CACHE;
    if (DECLARED_TYPE_CACHE.size() > 0) {
      DECLARED_TYPE_CACHE = Collections.synchronizedMap(new THashMap<PsiElement, PhpType>());
      declaredTypeCache.clear();
    }

    // Locking on a string literal uses the interned instance, so any code synchronizing on the
    // same literal shares this monitor.
    synchronized ("VISITOR_RESULT_CACHE_LOCK") {
      VariableImpl.VISITOR_RESULT_CACHE.clear();
      VariableImpl.VISITOR_RESULT_CACHE_GLOBAL.clear();
    }
  }

  /**
   * Empties the static intern map as well as the per-project caches, so other open projects also
   * lose their interned names.
   */
  public void disposeComponent() {
    TYPE_NAME_STRINGS_INTERN.clear();
    clearCaches(true);
    myLowMemoryWatcher = null;
  }

  public void projectOpened() {
  }

  public void projectClosed() {
  }

  /**
   * The first call fetches the component and stores it under the key; later calls read it back
   * from user data without calling getComponent.
   */
  public static PhpCaches getInstance(Project project) {
    PhpCaches manager = project.getUserData(PHP_CACHES_KEY);
    if (manager == null) {
      manager = project.getComponent(PhpCaches.class);
      project.putUserData(PHP_CACHES_KEY, manager);
    }
    return manager;
  }
}
