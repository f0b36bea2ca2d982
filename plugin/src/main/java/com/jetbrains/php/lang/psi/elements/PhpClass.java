package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.JBIterable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * A class, interface, trait or enum declaration.
 */
public interface PhpClass extends PhpNamedElement, PhpAttributesOwner, PhpElementWithModifier, PhpTypeDeclarationOwner {
  PhpClass[] EMPTY = new PhpClass[0];
  PhpClass[] EMPTY_ARRAY = EMPTY;

  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpClass;

  Collection<Field> getFields();

  Field[] getOwnFields();

  Collection<Method> getMethods();

  Method[] getOwnMethods();

  boolean hasMethodTags();

  boolean hasPropertyTags();

  boolean hasConstructorFields();

  @Nullable String getSuperName();

  @Nullable String getSuperFQN();

  @Nullable PhpClass getSuperClass();

  Collection<PhpClass> getSuperClasses();

  boolean hasStaticMembers();

  boolean hasOwnStaticMembers();

  String @NotNull [] getInterfaceNames();

  PhpClass[] getImplementedInterfaces();

  /**
   * The interfaces that the class's own implements list (an interface's extends list) names, found in the index by
   * FQN; without the interfaces an enum implements implicitly. A new list the caller may change.
   */
  default @NotNull List<PhpClass> getDirectImplementedInterfaces() {
    List<PhpClass> result = new java.util.ArrayList<>();
    com.jetbrains.php.PhpIndex index = com.jetbrains.php.PhpIndex.getInstance(getProject());
    for (String fqn : getInterfaceNames()) {
      result.addAll(index.getInterfacesByFQN(fqn));
    }
    return result;
  }

  boolean hasTraitUses();

  String @NotNull [] getTraitNames();

  PhpClass[] getTraits();

  String @NotNull [] getMixinNames();

  PhpClass[] getMixins();

  @Nullable Method getConstructor();

  @Nullable Method getOwnConstructor();

  boolean isAbstract();

  boolean isFinal();

  boolean isAnonymous();

  boolean isReadonly();

  boolean isInterface();

  boolean isTrait();

  boolean isEnum();

  @NotNull PhpType getBackedEnumType();

  Collection<PhpEnumCase> getEnumCases();

  JBIterable<PhpTraitUseRule> traitUseRules();

  /**
   * The superclass and the implemented interfaces.
   */
  PhpClass[] getSupers();

  ExtendsList getExtendsList();

  ImplementsList getImplementsList();

  @Nullable Method findOwnMethodByName(@Nullable CharSequence name);

  @Nullable Method findMethodByName(@Nullable CharSequence name);

  @NotNull Collection<Method> findMethodsByName(@Nullable CharSequence name);

  @Nullable Field findOwnFieldByName(@Nullable CharSequence name, boolean findConstant);

  @Nullable Field findFieldByName(@Nullable CharSequence name, boolean findConstant);

  @NotNull String getPresentableFQN();

  boolean hasGenericMixins();

  PhpClass[] getMixinsIncludingGeneric(@Nullable String genericInstantiationType);

  /**
   * The own methods of the given name (a class may declare a method in code and again in a @method tag).
   */
  @NotNull PhpOverloadedMethods findOwnMethodsByName(@Nullable CharSequence name);

  /**
   * Where a dynamic field (one not declared in the class) is first assigned.
   */
  enum PhpDynamicFieldInitPlace {
    CONSTRUCTOR, PHPUNIT_SETUP, PHPUNIT_SETUP_BEFORE_CLASS, DYNAMIC
  }

  /**
   * Methods of one name found for a class, with a mark for those that come through a @mixin.
   */
  final class PhpOverloadedMethods {
    public static final PhpOverloadedMethods EMPTY = new PhpOverloadedMethods(List.of(), false);

    private final List<Method> myMethods;
    private final boolean myFromMixin;

    private PhpOverloadedMethods(List<Method> methods, boolean fromMixin) {
      myMethods = methods;
      myFromMixin = fromMixin;
    }

    public static @NotNull PhpOverloadedMethods from(@Nullable Collection<? extends Method> methods) {
      return methods == null || methods.isEmpty() ? EMPTY : new PhpOverloadedMethods(List.copyOf(new LinkedHashSet<>(methods)), false);
    }

    /**
     * All the methods of the given groups together; the result comes from a mixin only when every group does.
     */
    public static @NotNull PhpOverloadedMethods fromMethods(@NotNull Collection<PhpOverloadedMethods> groups) {
      Set<Method> methods = new LinkedHashSet<>();
      boolean fromMixin = !groups.isEmpty();
      for (PhpOverloadedMethods group : groups) {
        if (group == null) continue;
        methods.addAll(group.myMethods);
        fromMixin &= group.myFromMixin;
      }
      return methods.isEmpty() ? EMPTY : new PhpOverloadedMethods(List.copyOf(methods), fromMixin);
    }

    public @NotNull PhpOverloadedMethods fromMixin(boolean fromMixin) {
      return fromMixin == myFromMixin || myMethods.isEmpty() ? this : new PhpOverloadedMethods(myMethods, fromMixin);
    }

    public boolean isFromMixin() {
      return myFromMixin;
    }

    public @NotNull PhpOverloadedMethods filter(@NotNull Predicate<? super Method> condition) {
      List<Method> methods = myMethods.stream().filter(condition).collect(Collectors.toList());
      return methods.size() == myMethods.size() ? this : methods.isEmpty() ? EMPTY : new PhpOverloadedMethods(methods, myFromMixin);
    }

    public @NotNull Collection<Method> getMethods() {
      return myMethods;
    }

    /**
     * One of the methods, or null when there are none.
     */
    public @Nullable Method getAny() {
      return myMethods.isEmpty() ? null : myMethods.get(0);
    }

    public boolean isEmpty() {
      return myMethods.isEmpty();
    }

    public int size() {
      return myMethods.size();
    }
  }

  @Nullable Method findMethodByName(@Nullable CharSequence name, @NotNull Collection<PhpClass> visited);

  @NotNull Collection<Method> findMethodsByName(@Nullable CharSequence name, @NotNull HashSet<PhpClass> visited);

  /**
   * The own fields; with the flag set, dynamic fields count only where the constructor assigns them.
   */
  Field[] getOwnFields(boolean dynamicFieldsOnlyFromConstructor);

  /**
   * The interfaces that every enum implements without naming them (UnitEnum, BackedEnum).
   */
  @NotNull Collection<PhpClass> getImplicitEnumInterfaces();

  Collection<PhpClass> getTypeAwareImplicitEnumInterfaces();
}
