/*
 * Holds one project's PHP resolve and type caches in one service, so that all of them are
 * invalidated together. Each bounded cache is a CostAdaptiveCache whose capacity argument scales
 * with the JVM's maximum heap, while the two per-element type caches are concurrent weak maps. Any
 * PSI modification in the project clears everything through clearCaches(false), and a low-memory
 * signal or disposal clears everything through clearCaches(true). Callers get the instance with
 * getInstance and read the public fields directly.
 */
package com.jetbrains.php;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.LowMemoryWatcher;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.messages.MessageBusConnection;
import com.jetbrains.php.caches.CostAdaptiveCache;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassAlias;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpShapeEntriesIndex;
import org.jetbrains.annotations.NotNull;

import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.Map;

@Service(Service.Level.PROJECT)
public final class PhpCaches implements Disposable {
    /**
     * Registered in the constructor without a parent disposable, so dispose must stop it
     * explicitly to end the low-memory callbacks.
     */
    private final LowMemoryWatcher myLowMemoryWatcher;

    public static final int TYPE_CACHE_SIZE = 7000;
    // one unit per 2 MiB of maximum heap
    private static final int BASE_SIZE = Math.toIntExact(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax() >> 21);

    /**
     * The cache fields are volatile because clearing can run on the low-memory or message-bus
     * thread while other threads read the fields.
     */
    public volatile CostAdaptiveCache<PhpType> TYPE_COMPLETION_CACHE = new CostAdaptiveCache<>(32 * BASE_SIZE);
    public volatile CostAdaptiveCache<Collection<? extends PhpNamedElement>> SIGNATURES_CACHE = new CostAdaptiveCache<>(64 * BASE_SIZE);
    public volatile CostAdaptiveCache<Collection<PhpClass>> subclassCache = new CostAdaptiveCache<>(4 * BASE_SIZE, true);
    public volatile CostAdaptiveCache<Collection<PhpClass>> directSubclassesCache = new CostAdaptiveCache<>(4 * BASE_SIZE, true);
    public volatile CostAdaptiveCache<Collection<PhpClass>> classCache = new CostAdaptiveCache<>(16 * BASE_SIZE, true);
    public volatile CostAdaptiveCache<Collection<PhpClass>> interfaceCache = new CostAdaptiveCache<>(BASE_SIZE, true);
    public volatile CostAdaptiveCache<Collection<PhpClass>> traitCache = new CostAdaptiveCache<>(BASE_SIZE, true);
    public volatile CostAdaptiveCache<Collection<Variable>> globalVariablesCache = new CostAdaptiveCache<>(2 * BASE_SIZE, true);
    public volatile CostAdaptiveCache<Collection<PhpClassAlias>> aliasesClassCache = new CostAdaptiveCache<>(BASE_SIZE, true);
    public volatile CostAdaptiveCache<Collection<PhpClassAlias>> aliasesInterfaceCache = new CostAdaptiveCache<>(BASE_SIZE, true);
    public volatile CostAdaptiveCache<Collection<PhpClassAlias>> aliasesTraitCache = new CostAdaptiveCache<>(BASE_SIZE, true);
    public volatile CostAdaptiveCache<Collection<PhpClassAlias>> allAliasesCache = new CostAdaptiveCache<>(BASE_SIZE, true);
    public volatile CostAdaptiveCache<Collection<Constant>> caseSensitiveConstantsCache = new CostAdaptiveCache<>(BASE_SIZE, true);
    public volatile CostAdaptiveCache<Collection<Constant>> caseInsensitiveConstantsCache = new CostAdaptiveCache<>(BASE_SIZE, true);
    public volatile CostAdaptiveCache<Collection<Function>> functionsCache = new CostAdaptiveCache<>(8 * BASE_SIZE, true);
    public volatile CostAdaptiveCache<Collection<String>> SUBCLASSES_CACHE = new CostAdaptiveCache<>(4 * BASE_SIZE, true);

    /**
     * Keys are held weakly, so an entry can vanish once its PsiElement is garbage collected, even
     * between clears.
     */
    public volatile @NotNull Map<PsiElement, PhpType> TYPE_CACHE = CollectionFactory.createConcurrentWeakMap();
    public volatile @NotNull Map<PsiElement, PhpType> TYPE_WITHOUT_BACKEDGES_CACHE = CollectionFactory.createConcurrentWeakMap();

    public volatile CostAdaptiveCache<Collection<PhpShapeEntriesIndex.PhpShapeEntry>> shapesTypeCache = new CostAdaptiveCache<>(4 * BASE_SIZE, true);

    /**
     * The project is used only to reach its message bus; the two handlers differ only in the flag
     * they pass to clearCaches.
     */
    public PhpCaches(Project project) {
        myLowMemoryWatcher = LowMemoryWatcher.register(() -> clearCaches(true));
        PsiModificationTracker.Listener modificationHandler = () -> clearCaches(false);
        // The connection is bound to this service, so the subscription ends when it is disposed.
        MessageBusConnection connection = project.getMessageBus().connect(this);
        connection.subscribe(PsiModificationTracker.TOPIC, modificationHandler);
    }

    /**
     * Clears every cache field; the flag is passed unchanged to each CostAdaptiveCache.clear, and
     * the two weak maps are handled the same way for either value.
     */
    public void clearCaches(boolean onLowMem) {
        TYPE_COMPLETION_CACHE.clear(onLowMem);
        SIGNATURES_CACHE.clear(onLowMem);
        subclassCache.clear(onLowMem);
        directSubclassesCache.clear(onLowMem);
        classCache.clear(onLowMem);
        interfaceCache.clear(onLowMem);
        traitCache.clear(onLowMem);
        globalVariablesCache.clear(onLowMem);
        aliasesClassCache.clear(onLowMem);
        aliasesInterfaceCache.clear(onLowMem);
        aliasesTraitCache.clear(onLowMem);
        allAliasesCache.clear(onLowMem);
        caseSensitiveConstantsCache.clear(onLowMem);
        caseInsensitiveConstantsCache.clear(onLowMem);
        functionsCache.clear(onLowMem);
        SUBCLASSES_CACHE.clear(onLowMem);
        shapesTypeCache.clear(onLowMem);

        {
            // The volatile field is pointed at a fresh map before the old one is cleared, so
            // readers that load the field afterwards start empty. A writer that still holds the
            // old reference puts its entry into the discarded map, and that entry is never seen
            // through the field again.
            Map<PsiElement, PhpType> previousTypeCache = this.TYPE_CACHE;
            this.TYPE_CACHE = CollectionFactory.createConcurrentWeakMap();
            previousTypeCache.clear();
        }

        {
            Map<PsiElement, PhpType> previousTypeWithoutBackEdgesCache = this.TYPE_WITHOUT_BACKEDGES_CACHE;
            this.TYPE_WITHOUT_BACKEDGES_CACHE = CollectionFactory.createConcurrentWeakMap();
            previousTypeWithoutBackEdgesCache.clear();
        }
    }

    /**
     * Unregisters the low-memory callback before dropping the cached data; the message-bus
     * subscription ends separately through the connection bound to this service.
     */
    @Override
    public void dispose() {
        myLowMemoryWatcher.stop();
        clearCaches(true);
    }

    /**
     * Returns the project-level service instance that the platform creates from the class's
     * service annotation.
     */
    public static PhpCaches getInstance(Project project) {
        return project.getService(PhpCaches.class);
    }
}
