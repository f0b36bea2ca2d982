/*
 * Resolves PHP symbols for one project by querying IntelliJ stub and file-based indexes: classes,
 * interfaces, traits, functions, constants, variables, namespaces, use aliases, trait usages and
 * inheritance links. Most name lookups lowercase the key, query an index within a scope cached on
 * the project, and then pass the hits through workaroundIndexBug. That method drops elements that
 * fail a type check and asks for their files to be reindexed. Type signatures that start with '#'
 * are resolved by getBySignature, which picks the kind of entity from the second character;
 * completeType and getClasses call back into it and share one visited set, so cyclic signatures
 * end. FQN lookups, subclass walks, signatures and type completion are memoized in PhpCaches for
 * the project.
 */
package com.jetbrains.php;

import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.stubs.StubIndexKey;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.CommonProcessors;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.AdditionalIndexedRootsScope;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.ID;
import com.intellij.util.text.CaseInsensitiveStringHashingStrategy;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.stubs.PhpIndexedRootProvider;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpCaseSensitiveConstantIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpConstantIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpConstantNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpInheritanceIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpInterfaceIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpNamespaceIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpNamespaceInheritanceIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpTraitIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpTraitUsageIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpUseIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpVariableIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpVariableNameIndex;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Index facade bound to one project; every query goes through the project field, and most also go
 * through getSearchScope().
 */
public class PhpIndexImpl extends PhpIndex {

    /**
     * User-data key under which the lazily built search scope is stored on the project, so it is
     * built once and then reused by every query on that project.
     */
    private static final Key<GlobalSearchScope> MY_SCOPE_KEY = Key.create("default.php.scope");
    private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.PhpIndex");

    private final Project project;

    /**
     * Package-private, so instances can only be created from code in com.jetbrains.php.
     */
    PhpIndexImpl(Project project) {
        this.project = project;
    }

    /**
     * Keeps the classes whose namespace name matches namespaceName ignoring case; a null
     * namespaceName keeps them all. An empty input is returned as the same object, while any other
     * input yields a new set, so duplicate classes collapse to one.
     */
    @NotNull
    public Collection<PhpClass> filterByNamespace(@NotNull Collection<PhpClass> classes, @Nullable String namespaceName) {
        if (classes.size() == 0)
            return classes;

        Set<PhpClass> set = new THashSet<PhpClass>();
        for (PhpClass aClass : classes) {
            if (namespaceName != null && !aClass.getNamespaceName().equalsIgnoreCase(namespaceName))
                continue;
            set.add(aClass);
        }
        return set;
    }

    /**
     * Same filter for any named element, with one extra case: when allowGlobal is set, elements
     * whose namespace name is exactly "\" also pass. Since && binds tighter than ||, the test
     * reads null-namespace OR (allowGlobal AND root namespace) OR case-insensitive match. The root
     * check is case-sensitive equality, and the final match ignores case.
     */
    public Collection<PhpNamedElement> filterNamedByNamespace(Collection<? extends PhpNamedElement> element, @Nullable String namespaceName, boolean allowGlobal) {
        Set<PhpNamedElement> set = new THashSet<PhpNamedElement>();
        for(PhpNamedElement e:element) {
            if (namespaceName == null || allowGlobal && e.getNamespaceName().equals("\\")  || e.getNamespaceName().equalsIgnoreCase(namespaceName ))
                set.add(e);
        }
        return set;
    }

    /**
     * First pass: the items are checked against condition until one fails. If none fails, the
     * original collection is returned unchanged, with no copy made. Otherwise a second pass builds
     * a new set of the passing items and calls rebuildFileIndex for every failing one, so the
     * first failing element goes through it in both passes. The cast to T is unchecked and relies
     * on condition having checked the element's type.
     */
    private static <T extends PsiElement> Collection<T> workaroundIndexBug(Collection<T> items, Class<T> aClass, Condition<PsiElement> condition, StubIndexKey key) {
        boolean ok = true;
        for(PsiElement element:items) {
            if (!condition.value(element)) {
                rebuildFileIndex(element, key);
                ok = false;
                break;
            }
        }
        if (ok)    // nothing to fix
            return items;

        // fixup items
        Set<T> result = new THashSet<T>(items.size());
        for (PsiElement element : items) {
            if (condition.value(element))
                result.add((T) element);
            else {
                rebuildFileIndex(element, key);
            }
        }
        return result;
    }

    /**
     * Logs the element text, its file and the index key. If the element has a file that is still
     * valid, it then asks FileBasedIndex to reindex that file; an element with no file gets only
     * the warning.
     */
    public static void rebuildFileIndex(PsiElement element, StubIndexKey key) {
        VirtualFile faultyContainer = PsiUtilCore.getVirtualFile(element);
        LOG.warn("Wrong element " + element.getText() + " from " + faultyContainer + " in index: " + key);
        if (faultyContainer != null && faultyContainer.isValid())
            FileBasedIndex.getInstance().requestReindex(faultyContainer);
    }

    /**
     * Expands signature entries in a type until isComplete() holds. Each pass builds a new
     * PhpType. Plain names are copied over. A name longer than one character that starts with '#'
     * is taken from TYPE_COMPLETION_CACHE, or resolved through getBySignature at depth 0, and its
     * target elements are added. A signature already in visited, or one that resolves to no
     * element, is added with a "?" prefix. The caller's visited set is mutated and shared with
     * getBySignature.
     */
    @NotNull
    public PhpType completeType(@NotNull final Project project, @NotNull PhpType type, @NotNull final Set<String> visited) {
        while (!type.isComplete()) {
            final PhpType completeType = new PhpType();
            Collection<String> types = type.getTypes();
            for (String typeName : types) {
                // Timing is per type name, so a single slow signature is reported in the warning
                // below.
                long t = System.currentTimeMillis();
                // A lone "#" fails the length check and is copied as a plain name.
                if (typeName.length() > 1 && typeName.charAt(0) == '#') {
                    if (!visited.contains(typeName)) {
                        // Marking the signature before resolving it means a nested getBySignature
                        // or completeType that reaches the same signature takes the "?" path below
                        // instead of recursing.
                        visited.add(typeName);
                        PhpType cacheInfo = PhpCaches.getInstance(project).TYPE_COMPLETION_CACHE.get(typeName);
                        if (cacheInfo != null) {
                            completeType.add(cacheInfo);
                        } else {
                            cacheInfo = new PhpType();
                            Collection<? extends PsiElement> targets = PhpIndexImpl.getInstance(project).getBySignature(typeName, visited, 0);
                            for (PsiElement element : targets) {
                                cacheInfo.add(element);
                                completeType.add(element);
                            }
                            // The result is cached even when it is empty, so later passes and
                            // later calls skip the index lookup for this signature.
                            PhpCaches.getInstance(project).TYPE_COMPLETION_CACHE.put(typeName, cacheInfo);
                            // Only a fresh lookup with zero targets adds the "?" marker; a cache
                            // hit adds whatever was stored.
                            if (targets.size() == 0)
                                completeType.add("?" + typeName);
                        }
                    } else { // no need to retrieve - we'll loop here eventually
                        completeType.add("?" + typeName);
                    }
                } else
                    completeType.add(typeName);
                t = System.currentTimeMillis() - t;
                if (t > 500) {
                    LOG.warn("Completing type '" + typeName + "' took " + t + "ms, visited:" + new ArrayList<String>(visited));
                }
            }
            // The rebuilt type replaces the input, and the while test runs again, so expansion
            // repeats for as long as isComplete() reports false.
            type = completeType;
        }
        return type;
    }

    /**
     * Namespace index keys are lowercase; a null or empty name returns an empty set without a
     * query.
     */
    public Collection<PhpNamespace> getNamespacesByName(String name) {
        if (name != null && name.length() !=0 )
        return StubIndex.getInstance().get(PhpNamespaceIndex.KEY, name.toLowerCase(), project, getSearchScope());
        return Collections.emptySet();
    }


    /**
     * Collects distinct index keys and skips any key that the prefix matcher rejects. Returning
     * true for a skipped key keeps processAllKeys iterating, and a null matcher accepts every key.
     */
    private static class CollectFilteredUniquesProcessor extends CommonProcessors.CollectUniquesProcessor<String> {
        private final PrefixMatcher myPrefixMatcher;

        public CollectFilteredUniquesProcessor(PrefixMatcher prefixMatcher) {
            myPrefixMatcher = prefixMatcher;
        }

        public boolean process(String s) {
            if (myPrefixMatcher != null && !myPrefixMatcher.prefixMatches(s))
                return true;
            return super.process(s);
        }
    }


    /**
     * Walks every key of the constant-name index through the prefix-filtering processor.
     * filterKeys then keeps only the keys that still map to at least one file inside
     * getSearchScope().
     */
    @NotNull
    public Collection<String> getAllConstantNames(@Nullable PrefixMatcher prefixMatcher) {
        CollectFilteredUniquesProcessor processor = new CollectFilteredUniquesProcessor(prefixMatcher);
        FileBasedIndex.getInstance().processAllKeys(PhpConstantNameIndex.KEY, processor, project);
        Collection<String> collection = filterKeys(processor.getResults(), PhpConstantNameIndex.KEY);
        return collection;
    }

    /**
     * Same key walk and file check as getAllConstantNames, applied to the variable-name index.
     */
    @NotNull
    public Collection<String> getAllVariableNames(@Nullable PrefixMatcher prefixMatcher) {
        CollectFilteredUniquesProcessor processor = new CollectFilteredUniquesProcessor(prefixMatcher);
        FileBasedIndex.getInstance().processAllKeys(PhpVariableNameIndex.KEY, processor, project);
        Collection<String> collection = filterKeys(processor.getResults(), PhpVariableNameIndex.KEY);
        return collection;
    }

    /**
     * Same key walk and file check, applied to the function-name index.
     */
    @NotNull
    public Collection<String> getAllFunctionNames(@Nullable PrefixMatcher prefixMatcher) {
        CollectFilteredUniquesProcessor processor = new CollectFilteredUniquesProcessor(prefixMatcher);
        FileBasedIndex.getInstance().processAllKeys(PhpFunctionNameIndex.KEY, processor, project);
        Collection<String> collection = filterKeys(processor.getResults(), PhpFunctionNameIndex.KEY);
        return collection;
    }

    /**
     * Same key walk and file check, applied to the class-name index.
     */
    @NotNull
    public Collection<String> getAllClassNames(@Nullable PrefixMatcher prefixMatcher) {
        CollectFilteredUniquesProcessor processor = new CollectFilteredUniquesProcessor(prefixMatcher);
        FileBasedIndex.getInstance().processAllKeys(PhpClassNameIndex.KEY, processor, project);
        Collection<String> collection = filterKeys(processor.getResults(), PhpClassNameIndex.KEY);
        return collection;
    }

    /**
     * Returns the raw keys of the interface stub index, with no prefix filter and none of the
     * file-existence check that the other name listings apply.
     */
    @NotNull
    public Collection<String> getAllInterfaceNames() {
        return StubIndex.getInstance().getAllKeys(PhpInterfaceIndex.KEY, project);
    }

    /**
     * Raw keys of the trait stub index, unfiltered like getAllInterfaceNames.
     */
    @NotNull
    public Collection<String> getAllTraitNames() {
        return StubIndex.getInstance().getAllKeys(PhpTraitIndex.KEY, project);
    }

    /**
     * Merges every name set stored under the parent name in PhpNamespaceInheritanceIndex into one
     * set; the key is used as given, not lowercased.
     */
    public Collection<String> getChildNamespacesByParentName(@Nullable String name) {
        if (name == null || name.length() == 0 )
            return Collections.emptySet();

        Set<String> strings = new THashSet<String>();

        List<Set<String>> values = FileBasedIndex.getInstance().getValues(PhpNamespaceInheritanceIndex.KEY, name, getSearchScope());
        for(Set<String> value:values) {
            strings.addAll(value);
        }
        return strings;
    }

    /**
     * Merges the name sets stored under a trait FQN in PhpTraitUsageIndex; getTraitUsages resolves
     * these names to classes and traits.
     */
    public Collection<String> getTraitUsagesByFQN(@Nullable String name) {
        if (name == null || name.length() == 0 )
            return Collections.emptySet();

        Set<String> strings = new THashSet<String>();

        List<Set<String>> values = FileBasedIndex.getInstance().getValues(PhpTraitUsageIndex.KEY, name, getSearchScope());
        for(Set<String> value:values) {
            strings.addAll(value);
        }
        return strings;
    }

    /**
     * Use-alias keys are lowercase; hits that are not PhpUse elements are dropped, and their files
     * are queued for reindexing.
     */
    public Collection<PhpUse> getUseAliasesByName(@Nullable String name) {
        if (name == null || name.length() == 0 )
            return Collections.emptySet();

        Collection<PhpUse> items = StubIndex.getInstance().get(PhpUseIndex.KEY, name.toLowerCase(), project, getSearchScope());
        return workaroundIndexBug(items, PhpUse.class, PhpUse.INSTANCEOF, PhpUseIndex.KEY);
    }

    /**
     * Constants can be declared case-insensitively or case-sensitively, so a name such as "FOO" is
     * looked up as "foo" in one index and as "FOO" in the other. The combined hits are checked
     * under the PhpConstantIndex key, even those from the case-sensitive index.
     */
    @NotNull
    public Collection<Constant> getConstantsByName(@Nullable String name) {
        if (name == null || name.length() == 0)
            return Collections.emptySet();

        // look up both the lowercased and the case sensitive constant index
        Collection<Constant> items = StubIndex.getInstance().get(PhpConstantIndex.KEY, name.toLowerCase(), project, getSearchScope());
        items.addAll(StubIndex.getInstance().get(PhpCaseSensitiveConstantIndex.KEY, name, project, getSearchScope()));
        return workaroundIndexBug(items, Constant.class, Constant.INSTANCEOF, PhpConstantIndex.KEY);
    }

    /**
     * Variable lookup by lowercased name, with non-Variable hits removed and reindexed.
     */
    @NotNull
    public Collection<Variable> getVariablesByName(@Nullable String name) {
        if (name == null || name.length() == 0)
            return Collections.emptySet();

        Collection<Variable> items = StubIndex.getInstance().get(PhpVariableIndex.KEY, name.toLowerCase(), project, getSearchScope());
        return workaroundIndexBug(items, Variable.class, Variable.INSTANCEOF, PhpVariableIndex.KEY);
    }

    /**
     * Function lookup by lowercased name, with non-Function hits removed and reindexed.
     */
    @NotNull
    public Collection<Function> getFunctionsByName(@Nullable String name) {
        if (name == null || name.length() == 0)
            return Collections.emptySet();

        Collection<Function> items = StubIndex.getInstance().get(PhpFunctionIndex.KEY, name.toLowerCase(), project, getSearchScope());
        return workaroundIndexBug(items, Function.class, Function.INSTANCEOF, PhpFunctionIndex.KEY);

    }

    /**
     * Interface lookup by lowercased short name. Namespace filtering is left to
     * getInterfacesByFQN.
     */
    @NotNull
    public Collection<PhpClass> getInterfacesByName(@Nullable String name) {
        if (name == null || name.length() == 0)
            return Collections.emptySet();

        Collection<PhpClass> items = StubIndex.getInstance().get(PhpInterfaceIndex.KEY, name.toLowerCase(), project, getSearchScope());
        return workaroundIndexBug(items, PhpClass.class, PhpClass.INSTANCEOF,  PhpInterfaceIndex.KEY);

    }

    public Collection<PhpClass> getTraitsByName(String name) {
        if (name == null || name.length() == 0)
            return Collections.emptySet();

        Collection<PhpClass> items = StubIndex.getInstance().get(PhpTraitIndex.KEY, name.toLowerCase(), project, getSearchScope());
        return workaroundIndexBug(items, PhpClass.class, PhpClass.INSTANCEOF, PhpTraitIndex.KEY);
    }

    /**
     * Class lookup in the default project scope from getSearchScope().
     */
    @NotNull
    public Collection<PhpClass> getClassesByName(@Nullable String name) {
        return getClassesByNameInScope(name, getSearchScope());
    }

    /**
     * Only null is rejected here: an empty name still queries the class index with the key "".
     */
    @NotNull
    public Collection<PhpClass> getClassesByNameInScope(@Nullable String name, GlobalSearchScope scope) {
        if (name == null)
            return Collections.emptyList();

        Collection<PhpClass> items = StubIndex.getInstance().get(PhpClassIndex.KEY, name.toLowerCase(), project, scope);
        return workaroundIndexBug(items, PhpClass.class, PhpClass.INSTANCEOF, PhpClassIndex.KEY);

    }

    /**
     * Tries classes, then interfaces, then traits, and returns the first kind with exactly one
     * match. Both zero and several matches move on to the next kind. For example, two classes
     * named Foo plus one trait Foo returns the trait, and two classes with nothing else returns
     * null.
     */
    @Nullable
    public PhpClass getClassByName(@Nullable String name) {
        if (name == null)
            return null;
        Collection<PhpClass> classes = getClassesByName(name);
        if (classes.size() == 1)
            return classes.iterator().next();
        classes = getInterfacesByName(name);
        if (classes.size() == 1)
            return classes.iterator().next();
        classes = getTraitsByName(name);
        if (classes.size() == 1)
            return classes.iterator().next();
        return null;
    }

    /**
     * Adds a leading backslash, so "A\B" and "\A\B" both query the inheritance index with the key
     * "\a\b".
     */
    @NotNull
    public Collection<PhpClass> getDirectSubclasses(@Nullable String fqn) {

        if (fqn == null)
            return Collections.emptyList();
        if (!StringUtil.startsWithChar(fqn,'\\'))
            fqn = '\\' + fqn;
        Collection<PhpClass> classes = StubIndex.getInstance().get(PhpInheritanceIndex.KEY, fqn.toLowerCase(), project, getSearchScope());
        return workaroundIndexBug(classes, PhpClass.class, PhpClass.INSTANCEOF, PhpInheritanceIndex.KEY);
    }

    /**
     * Memoized in subclassCache, keyed by the fqn string exactly as passed, so "\A" and "A" are
     * cached separately even though they resolve alike.
     */
    @NotNull
    public Collection<PhpClass> getAllSubclasses(@Nullable String fqn) {
        Collection<PhpClass> result = PhpCaches.getInstance(project).subclassCache.get(fqn);
        if (result != null)
            return result;

        result = getAllSubclasses(fqn, null);
        PhpCaches.getInstance(project).subclassCache.put(fqn, result);
        return result;
    }

    /**
     * Depth-first walk over the inheritance index. Each direct subclass not yet visited is added,
     * followed by all of its descendants, so with C extends B extends A the result for "\A" is [B,
     * C]. The visited set hashes names case-insensitively, so names differing only in case count
     * once, and a cycle in the index data stops instead of recursing forever.
     */
    private Collection<PhpClass> getAllSubclasses(String fqn, @Nullable Collection<String> visited) {
        Collection<PhpClass> result = new SmartList<PhpClass>();
        if (visited == null)
            visited = new THashSet<String>(CaseInsensitiveStringHashingStrategy.INSTANCE);

        Collection<PhpClass> direct = getDirectSubclasses(fqn);
        for (PhpClass aDirect : direct) {

            if (aDirect != null) {
                String aDirectFQN = aDirect.getFQN();
                if (visited.contains(aDirectFQN))
                    continue;

                result.add(aDirect);
                visited.add(aDirectFQN);
                Collection<PhpClass> subclasses = getAllSubclasses(aDirectFQN, visited);
                result.addAll(subclasses);
            } else {
                rebuildFileIndex(aDirect, PhpClassIndex.KEY);
                continue;
            }
        }
        return result;
    }

    /**
     * Combines the whole project scope with the extra roots supplied by PhpIndexedRootProvider,
     * and stores the result in the project's user data on first use.
     */
    public GlobalSearchScope getSearchScope() {
        GlobalSearchScope scope = project.getUserData(MY_SCOPE_KEY);
        if (scope == null) {
            project.putUserData(MY_SCOPE_KEY,
                    scope = new AdditionalIndexedRootsScope(GlobalSearchScope.allScope(project), PhpIndexedRootProvider.class));
        }
        return scope;
    }

    /**
     * Entry point with a fresh traversal: getBySignatureInternal creates the visited set, and
     * depth starts at 0.
     */
    public Collection<? extends PsiElement> getBySignature(@NotNull String signature) {
        return getBySignature(signature, null, 0);
    }

    /**
     * A signature is '#', one key character, then an entity part. Results are taken from
     * SIGNATURES_CACHE, or resolved and then stored there. Several callers pass depth 0 again, so
     * only the ARRAY_ELEMENT branch raises the depth.
     */
    public Collection<? extends PhpNamedElement> getBySignature(@NotNull String signature, @Nullable Set<String> visited, int depth)
    {
        // reject signatures that contain a '#' at or beyond position 400
        if(signature.indexOf('#', 400) > 0)
            return Collections.emptySet();

        Collection<? extends PhpNamedElement> result = PhpCaches.getInstance(project).SIGNATURES_CACHE.get(signature);
        if ( result == null) {
            result = getBySignatureInternal(signature, visited, depth);
        }
        if (result != null)
            PhpCaches.getInstance(project).SIGNATURES_CACHE.put(signature, result);

        return result;
    }

    /**
     * The depth cap bounds the ARRAY_ELEMENT nesting: past level 50 it warns and returns nothing.
     */
    protected Collection<? extends PhpNamedElement> getBySignatureInternal(@NotNull String signature, @Nullable Set<String> visited, int depth) {
        if (depth > 50) {
            LOG.warn("getBySignature recursion hit level 50 @ <<<" + signature + ">>>");
            return Collections.emptySet();
        }

        if (visited == null)
            visited = new THashSet<String>();

        if (signature.length() == 0)
            return Collections.emptySet();

        // A signature of just "#" or one not starting with '#' is logged and yields an empty set.
        if (signature.length() < 2 || signature.charAt(0) != '#') {
            LOG.warn("Invalid Signature '" + signature + "'");
            return Collections.emptySet();
        }

        // The second character selects the branch below, and everything after it is the entity
        // part.
        String entityName = signature.substring(2);
        char key = signature.charAt(1);

        if (PhpTypeSignatureKey.VARIABLE.is(key)) {
            return getVariablesByName(entityName);
        } else if (PhpTypeSignatureKey.ARRAY_ELEMENT.is(key)) {
            List<PhpClass> elements = new SmartList<PhpClass>();
            depth++;
            Collection<? extends PsiElement> bySignature = getBySignature(entityName, visited, depth);
            for (PsiElement psiElement : bySignature) {
                if (psiElement instanceof PhpTypedElement) {
                    PhpType type = ((PhpTypedElement) psiElement).getType();
                    type = type.elementType();

                    Set<String> strings = type.getTypes();

                    for (String name : strings) {
                        Collection<PhpClass> classes = getClassesByFQN(name);
                        if (classes.size() > 0)
                            elements.addAll(classes);

                        Collection<PhpClass> interfaces = getInterfacesByFQN(name);
                        if (interfaces.size() > 0)
                            elements.addAll(interfaces);
                    }
                }
            }
            return elements;
        } else if (PhpTypeSignatureKey.CONSTANT.is(key)) {
            return getConstantsByName(entityName);
        } else if (PhpTypeSignatureKey.PARAMETER.is(key)) {
            // the last character holds the parameter index
            String innerEntitySig = entityName.substring(0, entityName.length() - 2);
            Collection<? extends PsiElement> elements = getBySignature(innerEntitySig, visited, 0);
            ArrayList<PhpNamedElement> params = new ArrayList<PhpNamedElement>();
            for (PsiElement element : elements) {
                if (element instanceof Function) {
                    int n = entityName.charAt(entityName.length() - 1) - '0';
                    Parameter[] parameters = ((Function) element).getParameters();
                    // A function with fewer parameters than the index contributes nothing instead
                    // of throwing.
                    if (parameters.length > n)
                        params.add(parameters[n]);
                } else {
                    LOG.warn("Function expected in " + signature + ", got " + element);
                }
            }
            return params;
        } else if (PhpTypeSignatureKey.FUNCTION.is(key)) {
            return getFunctionsByName(entityName);
        } else if (PhpTypeSignatureKey.CLASS.is(key)) {
            // A class signature's entity part is an FQN, matched against classes, interfaces and
            // traits.
            return getAnyByFQN(entityName);
        } else {
            // The remaining keys describe class members: prefix, class signature, '.', member
            // name. lastIndexOf means the class signature may itself contain dots. For example,
            // the prefix plus "S.bar" splits into classRef "S" and name "bar". A signature with no
            // dot past the prefix throws.
            int dot = signature.lastIndexOf('.');
            if (dot < 2)
                throw new RuntimeException("Invalid Signature " + signature);

            String classRef = signature.substring(2, dot);
            String name = signature.substring(dot + 1);

            // classRef is resolved to classes through getClasses, which shares this call's visited
            // set.
            Collection<PhpClass> classes = getClasses(visited, classRef);

            Set<PhpNamedElement> result = new THashSet<PhpNamedElement>();
            for (PhpClass phpClass : classes) {
                PhpClassMember member = null;
                // The second argument false asks for a non-constant field. If no such field
                // exists, PHP's magic __get method stands in, so undeclared properties resolve to
                // it.
                if (PhpTypeSignatureKey.FIELD.is(key)) {
                    member = phpClass.findFieldByName(name, false);
                    if (member == null)
                        member = phpClass.findMethodByName("__get");
                } else if (PhpTypeSignatureKey.CLASS_CONSTANT.is(key)) {
                    member = phpClass.findFieldByName(name, true);      // Class constants
                } else if (PhpTypeSignatureKey.METHOD.is(key)) {
                    member = phpClass.findMethodByName(name);
                }

                // A key matching none of the three member kinds leaves member null, so such a
                // signature yields an empty set.
                if (member != null)
                    result.add(member);
            }
            return result;
        }
    }

    /**
     * Resolves a class signature to PhpClass elements. Direct PhpClass hits are kept as they are.
     * Other typed elements have their types completed through completeType, and each resulting
     * type name is looked up by FQN as a class, interface or trait. Any other element kind throws
     * a RuntimeException.
     */
    public Collection<PhpClass> getClasses(@Nullable Set<String> visited, @NotNull String classRef) {
        if (visited == null)
            visited = new THashSet<String>();
        Collection<? extends PsiElement> refs = getBySignature(classRef, visited, 0);
        Collection<PhpClass> classes = new SmartList<PhpClass>();
        for (PsiElement e : refs) {
            if (e instanceof PhpClass) {
                classes.add((PhpClass) e);
                continue;
            }

            if (e instanceof PhpTypedElement) {
                PhpType type = ((PhpTypedElement) e).getType();
                PhpType phpType = completeType(project, type, visited);
                final Set<String> types = phpType.getTypes();
                for (String typeName : types) {

                    if (e instanceof PhpClassMember) {
                        // A member typed "$this" or "static" really has the type of the class that
                        // holds it. The trailing ".member" and the two-character prefix are cut
                        // from classRef, that shorter signature is resolved, and the first name of
                        // the first hit's global type is used. For example, a classRef that is
                        // prefix plus S plus ".create" becomes S, and S resolving to class \Foo
                        // gives "\Foo". The loop stops when no dot remains. classRef is reassigned
                        // here, so later type names and later elements see the shortened value.
                        while("$this".equals(typeName) || "static".equals(typeName)) {
                            int l = classRef.lastIndexOf('.');
                            if (l < 0)
                                break;
                            classRef = classRef.substring(2, l);
                            Collection<? extends PhpNamedElement> classRefs = getBySignature(classRef, null, 0);
                            if (classRefs.size() > 0) {
                                typeName =ContainerUtil.getFirstItem(classRefs.iterator().next().getType().global(project).getTypes());
                            }
                        }
                    }

                    classes.addAll(getAnyByFQN(typeName));
                }
            } else {
                throw new RuntimeException("Unknown type in " + e + " " + (e != null ?e.getText():null) + " for " + classRef);
            }
        }
        return classes;
    }

    /**
     * Splits the FQN at its last backslash: "\A\B\Foo" gives name "Foo" and namespace "\A\B\",
     * while "Foo" gives namespace "\". A missing leading backslash is added, so "A\Foo" is
     * filtered against "\A\". The filtered result is wrapped as unmodifiable and cached under the
     * original fqn string.
     */
    @NotNull
    public Collection<PhpClass> getClassesByFQN(String fqn) {
        if (fqn == null)
            return Collections.emptySet();

        Collection<PhpClass> result = PhpCaches.getInstance(project).classCache.get(fqn);
        if (result != null)
            return result;

        int i = fqn.lastIndexOf('\\');
        String name = i >= 0 ? fqn.substring(i + 1) : fqn;
        String ns = i >= 0 ? fqn.substring(0, i + 1) : "\\";
        if (!StringUtil.startsWithChar(ns,'\\'))
            ns = "\\" + ns;

        result = getClassesByName(name);
        if (result.size() > 0) {
            result = filterByNamespace(result, ns);
            result =  Collections.unmodifiableCollection(result);
        }
        else result = Collections.emptySet();
        PhpCaches.getInstance(project).classCache.put(fqn, result);
        return result;
    }

    /**
     * Same split, filter and cache as getClassesByFQN, but no leading backslash is added, so
     * "A\Foo" is filtered against "A\".
     */
    @NotNull
    public Collection<PhpClass> getInterfacesByFQN(String fqn) {
        if (fqn == null)
            return Collections.emptySet();

        Collection<PhpClass> result = PhpCaches.getInstance(project).interfaceCache.get(fqn);
        if (result != null)
            return result;

        int i = fqn.lastIndexOf('\\');
        String name = i >= 0 ? fqn.substring(i + 1) : fqn;
        String ns = i >= 0 ? fqn.substring(0, i + 1) : "\\";

        result = getInterfacesByName(name);
        if (result.size() > 0) {
            result = filterByNamespace(result, ns);
            result =  Collections.unmodifiableCollection(result);
        }
        else result = Collections.emptySet();
        PhpCaches.getInstance(project).interfaceCache.put(fqn, result);
        return result;
    }

    /**
     * Trait counterpart of getInterfacesByFQN, using traitCache and also adding no leading
     * backslash.
     */
    @NotNull
    public Collection<PhpClass> getTraitsByFQN(String fqn) {
        if (fqn == null)
            return Collections.emptySet();

        Collection<PhpClass> result = PhpCaches.getInstance(project).traitCache.get(fqn);
        if (result != null)
            return result;

        int i = fqn.lastIndexOf('\\');
        String name = i >= 0 ? fqn.substring(i + 1) : fqn;
        String ns = i >= 0 ? fqn.substring(0, i + 1) : "\\";

        result = getTraitsByName(name);
        if (result.size() > 0) {
            result = filterByNamespace(result, ns);
            result =  Collections.unmodifiableCollection(result);
        }
        else result = Collections.emptySet();
        PhpCaches.getInstance(project).traitCache.put(fqn, result);
        return result;
    }

    /**
     * When exactly one kind has hits, that cached collection is returned unchanged. Otherwise,
     * including when all three are empty, a new unmodifiable list merges them in class, interface,
     * trait order; a class and an interface both named \Foo give two entries.
     */
    @NotNull
    public Collection<PhpClass> getAnyByFQN(String fqn) {
        Collection<PhpClass> classes = getClassesByFQN(fqn);
        Collection<PhpClass> interfaces = getInterfacesByFQN(fqn);
        Collection<PhpClass> traits = getTraitsByFQN(fqn);

        if (classes.size() > 0 && interfaces.size() == 0 && traits.size() == 0) {
            return classes;
        } else if (classes.size() == 0 && interfaces.size() > 0 && traits.size() == 0) {
            return interfaces;
        } else if (classes.size() == 0 && interfaces.size() == 0 && traits.size() > 0) {
            return traits;
        } else {
            Collection<PhpClass> result = new SmartList<PhpClass>();
            if (classes.size() > 0)
                result.addAll(classes);
            if (interfaces.size() > 0)
                result.addAll(interfaces);
            if (traits.size() > 0)
                result.addAll(traits);

            return Collections.unmodifiableCollection(result);
        }
    }

    /**
     * Each name recorded as using this trait is resolved as a class and as a trait, but not as an
     * interface. The ArrayList keeps any duplicates.
     */
    public Collection<PhpClass> getTraitUsages(PhpClass me) {
        Collection<PhpClass> usages = new ArrayList<PhpClass>();
        Collection<String> traitUsagesByName = getTraitUsagesByFQN(me.getFQN());
        for(String usage:traitUsagesByName) {
            usages.addAll(getClassesByFQN(usage));
            usages.addAll(getTraitsByFQN(usage));
        }
        return usages;
    }

    /**
     * Keeps, in their original order, the keys for which the index reports at least one containing
     * file within getSearchScope(). This costs one index query per key, so time grows with the
     * number of keys.
     */
    protected Collection<String> filterKeys(Collection<String> keys, ID id) {
        ArrayList<String> filtered = new ArrayList<String>();
        for(String key:keys) {
            Collection<VirtualFile> fileCollection = FileBasedIndex.getInstance().getContainingFiles(id, key, getSearchScope());
            if (fileCollection.size() > 0)
                filtered.add(key);
        }
        return filtered;
    }
}
