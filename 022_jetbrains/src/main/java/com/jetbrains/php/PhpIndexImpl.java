/*
 * Answers PHP name and type lookups for one project by querying stub indexes and file-based
 * indexes, mostly keyed by lowercased names and limited to a search scope built once and stored on
 * the project. Lookups by fully qualified name split the name at its last backslash, fetch by
 * short name, then keep only elements in the matching namespace; class, interface, trait and
 * subclass results are kept in per-project caches in PhpCaches. Type signatures, strings of '#'
 * plus a key character plus a payload, are resolved by getBySignature, which caches its results
 * and dispatches on the key to variables, constants, functions, classes, members, parameters,
 * array elements or extension providers. completeType keeps expanding such signatures until a type
 * is complete, sharing a visited set with getBySignature to stop cycles. The name-listing methods
 * gather index keys through a prefix-filtering processor and then keep only keys that still have
 * files in the scope.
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
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpIndexImpl extends PhpIndex {
  /**
   * getSearchScope stores the scope under this key the first time it is asked for, and reads it
   * back on every later call.
   */
  private static final Key<GlobalSearchScope> MY_SCOPE_KEY = Key.create("default.php.scope");
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.PhpIndex");
  private final Project project;

  PhpIndexImpl(Project project) {
    this.project = project;
  }

  @Override
  @NotNull
  public <T extends PhpNamedElement> Collection<T> filterByNamespace(@NotNull Collection<T> elements, @Nullable String namespace) {
    // An empty input is handed back as the same instance; any other input yields a new hash set,
    // so elements that are equal collapse into one and the input order is lost.
    if (elements.size() == 0) {
      return elements;
    }

    Set<T> res = new THashSet<T>();

    for (T element : elements) {
      // A null or empty namespace keeps every element; otherwise the namespace names are compared
      // ignoring case, so "\\Foo\\" matches an element in "\\foo\\". FQN callers pass the
      // namespace with its trailing backslash.
      if (namespace == null || namespace.isEmpty() || element.getNamespaceName().equalsIgnoreCase(namespace)) {
        res.add(element);
      }
    }
    return res;
  }

  @Override
  public Collection<PhpNamedElement> filterNamedByNamespace(Collection<? extends PhpNamedElement> element, @Nullable String namespace, final boolean allowGlobal) {
    Set<PhpNamedElement> res = new THashSet<PhpNamedElement>();

    // An element is kept when namespace is null, when allowGlobal is set and the element is in the
    // global namespace "\\", or when its namespace equals the given one ignoring case. Example:
    // with namespace "\\A\\" and allowGlobal true, an element in "\\" is kept and one in "\\B\\"
    // is skipped. Unlike filterByNamespace, an empty namespace is not a wildcard here.
    for (PhpNamedElement elem : element)
      if (namespace != null && (!allowGlobal || !elem.getNamespaceName().equals("\\")) && !elem.getNamespaceName().equalsIgnoreCase(namespace))
        continue;
      else res.add(elem);

    return res;
  }

  @NotNull
  public PhpType completeType(@NotNull Project project, @NotNull final PhpType type, @NotNull final Set<String> visited) {
    PhpType i = type;

    // Each pass builds a new type j from the entries of i and then replaces i with it. Signatures
    // become resolved elements or "?"-marked entries, and plain types are copied over, until
    // PhpType reports the type complete.
    while(!i.isComplete()) {
      PhpType j = new PhpType();

      Collection<String> ts = i.getTypes();

      for(String t : ts) {

        long time = System.currentTimeMillis();

        // Only strings that begin with '#' and are longer than one character are treated as
        // signatures.
        if (t.length() > 1 && t.charAt(0) == '#') {
          // The visited set is shared with the getBySignature recursion. A signature already met
          // during this completion is not resolved again but marked with "?", so a cycle such as
          // A's type pointing to B and B's back to A cannot loop forever.
          if (!visited.contains(t)) {
            visited.add(t);

            PhpType c = PhpCaches.getInstance(project).TYPE_COMPLETION_CACHE.get(t);
            if (c != null) {
              j.add(c);
            } else {
              c = new PhpType();
              // The same visited set goes down into the lookup, and the recursion level starts
              // again at 0.
              Collection<? extends PsiElement> b = getInstance(project).getBySignature(t, visited, 0);
              for(PsiElement q : b) {
                c.add(q);
                j.add(q);
              }
              // The resolved type is cached even when no element was found, so a later completion
              // of the same signature skips the index lookup.
              PhpCaches.getInstance(project).TYPE_COMPLETION_CACHE.put(t, c);
              // With nothing found, the signature is kept in unresolved form, e.g. "#X..." is
              // added as "?#X...".
              if (b.size() == 0) {
                // todo: log
                j.add("?" + t);
              }
            }
          } else {
            // This is some interesting reduce to interrupt all the recursion
            j.add("?" + t);
          }
        } else j.add(t);

        time = System.currentTimeMillis() - time;
        // The time is measured for each type entry, not for the whole pass; any single entry
        // slower than 500 ms logs a warning that includes the visited signatures.
        if (time > 500) {
          LOG.warn("Completing type '"+t+"' took " + time + "ms, visited:" + new ArrayList<String>(visited));
        }
      }

      i = j;
    }
    return i;
  }

  // todo: separate NamespaceIndex
  @Override
  public Collection<PhpNamespace> getNamespacesByName(String name) {
    // Null or empty names return an empty set without touching the index.
    if (name == null || name.length() == 0) {
      return Collections.emptySet();
    }

    return StubIndex.getElements(PhpNamespaceIndex.KEY, name.toLowerCase(), project, getSearchScope(), PhpNamespace.class);
  }

  @Override
  @NotNull
  public Collection<String> getAllConstantNames(@Nullable PrefixMatcher matcher) {
    // The processor drops keys that the matcher rejects (a null matcher keeps all) and removes
    // duplicates. processAllKeys is not limited to getSearchScope, so filterKeys then keeps only
    // keys that still have a file in the scope.
    CollectFilteredUniquesProcessor p = new CollectFilteredUniquesProcessor(matcher);
    FileBasedIndex.getInstance().processAllKeys(PhpConstantNameIndex.KEY, p, project);
    Collection<String> keys = filterKeys(p.getResults(), PhpConstantNameIndex.KEY);
    return keys;
  }

  @Override
  @NotNull
  public Collection<String> getAllVariableNames(@Nullable PrefixMatcher matcher) {
    // Same collect-then-filter path as getAllConstantNames, run over the variable name index.
    CollectFilteredUniquesProcessor p = new CollectFilteredUniquesProcessor(matcher);
    FileBasedIndex.getInstance().processAllKeys(PhpVariableNameIndex.KEY, p, project);
    Collection<String> keys = filterKeys(p.getResults(), PhpVariableNameIndex.KEY);
    return keys;
  }

  @Override
  @NotNull
  public Collection<String> getAllFunctionNames(@Nullable PrefixMatcher matcher) {
    // Same collect-then-filter path, run over the function name index.
    CollectFilteredUniquesProcessor p = new CollectFilteredUniquesProcessor(matcher);
    FileBasedIndex.getInstance().processAllKeys(PhpFunctionNameIndex.KEY, p, project);
    Collection<String> keys = filterKeys(p.getResults(), PhpFunctionNameIndex.KEY);
    return keys;
  }

  @Override
  @NotNull
  public Collection<String> getAllClassNames(@Nullable PrefixMatcher matcher) {
    // Same collect-then-filter path, run over the class name index.
    CollectFilteredUniquesProcessor p = new CollectFilteredUniquesProcessor(matcher);
    FileBasedIndex.getInstance().processAllKeys(PhpClassNameIndex.KEY, p, project);
    Collection<String> keys = filterKeys(p.getResults(), PhpClassNameIndex.KEY);
    return keys;
  }

  @Override
  @NotNull
  public Collection<String> getAllInterfaceNames() {
    // Interface names are raw stub index keys, with neither prefix matching nor scope filtering,
    // unlike the methods above.
    Collection<String> allKeys = StubIndex.getInstance().getAllKeys(PhpInterfaceIndex.KEY, project);
    return allKeys;
  }

  @Override
  @NotNull
  public Collection<String> getAllTraitNames() {
    // Trait names are likewise raw stub index keys with no filtering.
    Collection<String> allKeys = StubIndex.getInstance().getAllKeys(PhpTraitIndex.KEY, project);
    return allKeys;
  }

  @Override
  public Collection<String> getChildNamespacesByParentName(@Nullable final String name) {
    if (name == null || name.length() == 0) {
      return Collections.emptySet();
    }

    final Set<String> ret = new THashSet<String>();

    // Each file indexed under the lowercased parent namespace contributes one set of child names;
    // the sets are merged so that duplicates appear once.
    List<Set<String>> all = FileBasedIndex.getInstance().getValues(PhpNamespaceInheritanceIndex.KEY, name.toLowerCase(), getSearchScope());

    for(Set<String> val : all) {
      ret.addAll(val);
    }

    return ret;
  }

  @Override
  public Collection<String> getTraitUsagesByFQN(@Nullable String name) {
    if (name == null || name.length() == 0) {
      return Collections.emptySet();
    }

    final Set<String> ret = new THashSet<String>();

    // Unlike most lookups here, the trait usage index is queried with the name exactly as given,
    // not lowercased.
    List<Set<String>> all = FileBasedIndex.getInstance().getValues(PhpTraitUsageIndex.KEY, name, getSearchScope());

    for(Set<String> val : all) {
      ret.addAll(val);
    }

    return ret;
  }

  public Collection<PhpUse> getUseAliasesByName(@Nullable String name) {
    if (name == null || name.length() == 0) {
      return Collections.emptySet();
    }

    // Use aliases are looked up by lowercased name in the use index.
    return StubIndex.getElements(PhpUseIndex.KEY, name.toLowerCase(), project, getSearchScope(), PhpUse.class);
  }

  @NotNull
  public Collection<Constant> getConstantsByFQN(@Nullable String fqn) {
    if (fqn == null || fqn.length() == 0) {
      Collection<Constant> empty = Collections.emptySet();
      return empty;
    }

    // The name is split at its last backslash: "\\A\\B\\C" gives s = 4, short name "C" and
    // namespace "\\A\\B\\". A name with no backslash gives s = -1, the whole string as short name
    // and the global namespace "\\".
    int s = fqn.lastIndexOf('\\');

    final Collection<Constant> constants = getConstantsByName(fqn.substring(s + 1));

    // todo: merge use's too
    Collection<Constant> ref = filterByNamespace(constants, (s >= 0) ? fqn.substring(0, s + 1) : "\\");
    Collection<Constant> r = ref;
    return r;
  }

  @Override
  @NotNull
  public Collection<Constant> getConstantsByName(@Nullable String name) {
    if (name == null || name.length() == 0) {
      Collection<Constant> empty = Collections.emptySet();
      return empty;
    }

    GlobalSearchScope scope = getSearchScope();

    // Two indexes are queried: the case-sensitive one with the exact name and the case-insensitive
    // one with the lowercased name. The results are joined into a list without removing
    // duplicates, so a constant listed in both appears twice.
    Collection<Constant> cs  = StubIndex.getElements(PhpCaseSensitiveConstantIndex.KEY, name, project, scope, Constant.class);
    Collection<Constant> cis = StubIndex.getElements(PhpConstantIndex.KEY, name.toLowerCase(), project, scope, Constant.class);

    List<Constant> r = new ArrayList<Constant>(cs);
    r.addAll(cis);

    List<Constant> ref = r;
    return ref;
  }

  @Override
  @NotNull
  public Collection<Variable> getVariablesByName(@Nullable String name) {
    if (name == null || name.length() == 0) {
      Collection<Variable> empty = Collections.emptySet();
      return empty;
    }

    // Variables are looked up by lowercased name; the raw collection is returned unchanged.
    Collection elements = StubIndex.getElements(PhpVariableIndex.KEY, name.toLowerCase(), project, getSearchScope(), Variable.class);
    return elements;
  }

  @Override
  @NotNull
  public Collection<Function> getFunctionsByName(@Nullable String name) {
    if (name == null || name.length() == 0) {
      Collection<Function> empty = Collections.emptySet();
      return empty;
    }

    // Functions are looked up by lowercased short name only; getFunctionsByFQN adds the namespace
    // filter.
    Collection elements = StubIndex.getElements(PhpFunctionIndex.KEY, name.toLowerCase(), project, getSearchScope(), Function.class);
    return elements;
  }

  @NotNull
  public Collection<Function> getFunctionsByFQN(@Nullable String fqn) {
    if (fqn == null || fqn.length() == 0) {
      Set<Function> empty = Collections.emptySet();
      return empty;
    }

    // Same split as getConstantsByFQN: short name after the last backslash, namespace up to and
    // including it, "\\" when there is none.
    int s = fqn.lastIndexOf('\\');

    final Collection<Function> functions = getFunctionsByName(fqn.substring(s + 1));

    // todo: merge use's too
    Collection<Function> ref = filterByNamespace(functions, (s >= 0) ? fqn.substring(0, s + 1) : "\\");
    Collection<Function> r = ref;
    return r;
  }

  @Override
  @NotNull
  public Collection<PhpClass> getInterfacesByName(@Nullable String name) {
    if (name == null || name.length() == 0) {
      Set<PhpClass> empty = Collections.emptySet();
      return empty;
    }


    // Interfaces are looked up by lowercased short name.
    Collection elements = StubIndex.getElements(PhpInterfaceIndex.KEY, name.toLowerCase(), project, getSearchScope(), PhpClass.class);
    return elements;
  }

  @Override
  public Collection<PhpClass> getTraitsByName(String name) {
    if (name == null || name.length() == 0) {
      return Collections.emptySet();
    }

    return StubIndex.getElements(PhpTraitIndex.KEY, name.toLowerCase(), project, getSearchScope(), PhpClass.class);
  }

  @Override
  @NotNull
  public Collection<PhpClass> getClassesByName(@Nullable String name) {
    @NotNull Collection<PhpClass> r = getClassesByNameInScope(name, getSearchScope());
    return r;
  }

  @Override
  @NotNull
  public Collection<PhpClass> getClassesByNameInScope(@Nullable String name, GlobalSearchScope scope) {
    // Only null returns early here; an empty name is still passed to the index.
    if (name == null) {
      List<PhpClass> empty = Collections.emptyList();
      return empty;
    }

    Collection elements = StubIndex.getElements(PhpClassIndex.KEY, name.toLowerCase(), project, scope, PhpClass.class);
    return elements;
  }

  @Override
  @Nullable
  public PhpClass getClassByName(@Nullable String name) {
    // Classes, interfaces and traits are tried in that order, and a result is returned only when
    // that kind has exactly one match. Example: two classes and one interface named Foo return the
    // interface. When no kind has exactly one match, the result is null.
    if (name == null) {
      return null;
    }

    Collection<PhpClass> classes;

    classes = getClassesByName(name);
    if (classes.size() == 1) {
      return classes.iterator().next();
    }

    classes = getInterfacesByName(name);
    if (classes.size() == 1) {
      return classes.iterator().next();
    }

    classes = getTraitsByName(name);
    if (classes.size() == 1) {
      return classes.iterator().next();
    }

    return null;
  }

  @Override
  @NotNull
  public Collection<PhpClass> getDirectSubclasses(@Nullable String fqn) {
    if (fqn == null) {
      List<PhpClass> empty = Collections.emptyList();
      return empty;
    }

    // The name gets a leading backslash and is lowercased, so "Foo\\Bar" is looked up as
    // "\\foo\\bar" in the inheritance index.
    if (!StringUtil.startsWithChar(fqn, '\\')) {
      fqn = '\\' + fqn;
    }

    Collection elements = StubIndex.getElements(PhpInheritanceIndex.KEY, fqn.toLowerCase(), project, getSearchScope(), PhpClass.class);
    return elements;
  }

  @Override
  @NotNull
  public Collection<PhpClass> getAllSubclasses(@Nullable String fqn) {
    // Cached by the FQN string as passed in; a freshly computed list is stored even when empty.
    Collection<PhpClass> subs = PhpCaches.getInstance(project).subclassCache.get(fqn);
    if (subs != null) {
      Collection<PhpClass> r = subs;
      return r;
    }

    subs = getAllSubclasses(fqn, null);
    PhpCaches.getInstance(project).subclassCache.put(fqn, subs);
    Collection<PhpClass> r = subs;
    return r;
  }

  /**
   * Depth-first walk over direct subclasses. The visited set ignores case, so a class reached
   * again through another path, or through a cycle in the inheritance data, is added and descended
   * into only once. The result holds direct and indirect subclasses, each directly followed by its
   * own descendants.
   */
  private Collection<PhpClass> getAllSubclasses(String fqn, @Nullable Collection<String> visit) {
    Collection<PhpClass> r = new SmartList<PhpClass>();
    if (visit == null) visit = new THashSet<String>(CaseInsensitiveStringHashingStrategy.INSTANCE);
    Collection<PhpClass> l = getDirectSubclasses(fqn);
    for(PhpClass q : l) {
      String fqn0 = q.getFQN();
      if (visit.contains(fqn0)) continue;
      r.add(q);
      visit.add(fqn0);
      Collection<PhpClass> qq = getAllSubclasses(fqn0, visit);
      r.addAll(qq);
    }
    return r;
  }

  @Override
  public GlobalSearchScope getSearchScope() {
    // Built once per project from the whole-project scope plus the extra roots registered through
    // PhpIndexedRootProvider, then reused by every index query in this class.
    GlobalSearchScope scope = project.getUserData(MY_SCOPE_KEY);
    if (scope == null) {
      project.putUserData(MY_SCOPE_KEY, scope = new AdditionalIndexedRootsScope(GlobalSearchScope.allScope(project), PhpIndexedRootProvider.class));
    }
    return scope;
  }

  @Override
  @SuppressWarnings({"ConstantConditions"})
  public Collection<? extends PhpNamedElement> getBySignature(@NotNull String s) {
    // Starts a lookup with no visited set and recursion level 0.
    return getBySignature(s, null, 0);
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(@NotNull String s, @Nullable Set<String> visited, int recursionLevel) {
    // indexOf from position 400 gives -1 or a position of at least 400, so any signature with a
    // '#' at position 400 or beyond yields an empty result, without touching the cache.
    if (s.indexOf('#', 400) > 0) {
      return Collections.emptySet();
    }

    // Results are cached by the signature string alone. The first result computed, under whatever
    // visited set that call had, is what later callers get.
    Collection<? extends PhpNamedElement> r = PhpCaches.getInstance(project).SIGNATURES_CACHE.get(s);
    if (r == null) r = getBySignatureInternal(s, visited, recursionLevel);
    if (r != null) PhpCaches.getInstance(project).SIGNATURES_CACHE.put(s, r);
    return r;
  }

  protected Collection<? extends PhpNamedElement> getBySignatureInternal(@NotNull String s, @Nullable Set<String> visited, int recursionLevel) {
      // The level rises only on the array-element path; the other recursive calls pass 0, so this
      // limit bounds nested array-element signatures.
      if (recursionLevel > 50) {
        LOG.warn("getBySignature recursion hit level 50 @ <<<" + s + ">>>");
        return Collections.emptySet();
      }
      // TODO: Optimize!
      if (visited == null) visited = new THashSet<String>();

      if (s.length() == 0) return Collections.emptySet();

      String n;
      // A signature is '#', one key character c and the payload n; the key character picks the
      // branch below.
      if (s.length() >= 2 && s.charAt(0) == '#') {
        char c;
        String fieldName;

        n = s.substring(2);
        c = s.charAt(1);

        if (PhpTypeSignatureKey.VARIABLE.is(c)) {
          return getVariablesByName(n);
        } else if (PhpTypeSignatureKey.ARRAY_ELEMENT.is(c)) {
          Collection<Method> methods;
          List<PhpNamedElement> r = new SmartList<PhpNamedElement>();
          {
            recursionLevel++;
            Collection<? extends PsiElement> b = getBySignature(n, visited, recursionLevel);
            for(PsiElement c0 : b) {
              if (c0 instanceof PhpTypedElement) {
                PhpType q = ((PhpTypedElement) c0).getType();
                q = q.elementType();
                Set<String> ts = q.getTypes();
                for(String key : ts) {
                  if (PhpType.isUnresolved(key)) {
                    char sk = key.charAt(1);
                    // An unresolved entry that is itself an array-element signature also adds the
                    // methods that give array values when the referenced class is iterated; see
                    // getArrayIterationMethods.
                    if (PhpTypeSignatureKey.ARRAY_ELEMENT.is(sk)) {
                      methods = getArrayIterationMethods(key.substring(2), visited);
                      r.addAll(methods);
                    }
                  }
                  Collection<PhpClass> classes;
                  Collection<PhpClass> interfaces;

                  if (key.equals("static"))
                    key = "\\___PHPSTORM_HELPERS\\static";
                  else if (key.equals("$this"))
                    key = "\\___PHPSTORM_HELPERS\\this";

                  classes = getClassesByFQN(key);
                  if (classes.size() > 0) r.addAll(classes);

                  interfaces = getInterfacesByFQN(key);
                  if (interfaces.size() > 0) r.addAll(interfaces);
                }
              }
            }
          }
          return r;
        } else if (PhpTypeSignatureKey.CONSTANT.is(c)) {
          return getConstantsByFQN(n);
        } else if (PhpTypeSignatureKey.PARAMETER.is(c)) {
          // The base function signature is the payload minus its last two characters. The
          // parameter index is only the last character of the signature minus '0': a signature
          // ending in '2' returns the third parameter of each function found, if it has at least
          // three.
          List<PhpNamedElement> result = new ArrayList();
          // the last two characters carry the parameter index
          String baseSig = n.substring(0, n.length()-2);
          // The base is resolved with the shared visited set and level 0; elements that are not
          // functions are logged and skipped.
          Collection<? extends PsiElement> l = getBySignature(baseSig, visited, 0);
          for(PsiElement func : l) {
            if (func instanceof Function) {
              int a = (int) s.charAt(s.length() - 1) - (int) '0';
              Function func0 = (Function) func;
              Parameter[] ps = func0.getParameters();
              if (ps.length > a)
                result.add(ps[a]);
            } else {
              LOG.warn("Function expected in "+s+", got " + func);
            }
          }
          return result;
        } else if (PhpTypeSignatureKey.FUNCTION.is(c)) {
          return getFunctionsByFQN(n);
        } else if (PhpTypeSignatureKey.CLASS.is(c)) {
          // A class signature can match classes, interfaces or traits; getAnyByFQN merges them.
          return getAnyByFQN(n);
        } else if (PhpTypeSignatureKey.FIELD.is(c) || PhpTypeSignatureKey.METHOD.is(c) || PhpTypeSignatureKey.CLASS_CONSTANT.is(c)) {
          // Member signatures have the form '#', member key, owner signature, '.', member name.
          // With owner signature S and member "bar", left is S and fieldName is "bar". A last '.'
          // before index 2 means there is no owner part: internal, headless or unit-test runs
          // throw, other runs get an empty result.
          int p = s.lastIndexOf('.');

          if (p < 2) {
            // todo: should this really happen (unresolved variable)
            if (ApplicationManager.getApplication().isInternal() ||
                ApplicationManager.getApplication().isHeadlessEnvironment() ||
                ApplicationManager.getApplication().isUnitTestMode()) {
              throw new RuntimeException("Invalid Signature " + s);
            }
            return Collections.emptySet();
          }

          String left = s.substring(2, p);
          fieldName = s.substring(p + 1);

          // The owner signature is resolved to classes, including through the types of typed
          // elements such as variables.
          Collection<PhpClass> classes = getClasses(visited, left);

          Set<PhpNamedElement> r = new THashSet<PhpNamedElement>();

          for (PhpClass clazz : classes) {
            PhpClassMember f = null;
            // A field that is not found falls back to the class's __get method. Class constants
            // are searched with findFieldByName(name, true), and methods by name. The results go
            // into a hash set, so the same member reached through several owners appears once.
            if (PhpTypeSignatureKey.FIELD.is(c)) {
              f = clazz.findFieldByName(fieldName, false);
              if (f == null) {
                f = clazz.findMethodByName("__get");
              }
            } else if (PhpTypeSignatureKey.CLASS_CONSTANT.is(c)) {
              f = clazz.findFieldByName(fieldName, true);
            } else if (PhpTypeSignatureKey.METHOD.is(c)) {
              f = clazz.findMethodByName(fieldName);
            }

            if (f != null) {
              r.add(f);
            }
          }
          return r;
        } else {
          // Any other key character goes to the PhpTypeProvider2 extensions whose key equals c.
          // The first non-null answer is returned; with none, the result is empty.
          for(PhpTypeProvider2 provider: Extensions.getExtensions(PhpTypeProvider2.EP_NAME)) {
            if (provider.getKey() == c) {
              Collection<? extends PhpNamedElement> r1 = provider.getBySignature(n, project);
              if (r1 != null) {
                return r1;
              }
            }
          }
        }

        return Collections.emptySet();
      } else {
        // Signatures that do not start with '#' or are shorter than two characters are logged and
        // resolve to nothing.
        LOG.warn("Invalid Signature '" + s + "'");
        return Collections.emptySet();
      }
    }


    @NotNull
    private Collection<Method> getArrayIterationMethods(@NotNull String classSign, @Nullable Set<String> visited) {
      // classSign must itself be a class signature ('#', class key, class reference); any other
      // key yields an empty list.
      char sk = classSign.charAt(1);
      if (!PhpTypeSignatureKey.CLASS.is(sk)) {
        List<Method> list = ContainerUtil.emptyList();
        return list;
      }
      String classRef = classSign.substring(2);
      Collection<Method> methods = new SmartList<Method>();

      // todo: {TConstantOffsetPos} needs fixing and avoiding FQDN here
      for (String key : PhpType.ARRAY_VALUE_PROVIDERS.keySet()) {
        // For each array-value provider key that findSuper reports as a supertype of the
        // referenced class, every class resolved from classSign adds its method named by that
        // key's map value. A class matching several keys can add several methods.
        if (PhpType.findSuper(key, classRef, this)) {
          Collection<PhpClass> classes = getClasses(visited, classSign);
          for (PhpClass c : classes) {
            Method ms = c.findMethodByName(PhpType.ARRAY_VALUE_PROVIDERS.get(key));
            if (ms != null) {
              methods.add(ms);
            }
          }
        }
      }
      return methods;
    }

    /**
     * PhpClass results are added as they are. For typed elements, the type is completed with the
     * shared visited set, and each resulting type string is looked up through getAnyByFQN. Any
     * other element kind throws.
     */
    public Collection<PhpClass> getClasses(@Nullable Set<String> visited, @NotNull String s) {
      if (visited == null) visited = new THashSet<String>();
      Collection<? extends PsiElement> reference = getBySignature(s, visited, 0);
      Collection<PhpClass> results = new SmartList<PhpClass>();
      for (PsiElement c : reference) {
        if (c instanceof PhpClass) {
          results.add((PhpClass) c);
        } else if (c instanceof PhpTypedElement) {
          PhpType t = ((PhpTypedElement) c).getType();

          PhpType tc = completeType(project, t, visited);

          Set<String> ts = tc.getTypes();

          for (String t0 : ts) {
            if (c instanceof PhpClassMember) {
              // $this in methods and fields are a special case, its expected to point to the current class even in inherited members
              while("$this".equals(t0) || "static".equals(t0)) {
                int l = s.lastIndexOf('.');
                if (l < 0) break;
                s = s.substring(2, l);
                Collection<? extends PhpNamedElement> CLC = getBySignature(s, null, 0);
                if (CLC.size() > 0)
                  t0 = ContainerUtil.getFirstItem(CLC.iterator().next().getType().global(project).getTypes());
              }
            }
            results.addAll(getAnyByFQN(t0));
          }
        } else {
          throw new RuntimeException("Unknown type in " + c + " " + (c != null ? c.getText() : null) + " for " + s);
        }
      }
      return results;
    }

    @Override
    @NotNull
    public Collection<PhpClass> getClassesByFQN(String fqn) {
      if (fqn == null) {
        Set<PhpClass> empty = Collections.emptySet();
        return empty;
      }

      // Cached by the exact FQN string, so "\\A\\Foo" and "A\\Foo" fill separate entries.
      Collection<PhpClass> cache = PhpCaches.getInstance(project).classCache.get(fqn);
      if (cache != null) {
        Collection<PhpClass> r = cache;
        return r;
      }

      // "\\A\\Foo" splits into n = "Foo" and ns = "\\A\\". A bare "Foo" gets ns = "\\". A relative
      // "A\\Foo" gets ns "A\\", which is then given a leading backslash.
      int i = fqn.lastIndexOf('\\');
      String n = i >= 0? fqn.substring(i + 1) : fqn;
      String ns = i >= 0? fqn.substring(0, i + 1) : "\\";

      if (!StringUtil.startsWithChar(ns, '\\')) {
        ns = "\\" + ns;
      }

      // Hits are wrapped as unmodifiable before caching. A miss stores the shared empty set, so
      // misses are cached too.
      Collection<PhpClass> list = getClassesByName(n);
      if (list.size() > 0) {
        list = filterByNamespace(list, ns);
        list = Collections.unmodifiableCollection(list);

      } else {
        list = Collections.<PhpClass>emptySet();
      }
      PhpCaches.getInstance(project).classCache.put(fqn, list);
      Collection<PhpClass> r = list;
      return r;
    }

    @Override
    @NotNull
    public Collection<PhpClass> getInterfacesByFQN(String fqn) {
      if (fqn == null) {
        Set<PhpClass> empty = Collections.emptySet();
        return empty;
      }

      // Same split, filter and cache steps as getClassesByFQN, using the interface index and the
      // interface cache.
      Collection<PhpClass> cache = PhpCaches.getInstance(project).interfaceCache.get(fqn);
      if (cache != null) {
        Collection<PhpClass> r = cache;
        return r;
      }

      int i = fqn.lastIndexOf('\\');
      String n = i >= 0? fqn.substring(i + 1) : fqn;
      String ns = i >= 0? fqn.substring(0, i + 1) : "\\";

      if (!StringUtil.startsWithChar(ns, '\\')) {
        ns = "\\" + ns;
      }

      Collection<PhpClass> list = getInterfacesByName(n);
      if (list.size() > 0) {
        list = filterByNamespace(list, ns);
        list = Collections.unmodifiableCollection(list);

      } else {
        list = Collections.<PhpClass>emptySet();
      }
      PhpCaches.getInstance(project).interfaceCache.put(fqn, list);
      Collection<PhpClass> r = list;
      return r;
    }

    @Override
    @NotNull
    public Collection<PhpClass> getTraitsByFQN(String fqn) {
      if (fqn == null) {
        Set<PhpClass> empty = Collections.emptySet();
        return empty;
      }

      // Same split, filter and cache steps as getClassesByFQN, using the trait index and the trait
      // cache.
      Collection<PhpClass> cache = PhpCaches.getInstance(project).traitCache.get(fqn);
      if (cache != null) {
        Collection<PhpClass> r = cache;
        return r;
      }

      int i = fqn.lastIndexOf('\\');
      String n = i >= 0? fqn.substring(i + 1) : fqn;
      String ns = i >= 0? fqn.substring(0, i + 1) : "\\";

      if (!StringUtil.startsWithChar(ns, '\\')) {
        ns = "\\" + ns;
      }

      Collection<PhpClass> list = getTraitsByName(n);
      if (list.size() > 0) {
        list = filterByNamespace(list, ns);
        list = Collections.unmodifiableCollection(list);

      } else {
        list = Collections.<PhpClass>emptySet();
      }
      PhpCaches.getInstance(project).traitCache.put(fqn, list);
      Collection<PhpClass> r = list;
      return r;
    }

    @NotNull
    @Override
    public Collection<PhpClass> getAnyByFQN(String fqn) {
      // A missing leading backslash is added so that all three lookups share one form. When
      // exactly one kind is non-empty, its cached collection is returned directly. Otherwise the
      // results are merged in the order classes, interfaces, traits into an unmodifiable list,
      // which is empty when nothing matched.
      if (!StringUtil.startsWithChar(fqn, '\\')) {
        fqn = "\\" + fqn;
      }
      Collection<PhpClass> classes = getClassesByFQN(fqn);
      Collection<PhpClass> interfaces = getInterfacesByFQN(fqn);
      Collection<PhpClass> traits = getTraitsByFQN(fqn);

      if (classes.size() > 0 && interfaces.size() == 0 && traits.size() == 0) {
        return classes;
      }
      if (classes.size() == 0 && interfaces.size() > 0 && traits.size() == 0) {
        return interfaces;
      }
      if (classes.size() == 0 && interfaces.size() == 0 && traits.size() > 0) {
        return traits;
      }

      Collection<PhpClass> sum = new SmartList<PhpClass>();
      if (classes.size() > 0) {
        sum.addAll(classes);
      }
      if (interfaces.size() > 0) {
        sum.addAll(interfaces);
      }
      if (traits.size() > 0) {
        sum.addAll(traits);
      }
      sum = Collections.unmodifiableCollection(sum);
      Collection<PhpClass> r = sum;
      return r;
    }

    @Override
    public Collection<PhpClass> getTraitUsages(PhpClass me) {
      Collection<PhpClass> usages = new ArrayList<PhpClass>();

      // The trait usage index maps the trait's FQN to the names of its users; each name is looked
      // up both as a class and as a trait, since traits can use traits.
      Collection<String> traitUsagesByName = getTraitUsagesByFQN(me.getFQN());

      for(String usage : traitUsagesByName) {
        usages.addAll(getClassesByFQN(usage));
        usages.addAll(getTraitsByFQN(usage));
      }

      return usages;
    }

    protected Collection<String> filterKeys(Collection<String> keys, ID index) {
      // Makes one containing-files query per key, so its cost grows with the number of keys
      // collected.
      ArrayList<String> r = new ArrayList<String>();

      for(String key : keys) {
        Collection<VirtualFile> files = FileBasedIndex.getInstance().getContainingFiles(index, key, getSearchScope());
        if (files.size() > 0) {
          r.add(key);
        }
      }

      return r;
    }

    /**
     * Adds prefix filtering to CollectUniquesProcessor.
     */
    private static class CollectFilteredUniquesProcessor extends CommonProcessors.CollectUniquesProcessor<String> {
      private final PrefixMatcher myPrefixMatcher;

      public CollectFilteredUniquesProcessor(PrefixMatcher matcher) {
        myPrefixMatcher = matcher;
      }

      @Override
      public boolean process(String s) {
        // A rejected key returns true, so the key scan continues without collecting it; matching
        // keys go to the parent, which collects each distinct key once.
        if (myPrefixMatcher != null && !myPrefixMatcher.prefixMatches(s)) {
          return true;
        }
        return super.process(s);
      }
    }
  }
