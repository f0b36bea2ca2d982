/*
 * Holds the per-project cache of analysed JDatabaseQuery models, keyed by the resolved root
 * receiver of a query chain. The whole cache is dropped on every PSI modification in the project,
 * when memory runs low, and when the component is disposed.
 */
package com.jetbrains.php.joomla.injection;

import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.LowMemoryWatcher;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.messages.MessageBusConnection;
import com.jetbrains.php.joomla.injection.builder.JDatabaseQuery;

import gnu.trove.THashMap;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class JoomlaSQLCaches implements ProjectComponent {

    /**
     * Volatile so that a replacement map installed by clearCaches is seen by every thread; each
     * map is itself synchronized for concurrent reads and writes.
     */
    public volatile Map<PsiElement, JDatabaseQuery> SQL_CACHE = Collections.synchronizedMap(new THashMap<>());
    final Project myProject;


    public JoomlaSQLCaches(Project project) {
        myProject = project;
        // Registered with the project as parent, so the low-memory hook stops with the project.
        LowMemoryWatcher.register(this::clearCaches, project);
    }

    @NotNull
    @Override
    public String getComponentName() {
        return getClass().getName();
    }

    @Override
    public void initComponent() {
        // Any PSI change can alter a query chain, so the cache is cleared wholesale rather than
        // per element.
        PsiModificationTracker.Listener modificationHandler = new PsiModificationTracker.Listener() {
            @Override
            public void modificationCountChanged() {
                clearCaches();
            }
        };

        // Connecting with the project as parent disposes the subscription together with the
        // project.
        MessageBusConnection connection = myProject.getMessageBus().connect(myProject);
        connection.subscribe(PsiModificationTracker.TOPIC, modificationHandler);
    }

    @Override
    public void disposeComponent() {
        clearCaches();
    }

    /**
     * A fresh map is installed before the old one is emptied, so code still holding the old map
     * sees it cleared while new lookups use the new one; an empty cache is left alone.
     */
    private void clearCaches() {
        Map<PsiElement, JDatabaseQuery> type_cache = SQL_CACHE;
        if (SQL_CACHE.size() > 0) {
            SQL_CACHE  = Collections.synchronizedMap(new THashMap<>());
            type_cache.clear();
        }
    }

    @Override
    public void projectOpened() {}

    @Override
    public void projectClosed() {}

    public static JoomlaSQLCaches getInstance(Project project) {
        return project.getComponent(JoomlaSQLCaches.class);
    }
}
