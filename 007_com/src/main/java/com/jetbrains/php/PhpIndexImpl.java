/*
 * Answers PHP symbol lookups for one project by querying IntelliJ stub and file-based indexes for
 * classes, interfaces, traits, functions, constants, variables, namespaces and use aliases. Name
 * lookups lower-case their keys, and FQN lookups split the name into a short name and a namespace,
 * query by the short name, then keep matches through filterByNamespace. Type signatures, written
 * as '#' plus a key character plus an entity, are resolved by getBySignature and
 * getBySignatureInternal, which recurse through getClasses and completeType and share a visited
 * set to stop cycles. Results are memoized in the per-project PhpCaches, and the search scope is
 * built once and stored on the project.
 */
package com.jetbrains.php;

import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.stubs.StubIndexKey;
import com.intellij.util.CommonProcessors;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.AdditionalIndexedRootsScope;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.ID;
import com.intellij.util.text.CaseInsensitiveStringHashingStrategy;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeProvider2;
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
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpIndexImpl extends PhpIndex
{
	/**
	 * User-data key that holds the project's search scope, so getSearchScope builds it only on the
	 * first call.
	 */
	private static final Key<GlobalSearchScope> MY_SCOPE_KEY = Key.create("default.php.scope");
	private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.PhpIndex");

	/**
	 * Project whose indexes, caches and user data every lookup in this class uses.
	 */
	private final Project project;

	PhpIndexImpl(Project project)
	{
		this.project = project;
	}

	/**
	 * Delegates with allowGlobal false, so elements in the global namespace are kept only when the
	 * requested namespace matches them.
	 */
	@NotNull
	@Override
	public <T extends PhpNamedElement> Collection<T> filterByNamespace(@NotNull Collection<T> elements, @Nullable String namespaceName)
	{
		return filterByNamespace(elements, namespaceName, false);
	}

	/**
	 * Returns the input unchanged when it is empty or the namespace is null or empty; otherwise
	 * builds a new set, so duplicates drop and order is lost. Callers here pass the namespace with
	 * its trailing backslash, for example \A\B\ for \A\B\C.
	 */
	@NotNull
	@Override
	public <T extends PhpNamedElement> Collection<T> filterByNamespace(@NotNull Collection<T> elements, @Nullable String namespaceName, boolean allowGlobal)
	{
		if(elements.size() == 0 || StringUtil.isEmpty(namespaceName))
			return elements;

		Set<T> result = new THashSet<T>();
		for(T i : elements)
		{
			String ns = i.getNamespaceName();
			// && binds tighter than ||, so this reads (allowGlobal and global) or a
			// case-insensitive namespace match.
			if(allowGlobal && ns.equals("\\") || ns.equalsIgnoreCase(namespaceName))
				result.add(i);
		}
		return result;
	}

	/**
	 * Rewrites the type pass by pass until it reports complete: plain types are copied, and each
	 * signature type (a '#' and at least one more character) is replaced by the elements it
	 * resolves to. Because visited only grows, each signature is expanded at most once per call; a
	 * repeat becomes "?" plus the signature.
	 */
	@NotNull
	public PhpType completeType(@NotNull Project p, @NotNull PhpType type, @NotNull Set<String> visited)
	{
		while(!type.isComplete())
		{
			PhpType res = new PhpType();

			Collection<String> types = type.getTypes();
			for(String t : types)
			{
				// Each type is timed on its own so that a slow signature can be named in the
				// warning below.
				long time = System.currentTimeMillis();

				if(t.length() > 1 && t.charAt(0) == '#')
				{
					if(!visited.contains(t))
					{
						// Marked before resolving so nested lookups that share this set see it and
						// do not expand it again.
						visited.add(t);
						// A cached completion is reused; on a miss the resolved elements are
						// stored, even when there are none.
						PhpType r = PhpCaches.getInstance(p).TYPE_COMPLETION_CACHE.get(t);
						if(r != null)
						{
							res.add(r);
						}
						else
						{
							r = new PhpType();
							Collection<? extends PsiElement> cache = PhpIndex.getInstance(p).getBySignature(t, visited, 0);
							for(PsiElement i : cache)
							{
								r.add(i);
								res.add(i);
							}
							PhpCaches.getInstance(p).TYPE_COMPLETION_CACHE.put(t, r);
							// With no match the signature is kept as "?" plus it, so "#Xfoo"
							// becomes "?#Xfoo" instead of vanishing.
							if(cache.size() == 0)
								res.add("?" + t);
						}
					}
					else
					{
						res.add("?" + t);
					}
				}
				else
				{
					res.add(t);
				}

				time = System.currentTimeMillis() - time;
				// Only lookups slower than 500 ms are logged, with the visited signatures at that
				// moment.
				if(time > 500)
				{
					LOG.warn("Completing type '" + t + "' took " + time + "ms, visited:" + new ArrayList<String>(visited));
				}
			}
			// The next pass works on the expanded type, which may hold new signatures from the
			// resolved elements.
			type = res;
		}
		return type;
	}


	@Override
	public Collection<PhpNamespace> getNamespacesByName(String name)
	{
		// Null or empty names short-circuit; the key is lower-cased, so the lookup ignores case.
		if(name == null || name.length() == 0)
			return Collections.emptySet();

		return StubIndex.getElements(PhpNamespaceIndex.KEY, name.toLowerCase(), project, getSearchScope(), PhpNamespace.class);
	}

	@NotNull
	@Override
	public Collection<String> getAllConstantNames(@Nullable PrefixMatcher prefixMatcher)
	{
		// Collects each index key once, skipping keys the matcher rejects (a null matcher accepts
		// all), then filterKeys drops keys with no file in the search scope.
		CollectFilteredUniquesProcessor keyProcessor = new CollectFilteredUniquesProcessor(prefixMatcher);
		FileBasedIndex.getInstance().processAllKeys(PhpConstantNameIndex.KEY, keyProcessor, project);
		return filterKeys(keyProcessor.getResults(), PhpConstantNameIndex.KEY);
	}

	@NotNull
	@Override
	public Collection<String> getAllVariableNames(@Nullable PrefixMatcher prefixMatcher)
	{
		// Same collect-then-filter steps as for constant names, over the variable name index.
		CollectFilteredUniquesProcessor keyProcessor = new CollectFilteredUniquesProcessor(prefixMatcher);
		FileBasedIndex.getInstance().processAllKeys(PhpVariableNameIndex.KEY, keyProcessor, project);
		return filterKeys(keyProcessor.getResults(), PhpVariableNameIndex.KEY);
	}

	@NotNull
	@Override
	public Collection<String> getAllFunctionNames(@Nullable PrefixMatcher prefixMatcher)
	{
		// Same collect-then-filter steps, over the function name index.
		CollectFilteredUniquesProcessor keyProcessor = new CollectFilteredUniquesProcessor(prefixMatcher);
		FileBasedIndex.getInstance().processAllKeys(PhpFunctionNameIndex.KEY, keyProcessor, project);
		return filterKeys(keyProcessor.getResults(), PhpFunctionNameIndex.KEY);
	}

	@NotNull
	@Override
	public Collection<String> getAllClassNames(@Nullable PrefixMatcher prefixMatcher)
	{
		// Same collect-then-filter steps, over the class name index.
		CollectFilteredUniquesProcessor keyProcessor = new CollectFilteredUniquesProcessor(prefixMatcher);
		FileBasedIndex.getInstance().processAllKeys(PhpClassNameIndex.KEY, keyProcessor, project);
		return filterKeys(keyProcessor.getResults(), PhpClassNameIndex.KEY);
	}

	@NotNull
	@Override
	public Collection<String> getAllInterfaceNames()
	{
		// Keys come straight from the stub index, with no prefix filter and no per-key scope
		// check, unlike the name methods above.
		return StubIndex.getInstance().getAllKeys(PhpInterfaceIndex.KEY, project);
	}

	@NotNull
	@Override
	public Collection<String> getAllTraitNames()
	{
		return StubIndex.getInstance().getAllKeys(PhpTraitIndex.KEY, project);
	}

	@Override
	public Collection<String> getChildNamespacesByParentName(@Nullable String name)
	{
		if(name == null || name.length() == 0)
			return Collections.emptySet();

		Set<String> result = new THashSet<String>();
		// Each file in scope may store a set of child names under the lower-cased parent; the sets
		// are merged and duplicates drop.
		List<Set<String>> names = FileBasedIndex.getInstance().getValues(PhpNamespaceInheritanceIndex.KEY, name.toLowerCase(), getSearchScope());
		for(Set<String> set : names)
		{
			result.addAll(set);
		}
		return result;
	}

	@Override
	public Collection<String> getTraitUsagesByFQN(@Nullable String name)
	{
		if(name == null || name.length() == 0)
			return Collections.emptySet();

		Set<String> result = new THashSet<String>();
		// Same merge as for child namespaces, but the key is used as given, so matching follows
		// the exact case of the FQN.
		List<Set<String>> names = FileBasedIndex.getInstance().getValues(PhpTraitUsageIndex.KEY, name, getSearchScope());
		for(Set<String> set : names)
		{
			result.addAll(set);
		}
		return result;
	}

	public Collection<PhpUse> getUseAliasesByName(@Nullable String name)
	{
		if(name == null || name.length() == 0)
			return Collections.emptySet();

		// Aliases are keyed by lower-cased name, so the lookup ignores case.
		return StubIndex.getElements(PhpUseIndex.KEY, name.toLowerCase(), project, getSearchScope(), PhpUse.class);
	}

	// Constants
	@NotNull
	@Override
	public Collection<Constant> getConstantsByFQN(@Nullable String fqn)
	{
		if(fqn == null || fqn.length() == 0)
			return Collections.emptySet();

		// For \A\B\X the short name is X and the namespace \A\B\; with no backslash, as in X, the
		// namespace is the global \.
		int pos1 = fqn.lastIndexOf('\\');
		Collection<Constant> result = getConstantsByName(fqn.substring(pos1 + 1));
		return filterByNamespace(result, pos1 >= 0 ? fqn.substring(0, pos1 + 1) : "\\");
	}

	@NotNull
	@Override
	public Collection<Constant> getConstantsByName(@Nullable String name)
	{
		if(name == null || name.length() == 0)
			return Collections.emptySet();

		// Constants are looked up both by exact name and by lower-cased name, and the two lists
		// are joined without removing duplicates.
		Collection<Constant> sensitive = StubIndex.getElements(PhpCaseSensitiveConstantIndex.KEY, name, project, getSearchScope(), Constant.class);
		Collection<Constant> insensitive = StubIndex.getElements(PhpConstantIndex.KEY, name.toLowerCase(), project, getSearchScope(), Constant.class);
		ArrayList<Constant> result = new ArrayList<Constant>(sensitive);
		result.addAll(insensitive);
		return result;
	}

	@NotNull
	@Override
	public Collection<Variable> getVariablesByName(@Nullable String name)
	{
		if(name == null || name.length() == 0)
			return Collections.emptySet();

		// Variables are keyed by lower-cased name.
		return StubIndex.getElements(PhpVariableIndex.KEY, name.toLowerCase(), project, getSearchScope(), Variable.class);
	}

	@NotNull
	@Override
	public Collection<Function> getFunctionsByName(@Nullable String name)
	{
		if(name == null || name.length() == 0)
			return Collections.emptySet();

		// Functions are keyed by lower-cased name.
		return StubIndex.getElements(PhpFunctionIndex.KEY, name.toLowerCase(), project, getSearchScope(), Function.class);
	}

	@NotNull
	@Override
	public Collection<Function> getFunctionsByFQN(@Nullable String fqn)
	{
		if(fqn == null || fqn.length() == 0)
			return Collections.emptySet();

		// Splits the FQN exactly as getConstantsByFQN does: for \A\f the short name f is looked up
		// and kept only in namespace \A\.
		int pos1 = fqn.lastIndexOf('\\');
		Collection<Function> result = getFunctionsByName(fqn.substring(pos1 + 1));
		return filterByNamespace(result, pos1 >= 0 ? fqn.substring(0, pos1 + 1) : "\\");
	}

	@NotNull
	@Override
	public Collection<PhpClass> getInterfacesByName(@Nullable String name)
	{
		if(name == null || name.length() == 0)
			return Collections.emptySet();

		return StubIndex.getElements(PhpInterfaceIndex.KEY, name.toLowerCase(), project, getSearchScope(), PhpClass.class);
	}

	@Override
	public Collection<PhpClass> getTraitsByName(String name)
	{
		if(name == null || name.length() == 0)
			return Collections.emptySet();

		return StubIndex.getElements(PhpTraitIndex.KEY, name.toLowerCase(), project, getSearchScope(), PhpClass.class);
	}

	@NotNull
	@Override
	public Collection<PhpClass> getClassesByName(@Nullable String name)
	{
		// Uses the project's PHP search scope built by getSearchScope.
		return getClassesByNameInScope(name, getSearchScope());
	}

	@NotNull
	@Override
	public Collection<PhpClass> getClassesByNameInScope(@Nullable String name, GlobalSearchScope scope)
	{
		// Only null short-circuits here; an empty name is still sent to the index.
		if(name == null)
			return Collections.emptyList();

		return StubIndex.getElements(PhpClassIndex.KEY, name.toLowerCase(), project, scope, PhpClass.class);
	}

	/**
	 * Tries classes, then interfaces, then traits, and returns a match only when its category
	 * holds exactly one. With two classes Foo and one interface Foo the interface is returned;
	 * with none unique the result is null.
	 */
	@Nullable
	@Override
	public PhpClass getClassByName(@Nullable String className)
	{
		if(className == null)
		{
			return null;
		}
		Collection<PhpClass> classes = getClassesByName(className);
		if(classes.size() == 1)
		{
			return classes.iterator().next();
		}
		classes = getInterfacesByName(className);
		if(classes.size() == 1)
		{
			return classes.iterator().next();
		}
		classes = getTraitsByName(className);
		if(classes.size() == 1)
		{
			return classes.iterator().next();
		}

		return null;
	}

	@NotNull
	@Override
	public Collection<PhpClass> getDirectSubclasses(@Nullable String fqn)
	{
		if(fqn == null)
			return Collections.emptyList();

		// Adds a leading backslash and lower-cases, so A\B and \a\b reach the same index key.
		if(!StringUtil.startsWithChar(fqn, '\\'))
			fqn = '\\' + fqn;
		return StubIndex.getElements(PhpInheritanceIndex.KEY, fqn.toLowerCase(), project, getSearchScope(), PhpClass.class);
	}

	/**
	 * Memoized per FQN in subclassCache, so later calls return the same collection object until
	 * that cache is cleared.
	 */
	@NotNull
	@Override
	public Collection<PhpClass> getAllSubclasses(@Nullable String fqn)
	{
		Collection<PhpClass> result = PhpCaches.getInstance(project).subclassCache.get(fqn);
		if(result != null)
			return result;

		result = getAllSubclasses(fqn, null);
		PhpCaches.getInstance(project).subclassCache.put(fqn, result);
		return result;
	}

	/**
	 * Walks the inheritance index depth first, adding each subclass before its own subclasses; for
	 * A, B extends A, C extends B it yields B then C. The case-insensitive visited set keeps each
	 * FQN once, so cycles in the index data end.
	 */
	private Collection<PhpClass> getAllSubclasses(String fqn, @Nullable Collection<String> visited)
	{
		Collection<PhpClass> result = new SmartList<PhpClass>();

		if(visited == null)
		{
			visited = new THashSet<String>(CaseInsensitiveStringHashingStrategy.INSTANCE);
		}
		Collection<PhpClass> direct = getDirectSubclasses(fqn);
		for(PhpClass aDirect : direct)
		{
			String aDirectFQN = aDirect.getFQN();
			if(visited.contains(aDirectFQN))
				continue;

			result.add(aDirect);
			visited.add(aDirectFQN);

			Collection<PhpClass> subclasses = getAllSubclasses(aDirectFQN, visited);
			result.addAll(subclasses);
		}
		return result;
	}

	@Override
	public GlobalSearchScope getSearchScope()
	{
		// Built lazily as the whole project plus the roots supplied by PhpIndexedRootProvider,
		// then stored so every later call reuses the same object.
		GlobalSearchScope scope = project.getUserData(MY_SCOPE_KEY);
		if(scope == null)
		{
			scope = new AdditionalIndexedRootsScope(GlobalSearchScope.allScope(project), PhpIndexedRootProvider.class);
			project.putUserData(MY_SCOPE_KEY, scope);
		}
		return scope;
	}

	@Override
	public Collection<? extends PhpNamedElement> getBySignature(@NotNull String s)
	{
		// Starts a fresh resolution with no visited set at depth 0.
		return getBySignature(s, null, 0);
	}

	@Override
	public Collection<? extends PhpNamedElement> getBySignature(final @NotNull String s, @Nullable Set<String> visited, int level)
	{
		// A signature with a '#' at index 400 or later returns empty at once, without touching the
		// cache.
		if(s.indexOf('#', 400) > 0)
			return Collections.emptySet();

		// The cache is keyed by the signature only, so the visited set and depth of the first call
		// decide what is stored for later calls.
		Collection<? extends PhpNamedElement> result = PhpCaches.getInstance(project).SIGNATURES_CACHE.get(s);
		if(result == null)
			result =  getBySignatureInternal(s, visited, level);
		if(result != null)
			PhpCaches.getInstance(project).SIGNATURES_CACHE.put(s, result);
		return result;
	}

	protected Collection<? extends PhpNamedElement> getBySignatureInternal(final @NotNull String s, @Nullable Set<String> visited, int level)
	{
		// Past depth 50 the lookup logs and returns empty instead of recursing further.
		if(level > 50)
		{
			LOG.warn("getBySignature recursion hit level 50 @ <<<" + s + ">>>");
			return Collections.emptySet();
		}
		if(visited == null)
			visited = new THashSet<String>();

		if(s.length() == 0)
			return Collections.emptySet();

		// A signature is '#', then a key character, then the entity; anything shorter or without
		// the '#' is logged and yields empty.
		if(s.length() < 2 || s.charAt(0) != '#')
		{
			LOG.warn("Invalid Signature '" + s + "'");
			return Collections.emptySet();
		}

		String entityName = s.substring(2);
		char key = s.charAt(1);
		if(PhpTypeSignatureKey.VARIABLE.is(key))
		{
			return getVariablesByName(entityName);
		}
		else if(PhpTypeSignatureKey.ARRAY_ELEMENT.is(key))
		{
			// Resolves the inner signature, takes the element type of each typed result, and turns
			// each of its type strings into the classes and interfaces with that FQN; unresolved
			// array-element types also add iteration methods.
			List<PhpNamedElement> elements = new SmartList<PhpNamedElement>();
			Collection<? extends PsiElement> cache = getBySignature(entityName, visited, ++level);

			for(PsiElement i : cache)
			{
				if(i instanceof PhpTypedElement)
				{
					PhpType t = ((PhpTypedElement) i).getType();
					t = t.elementType();
					Set<String> types = t.getTypes();
					for(String ii : types)
					{
						// Resolved types need no extra step here; every type, resolved or not,
						// still reaches the class and interface lookup below.
						if(!PhpType.isUnresolved(ii))
						{
						}
						else if(PhpTypeSignatureKey.ARRAY_ELEMENT.is(ii.charAt(1)))
						{
							// The substring drops this type's '#' and key, leaving the inner
							// signature that getArrayIterationMethods checks for the class key.
							elements.addAll(getArrayIterationMethods(ii.substring(2), visited));
						}

						// "static" and "$this" cannot be found by FQN, so they are mapped to
						// helper class FQNs that can.
						if(ii.equals("static"))
						{
							ii = "\\___PHPSTORM_HELPERS\\static";
						}
						else if(ii.equals("$this"))
						{
							ii = "\\___PHPSTORM_HELPERS\\this";
						}

						Collection<PhpClass> eee = getClassesByFQN(ii);
						if(eee.size() > 0)
							elements.addAll(eee);
						Collection<PhpClass> fff = getInterfacesByFQN(ii);
						if(fff.size() > 0)
							elements.addAll(fff);
					}
				}
			}
			return elements;
		}
		else if(PhpTypeSignatureKey.CONSTANT.is(key))
		{
			return getConstantsByFQN(entityName);
		}
		else if(PhpTypeSignatureKey.PARAMETER.is(key))
		{
			// The entity ends in one separator character and a single digit parameter index, so
			// only indices 0 to 9 fit; with index 2 the third parameter is taken. Results that are
			// not functions are logged, and functions with too few parameters are skipped.
			String innerEntitySig = entityName.substring(0, entityName.length() - 2);
			// The depth restarts at 0 here, so the limit does not accumulate across parameter
			// lookups.
			Collection<? extends PsiElement> elements = getBySignature(innerEntitySig, visited, 0);
			ArrayList<PhpNamedElement> params = new ArrayList<PhpNamedElement>();
			for(PsiElement p : elements)
			{
				if(p instanceof Function)
				{
					int n = entityName.charAt(entityName.length() - 1) - '0';
					Parameter[] parameters = ((Function) p).getParameters();
					if(parameters.length > n)
						params.add(parameters[n]);
				}
				else
				{
					LOG.warn("Function expected in " + s + ", got " + p);
				}
			}
			return params;
		}
		else if(PhpTypeSignatureKey.FUNCTION.is(key))
		{
			return getFunctionsByFQN(entityName);
		}
		else if(PhpTypeSignatureKey.CLASS.is(key))
		{
			// A class signature may name a class, an interface or a trait.
			return getAnyByFQN(entityName);
		}
		else if(PhpTypeSignatureKey.FIELD.is(key) || PhpTypeSignatureKey.METHOD.is(key) || PhpTypeSignatureKey.CLASS_CONSTANT.is(key))
		{
			// in theory class could contain a field '#FP' so
			// Class#FP#Fld would resolve as Class->FP->Fld
			// so find the "." thats separating the class from the field
			// then lookup the field in the resolved class
			int dot = s.lastIndexOf('.');
			// The last dot splits the class reference from the member name; with no dot after the
			// key the signature is invalid, and it throws only in internal, headless or unit-test
			// mode.
			if(dot < 2)
			{
				if(ApplicationManager.getApplication().isInternal() ||
						ApplicationManager.getApplication().isHeadlessEnvironment() ||
						ApplicationManager.getApplication().isUnitTestMode())
					throw new RuntimeException("Invalid Signature " + s);
				return Collections.emptySet();
			}

			String classRef = s.substring(2, dot);

			String name = s.substring(dot + 1);

			// The class reference is itself a signature, resolved through getClasses with the
			// shared visited set.
			Collection<PhpClass> classes = getClasses(visited, classRef);

			Set<PhpNamedElement> result = new THashSet<PhpNamedElement>();
			for(PhpClass c : classes)
			{
				PhpClassMember member = null;

				// A field falls back to the class's __get method when no field of that name
				// exists; the set keeps each found member once.
				if(PhpTypeSignatureKey.FIELD.is(key))
				{
					member = c.findFieldByName(name, false);
					if(member == null)
						member = c.findMethodByName("__get");
				}
				else if(PhpTypeSignatureKey.CLASS_CONSTANT.is(key))
				{
					// Class constants are looked up with the second argument true, fields with
					// false.
					member = c.findFieldByName(name, true);
				}
				else if(PhpTypeSignatureKey.METHOD.is(key))
				{
					member = c.findMethodByName(name);
				}
				if(member != null)
					result.add(member);
			}
			return result;
		}
		else
		{
			// Other keys go to type-provider extensions whose key matches; the first non-null
			// answer wins, and the entity is passed without '#' and key.
			for(PhpTypeProvider2 i : Extensions.getExtensions(PhpTypeProvider2.EP_NAME))
			{
				if(i.getKey() == key)
				{
					Collection<? extends PhpNamedElement> r = i.getBySignature(entityName, project);
					if(r != null)
						return r;
				}
			}
			return Collections.emptySet();
		}
	}

	/**
	 * Expects '#' plus the class key plus a class FQN; for each ARRAY_VALUE_PROVIDERS entry that
	 * findSuper accepts for that class, it collects the mapped method from every class the
	 * signature resolves to.
	 */
	@NotNull
	private Collection<Method> getArrayIterationMethods(@NotNull String classSign, @Nullable Set<String> visited)
	{
		if(!PhpTypeSignatureKey.CLASS.is(classSign.charAt(1)))
			return ContainerUtil.emptyList();

		String classRef = classSign.substring(2);
		Collection<Method> methods = new SmartList<Method>();

		for(String p : PhpType.ARRAY_VALUE_PROVIDERS.keySet())
		{
			if(PhpType.findSuper(p, classRef, this))
			{
				Collection<PhpClass> classes = getClasses(visited, classSign);
				for(PhpClass c : classes)
				{
					Method m = c.findMethodByName(PhpType.ARRAY_VALUE_PROVIDERS.get(p));
					if(m != null)
						methods.add(m);
				}
			}
		}
		return methods;
	}

	/**
	 * Resolves the signature and keeps classes as they are; for other typed elements it completes
	 * their type and looks up each type string as any class, interface or trait. Elements of any
	 * other kind throw.
	 */
	public Collection<PhpClass> getClasses(@Nullable Set<String> visited, @NotNull String classRef)
	{
		if(visited == null)
			visited = new THashSet<String>();

		Collection<? extends PsiElement> refs = getBySignature(classRef, visited, 0);
		Collection<PhpClass> classes = new SmartList<PhpClass>();
		for(PsiElement e : refs)
		{
			if(e instanceof PhpClass)
			{
				classes.add((PhpClass) e);
			}
			else if(e instanceof PhpTypedElement)
			{
				PhpType type = ((PhpTypedElement) e).getType();
				type = completeType(project, type, visited);
				Set<String> types = type.getTypes();
				for(String t : types)
				{
					if(e instanceof PhpClassMember)
					{
						// For a member typed "$this" or "static", the trailing member is stripped
						// step by step: "#X<inner>.m" becomes "<inner>", whose first resolved
						// element's global type replaces t. It stops when no dot is left, and
						// classRef stays shortened for the remaining types and elements of this
						// call.
						while("$this".equals(t) || "static".equals(t))
						{
							int l = classRef.lastIndexOf('.');
							if(l < 0)
								break;

							classRef = classRef.substring(2, l);
							Collection<? extends PhpNamedElement> CLC = getBySignature(classRef);
							if(CLC.size() > 0)
							{
								PhpType c = CLC.iterator().next().getType().global(project);
								t = ContainerUtil.getFirstItem(c.getTypes());
							}
						}
					}
					classes.addAll(getAnyByFQN(t));
				}
			}
			else
				throw new RuntimeException("Unknown type in " + e + " " + (e != null ? e.getText() : null) + " for " + classRef);
		}
		return classes;
	}


	/**
	 * Memoized per FQN in the given cache, misses included. For \A\B the short name is B and the
	 * namespace \A\; A\B gives namespace A\ and then \A\; a trailing backslash leaves an empty
	 * short name, so nothing is queried and the result is empty.
	 */
	@NotNull
	public Collection<PhpClass> getByFQN(String fqn, Map<String, Collection<PhpClass>> cache, StubIndexKey<String, PhpClass> key)
	{
		if(fqn == null)
			return Collections.emptySet();

		Collection<PhpClass> result = cache.get(fqn);
		if(result != null)
			return result;

		int pos = fqn.lastIndexOf('\\');
		String shortName = pos >= 0 ? fqn.substring(pos + 1) : fqn;
		String ns = pos >= 0 ? fqn.substring(0, pos + 1) : "\\";
		if(!StringUtil.startsWithChar(ns, '\\'))
			ns = '\\' + ns;

		if(shortName.length() != 0)
			result = StubIndex.getElements(key, shortName.toLowerCase(), project, getSearchScope(), PhpClass.class);

		if(result != null && result.size() > 0)
		{
			result = filterByNamespace(result, ns);
			// Hits are stored read-only, since the same collection is handed to every later
			// caller.
			result = Collections.unmodifiableCollection(result);
		}
		else
			result = Collections.emptySet();

		cache.put(fqn, result);
		return result;
	}

	@Override
	@NotNull
	public Collection<PhpClass> getClassesByFQN(String fqn)
	{
		return getByFQN(fqn, PhpCaches.getInstance(project).classCache, PhpClassIndex.KEY);
	}

	@Override
	@NotNull
	public Collection<PhpClass> getInterfacesByFQN(String fqn)
	{
		return getByFQN(fqn, PhpCaches.getInstance(project).interfaceCache, PhpInterfaceIndex.KEY);
	}

	@Override
	@NotNull
	public Collection<PhpClass> getTraitsByFQN(String fqn)
	{
		return getByFQN(fqn, PhpCaches.getInstance(project).traitCache, PhpTraitIndex.KEY);
	}

	@NotNull
	@Override
	public Collection<PhpClass> getAnyByFQN(String fqn)
	{
		// A missing leading backslash is added so all three caches share one key form.
		if(!StringUtil.startsWithChar(fqn, '\\'))
			fqn = '\\' + fqn;

		Collection<PhpClass> classes = getClassesByFQN(fqn);
		Collection<PhpClass> ifaces = getInterfacesByFQN(fqn);
		Collection<PhpClass> traits = getTraitsByFQN(fqn);

		// When only one category matched, its cached collection is returned as is; otherwise
		// classes, interfaces and traits are joined in that order into a new read-only list, which
		// is empty when nothing matched.
		if(classes.size() > 0 && ifaces.size() == 0 && traits.size() == 0)
			return classes;
		if(classes.size() == 0 && ifaces.size() > 0 && traits.size() == 0)
			return ifaces;
		if(classes.size() == 0 && ifaces.size() == 0 && traits.size() > 0)
			return traits;

		Collection<PhpClass> result = new SmartList<PhpClass>();
		if(classes.size() > 0)
		{
			result.addAll(classes);
		}
		if(ifaces.size() > 0)
		{
			result.addAll(ifaces);
		}
		if(traits.size() > 0)
		{
			result.addAll(traits);
		}
		result = Collections.unmodifiableCollection(result);
		return result;
	}

	@Override
	public Collection<PhpClass> getTraitUsages(PhpClass me)
	{
		Collection<PhpClass> usages = new ArrayList<PhpClass>();
		// Looks up the names stored under this class's FQN in the trait usage index and adds both
		// classes and traits with each name, without removing duplicates.
		Collection<String> traitUsagesByName = getTraitUsagesByFQN(me.getFQN());
		for(String usage : traitUsagesByName)
		{
			usages.addAll(getClassesByFQN(usage));
			usages.addAll(getTraitsByFQN(usage));
		}
		return usages;
	}

	/**
	 * Keeps only keys with at least one containing file in the search scope, one index query per
	 * key, in input order.
	 */
	protected Collection<String> filterKeys(Collection<String> classNameCandidates, final ID indexId)
	{
		ArrayList<String> filtered = new ArrayList<String>();
		for(String className : classNameCandidates)
		{
			Collection<VirtualFile> files = FileBasedIndex.getInstance().getContainingFiles(indexId, className, getSearchScope());
			if(files.size() > 0)
				filtered.add(className);
		}
		return filtered;
	}

	/**
	 * Collects each key once, letting only keys the prefix matcher accepts reach the parent
	 * collector.
	 */
	private static class CollectFilteredUniquesProcessor extends CommonProcessors.CollectUniquesProcessor<String>
	{
		private final PrefixMatcher myPrefixMatcher;

		public CollectFilteredUniquesProcessor(PrefixMatcher prefixMatcher)
		{
			this.myPrefixMatcher = prefixMatcher;
		}

		@Override
		public boolean process(String s)
		{
			// non-matching keys are skipped, processing goes on
			if(this.myPrefixMatcher != null && !this.myPrefixMatcher.prefixMatches(s))
				return true;
			// The parent adds the key only if it is new and returns true, so processing goes on.
			return super.process(s);
		}
	}
}
