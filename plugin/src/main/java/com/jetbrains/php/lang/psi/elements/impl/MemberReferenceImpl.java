/*
 * Base behaviour for PHP member references: it takes the qualifier expression left of the member,
 * classifies the access as parent, static or dynamic, and resolves the member name to class
 * members. Local resolution uses the enclosing class and the file's top-level definitions. Global
 * resolution uses the project index through resolveInHierarchy, falls back to subclasses, and
 * passes its results through extendedResolve2. Subclasses supply resolveMember and the signature
 * key, which the resolution and signing paths rely on. Qualifier chains of 100 or more member
 * references are cut off.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IdempotenceChecker;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.completion.PhpCompletionContributor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class MemberReferenceImpl extends PhpBaseMemberReference implements MemberReference {
  /**
   * lookInSubclasses returns nothing for this name, and subclasses drops it from the names it
   * expands.
   */
  private static final @NlsSafe String STD_CLASS = "\\stdClass";
  /**
   * Default provider of the qualifier's type; resolveInHierarchy caches only when it is handed
   * this exact instance, compared by identity.
   */
  private static final Function<PhpExpression, PhpType> CLASS_REFERENCE_TYPE_PROVIDER = PhpTypedElement::getGlobalType;

  protected MemberReferenceImpl(ASTNode node) {
    super(node);
  }

  @Override
  @Nullable
  public PhpExpression getClassReference() {
    // When the first child is absent or not an expression, null is returned and the resolution
    // paths then find nothing.
    final PhpPsiElement firstPsiChild = getFirstPsiChild();
    if (firstPsiChild instanceof PhpExpression) {
      return (PhpExpression)firstPsiChild;
    }

    return null;
  }

  @Override
  @NotNull
  public PhpModifier.State getReferenceType() {
    // A qualifier named parent that is neither a variable nor a field gives PARENT. Otherwise a
    // `::` token as the immediate next sibling, with no whitespace skipped, gives STATIC. Anything
    // else, including no qualifier, is DYNAMIC. So `$a::foo()` is STATIC, because $a is a
    // Variable.
    PhpExpression ref = getClassReference();

    if (ref != null) {
      if (!(ref instanceof Variable) && !(ref instanceof FieldReference) && "parent".equals(ref.getName())) {
        return PhpModifier.State.PARENT;
      }

      final PsiElement nextSibling = ref.getNextSibling();

      if (PhpPsiUtil.isOfType(nextSibling, PhpTokenTypes.SCOPE_RESOLUTION)) {
        return PhpModifier.State.STATIC;
      }
    }

    return PhpModifier.State.DYNAMIC;
  }

  @Override
  public boolean hasNullSafeDereference() {
    // Recurses leftwards through member-reference qualifiers, so on `$a?->b->c` the outer `->c`
    // link reports true because its qualifier `$a?->b` is nullsafe.
    PhpExpression reference = getClassReference();
    return isNullSafeDereference() || 
           (reference instanceof MemberReference && ((MemberReference)reference).hasNullSafeDereference());
  }

  public boolean isNullSafeDereference() {
    // Checks only this link: the first non-whitespace sibling after the qualifier must be the `?`
    // token.
    PhpExpression reference = getClassReference();
    return PhpPsiUtil.isOfType(PhpPsiUtil.getNextSiblingIgnoreWhitespace(reference, true), PhpTokenTypes.opQUEST);
  }

  @Override
  @NotNull
  public Collection<? extends PhpNamedElement> resolveLocal() {
    return MemberReferenceImpl.resolveLocal(this);
  }

  @Override
  @NotNull
  public PhpType resolveLocalType() {
    return getType(resolveLocal());
  }

  @NotNull
  protected PhpType getType(Collection<? extends PhpNamedElement> phpNamedElements) {
    // Merges the declared types of the resolved elements and replaces `$this` and `static` with
    // the member's containing class. For example, a method of class A typed `static|int`
    // contributes A and int.
    PhpType resultType = new PhpType();
    for (PhpNamedElement element : phpNamedElements) {
      PhpType type = element.getType();
      Collection<String> types = type.getTypes();

      for (String s : types) {
        if (("$this".equals(s) || "static".equals(s)) && element instanceof PhpClassMember) {
          resultType.add(((PhpClassMember) element).getContainingClass());
        }
        else {
          resultType.add(s);
        }
      }
    }

    PhpExpression classReference = getClassReference();
    PhpType outType = new PhpType();
    // Only a `static` that came from an element which is not a class member survives the first
    // pass to reach this loop.
    for (String name : resultType.getTypes()) {
      // `static` is replaced by the class reference's local type; the other names are kept.
      if (name.equals("static") && classReference instanceof ClassReference) {
        outType.add(((ClassReference)classReference).resolveLocalType());
        continue;
      }
      outType.add(name);
    }
    return outType;
  }

  @NotNull
  private static Collection<? extends PhpNamedElement> resolveLocal(@NotNull MemberReferenceImpl reference) {
    // Works without the index. Each type name of the locally resolved qualifier is looked up in
    // this file, and every non-trait class found adds its members, inherited ones included. A
    // qualifier that is not a PhpReference gives an empty set.
    Set<PhpNamedElement> result = new THashSet<>();

    final PhpExpression classReference = reference.getClassReference();

    if (classReference instanceof PhpReference) {
      // Chains of 100 or more links stop here with an empty result, which bounds recursion through
      // the qualifier's own resolveLocal.
      if (getDepth(classReference) >= 100) {
        return Collections.emptySet();
      }

      // `$this` is answered from the enclosing class. Resolution falls through to the general path
      // only when resolveThisReference returns null.
      if (PhpLangUtil.isThisReference(classReference)) {
        Set<? extends PhpNamedElement> c = resolveThisReference(reference);
        if (c != null) {
          result.addAll(c);
          return result;
        }
      }

      Collection<? extends PhpNamedElement> phpNamedElements = ((PhpReference)classReference).resolveLocal();

      for (final PhpNamedElement element : phpNamedElements) {
        // Skips a variable definition whose assigned value contains this same qualifier, as in `$x
        // = $x->next;`, so the qualifier is not typed by the assignment it sits in.
        if (element instanceof Variable && classReference instanceof Variable) {
          AssignmentExpression parentAssignment = ObjectUtils.tryCast(element.getParent(), AssignmentExpression.class);
          if (parentAssignment != null &&
              parentAssignment.getVariable() == element &&
              PsiTreeUtil.isAncestor(parentAssignment.getValue(), classReference, false)) {
            continue;
          }
        }

        PhpType type = element.getType();
        Collection<String> types = type.getTypes();

        final PsiFile file = reference.getContainingFile();

        if (file instanceof PhpFile) {
          final MultiMap<String, PhpNamedElement> defs = ((PhpFile)file).getTopLevelDefs();

          for (String fqn : types) {
            // Names with the `__anonymous@` prefix are located through PhpCompletionContributor.
            // Other names come only from this file's top-level definitions, so classes from other
            // files are not found on this path.
            final Collection<PhpNamedElement> aClasses =
              fqn.startsWith("__anonymous@") ? Collections.singleton(PhpCompletionContributor.findAnonymousClass(reference, fqn)) : defs.get(fqn);
            for (PhpNamedElement aClass : aClasses) {
              if (aClass instanceof PhpClass && !((PhpClass)aClass).isTrait()) {
                final Set<? extends PhpNamedElement> elements = reference.resolveMember((PhpClass)aClass, true);
                result.addAll(elements);
              }
            }
          }
        }
      }
    }

    return result;
  }

  @Nullable
  public static Set<? extends PhpNamedElement> resolveThisReference(@NotNull MemberReferenceImpl reference) {
    // Returns null rather than an empty set when there is no enclosing class or it is a trait. An
    // empty set means the class was found but has no such member, and resolveLocal then returns it
    // without falling back.
    final PhpClass aClass = PhpPsiUtil.getParentByCondition(reference, true, PhpClass.INSTANCEOF);
    if (aClass != null && !aClass.isTrait()) {
      return reference.resolveMember(aClass, true);
    }
    return null;
  }

  @Override
  @NotNull
  public Collection<? extends PhpNamedElement> resolveGlobal(boolean incompleteCode) {
    return resolveGlobal(CLASS_REFERENCE_TYPE_PROVIDER);
  }

  @NotNull
  public Collection<? extends PhpNamedElement> resolveGlobal(final Function<PhpExpression, PhpType> classReferenceTypeProvider) {
    // Searches the qualifier's types and their hierarchies first, then searches subclasses only if
    // resolveInSubclasses allows it. With no hits, the qualifier's type names are expanded into
    // subclasses. With hits, which only an overriding resolveInSubclasses lets through, the
    // classes containing the resolved methods are expanded, so overriding methods in subclasses
    // are added.
    Set<PhpNamedElement> result = new THashSet<>();
    PhpExpression classReference = getClassReference();

    if (classReference != null) {

      // Same 100-link cutoff as in resolveLocal.
      if (getDepth(classReference) >= 100) {
        return Collections.emptySet();
      }

      final Project project = this.getProject();

      result.addAll(resolveInHierarchy(this, classReferenceTypeProvider));

      if (resolveInSubclasses(result)) {
        boolean resultsIsEmpty = result.isEmpty();

        Collection<@NlsSafe String> fqns =
          resultsIsEmpty ? classReferenceTypeProvider.apply(classReference).getTypes() :
          StreamEx.of(result)
            .select(Method.class)
            .map(PhpClassMember::getContainingClass)
            .nonNull()
            .map(PhpNamedElement::getFQN)
            .toSet();

        for (String fqn : fqns) {
          lookInSubclasses(project, this, fqn).forEach(result::add);
        }
      }
    }

    return extendedResolve2(this, result);
  }

  @SuppressWarnings("SameReturnValue")
  protected boolean resolveInSubclasses(Set<PhpNamedElement> result) {
    return result.isEmpty();
  }

  public static Collection<? extends PhpNamedElement> resolveInHierarchy(@NotNull final MemberReference memberReference) {
    return resolveInHierarchy(memberReference, CLASS_REFERENCE_TYPE_PROVIDER);
  }

  public static Collection<? extends PhpNamedElement> resolveInHierarchy(@NotNull final MemberReference memberReference,
                                                                         final Function<PhpExpression, PhpType> classReferenceTypeProvider) {
    // Only the default type provider is cached
    if (classReferenceTypeProvider != CLASS_REFERENCE_TYPE_PROVIDER) {
      return resolveInHierarchyInner(memberReference, classReferenceTypeProvider);
    }

    // The result is cached on the reference element and invalidated by any PSI modification in the
    // project.
    return CachedValuesManager.getCachedValue(memberReference, () -> CachedValueProvider.Result
      .createSingleDependency(resolveInHierarchyInner(memberReference, classReferenceTypeProvider), PsiModificationTracker.MODIFICATION_COUNT));
  }

  private static Collection<? extends PhpNamedElement> resolveInHierarchyInner(@NotNull final MemberReference memberReference,
                                                                               final Function<PhpExpression, PhpType> classReferenceTypeProvider) {
    PhpExpression classReference = memberReference.getClassReference();
    // After filterPlurals, the remaining type names are the classes searched. A reference with no
    // qualifier searches none.
    Collection<String> classReferenceTypes =
      classReference != null ? classReferenceTypeProvider.apply(classReference).filterPlurals().getTypes() : Collections.emptySet();

    // The inputs are traced only when idempotence logging is on, so that differing results between
    // runs can be compared.
    if (classReference != null && IdempotenceChecker.isLoggingEnabled()) {
      IdempotenceChecker
        .logTrace(String.format("Resolve member reference: %s\nClass reference: %s\n Class type: %s",
                                memberReference.getText(), classReference.getText(), classReferenceTypes));
    }

    return resolveInHierarchyInner(memberReference, classReferenceTypes);
  }

  private static Collection<? extends PhpNamedElement> resolveInHierarchyInner(final MemberReference memberReference, Collection<String> classReferenceTypes) {
    // For each type name, a name equal to the enclosing class uses that class's own members
    // without superclasses. Otherwise every class for the name is searched, or only the enclosing
    // class when it is one of them.
    final Project project = memberReference.getProject();

    Set<PhpNamedElement> result = new THashSet<>();
    PhpClass aClass = PhpPsiUtil.getParentByCondition(memberReference, true, PhpClass.INSTANCEOF);

    for (String fqn : classReferenceTypes) {

      if (aClass != null && PhpLangUtil.equalsClassNames(aClass.getFQN(), fqn)) {
        result.addAll(((MemberReferenceImpl)memberReference).resolveMember(aClass, false));

        // Inside a trait with no direct hit, the member is looked up in the classes that use the
        // trait, nested. The walk stops once 100 results are collected or 1000 classes have been
        // visited.
        if (result.isEmpty() && aClass.isTrait()) {
          AtomicInteger count = new AtomicInteger(0);
          PhpIndex.getInstance(project).processNestedTraitUsages(aClass, null, c -> {
            Set<? extends PhpNamedElement> elements = ((MemberReferenceImpl)memberReference).resolveMember(c, false);
            result.addAll(elements);
            return result.size() < 100 && count.incrementAndGet() < 1000;
          });
        }
      } else {
        final Collection<PhpClass> classes = ((MemberReferenceImpl)memberReference).findClasses(project, fqn);

        // Restricting the search to the enclosing class keeps other project classes with the same
        // name from adding members.
        if (aClass != null && classes.contains(aClass)) {
          result.addAll(((MemberReferenceImpl) memberReference).resolveMember(aClass, false));
        } else {
          for (PhpClass phpClass : classes) {
            result.addAll(((MemberReferenceImpl) memberReference).resolveMember(phpClass, false));
          }
        }
      }
    }

    return extendedResolve2(memberReference, result);
  }

  public static Stream<? extends PhpNamedElement> lookInSubclasses(Project project,
                                                                   @NotNull final MemberReference memberReference,
                                                                   @NotNull String classFqn) {
    PhpExpression classReference = memberReference.getClassReference();
    // Static access through a named class, as in `A::foo()`, never searches subclasses, while
    // `static::foo()` does.
    if (memberReference.isStatic() && classReference instanceof ClassReference &&
        !PhpLangUtil.isStaticReference((ClassReference)classReference)) {
      return Stream.empty();
    }

    if (memberReference instanceof MemberReferenceImpl && !PhpLangUtil.equalsClassNames(STD_CLASS, classFqn)) {
      PhpIndex index = PhpIndex.getInstance(project);
      PhpType classReferenceType = classReference != null ? classReference.getGlobalType() : PhpType.EMPTY;
      // This holds vacuously for a qualifier with no global types, and then the subclass stream
      // below is empty.
      boolean classReferenceResolveOnlyToClasses = ContainerUtil.and(classReferenceType.getTypes(), fqn -> isPlainClass(index, fqn));
      Collection<PhpClass> classesByFQN = index.getAnyByFQN(classFqn);
      // When classFqn names only interfaces, each implementer's superclasses are searched too, so
      // a member that an implementer inherits from its base class is found.
      boolean allInterfaces = !classesByFQN.isEmpty() && ContainerUtil.all(classesByFQN, c -> c.isInterface());
      StreamEx<PhpClass> subclasses = classReferenceResolveOnlyToClasses ? subclasses(index, classReferenceType.getTypes())
                                                                         : subclasses(index, Collections.singleton(classFqn));

      return subclasses
        .flatMap(c -> allInterfaces ? StreamEx.of(PhpClassHierarchyUtils.getSuperClasses(c)).append(c) : Stream.of(c))
        .distinct(c -> StringUtil.toLowerCase(c.getFQN()))
        .flatMap(subclass -> ((MemberReferenceImpl)memberReference).resolveMember(subclass, true).stream())
        .distinct();
    }

    return Stream.empty();
  }

  private static StreamEx<PhpClass> subclasses(PhpIndex index, @NotNull Set<@NlsSafe String> fqns) {
    return StreamEx.of(fqns)
      .filter(t -> !PhpLangUtil.equalsClassNames(STD_CLASS, t))
      .flatMap(fqn -> index.getAllSubclasses(fqn).stream());
  }

  private static boolean isPlainClass(PhpIndex index, String fqn) {
    // Also true when the index has no class for the name, because and() over an empty collection
    // holds.
    return ContainerUtil.and(index.getAnyByFQN(fqn), c -> !c.isInterface() && !c.isTrait());
  }

  @NotNull
  private Collection<PhpClass> findClasses(final Project project, @NotNull String fqn) {
    Collection<PhpClass> classes;

    if (fqn.startsWith("__anonymous@")) {
      final PhpClass phpClass = PsiTreeUtil.findElementOfClassAtOffset(this.getContainingFile(),
                                                                       Integer.parseInt(fqn.substring("__anonymous@".length())),
                                                                       PhpClass.class, true);
      classes = phpClass != null ? Collections.singletonList(phpClass) : ContainerUtil.emptyList();
    }
    else {
      classes = PhpIndex.getInstance(project).getAnyByFQN(fqn);
    }

    return ContainerUtil.union(PhpLangUtil.getLocalClasses(this, fqn), classes);
  }

  public static int getDepth(PhpExpression reference) {
    // Counts member-reference links leftwards through qualifiers and caps the count at 102, and
    // callers compare it with 100. For `$a->b->c`, getDepth of its qualifier `$a->b` is 1.
    int d = 0;
    while (reference instanceof MemberReference) {
      if (++d > 101) break;
      reference = ((MemberReference)reference).getClassReference();
    }
    return d;
  }

  @Override
  @NotNull
  public Collection<String> getSignatureParts() {
    // A `parent::` qualifier inside a method signs the member with that method's class under the
    // PARENT key. Otherwise each non-primitive qualifier type becomes a class signature, followed
    // by a dot and the member name, under this reference's key.
    PhpExpression reference = getClassReference();
    if (reference instanceof ClassReference && PhpLangUtil.isParentReference(reference)) {
      com.jetbrains.php.lang.psi.elements.Function method =
        PhpPsiUtil.getParentByCondition(reference, com.jetbrains.php.lang.psi.elements.Function.INSTANCEOF);
      PhpClass containingClass = method instanceof Method ? ((Method)method).getContainingClass() : null;
      if (containingClass != null) {
        String classSignature = PhpTypeSignatureKey.CLASS.sign(containingClass.getFQN());
        return Collections.singletonList(PhpTypeSignatureKey.PARENT.sign(getTypeSignatureKey().sign(classSignature + "." + getName())));
      }
    }

    Collection<String> result = new ArrayList<>();

    if (reference != null) {
      Set<String> types = reference.getType().getTypes();
      for (String type : types) {
        if (PhpType.isNotExtendablePrimitiveType(type)) continue;
        String classSignature = PhpTypeSignatureKey.CLASS.signIfUnsigned(type);
        if (classSignature.length() > 2) {
          // A qualifier type that already holds this member signed twice in a row is reused as is
          // rather than wrapped again. This keeps repeated chains such as
          // `->with()->with()->with()` from growing a longer signature at each step.
          result.add(isFluentMethodCall(classSignature) ? classSignature : (getTypeSignatureKey().sign(classSignature + "." + getName())));
        }
      }
    }

    return result;
  }

  private boolean isFluentMethodCall(String signature) {
    return isSignedByCurrentMemberReference(signature) && isSignedByCurrentMemberReference(extractClassReference(signature));
  }

  @NotNull
  private static String extractClassReference(String signature) {
    // Drops the first two characters and everything from the last dot on, leaving the inner
    // signature that the member name was appended to.
    return signature.substring(2, signature.lastIndexOf('.'));
  }

  private boolean isSignedByCurrentMemberReference(String rs) {
    // True when rs carries this reference's key and its text after the last dot equals this
    // member's name.
    return getTypeSignatureKey().isSigned(rs) && rs.substring(rs.lastIndexOf('.') + 1).equals(getName());
  }

  @Override
  public boolean isStatic() {
    // Any `::` child counts, including `parent::`, which getReferenceType reports as PARENT
    // instead.
    return findChildByType(PhpTokenTypes.SCOPE_RESOLUTION) != null;
  }

  protected abstract PhpTypeSignatureKey getTypeSignatureKey();

  /**
   * Looks up this reference's member in phpClass, and includeSuperClasses widens the search to
   * inherited members. The local, `$this` and subclass paths pass true, and the hierarchy path
   * passes false.
   */
  @NotNull
  public abstract Set<? extends PhpNamedElement> resolveMember(@NotNull PhpClass phpClass, boolean includeSuperClasses);

  /**
   * The members for a generic instantiation of the class; references that know no generics answer as resolveMember.
   */
  public Set<? extends PhpNamedElement> resolveMemberWithGenerics(@NotNull PhpClass phpClass, boolean includeSuperClasses,
                                                                 @Nullable String concreteTypeFQN) {
    return resolveMember(phpClass, includeSuperClasses);
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    // Only class members can match, and the element must equal a valid target of
    // multiResolve(false).
    return element instanceof PhpClassMember && Arrays.stream(multiResolve(false)).filter(ResolveResult::isValidResult).map(ResolveResult::getElement).anyMatch(element::equals);
  }

  @NotNull
  public Collection<PhpClass> resolveClassesAndInterfaces(boolean classesOnly) {
    // Handled only when the qualifier's resolved target has exactly one type name: its classes,
    // plus its interfaces unless classesOnly is set, come from the index. Any other case yields an
    // empty set.
    final PhpExpression classReference = getClassReference();

    if (classReference instanceof PhpReference) {
      PsiElement target = ((PhpReference)classReference).resolve();

      Set<String> resolvedTypes = null;
      if (target instanceof PhpTypedElement) {
        resolvedTypes = ((PhpTypedElement)target).getType().getTypes();
      }

      if (resolvedTypes != null && resolvedTypes.size() == 1) {
          String lookupType = ArrayUtil.toStringArray(resolvedTypes)[0];
          Collection<PhpClass> classes = PhpIndex.getInstance(getElement().getProject()).getClassesByFQN(lookupType);

          if (!classesOnly) {
            final Collection<PhpClass> interfaces = PhpIndex.getInstance(getElement().getProject()).getInterfacesByFQN(lookupType);
            classes.addAll(interfaces);
          }

          if (classes != null) {
            return classes;
          }
      }
      else {
        Set set = Collections.emptySet();
        if (set != null) {
          return set;
        }
      }
    }
    else {
      Set set = Collections.emptySet();
      if (set != null) {
        return set;
      }
    }
    throw new IllegalStateException(
      "@NotNull method com/jetbrains/php/lang/psi/elements/impl/MemberReferenceImpl.resolveClassesAndInterfaces must not return null");
  }

  public static boolean chainIsTooDeep(PhpExpression classReference) {
    // Uses the same 100-link limit that resolveLocal and resolveGlobal apply to their qualifier.
    return getDepth(classReference) >= 100;
  }

  /**
   * Returns true when the chain of member references is more than 200 levels deep.
   */
  public static boolean isTooDeep(PhpExpression reference) {
    int d = 0;

    while (reference instanceof MemberReference) {
      // Unlike getDepth, this stops and answers as soon as the 201st link is reached.
      if (++d > 200) {
        return true;
      }

      reference = ((MemberReference) reference).getClassReference();
    }

    return false;
  }

  @Override
  @NotNull
  public String getSignature() {
    // Every type of the class reference signs the member: alternatives are joined by '|'.
    return String.join("|", getSignatureParts());
  }
}
