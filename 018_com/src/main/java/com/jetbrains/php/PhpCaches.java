/*
 * Holds per-project caches of PHP type and class lookups, keyed by strings or PSI elements, and
 * empties them whenever the project's PSI modification count changes or the JVM reports low
 * memory. getInstance fetches the component from the project once, then keeps it in a static
 * project map. It also registers the component with Disposer, so dispose removes the map entry
 * when the project goes away. Automatic emptying only starts after initComponent has subscribed to
 * PSI changes and registered the low-memory watcher. Callers read the public map fields directly,
 * and clearCaches replaces them with new maps.
 */
package com.jetbrains.php;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.LowMemoryWatcher;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.containers.ConcurrentHashMap;
import com.intellij.util.messages.MessageBusConnection;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import gnu.trove.THashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PhpCaches implements ProjectComponent, Disposable {
    /**
     * Shared by all projects and guarded by synchronizing on the map itself in both getInstance
     * and dispose.
     */
    private static final Map<Project, PhpCaches> managers = new HashMap<Project, PhpCaches>();
    private final Project myProject;
    private LowMemoryWatcher myLowMemoryWatcher;

    public static final int TYPE_CACHE_SIZE = 3000;
    /**
     * Shared by every project: each type name maps to the first equal string stored, so equal
     * names end up as one instance.
     */
    private static final Map<String, String> TYPE_NAME_STRINGS_INTERN = new ConcurrentHashMap<String, String>();

    /**
     * clearCaches reassigns this and the other public maps, so read the field on each use rather
     * than keeping a reference.
     */
    public Map<String, PhpType> TYPE_COMPLETION_CACHE = new ConcurrentHashMap<String, PhpType>();
    public Map<String, Collection<? extends PhpNamedElement>> SIGNATURES_CACHE = new ConcurrentHashMap<String, Collection<? extends PhpNamedElement>>();
    public Map<String, Collection<PhpClass>> subclassCache = new ConcurrentHashMap<String, Collection<PhpClass>>();
    public Map<String, Collection<PhpClass>> classCache = new ConcurrentHashMap<String, Collection<PhpClass>>();
    public Map<String, Collection<PhpClass>> interfaceCache = new ConcurrentHashMap<String, Collection<PhpClass>>();
    public Map<String, Collection<PhpClass>> traitCache = new ConcurrentHashMap<String, Collection<PhpClass>>();


    /**
     * THashMap is not thread-safe on its own, so it is wrapped in a synchronized map.
     */
    public Map<PsiElement, PhpType> TYPE_CACHE = Collections.synchronizedMap(new THashMap<PsiElement, PhpType>());
    public Map<PsiElement, PhpType> DECLARED_TYPE_CACHE = Collections.synchronizedMap(new THashMap<PsiElement, PhpType>());


    public PhpCaches(Project project) {
        myProject = project;
    }

    @NotNull
    public String getComponentName() {
        String name = this.getClass().getName();
        return name;
    }

    public void initComponent() {
        // Any change to the project's PSI empties all caches.
        PsiModificationTracker.Listener modificationHandler = new PsiModificationTracker.Listener() {
            public void modificationCountChanged() {
                clearCaches(false);
            }
        };

        // Passing this as parent disposable ends the subscription when the component is disposed.
        MessageBusConnection connection = myProject.getMessageBus().connect(this);
        connection.subscribe(PsiModificationTracker.TOPIC, modificationHandler);
        myLowMemoryWatcher = LowMemoryWatcher.register(new Runnable() {
            @Override
            public void run() {
                clearCaches(true);
            }
        });
    }

    public void clearCaches(boolean onLowMem) {

        // The size check skips allocating a replacement when the map is already empty.
        if (TYPE_COMPLETION_CACHE.size() > 0) {
            TYPE_COMPLETION_CACHE = new ConcurrentHashMap<String, PhpType>();
        }

        if (SIGNATURES_CACHE.size() > 0) {
            SIGNATURES_CACHE = new ConcurrentHashMap<String, Collection<? extends PhpNamedElement>>();
        }
        if (classCache.size() > 0) {
            classCache = new ConcurrentHashMap<String, Collection<PhpClass>>();
        }
        if (interfaceCache.size() > 0) {
            interfaceCache = new ConcurrentHashMap<String, Collection<PhpClass>>();
        }
        if (traitCache.size() > 0) {
            traitCache = new ConcurrentHashMap<String, Collection<PhpClass>>();
        }
        if (subclassCache.size() > 0) {
            subclassCache = new ConcurrentHashMap<String, Collection<PhpClass>>();
        }

        // The old reference is kept so that, after the field is swapped, the old map is also
        // cleared and a holder of it no longer sees stale entries.
        Map<PsiElement, PhpType> type_cache = TYPE_CACHE;
        if (TYPE_CACHE.size() > 0) {
            TYPE_CACHE = Collections.synchronizedMap(new THashMap<PsiElement, PhpType>());
            type_cache.clear();
        }

        Map<PsiElement, PhpType> declared_type_cache = DECLARED_TYPE_CACHE;
        if (DECLARED_TYPE_CACHE.size() > 0) {
            DECLARED_TYPE_CACHE = Collections.synchronizedMap(new THashMap<PsiElement, PhpType>());
            declared_type_cache.clear();
        }

        // String literals are interned, so this locks on the same object as any other code
        // synchronizing on this literal.
        synchronized ("VISITOR_RESULT_CACHE_LOCK") {
            VariableImpl.VISITOR_RESULT_CACHE.clear();
            VariableImpl.VISITOR_RESULT_CACHE_GLOBAL.clear();
        }
    }

    public void disposeComponent() {
        // Clearing the static intern table here also empties it for every other open project.
        TYPE_NAME_STRINGS_INTERN.clear();
        clearCaches(true);
        myLowMemoryWatcher = null;
    }

    public void projectOpened() {
    }

    public void projectClosed() {
    }

    public static PhpCaches getInstance(Project project) {
        synchronized (managers) {
            PhpCaches manager = managers.get(project);
            if (manager == null) {
                // Only the first call for a project reaches here; registering under the project
                // means dispose runs when the project is disposed.
                manager = project.getComponent(PhpCaches.class);
                managers.put(project, manager);
                Disposer.register(project, manager);
            }
            return manager;
        }
    }

    /**
     * Example: two separate "int" strings passed in turn both return the first one stored.
     */
    public static String internTypeName(String typeName) {
        if (!TYPE_NAME_STRINGS_INTERN.containsKey(typeName)) {
            TYPE_NAME_STRINGS_INTERN.put(typeName, typeName);
        }
        return TYPE_NAME_STRINGS_INTERN.get(typeName);
    }

    /**
     * Only the registry entry is removed here; the cache maps are emptied in disposeComponent.
     */
    public void dispose() {
        synchronized (managers) {
            managers.remove(myProject);
        }
    }
}
