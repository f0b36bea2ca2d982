/*
 * Resolves PHP method references such as $obj->foo() or A::foo(), and method names inside trait
 * use rules such as foo insteadof B or foo as bar. Local and global resolution defer to
 * MemberReferenceImpl and fall back to the enclosing class's traits when the reference sits in a
 * trait use rule. resolve narrows the multiResolve results to the one method declared highest in
 * the class hierarchy. resolveMember narrows same-class overloads by checking the call's arguments
 * against each signature with PhpParamsInspection.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.CaseInsensitiveStringHashingStrategy;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.type.PhpParamsInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MethodReferenceImpl extends MemberReferenceImpl implements MethodReference {

  /**
   * Keywords are included so that a method named by a reserved word, such as $x->list(), still
   * yields a name node.
   */
  private static final TokenSet NN = TokenSet.orSet(PhpTokenTypes.tsKEYWORDS, TokenSet.create(PhpTokenTypes.IDENTIFIER));

  /**
   * Group key for targets that have no containing class; if it is present,
   * findBaseMethodInHierarchy gives up.
   */
  private static final String EMPTY_CLASS_FQN = "";

  public MethodReferenceImpl(final ASTNode node) {
    super(node);
  }

  @Override
  protected void accept(@NotNull final PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpMethodReference(this);
  }

  @Override
  public ParameterList getParameterList() {
    return PhpPsiUtil.getChildByCondition(this, ParameterList.INSTANCEOF);
  }

  @Override
  @Nullable
  public ASTNode getNameNode() {
    return getNode().findChildByType(NN);
  }

  @Override
  public PsiElement @NotNull [] getParameters() {
    final ParameterList list = getParameterList();
    return list != null ? list.getParameters() : PsiElement.EMPTY_ARRAY;
  }

  @Override
  @Nullable
  public PhpExpression getClassReference() {
    final PhpExpression reference = super.getClassReference();
    if (reference != null) return reference;

    // The search stops at the enclosing Statement, so only a rule directly around this reference
    // counts.
    final PhpTraitUseRule rule = (PhpTraitUseRule)PhpPsiUtil.getParentByCondition(this, true,
                                                                                  PhpTraitUseRule.INSTANCEOF,
                                                                                  Statement.INSTANCEOF);
    if (rule != null) {
      PhpUse[] declarations = ((PhpUseList)rule.getParent()).getDeclarations();
      // Only a use list naming exactly one trait fixes the class; for use A, B { foo as bar; } the
      // result stays null.
      if (declarations.length == 1) {
        return declarations[0].getTargetReference();
      }
    }

    return null;
  }

  @Override
  public @NotNull Collection<? extends PhpNamedElement> resolveLocal() {
    final Collection<? extends PhpNamedElement> result = super.resolveLocal();
    if (!result.isEmpty()) {
      return result;
    }
    // When the regular lookup finds nothing, the traits of the enclosing class are tried, own
    // methods only.
    return resolveTraitUseRule(true);
  }

  @Override
  public @NotNull PhpType resolveLocalType() {
    Collection<? extends PhpNamedElement> targets = resolveLocal();
    // FunctionReferenceImpl.getNonRecursiveTargets splits the targets; the type derived from the
    // recursive remainder is united with the type getType gives for the others.
    Collection<PhpNamedElement> targetsWithNonRecursiveCalls = FunctionReferenceImpl.getNonRecursiveTargets(this, targets);
    PhpType res = FunctionReferenceImpl.getTypeFromRecursiveTargets(targets, targetsWithNonRecursiveCalls);
    return res.add(getType(targetsWithNonRecursiveCalls));
  }

  @Override
  public @NotNull Collection<? extends PhpNamedElement> resolveGlobal(boolean incompleteCode) {
    // An unqualified name in a rule (foo as bar) is looked up in every trait of the class; a
    // qualified one (A::foo insteadof B) goes through normal class-based resolution.
    if (getParent() instanceof PhpTraitUseRule && !(getFirstPsiChild() instanceof ClassReference)) {
      return resolveTraitUseRule(false);
    }

    return super.resolveGlobal(incompleteCode);
  }

  @Override
  protected boolean resolveInSubclasses(Set<PhpNamedElement> result) {
    // Subclasses are also searched when every target is a method of an abstract class, unless the
    // call goes through self:: or parent::. ContainerUtil.all also holds for an empty result.
    return super.resolveInSubclasses(result) ||
           !isSelfOrParentReference(getClassReference()) && ContainerUtil.all(result, e -> isAbstractMemberReference(e));
  }

  public static boolean isSelfOrParentReference(@Nullable PhpExpression classReference) {
    return classReference instanceof ClassReference && (PhpLangUtil.isSelfReference((ClassReference)classReference) ||
                                                        PhpLangUtil.isParentReference(classReference));
  }

  private static boolean isAbstractMemberReference(PhpNamedElement element) {
    if (element instanceof Method) {
      final PhpClass klass = ((Method)element).getContainingClass();
      return klass != null && klass.isAbstract();
    }
    return false;
  }

  @Override
  @Nullable
  public PsiElement resolve() {
    // multiResolve may return several candidates; resolve keeps one only when the hierarchy picks
    // it unambiguously.
    return findBaseMethodInHierarchy(multiResolve(false));
  }

  // Picks the single target declared in the topmost class of the hierarchy, or null if ambiguous
  private PsiElement findBaseMethodInHierarchy(ResolveResult[] elements) {
    if (elements.length == 0) return null;
    if (elements.length == 1) return elements[0].getElement();

    // Class names are grouped case-insensitively, as PHP treats them, so \Foo and \foo share one
    // group.
    final Map<String, List<PsiElement>> membersByClass = StreamEx.of(elements)
      .map(ResolveResult::getElement)
      .groupingBy(MethodReferenceImpl::getContainingClassFQN,
                  () -> new THashMap<>(CaseInsensitiveStringHashingStrategy.INSTANCE),
                  Collectors.toList());

    // A target outside any class cannot be placed in the hierarchy.
    if (membersByClass.containsKey(EMPTY_CLASS_FQN)) return null;

    final PhpClass containingClass = (PhpClass)PhpPsiUtil.getParentByCondition(this, PhpClass.INSTANCEOF);
    // Inside a class that declares a candidate, that class wins; getOnlyItem yields null if that
    // class has more than one.
    if (containingClass != null && membersByClass.containsKey(containingClass.getFQN())) {
      return ContainerUtil.getOnlyItem((membersByClass.get(containingClass.getFQN())));
    }

    final List<String> classes = new ArrayList<>(membersByClass.keySet());
    // An anonymous class's FQN is its namespace alone (e.g. "\"), which names no class to place in the hierarchy; it only
    // extends or implements the others and is never the base.
    classes.removeIf(fqn -> fqn.endsWith("\\"));
    if (classes.isEmpty()) return null;

    final Comparator<String> comparator = createComparator();

    // The comparator is only a partial order, so min may land on any class that is not below
    // another; the check that follows rejects it unless it is above all the others.
    final String baseClassFQN = classes.stream()
      .min(comparator)
      .orElse(null);

    // Targets in \A and \B, where findSuper(\A, \B) holds and the reverse does not, pick \A;
    // targets in unrelated \A and \C compare as 0 and give null.
    if (!ContainerUtil.and(classes, (fqn) -> fqn.equals(baseClassFQN) || comparator.compare(baseClassFQN, fqn) < 0)) return null;

    return ContainerUtil.getOnlyItem(membersByClass.get(baseClassFQN));
  }

  private @NotNull Comparator<String> createComparator() {
    final PhpIndex index = PhpIndex.getInstance(getProject());
    // Returns -1 when findSuper holds for (o1, o2) but not for (o2, o1), 1 for the reverse, and 0
    // when both or neither hold.
    return (o1, o2) -> {
      final boolean isSuper = PhpType.findSuper(o1, o2, index);
      final boolean isReverseSuper = PhpType.findSuper(o2, o1, index);

      if (isSuper && !isReverseSuper) return -1;
      if (isReverseSuper && !isSuper) return 1;
      return 0;
    };
  }

  /**
   * Class members map to their class's FQN; anything else, or a member with no class, maps to
   * EMPTY_CLASS_FQN.
   */
  private static @NotNull String getContainingClassFQN(PsiElement c) {
    if (c instanceof PhpClassMember) {
      final PhpClass containingClass = ((PhpClassMember)c).getContainingClass();

      return containingClass != null ? containingClass.getFQN() : EMPTY_CLASS_FQN;
    }

    return EMPTY_CLASS_FQN;
  }

  private @NotNull Collection<? extends PhpNamedElement> resolveTraitUseRule(boolean localOnly) {
    // Outside a trait use rule there is nothing to search. Matches from the traits of the nearest
    // enclosing class are merged in trait order, with duplicates dropped by the LinkedHashSet.
    if (!(getParent() instanceof PhpTraitUseRule)) {
      return Collections.emptyList();
    }

    Collection<PhpNamedElement> res = new LinkedHashSet<>();
    PhpClass containingClass = (PhpClass)PhpPsiUtil.getParentByCondition(this, true, PhpClass.INSTANCEOF);
    if (containingClass != null) {
      for (PhpClass trait : containingClass.getTraits()) {
        res.addAll(resolveMember(trait, localOnly));
      }
    }
    return res;
  }

  @Override
  public @NotNull Set<PhpNamedElement> resolveMember(@NotNull final PhpClass klass, boolean localOnly) {
    if (localOnly) {
      // The local lookup sees only methods declared in klass itself and applies no signature
      // filtering.
      final PhpClass.PhpOverloadedMethods methods = klass.findOwnMethodsByName(getName());
      return new HashSet<>(methods.getMethods());
    }

    // Hierarchy lookup: the result is empty when the class declaring the method picked by getAny
    // is the object root; otherwise each class's overloads are narrowed.
    final PhpClass.PhpOverloadedMethods methods = PhpClassImpl.findMethodsByName(klass, getName(), new HashSet<>(), null);
    if (!methods.isEmpty()) {
      final PhpClass containingClass = methods.getAny().getContainingClass();
      if (containingClass != null && !PhpLangUtil.isObject(containingClass)) {
        return chooseOverloadedMethods(this, methods);
      }
    }

    return Collections.emptySet();
  }

  public static Set<PhpNamedElement> chooseOverloadedMethods(ParameterListOwner reference,
                                                             PhpClass.PhpOverloadedMethods overloadedMethods) {
    // Overloads are narrowed separately within each declaring class, and the survivors are united.
    return StreamEx.of(overloadedMethods.getMethods())
      .groupingBy(PhpClassMember::getContainingClass)
      .values().stream()
      .flatMap(m -> chooseOverloadedMethods(reference, m).stream())
      .collect(Collectors.toSet());
  }

  private static @NotNull Set<PhpNamedElement> chooseOverloadedMethods(ParameterListOwner reference, Collection<Method> methods) {
    // A single candidate is kept unchecked; otherwise the first one whose signature matches wins,
    // and if none matches all are kept.
    if (methods.size() == 1) return new HashSet<>(methods);
    final Method methodWithMatchingSignatures = ContainerUtil.find(methods, m -> signatureMatches(reference, m));

    return methodWithMatchingSignatures != null ? Collections.singleton(methodWithMatchingSignatures) : new HashSet<>(methods);
  }

  private static boolean signatureMatches(ParameterListOwner call, Method method) {
    final HashMap<PsiElement, ProblemDescriptor> problems = new HashMap<>();
    final PsiElement[] arguments = call.getParameters();
    Parameter[] parameters = method.getParameters();
    // Too many arguments reject the method unless its last parameter is variadic, so three
    // arguments fail against foo($a, $b) but pass against foo($a, ...$rest).
    if (arguments.length > parameters.length && !(parameters.length > 0 && ArrayUtil.getLastElement(parameters).isVariadic())) {
      return false;
    }
    // Both inspection checks record findings in problems instead of reporting them, and any
    // finding means no match.
    PhpParamsInspection.checkMissingParameter(call, Arrays.asList(arguments), Arrays.asList(parameters), problems, true, true);
    if (!problems.isEmpty()) return false;

    PhpParamsInspection.checkParametersTypes(PhpParamsInspection.createCachedTypeFunc(arguments), call, Arrays.asList(arguments),
                                             Arrays.asList(parameters), problems, true, false);
    if (!problems.isEmpty()) return false;

    // Even a passing signature counts as no match while any argument's type is empty or partly
    // unknown.
    return !ContainerUtil.exists(arguments, MethodReferenceImpl::isTypeAmbiguous);
  }

  private static boolean isTypeAmbiguous(PsiElement argument) {
    PhpType t = new PhpType().add(argument);

    // The type is resolved to its global form first, so only types still empty or unknown
    // afterwards count as ambiguous.
    t = t.global(argument.getProject());
    return t.isEmpty() || t.hasUnknown();
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    // A trait use rule is referenced when any resolved target is one of the methods it lists.
    if (element instanceof PhpTraitUseRule) {
      final List<? extends PsiElement> methods = ((PhpTraitUseRule)element).getMethods();
      return Arrays.stream(multiResolve(false)).map(ResolveResult::getElement).anyMatch(methods::contains);
    }

    return super.isReferenceTo(element);
  }

  @Override
  protected PhpTypeSignatureKey getTypeSignatureKey() {
    return PhpTypeSignatureKey.METHOD;
  }

  @Nullable
  public PhpType getOwningType() {
    // Returns the type of the receiver expression before the method name, or null when that child
    // is not a typed element.
    final PsiElement object = getFirstPsiChild();
    if (object instanceof PhpTypedElement) {
      return ((PhpTypedElement) object).getType();
    }
    return null;
  }
}
