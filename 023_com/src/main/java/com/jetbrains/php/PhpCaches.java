/*
 * Keeps per-project maps of PHP type, signature and class lookup results, and throws them away
 * whenever the PSI modification count changes or memory runs low. The constructor registers a
 * low-memory hook and initComponent subscribes to PSI modification events; both paths end in
 * clearCaches, which is also run on dispose. clearCaches replaces each non-empty map with a fresh
 * one instead of clearing it in place, so code still holding the old reference keeps working on
 * that map. Other code reaches the shared instance through getInstance, which remembers the
 * component in the project's user data.
 */
package com.jetbrains.php;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.LowMemoryWatcher;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.messages.MessageBusConnection;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassAlias;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Manager class provide caches that should be cleared if PSI changed.<br />
 * <b>Note:</b> do not start any resolve process in cache value getters!
 */
public class PhpCaches implements ProjectComponent, Disposable {
  private static final Key<PhpCaches> PHP_CACHES_KEY = Key.create("PhpCaches");
  private final Project myProject;
  public static final int TYPE_CACHE_SIZE = 7000;
  public volatile Map<String, PhpType> TYPE_COMPLETION_CACHE = ContainerUtil.newConcurrentMap();
  public volatile Map<String, Collection<? extends PhpNamedElement>> SIGNATURES_CACHE = ContainerUtil.newConcurrentMap();

  public volatile Map<String, Collection<PhpClass>> subclassCache = ContainerUtil.newConcurrentMap();
  public volatile Map<String, Collection<PhpClass>> classCache = ContainerUtil.newConcurrentMap();
  public volatile Map<String, Collection<PhpClass>> interfaceCache = ContainerUtil.newConcurrentMap();
  public volatile Map<String, Collection<PhpClass>> traitCache = ContainerUtil.newConcurrentMap();
  public volatile Map<String, PhpClassAlias> classAliasCache = ContainerUtil.newConcurrentMap();
  /**
   * Weak keys let entries vanish once their PSI element is no longer reachable elsewhere, and the
   * synchronized wrapper is needed because WeakHashMap is not thread-safe on its own.
   */
  public volatile Map<PsiElement, PhpType> TYPE_CACHE = Collections.synchronizedMap(new WeakHashMap<>(1000));

  public PhpCaches(Project project) {
    myProject = project;
    // Registering with the project as parent disposable ties the low-memory hook to the project's
    // lifetime.
    LowMemoryWatcher.register(() -> clearCaches(true), project);
  }

  @Override
  public void initComponent() {
    PsiModificationTracker.Listener modificationHandler = new PsiModificationTracker.Listener() {
      @Override
      public void modificationCountChanged() {
        clearCaches(false);
      }
    };

    // The connection is parented to the project, so the subscription ends when the project is
    // disposed.
    final MessageBusConnection connection = myProject.getMessageBus().connect(myProject);
    connection.subscribe(PsiModificationTracker.TOPIC, modificationHandler);
  }

  /**
   * Each size check skips allocating a new map when the current one is already empty.
   */
  public void clearCaches(boolean onLowMem) {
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

    if (classAliasCache.size() > 0) {
      classAliasCache = ContainerUtil.newConcurrentMap();
    }

    if (subclassCache.size() > 0) {
      subclassCache = ContainerUtil.newConcurrentMap();
    }

    // The old map is captured before the field is reassigned so it can still be emptied after
    // TYPE_CACHE points at the new map.
    Map<PsiElement, PhpType> type_cache = TYPE_CACHE;

    if (!TYPE_CACHE.isEmpty()) {
      TYPE_CACHE = Collections.synchronizedMap(new WeakHashMap<>(1000));
      // the replaced map is emptied as well
      type_cache.clear();
    }

    // String literals are interned, so this block locks the same object as any other block
    // synchronized on this literal.
    synchronized ("VISITOR_RESULT_CACHE_LOCK") {
      VariableImpl.VISITOR_RESULT_CACHE.clear();
      VariableImpl.VISITOR_RESULT_CACHE_GLOBAL.clear();
    }
  }

  public void dispose() {
    clearCaches(true);
  }

  /**
   * The first call fetches the component and stores it under PHP_CACHES_KEY, and later calls read
   * it straight from user data.
   */
  public static PhpCaches getInstance(Project project) {
    PhpCaches manager = project.getUserData(PHP_CACHES_KEY);
    if (manager == null) {
      manager = (PhpCaches)project.getComponent(PhpCaches.class);
      project.putUserData(PHP_CACHES_KEY, manager);
    }

    return manager;
  }

}
