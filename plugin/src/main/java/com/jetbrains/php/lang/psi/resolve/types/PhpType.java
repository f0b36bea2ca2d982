package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.*;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The type of a PHP expression: a union of type names. Each name is a class FQN ("\Foo"), a
 * primitive written the same way ("\int", "\string", ...), a plural ("\Foo[]", an array of
 * \Foo, one "[]" per dimension), a parametrised type ("\array&lt;\int,\string&gt;") or a deferred
 * signature ("#C\Foo", see {@link PhpTypeSignatureKey}) that {@link #global(Project)} resolves.
 * The constants are shared and never change: adding to one gives a new type.
 */
public class PhpType {
  public static final String _STRING = "\\string";
  public static final String _INT = "\\int";
  public static final String _FLOAT = "\\float";
  public static final String _BOOL = "\\bool";
  public static final String _ARRAY = "\\array";
  public static final String _MIXED = "\\mixed";
  public static final String _NULL = "\\null";
  public static final String _VOID = "\\void";
  public static final String _OBJECT = "\\object";
  public static final String _CALLABLE = "\\callable";
  public static final String _ITERABLE = "\\iterable";
  public static final String _FALSE = "\\false";
  public static final String _TRUE = "\\true";
  public static final String _NEVER = "\\never";
  public static final String _RESOURCE = "\\resource";
  public static final String _NUMBER = "\\number";
  public static final String _NUMERIC = "\\numeric";
  public static final String _UNSET = "\\unset";
  public static final String _STATIC = "static";
  public static final String _THIS = "$this";
  public static final String _CLASS_STRING = "\\class-string";
  public static final String _CLOSURE = "\\Closure";
  public static final String _EXCEPTION = "\\Exception";
  public static final String _THROWABLE = "\\Throwable";
  public static final String _TRAVERSABLE = "\\Traversable";

  private static final String PLURAL = "[]";
  private static final char PARAMETRISED_START = '<';
  private static final char PARAMETRISED_END = '>';
  private static final char PARAMETRISED_SEPARATOR = ',';
  private static final char INTERSECTION = '&';
  private static final int MAX_INDEXABLE_SIGNATURE_LENGTH = 4096;
  private static final int MAX_GLOBAL_DEPTH = 50;

  public static final PhpType EMPTY = new PhpType().lock();
  public static final PhpType STRING = constant(_STRING);
  public static final PhpType INT = constant(_INT);
  public static final PhpType FLOAT = constant(_FLOAT);
  public static final PhpType BOOLEAN = constant(_BOOL);
  public static final PhpType ARRAY = constant(_ARRAY);
  public static final PhpType MIXED = constant(_MIXED);
  public static final PhpType NULL = constant(_NULL);
  public static final PhpType VOID = constant(_VOID);
  public static final PhpType OBJECT = constant(_OBJECT);
  public static final PhpType CALLABLE = constant(_CALLABLE);
  public static final PhpType ITERABLE = constant(_ITERABLE);
  public static final PhpType FALSE = constant(_FALSE);
  public static final PhpType TRUE = constant(_TRUE);
  public static final PhpType NEVER = constant(_NEVER);
  public static final PhpType RESOURCE = constant(_RESOURCE);
  public static final PhpType STATIC = constant(_STATIC);
  public static final PhpType UNSET = constant(_UNSET);
  public static final PhpType CLASS_STRING = constant(_CLASS_STRING);
  public static final PhpType CLOSURE = constant(_CLOSURE);
  public static final PhpType EXCEPTION = constant(_EXCEPTION);
  public static final PhpType THROWABLE = constant(_THROWABLE);
  public static final PhpType TRAVERSABLE = constant(_TRAVERSABLE);
  public static final PhpType NUMBER = constant(_NUMBER);
  public static final PhpType NUMERIC = constant(_NUMERIC);
  public static final PhpType FLOAT_INT = constant(_FLOAT, _INT);
  public static final PhpType SCALAR = constant(_INT, _FLOAT, _STRING, _BOOL);

  /**
   * Classes whose instances can be read like arrays, with the signature of the method that gives
   * an element ("*" stands for the class).
   */
  public static final Map<String, String> ARRAY_VALUE_PROVIDERS = Map.of("\\ArrayAccess", "#M#C*.offsetGet");

  private static final Set<String> PRIMITIVES = Set.of(
    _STRING, _INT, _FLOAT, _BOOL, _ARRAY, _MIXED, _NULL, _VOID, _OBJECT, _CALLABLE, _ITERABLE, _FALSE, _TRUE, _NEVER,
    _RESOURCE, _NUMBER, _NUMERIC, _UNSET, _STATIC, _THIS, "\\double", "\\integer", "\\boolean", "\\self", "\\static", "\\$this",
    "\\scalar", _CLASS_STRING);
  /** Primitives no class can extend: all of them but the ones that may hold objects. */
  private static final Set<String> NOT_EXTENDABLE = Set.of(
    _STRING, _INT, _FLOAT, _BOOL, _ARRAY, _NULL, _VOID, _FALSE, _TRUE, _NEVER, _RESOURCE, _NUMBER, _NUMERIC, _UNSET,
    "\\double", "\\integer", "\\boolean", "\\scalar", _CLASS_STRING);

  private @Nullable Set<String> myTypes;
  private boolean myLocked;
  private boolean myIncomplete;

  public PhpType() {
  }

  private PhpType lock() {
    myLocked = true;
    return this;
  }

  /**
   * The instance to add to: this one, or for a shared constant a copy of it, so that constants
   * never change and callers that use add's result get the sum.
   */
  private PhpType target() {
    if (!myLocked) return this;
    PhpType copy = new PhpType();
    if (myTypes != null) copy.myTypes = new LinkedHashSet<>(myTypes);
    copy.myIncomplete = myIncomplete;
    return copy;
  }

  // ---- building

  public @NotNull PhpType add(@Nullable String type) {
    if (type == null || type.isEmpty()) return this;
    // A primitive written without its backslash ("array", "int[]", as parameter types are kept) is stored in the
    // form the constants use ("\array", "\int[]"); static, self and $this keep theirs.
    String base = type;
    while (base.endsWith("[]")) base = base.substring(0, base.length() - 2);
    if (!base.isEmpty() && base.charAt(0) != '\\' && !base.equals(_STATIC) && !base.equals(_THIS) && !base.equalsIgnoreCase("self") &&
        PRIMITIVES.contains("\\" + base.toLowerCase(Locale.ROOT))) {
      type = "\\" + type;
    }
    PhpType target = target();
    if (target.myTypes == null) target.myTypes = new LinkedHashSet<>();
    target.myTypes.add(type);
    if (type.charAt(0) == '#') target.myIncomplete = true;
    return target;
  }

  public @NotNull PhpType add(@Nullable PhpType type) {
    if (type == null || type.myTypes == null || type.myTypes.isEmpty()) return this;
    PhpType target = target();
    for (String t : type.myTypes) target.add(t);
    return target;
  }

  /**
   * Adds what an element stands for: a class its type (its FQN; an anonymous class's with its parent and interfaces),
   * a typed element its type.
   */
  public @NotNull PhpType add(@Nullable PsiElement element) {
    if (element instanceof PhpClass) {
      return add(((PhpClass)element).getType());
    }
    if (element instanceof PhpTypedElement) {
      return add(((PhpTypedElement)element).getType());
    }
    return this;
  }

  public @NotNull PhpType add(@Nullable Collection<String> types) {
    if (types == null || types.isEmpty()) return this;
    PhpType target = target();
    for (String t : types) target.add(t);
    return target;
  }

  public @NotNull PhpType addAll(@Nullable Collection<String> types) {
    return add(types);
  }

  public static @NotNull PhpType from(String @NotNull ... types) {
    PhpType result = new PhpType();
    for (String t : types) result.add(t);
    return result;
  }

  /**
   * The union of what the elements stand for (see {@link #add(PsiElement)}).
   */
  public static @NotNull PhpType from(PsiElement @NotNull ... elements) {
    return from(Arrays.asList(elements));
  }

  public static @NotNull PhpType from(@NotNull Collection<? extends PsiElement> elements) {
    PhpType result = new PhpType();
    for (PsiElement element : elements) result.add(element);
    return result;
  }

  public static @NotNull PhpType from(PhpType @NotNull ... types) {
    return or(types);
  }

  private static PhpType constant(String... types) {
    return from(types).lock();
  }

  public static @NotNull PhpType fromStrings(@NotNull Collection<String> types) {
    return new PhpType().add(types);
  }

  public static @NotNull PhpTypeBuilder builder() {
    return new PhpTypeBuilder();
  }

  /**
   * A new type that holds the types of all the given ones.
   */
  public static @NotNull PhpType or(PhpType @NotNull ... types) {
    PhpType result = new PhpType();
    for (PhpType type : types) result.add(type);
    return result;
  }

  /**
   * The types the two have in common.
   */
  public static @NotNull PhpType and(@NotNull PhpType left, @NotNull PhpType right) {
    PhpType result = new PhpType();
    for (String t : left.raw()) {
      if (right.raw().contains(t)) result.add(t);
    }
    return result;
  }

  public @NotNull PhpType createImmutableType() {
    PhpType result = new PhpType().add(this);
    result.myIncomplete = myIncomplete;
    return result.lock();
  }

  // ---- reading

  private Set<String> raw() {
    return myTypes == null ? Collections.emptySet() : myTypes;
  }

  /**
   * The type names without their parametrised parts ("\array<\int>" gives "\array").
   */
  public @NotNull Set<String> getTypes() {
    if (myTypes == null) return Collections.emptySet();
    Set<String> result = new LinkedHashSet<>();
    for (String t : myTypes) result.add(removeParametrisedType(t));
    return Collections.unmodifiableSet(result);
  }

  /** The type names of getTypes() (without their parametrised parts), sorted. */
  public @NotNull Set<String> getTypesSorted() {
    return new TreeSet<>(getTypes());
  }

  /**
   * The types with their parametrised parts, as they are held.
   */
  public @NotNull Set<String> getTypesWithParametrisedParts() {
    return Collections.unmodifiableSet(raw());
  }

  public boolean isEmpty() {
    return myTypes == null || myTypes.isEmpty();
  }

  public int size() {
    return myTypes == null ? 0 : myTypes.size();
  }

  /**
   * Whether no deferred signature is left to resolve.
   */
  public boolean isComplete() {
    if (!myIncomplete) return true;
    for (String t : raw()) {
      if (isUnresolved(t)) return false;
    }
    return true;
  }

  public boolean hasUnresolved() {
    return !isComplete();
  }

  /**
   * Whether any type is a deferred signature or an unresolved one ("?#...").
   */
  public boolean hasUnknown() {
    for (String t : raw()) {
      if (isUnresolved(t) || t.startsWith("?")) return true;
    }
    return false;
  }

  public boolean isNullable() {
    return getTypes().contains(_NULL);
  }

  /**
   * Whether the type is a guess: it holds mixed or a type that could not be resolved.
   */
  public boolean isAmbiguous() {
    for (String t : raw()) {
      if (isMixedType(t) || isUnresolved(t) || t.startsWith("?")) return true;
    }
    return false;
  }

  /**
   * Whether nothing definite is known: no type, or only mixed and unresolved ones.
   */
  public boolean isUndefined() {
    for (String t : raw()) {
      if (!isMixedType(t) && !t.startsWith("?")) return false;
    }
    return true;
  }

  /**
   * Whether the type is bool, true or false, or a union of them.
   */
  public boolean isBoolean() {
    if (isEmpty()) return false;
    for (String t : raw()) {
      if (!_BOOL.equalsIgnoreCase(t) && !_TRUE.equalsIgnoreCase(t) && !_FALSE.equalsIgnoreCase(t)) return false;
    }
    return true;
  }

  /**
   * Whether every type is a primitive that no class extends.
   */
  public boolean isNotExtendablePrimitiveType() {
    if (isEmpty()) return false;
    for (String t : raw()) {
      if (!isNotExtendablePrimitiveType(t)) return false;
    }
    return true;
  }

  public boolean hasIntersectionType() {
    for (String t : raw()) {
      if (isIntersectionType(t)) return true;
    }
    return false;
  }

  // ---- changing

  /**
   * A new type without the types of the given one.
   */
  public @NotNull PhpType filter(@NotNull PhpType type) {
    return filterOut(t -> type.raw().contains(t));
  }

  public @NotNull PhpType filterOut(@NotNull Predicate<? super String> predicate) {
    PhpType result = new PhpType();
    for (String t : raw()) {
      if (!predicate.test(t)) result.add(t);
    }
    return result;
  }

  public @NotNull PhpType filterNull() {
    return filter(NULL);
  }

  public @NotNull PhpType filterMixed() {
    return filter(MIXED);
  }

  public @NotNull PhpType filterUnknown() {
    return filterOut(t -> isUnresolved(t) || t.startsWith("?"));
  }

  public @NotNull PhpType filterFalse() {
    return filterOutIncompleteTypesAware(new PhpExcludeTypeTP.PhpPrimitiveTypeExclusion(_FALSE));
  }

  public @NotNull PhpType filterObject() {
    return filter(OBJECT);
  }

  /**
   * Without int, float, string, bool, true and false.
   */
  public @NotNull PhpType filterScalarPrimitives() {
    return filterOut(PhpType::isScalar);
  }

  public @NotNull PhpType filterPrimitives() {
    return filterOut(t -> isPrimitiveType(t));
  }

  public @NotNull PhpType filterPlurals() {
    return filterOut(PhpType::isPluralType);
  }

  /**
   * Drops the types the exclusion rules out; a deferred signature is wrapped so that the exclusion applies to what
   * it completes to ({@link PhpExcludeTypeTP}).
   */
  public @NotNull PhpType filterOutIncompleteTypesAware(@NotNull PhpTypeExclusion exclusion) {
    return filterOut(t -> !isUnresolved(t) && exclusion.isNotApplicableType(null, t))
      .map(t -> isUnresolved(t) ? PhpExcludeTypeTP.KEY.sign(t + "\u2206" + exclusion.getCode()) : t);
  }

  public @NotNull PhpType map(@NotNull Function<? super String, String> mapper) {
    PhpType result = new PhpType();
    for (String t : raw()) result.add(mapper.apply(t));
    return result;
  }

  /**
   * The types of the elements: one "[]" less on plurals, mixed for plain arrays and iterable, mixed or object values,
   * and for a class what its offsetGet or, without one, its iteration gives (see {@link PhpArrayAccessTP}).
   */
  public @NotNull PhpType elementType() {
    return elementType(PhpTypeSignatureKey.ARRAY_ELEMENT);
  }

  /** Whether a value of the type may give elements though it is no array: iterable, mixed, object or a class. */
  private static boolean givesElements(@NotNull String type) {
    return type.equals(_ITERABLE) || type.equals(_MIXED) || type.startsWith("\\") && isObjectType(type);
  }

  /**
   * As {@link #elementType()}, with deferred signatures wrapped by the given key.
   */
  public @NotNull PhpType elementType(@NotNull PhpTypeKey key) {
    PhpType result = new PhpType();
    for (String t : raw()) {
      if (isPluralType(t)) result.add(unpluralize(t, 1));
      else if (isArray(t) || givesElements(t) && isPrimitiveType(t)) result.add(_MIXED);
      else if (isUnresolved(t)) result.add(key.sign(t));
      // A class's elements are what the key's providers find (its current, getIterator or offsetGet), as for its signature.
      else if (givesElements(t)) result.add(key.sign(PhpTypeSignatureKey.CLASS.sign(t)));
    }
    return result;
  }

  public @NotNull PhpType pluralise() {
    return pluralise(1);
  }

  public @NotNull PhpType pluralise(int dimension) {
    return map(t -> pluralise(t, dimension));
  }

  public @NotNull PhpType unpluralize() {
    return unpluralize(1);
  }

  public @NotNull PhpType unpluralize(int dimension) {
    return map(t -> unpluralize(t, dimension));
  }

  /**
   * Resolves the deferred signatures as the project's index completes them (the key's type providers, then the
   * elements the signature names); what stays unknown is "?", and the parts the index may omit add nothing.
   */
  public @NotNull PhpType global(@NotNull Project project) {
    // A shared constant comes back as a copy, so that callers may add to the result.
    if (isComplete()) return myLocked ? new PhpType().add(this) : this;
    return PhpIndex.getInstance(project).completeType(project, this, new HashSet<>());
  }

  /**
   * As {@link #global(Project)}, from a completion already nested depth levels deep; past the
   * limit the signatures stay unresolved.
   */
  public @NotNull PhpType global(@NotNull Project project, int depth) {
    if (depth > MAX_GLOBAL_DEPTH) return filterUnknown();
    return global(project);
  }

  public static @NotNull PhpType global(@NotNull Project project, @NotNull String signature) {
    return new PhpType().add(signature).global(project);
  }

  public static @NotNull PhpType global(@NotNull Project project, @NotNull PhpType type) {
    return type.global(project);
  }

  public static @NotNull PhpType global(@Nullable PhpTypedElement element) {
    return element == null ? EMPTY : element.getType().global(element.getProject());
  }

  /**
   * As {@link #global(Project)}, for the project of the element the type belongs to.
   */
  /** As global, with self, static and $this taken as the class that holds the location. */
  public @NotNull PhpType globalLocationAware(@NotNull PsiElement location) {
    PhpType global = global(location.getProject());
    PhpClass aClass = com.jetbrains.php.lang.psi.PhpPsiUtil.getParentOfClass(location, false, PhpClass.class);
    if (aClass == null) return global;
    PhpType result = new PhpType();
    for (String t : global.raw()) {
      String name = t.startsWith("\\") ? t.substring(1) : t;
      result.add(name.equalsIgnoreCase("self") || name.equals(_STATIC) || name.equals(_THIS) ? aClass.getFQN() : t);
    }
    return result;
  }

  // ---- comparing

  /**
   * Whether the type holds this one's types (null is left out of the check).
   */
  public boolean isConvertibleFrom(@NotNull PhpType type, @NotNull PhpIndex index) {
    // No declared type: anything converts.
    if (isEmpty()) return true;
    for (String t : type.getTypes()) {
      if (t.equals(_NULL)) continue;
      if (!isConvertibleFrom(t, index)) return false;
    }
    return true;
  }

  private boolean isConvertibleFrom(@NotNull String type, @NotNull PhpIndex index) {
    Set<String> mine = getTypes();
    // No type known (an untyped parameter) takes any value; a type not known here (a signature, or one that could not be
    // resolved: "?#...") or mixed (any value, the right one among them) counts against nothing; nor does an anonymous
    // class ("__anonymous@<offset>"), whose parent and interfaces stand beside it in its type.
    if (mine.isEmpty() || mine.contains(_MIXED) || mine.contains(type) || type.equals(_MIXED) || isUnresolved(type) ||
        type.startsWith("?") || type.startsWith("__anonymous@")) return true;
    // never is the type of no value: it converts to every type.
    if (type.equals(_NEVER)) return true;
    // An intersection converts to each of its parts; a value converts to an intersection when it converts to every part.
    if (isIntersectionType(type) && splitTopLevel(type, INTERSECTION).stream().anyMatch(p -> isConvertibleFrom(p, index))) return true;
    if (mine.stream().anyMatch(m -> isIntersectionType(m) && splitTopLevel(m, INTERSECTION).stream()
      .allMatch(p -> new PhpType().add(p).isConvertibleFrom(type, index)))) return true;
    if (isPluralType(type) && (mine.contains(_ARRAY) || mine.contains(_ITERABLE))) return true;
    // An array of unknown elements may be the array of some type that is declared (Foo[]).
    if (type.equals(_ARRAY) && mine.stream().anyMatch(PhpType::isPluralType)) return true;
    if ((type.equals(_TRUE) || type.equals(_FALSE)) && mine.contains(_BOOL) ||
        type.equals(_BOOL) && (mine.contains(_TRUE) || mine.contains(_FALSE))) return true;
    if (type.equals(_INT) && mine.contains(_FLOAT)) return true;
    if (type.equals(_CLASS_STRING) && mine.contains(_STRING)) return true;
    if (type.equals(_ARRAY) && mine.contains(_ITERABLE)) return true;
    // A Closure is callable, and a closure expression (typed callable) is a Closure.
    if (type.equals(_CLOSURE) && mine.contains(_CALLABLE) || type.equals(_CALLABLE) && mine.contains(_CLOSURE)) return true;
    // A callable may be a function's name, an array of a class or an object and a method's name, or an object with __invoke.
    if (mine.contains(_CALLABLE) && (type.equals(_STRING) || isArray(type) || isPluralType(type) ||
                                     index.getAnyByFQN(type).stream().anyMatch(c -> c.findMethodByName("__invoke") != null))) return true;
    // An iterable is an array or any Traversable object.
    if (mine.contains(_ITERABLE) && findSuper(_TRAVERSABLE, type, index)) return true;
    if (!isPrimitiveType(type)) {
      if (mine.contains(_OBJECT)) return true;
      for (String t : mine) {
        if (!isPrimitiveType(t) && findSuper(t, type, index)) return true;
        // A trait stands as a type for static or self in its own code: the classes that use it are of that type.
        if (index.getTraitsByFQN(t).stream().anyMatch(trait -> index.getAnyByFQN(type).stream()
          .anyMatch(c -> PhpClassHierarchyUtils.isMyTrait(c, trait, null)))) return true;
      }
    }
    return false;
  }

  public boolean isConvertibleFrom(@NotNull Project project, @NotNull PhpType type) {
    return isConvertibleFrom(type, PhpIndex.getInstance(project));
  }

  /**
   * As {@link #isConvertibleFrom}, on the types as they are, without completing signatures.
   */
  public boolean isConvertibleLocal(@NotNull Project project, @NotNull PhpType type) {
    return type.isComplete() && isConvertibleFrom(type, PhpIndex.getInstance(project));
  }

  /**
   * Whether the two types are equal once their signatures are completed.
   */
  public static boolean globalTypeEquals(@NotNull Project project, @NotNull PhpType left, @NotNull PhpType right) {
    return left.global(project).equals(right.global(project));
  }

  public boolean isConvertibleFromGlobal(@NotNull Project project, @NotNull PhpType type) {
    return global(project).isConvertibleFrom(type.global(project), PhpIndex.getInstance(project));
  }

  public boolean equals(@Nullable Object o) {
    if (this == o) return true;
    if (!(o instanceof PhpType)) return false;
    return raw().equals(((PhpType)o).raw());
  }

  public int hashCode() {
    return raw().hashCode();
  }

  public static boolean equals(@Nullable PhpType left, @Nullable PhpType right) {
    return Objects.equals(left, right);
  }

  /**
   * Whether the two share a type, compared without case; a class-string is a string.
   */
  public static boolean intersects(@NotNull PhpType left, @NotNull PhpType right) {
    for (String t : left.getTypes()) {
      for (String r : right.getTypes()) {
        if (t.equalsIgnoreCase(r) || isStringOrClassString(t) && isStringOrClassString(r)) return true;
      }
    }
    return false;
  }

  public static boolean intersectsGlobal(@NotNull Project project, @NotNull PhpType left, @NotNull PhpType right) {
    return intersects(left.global(project), right.global(project));
  }

  /**
   * Whether the sub type's types all stand in the super type: isSubType(MIXED, type) holds when
   * type may be mixed. An empty (unknown) type stands in none.
   */
  public static boolean isSubType(@NotNull PhpType subType, @NotNull PhpType superType) {
    if (subType.isEmpty()) return false;
    for (String t : subType.getTypes()) {
      boolean found = false;
      for (String s : superType.getTypes()) {
        if (t.equalsIgnoreCase(s)) {
          found = true;
          break;
        }
      }
      if (!found) return false;
    }
    return true;
  }

  /**
   * Whether the class classFqn is superFqn or extends or implements it.
   */
  public static boolean findSuper(@Nullable String superFqn, @Nullable String classFqn, @NotNull PhpIndex index) {
    if (superFqn == null || classFqn == null) return false;
    return findSuper(superFqn, classFqn, index, new HashSet<>());
  }

  private static boolean findSuper(String superFqn, String classFqn, PhpIndex index, Set<String> visited) {
    if (superFqn.equalsIgnoreCase(classFqn)) return true;
    if (!visited.add(classFqn.toLowerCase(Locale.ROOT))) return false;
    for (PhpClass aClass : index.getAnyByFQN(classFqn)) {
      for (String parent : aClass.getInterfaceNames()) {
        if (findSuper(superFqn, parent, index, visited)) return true;
      }
      String superName = aClass.getSuperFQN();
      if (superName != null && findSuper(superFqn, superName, index, visited)) return true;
    }
    return false;
  }

  // ---- single type names

  public static boolean isUnresolved(@Nullable String type) {
    return type != null && type.length() > 1 && type.charAt(0) == '#';
  }

  public static boolean isPrimitiveType(@Nullable String type) {
    if (type == null || type.isEmpty()) return false;
    String t = type.charAt(0) == '\\' || type.equals(_STATIC) || type.equals(_THIS) ? type : "\\" + type;
    return PRIMITIVES.contains(removeParametrisedType(t).toLowerCase(Locale.ROOT));
  }

  public static boolean isNotExtendablePrimitiveType(@Nullable String type) {
    if (type == null || type.isEmpty()) return false;
    String t = type.charAt(0) == '\\' ? type : "\\" + type;
    return NOT_EXTENDABLE.contains(removeParametrisedType(t).toLowerCase(Locale.ROOT));
  }

  /**
   * Whether a class access names a primitive, e.g. "#C\int".
   */
  public static boolean isPrimitiveClassAccess(@NotNull String signature) {
    return PhpTypeSignatureKey.CLASS.isSigned(signature) && isPrimitiveType(signature.substring(2));
  }

  /**
   * Whether a signature is short enough to be kept in the index.
   */
  public static boolean isIndexableTypeSignature(@NotNull String signature) {
    return signature.length() <= MAX_INDEXABLE_SIGNATURE_LENGTH;
  }

  /**
   * Applies the function to each part of an intersection type ("\A&\B") and joins the results.
   */
  public static @NotNull String applyIntersectionTypesAware(@NotNull String type, @NotNull Function<String, String> function) {
    List<String> parts = splitTopLevel(type, INTERSECTION);
    if (parts.size() == 1) return function.apply(type);
    List<String> result = new ArrayList<>();
    for (String part : parts) result.add(function.apply(part));
    return String.join(String.valueOf(INTERSECTION), result);
  }

  public static boolean isPluralType(@Nullable String type) {
    return type != null && type.endsWith(PLURAL);
  }

  public static boolean isPluralPrimitiveType(@Nullable String type) {
    return isPluralType(type) && isPrimitiveType(unpluralize(type, getPluralDimension(type)));
  }

  /** Whether the type is given, not empty and every part of it is an array: array, array{...} or a plural like int[]. */
  public static boolean isArray(@Nullable PhpType type) {
    if (type == null || type.isEmpty()) return false;
    for (String t : type.raw()) {
      if (!isArray(t) && !isPluralType(t)) return false;
    }
    return true;
  }

  public static boolean isArray(@Nullable String type) {
    return type != null && (_ARRAY.equalsIgnoreCase(removeParametrisedType(type)) || "array".equalsIgnoreCase(type));
  }

  public static boolean isString(@Nullable String type) {
    return _STRING.equalsIgnoreCase(type);
  }

  private static boolean isStringOrClassString(@NotNull String type) {
    return _STRING.equalsIgnoreCase(type) || _CLASS_STRING.equalsIgnoreCase(type);
  }

  public static boolean isNull(@Nullable String type) {
    return _NULL.equalsIgnoreCase(type);
  }

  public static boolean isMixedType(@Nullable String type) {
    return _MIXED.equalsIgnoreCase(type);
  }

  public static boolean isObject(@Nullable String type) {
    return _OBJECT.equalsIgnoreCase(type);
  }

  public static boolean isCallableType(@Nullable String type) {
    return type != null && (_CALLABLE.equalsIgnoreCase(removeParametrisedType(type)) || _CLOSURE.equalsIgnoreCase(removeParametrisedType(type)));
  }

  public static boolean isScalar(@Nullable String type) {
    return SCALAR.getTypes().contains(type) || _TRUE.equals(type) || _FALSE.equals(type);
  }

  /**
   * Whether the completed type holds only scalar types.
   */
  public static boolean isScalar(@NotNull PhpType type, @NotNull Project project) {
    PhpType global = type.global(project);
    if (global.isEmpty()) return false;
    for (String t : global.getTypes()) {
      if (!isScalar(t)) return false;
    }
    return true;
  }

  public static boolean isResourceOrNumberType(@Nullable String type) {
    return _RESOURCE.equalsIgnoreCase(type) || _NUMBER.equalsIgnoreCase(type) || _NUMERIC.equalsIgnoreCase(type);
  }

  /** Whether the type names known classes (no primitive) of which none has a __toString method. */
  public static boolean nonPrimitiveWithoutToString(@NotNull String type, @NotNull PhpIndex index) {
    if (isPrimitiveType(type) || isUnresolved(type)) return false;
    Collection<PhpClass> classes = index.getAnyByFQN(type);
    if (classes.isEmpty()) return false;
    for (PhpClass phpClass : classes) {
      if (phpClass.findMethodByName("__toString") != null) return false;
    }
    return true;
  }

  public static boolean isAnonymousClass(@Nullable String fqn) {
    return fqn != null && fqn.contains("@anonymous");
  }

  /**
   * Each type split into the parts of its intersection: "\A&\B" gives [\A, \B]; a plain type gives itself alone.
   */
  public @NotNull List<List<String>> getTypesIntersections() {
    List<List<String>> result = new ArrayList<>();
    for (String type : getTypes()) {
      result.add(splitTopLevel(type, INTERSECTION));
    }
    return result;
  }

  /**
   * Whether the type stands for an object: \object itself or a class (not a primitive, not an array of anything).
   */
  public static boolean isObjectType(@Nullable String type) {
    return type != null && (_OBJECT.equalsIgnoreCase(type) || !isPrimitiveType(type) && !isPluralType(type));
  }

  /**
   * An intersection of classes: "\A&\B".
   */
  public static boolean isIntersectionType(@Nullable String type) {
    return type != null && splitTopLevel(type, INTERSECTION).size() > 1;
  }

  public static int getPluralDimension(@NotNull String type) {
    int dimension = 0;
    int end = type.length();
    while (end >= 2 && type.startsWith(PLURAL, end - 2)) {
      dimension++;
      end -= 2;
    }
    return dimension;
  }

  public static @NotNull String pluralise(@NotNull String type, int dimension) {
    return type + PLURAL.repeat(Math.max(0, dimension));
  }

  /** The type one array level down: int[] gives int. */
  public static @NotNull String unpluralize(@NotNull String type) {
    return unpluralize(type, 1);
  }

  public static @NotNull String unpluralize(@NotNull String type, int dimension) {
    String result = type;
    for (int i = 0; i < dimension && isPluralType(result); i++) {
      result = result.substring(0, result.length() - 2);
    }
    return result;
  }

  // ---- parametrised types

  /**
   * "\array&lt;\int,\string&gt;" for raw "\array" and parts "\int" and "\string".
   */
  public static @NotNull String createParametrizedType(@NotNull String raw, String @NotNull ... parts) {
    if (parts.length == 0) return raw;
    return raw + PARAMETRISED_START + String.join(String.valueOf(PARAMETRISED_SEPARATOR), parts) + PARAMETRISED_END;
  }

  public static @NotNull String createParametrizedType(@NotNull String raw, @NotNull Collection<String> parts) {
    return createParametrizedType(raw, parts.toArray(String[]::new));
  }

  public static @NotNull PhpType createParametrized(@NotNull String raw, String @NotNull ... parts) {
    return new PhpType().add(createParametrizedType(raw, parts));
  }

  public static boolean hasParameterizedPart(@Nullable String type) {
    return type != null && topLevelStart(type) >= 0;
  }

  public static boolean hasNonEmptyParameterizedPart(@Nullable String type) {
    return type != null && !getParametrizedParts(type).isEmpty();
  }

  /**
   * The parts between the outermost angle brackets, split at the top-level commas.
   */
  public static @NotNull List<String> getParametrizedParts(@NotNull String type) {
    int start = topLevelStart(type);
    if (start < 0) return Collections.emptyList();
    int end = type.lastIndexOf(PARAMETRISED_END);
    if (end <= start + 1) return Collections.emptyList();
    return splitTopLevel(type.substring(start + 1, end), PARAMETRISED_SEPARATOR);
  }

  /**
   * The type without its parametrised part; the plural suffix stays.
   */
  /** A copy with the parametrised part of each type dropped, e.g. array<int> becomes array. */
  public @NotNull PhpType removeParametrisedParts() {
    PhpType result = new PhpType();
    for (String t : raw()) result.add(removeParametrisedType(t));
    return result;
  }

  public static @NotNull String removeParametrisedType(@NotNull String type) {
    int start = topLevelStart(type);
    if (start < 0) return type;
    int end = type.lastIndexOf(PARAMETRISED_END);
    return end < start ? type.substring(0, start) : type.substring(0, start) + type.substring(end + 1);
  }

  /**
   * The bounds of an integer range "\int&lt;min,max&gt;", or null for any other type.
   */
  public static @Nullable com.intellij.util.Range<Integer> getIntRangeBounds(@Nullable String type) {
    if (type == null || !_INT.equalsIgnoreCase(removeParametrisedType(type))) return null;
    List<String> parts = getParametrizedParts(type);
    if (parts.size() != 2) return null;
    return new com.intellij.util.Range<>(bound(parts.get(0), Integer.MIN_VALUE), bound(parts.get(1), Integer.MAX_VALUE));
  }

  public static @Nullable com.intellij.util.Range<Integer> getIntRangeBounds(@NotNull PhpType type) {
    return type.size() == 1 ? getIntRangeBounds(type.getTypesWithParametrisedParts().iterator().next()) : null;
  }

  private static int bound(String text, int otherwise) {
    try {
      return Integer.parseInt(text.trim());
    }
    catch (NumberFormatException e) {
      return otherwise;
    }
  }

  private static int topLevelStart(String type) {
    return type.indexOf(PARAMETRISED_START);
  }

  /**
   * Splits at the separator where it is outside of any brackets.
   */
  public static @NotNull List<String> splitTopLevel(@NotNull String text, char separator) {
    List<String> result = new ArrayList<>();
    int depth = 0;
    int start = 0;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '<' || c == '(' || c == '{' || c == '[') depth++;
      else if (c == '>' || c == ')' || c == '}' || c == ']') depth--;
      else if (c == separator && depth == 0) {
        result.add(text.substring(start, i));
        start = i + 1;
      }
    }
    result.add(text.substring(start));
    return result;
  }

  /** The types as one union text: the parts joined by "|". */
  public static @NotNull String joinUnionParts(@NotNull Collection<String> parts) {
    return String.join("|", parts);
  }

  /** The union of two union texts, each part once, in the order met. */
  public static @NotNull String mergeUnionTypes(@NotNull String first, @NotNull String second) {
    Set<String> parts = new LinkedHashSet<>(splitTopLevelUnion(first));
    parts.addAll(splitTopLevelUnion(second));
    return joinUnionParts(parts);
  }

  public static @NotNull List<String> splitTopLevelUnion(@NotNull String text) {
    return splitTopLevel(text, '|');
  }

  // ---- text

  /**
   * The types joined by "|", in a stable order.
   */
  @Override
  public String toString() {
    return String.join("|", new TreeSet<>(raw()));
  }

  /** One type as shown to the user: a primitive (also plural, resource or number) without its leading backslash. */
  public static @NotNull String toString(@NotNull String type) {
    boolean primitive = isPrimitiveType(type) || isPluralPrimitiveType(type) || isResourceOrNumberType(type);
    return primitive && type.startsWith("\\") ? type.substring(1) : type;
  }

  public static @NotNull String toString(@NotNull Collection<String> types) {
    return String.join("|", new TreeSet<>(types));
  }

  /** The resolved types as shown to the user: primitives without their leading backslash (see toString(String)). */
  public @NotNull String toStringResolved() {
    TreeSet<String> types = new TreeSet<>();
    for (String type : filterUnknown().getTypes()) types.add(toString(type));
    return String.join("|", types);
  }

  public @NotNull String toStringResolvedWithParametrisedParts() {
    List<String> types = new ArrayList<>();
    for (String type : filterUnknown().raw()) types.add(toString(type));
    return toString(types);
  }

  /**
   * The types as written in code inside the given namespace ("\A\" or "\" for the global one):
   * primitives without their backslash, names in the namespace relative to it.
   */
  public @NotNull String toStringRelativized(@Nullable String namespace) {
    List<String> names = new ArrayList<>();
    for (String t : getTypesSorted()) {
      if (isPrimitiveType(t) && t.startsWith("\\")) names.add(t.substring(1));
      else if (namespace != null && !namespace.isEmpty() && !isUnresolved(t) && t.startsWith(namespace) && t.length() > namespace.length()) {
        names.add(t.substring(namespace.length()));
      }
      else names.add(t);
    }
    return String.join("|", names);
  }

  /**
   * The exclusion for a one-letter code, or null.
   */
  public static @Nullable PhpTypeExclusion fromCode(@NotNull String code) {
    for (ExcludeCode exclusion : ExcludeCode.values()) {
      if (exclusion.getCode().equalsIgnoreCase(code)) return exclusion;
    }
    return null;
  }

  /**
   * A rule that tells which type names an exclusion removes from a type.
   */
  public interface PhpTypeExclusion {
    boolean isNotApplicableType(@Nullable Project project, @NotNull String type);

    String getCode();
  }

  public enum ExcludeCode implements PhpTypeExclusion {
    NOT_NULL("n") {
      @Override
      public boolean isNotApplicableType(@Nullable Project project, @NotNull String type) {
        return isNull(type);
      }
    },
    NOT_PRIMITIVE("p") {
      @Override
      public boolean isNotApplicableType(@Nullable Project project, @NotNull String type) {
        return isPrimitiveType(type);
      }
    },
    ONLY_PLURAL("s") {
      @Override
      public boolean isNotApplicableType(@Nullable Project project, @NotNull String type) {
        return !isPluralType(type);
      }
    };

    private final String myCode;

    ExcludeCode(String code) {
      myCode = code;
    }

    @Override
    public String getCode() {
      return myCode;
    }
  }

  /**
   * Gathers types and hands out one PhpType.
   */
  public static class PhpTypeBuilder {
    private final PhpType myType = new PhpType();

    public PhpTypeBuilder() {
    }

    public @NotNull PhpTypeBuilder add(@Nullable String type) {
      myType.add(type);
      return this;
    }

    public @NotNull PhpTypeBuilder add(@Nullable PhpType type) {
      myType.add(type);
      return this;
    }

    public @NotNull PhpTypeBuilder add(@Nullable PsiElement element) {
      myType.add(element);
      return this;
    }

    public @NotNull PhpTypeBuilder merge(@NotNull PhpTypeBuilder other) {
      myType.add(other.myType);
      return this;
    }

    public @NotNull PhpType build() {
      return myType;
    }
  }

  /** Whether some part of the type is an array: array, array{...} or a plural like int[]. */
  public static boolean hasArray(@NotNull PhpType type) {
    for (String t : type.raw()) {
      if (isArray(t) || isPluralType(t)) return true;
    }
    return false;
  }
}
