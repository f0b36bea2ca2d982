/*
 * Project component that keeps type caches: a per-element cache used by `getType`, a signature
 * cache reached through `cachePut` and `cacheGet`, and a static table of canonical type-name
 * strings. `getType` checks the element cache, then the element's stub, and only then runs
 * `PhpTypeAnalyserVisitor` under a recursion guard, caching what it computes. `initComponent` has
 * the caches cleared on every PSI change and on low-memory notice, and `disposeComponent` also
 * empties the intern table.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.Forceable;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.LowMemoryWatcher;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.impl.PsiManagerEx;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.containers.ConcurrentHashMap;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;

import gnu.trove.THashMap;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTypeInfo implements ProjectComponent {
    /**
     * Size limit for the element cache; once it is passed, the whole map is wiped rather than
     * trimmed.
     */
    private static final int TYPE_CACHE_SIZE = 3000;
    private final PsiManagerEx myManager;
    private static final Map<String, String> TYPE_NAME_STRINGS_INTERN = new ConcurrentHashMap<String, String>();
    private Map<String, PhpType> SIGNATURE_CACHE = new ConcurrentHashMap<String, PhpType>();
    private Map<PsiElement, PhpType> TYPE_CACHE = Collections.synchronizedMap(new THashMap<PsiElement, PhpType>());
    static final boolean USE_SIGNATURE_CACHE = true;
    /**
     * Hit and miss counts for signature lookups, updated by `cacheGet`.
     */
    private static long SIG_HITS;
    private static long SIG_MISSES;

    private static final boolean CACHE_TYPE_INFO = true;
    private LowMemoryWatcher myLowMemoryWatcher;

    public PhpTypeInfo(PsiManagerEx manager) {
        myManager = manager;
    }

    @NotNull
    public String getComponentName() {
        //noinspection ConstantConditions
        return getClass().getName();
    }

    /**
     * Registers `clearCaches` to run on every PSI change, and a `Forceable` that always reports
     * dirty, so a low-memory notice also clears the caches.
     */
    public void initComponent() {
        final Runnable runnable = new Runnable() {
            public void run() {
                clearCaches();
            }
        };
        myManager.registerRunnableToRunOnChange(runnable);
        Forceable forceable = new Forceable() {
            public boolean isDirty() {
                return true;
            }

            public void force() {
                runnable.run();
            }
        };
        myLowMemoryWatcher = LowMemoryWatcher.register(forceable);
    }

    /**
     * Fresh maps are swapped in before the old element map is cleared. The lock is a string
     * literal, and literals are interned, so any code synchronizing on the same literal shares
     * this lock.
     */
    public void clearCaches() {
        SIGNATURE_CACHE = new ConcurrentHashMap<String, PhpType>();
        final Map<PsiElement, PhpType> type_cache = TYPE_CACHE;
        TYPE_CACHE = Collections.synchronizedMap(new THashMap<PsiElement, PhpType>());
        type_cache.clear();
        //noinspection CallToSuspiciousStringMethod
        synchronized ("VISITOR_RESULT_CACHE_LOCK") {
            VariableImpl.VISITOR_RESULT_CACHE.clear();
            VariableImpl.VISITOR_RESULT_CACHE_GLOBAL.clear();
        }
    }

    public void disposeComponent() {
        TYPE_NAME_STRINGS_INTERN.clear();
        clearCaches();
        myLowMemoryWatcher = null;
    }

    public void projectOpened() {
    }

    public void projectClosed() {
    }

    public static PhpTypeInfo getInstance(Project project) {
        return project.getComponent(PhpTypeInfo.class);
    }


    public void cachePut(String sig, PhpType type) {
        SIGNATURE_CACHE.put(sig, type);
    }

    @Nullable
    public PhpType cacheGet(String sig) {
        PhpType type = SIGNATURE_CACHE.get(sig);
        if (type == null)
            SIG_MISSES++;
        else
            SIG_HITS++;
        return type;
    }

    public static String internTypeName(String typeName) {
        // Returns the stored instance for an equal name, so repeated type names can share one
        // String object.
        if (! TYPE_NAME_STRINGS_INTERN.containsKey(typeName))
            TYPE_NAME_STRINGS_INTERN.put(typeName, typeName);
        return TYPE_NAME_STRINGS_INTERN.get(typeName);
    }

    public static PhpType getType(final PsiElement psi) {
        ProgressManager.checkCanceled();
        // Lookup order: the cached value, then a type stored in the element's stub, then a fresh
        // visitor run. Stub types are returned without being cached.
        if (psi == null) {
            return PhpType.EMPTY;
        }
        Map<PsiElement, PhpType> type_cache = PhpTypeInfo.getInstance(psi.getProject()).TYPE_CACHE;
        PhpType type = type_cache.get(psi);
        if (type == null && psi instanceof StubBasedPsiElement) {
            StubElement stub = ((StubBasedPsiElement) psi).getStub();
            if (stub != null && stub instanceof PhpTypedStub) {
                type = ((PhpTypedStub) stub).getType();
            }
        }
        if (type == null) {
            // If the same element is already being computed further up the stack, the guard
            // returns null, and the element is then typed and cached as EMPTY.
            type = RecursionManager.doPreventingRecursion(psi, true, new Computable.NotNullCachedComputable<PhpType>() {
                @NotNull
                @Override
                protected PhpType internalCompute() {
                    final PhpTypeAnalyserVisitor typeAnalyser = new PhpTypeAnalyserVisitor();
                    psi.accept(typeAnalyser);
                    return typeAnalyser.type;
                }
            });
            if (type == null) {
                type = PhpType.EMPTY;
            }
            // With 3000 entries the put makes 3001; the next miss sees more than 3000, clears
            // everything and stores one entry.
            if (type_cache.size() > TYPE_CACHE_SIZE) {
                type_cache.clear();
            }
            type_cache.put(psi, type);
        }
        return type;
    }
}
