/*
 * Resolves exclusion type signatures: text holding a base type, then a delta separator, a
 * one-character exclusion code and an optional argument. complete strips the plural dimension,
 * picks the exclusion in getExclusion, globalizes the base type, drops every member the exclusion
 * rejects and restores the dimension. getBySignature maps the text before the separator to named
 * elements through the index. Two nested exclusions either drop types outside one class's
 * hierarchy or drop one primitive type.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpCaches;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType.PhpTypeExclusion;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves excluded type
 **/
public final class PhpExcludeTypeTP implements PhpTypeProvider4 {
  public static final Logger LOG = Logger.getInstance(PhpExcludeTypeTP.class);

  public static final PhpCharBasedTypeKey KEY = new PhpCharTypeKey('-');

  @Override
  public char getKey() {
    return KEY.getKey();
  }

  @Override
  @Nullable
  public PhpType getType(final PsiElement element) {
    // Always returns null, so this provider yields types only by completing signatures.
    return null;
  }

  @Nullable
  @Override
  public PhpType complete(final String expression, final Project project) {
    // The plural dimension is removed before searching for the separator and reapplied by
    // pluralise(c) at the end.
    int c = PhpType.getPluralDimension(expression);
    String t = PhpType.unpluralize(expression, c);

    final int i = t.lastIndexOf("\u2206");
    // A result of 0 or -1 means the separator is at the start or absent, leaving no base type.
    if (i <= 0) {
      LOG.warn("Invalid exclusion signature: " + t);
      return null;
    }

    final PhpTypeExclusion excludeCode = getExclusion(t, i);

    // In internal mode only: text after the code is expected just for the two nested exclusions,
    // so a code from PhpType.fromCode followed by more text is logged.
    if (i + 2 < t.length() && ApplicationManager.getApplication().isInternal()) {
      if (!(excludeCode instanceof PhpTypesOutsideClassHierarchyExclusion) && !(excludeCode instanceof PhpPrimitiveTypeExclusion)) {
        LOG.warn("Non-optimal exclusion signature: " + t);
      }
    }

    // PhpType.fromCode can give null for an unknown code; the assertion message is the signature.
    assert excludeCode != null : t;

    // The base type runs from index 2 to the separator; with the separator at index 6, characters
    // 2 to 5 form the base type and index 7 holds the code.
    return new PhpType().add(t.substring(2, i)).global(project).
      filterOut(type -> excludeCode.isNotApplicableType(project, type)).pluralise(c);
  }

  @Nullable
  private static PhpTypeExclusion getExclusion(final String t, final int i) {
    final String code = t.substring(i + 1, i + 2);

    // Matching ignores case, so "C" and "c" both select this exclusion, and the rest of the text
    // becomes its argument.
    if (code.equalsIgnoreCase(PhpTypesOutsideClassHierarchyExclusion.CODE)) {
      return new PhpTypesOutsideClassHierarchyExclusion(t.substring(i + 2));
    }
    else if (code.equalsIgnoreCase(PhpPrimitiveTypeExclusion.CODE)) {
      return new PhpPrimitiveTypeExclusion(t.substring(i + 2));
    }

    return PhpType.fromCode(code);
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(final String expression, Set<String> visited, final int recursionLevel, final Project project) {
    final int i = expression.lastIndexOf("\u2206");
    if (i <= 0) {
      LOG.warn("Invalid exclusion signature: " + expression);
      return null;
    }

    // Unlike complete, the plural dimension is kept here; text starting with '#' is still a
    // signature and resolves recursively with visited and recursionLevel, otherwise it is looked
    // up as an FQN.
    String classRef = expression.substring(0, i);

    PhpIndex index = PhpIndex.getInstance(project);

    return StringUtil.startsWithChar(classRef, '#') ? index.getBySignature(classRef, visited, recursionLevel) : index.getAnyByFQN(classRef);
  }

  @Override
  public boolean emptyResultIsComplete() {
    return true;
  }

  /**
   * Drops types whose instances cannot also be instances of myInstanceofClassFqn.
   */
  public static class PhpTypesOutsideClassHierarchyExclusion implements PhpTypeExclusion {
    private static final String CODE = "c";
    private final String myInstanceofClassFqn;

    public PhpTypesOutsideClassHierarchyExclusion(String instanceofClassFqn) {
      myInstanceofClassFqn = instanceofClassFqn;
    }

    /**
     * Without a project only the type text counts. With one, unresolved types and the class or its
     * subclasses are kept; when both sides resolve only to non-interfaces the type is dropped;
     * otherwise it is kept if any of its subclasses lies in the hierarchy.
     */
    public boolean isNotApplicableType(@Nullable final Project project, @NotNull final String type) {
      if (project == null) {
        return PhpType.isNotExtendablePrimitiveType(type) || PhpType.isArray(type) || PhpType.isPluralType(type);
      }

      Collection<PhpClass> classes = PhpIndex.getInstance(project).getAnyByFQN(type);
      if (classes.isEmpty()) {
        return false;
      }

      if (superExists(project, classes)) {
        return false;
      }

      Collection<PhpClass> instanceOfClasses = new HashSet<PhpClass>(PhpIndex.getInstance(project).getAnyByFQN(myInstanceofClassFqn));

      if (!instanceOfClasses.isEmpty() && ContainerUtil.all(instanceOfClasses, given -> !given.isInterface()) && ContainerUtil.all(classes, given -> !given.isInterface())) {
        return true;
      }

      // A Ref lets the lambda record a match; returning false stops the walk at the first one.
      final Ref<Boolean> superExistsInSubclasses = new Ref<>(false);

      PhpIndex.getInstance(project).processAllSubclasses(type, instanceOfClasses, given -> {
        final PhpClass subclass = given;

        if (superExists(project, Collections.singleton(subclass))) {
          superExistsInSubclasses.set(true);
          return false;
        }

        return true;
      });

      return !superExistsInSubclasses.get();
    }

    private boolean superExists(@NotNull final Project project, final Collection<PhpClass> subclasses) {
      return ContainerUtil.exists(subclasses, given -> {
        final PhpClass c = given;
        return PhpLangUtil.equalsClassNames(c.getFQN(), myInstanceofClassFqn) || getSubclassFQNs(project).contains(c.getFQN());
      });
    }

    @NotNull
    private Collection<String> getSubclassFQNs(@NotNull final Project project) {
      // Subclass FQNs are cached per project under myInstanceofClassFqn, so repeated checks skip
      // rescanning the index.
      return PhpCaches.getInstance(project).SUBCLASSES_CACHE.getOrCompute(myInstanceofClassFqn, given -> ContainerUtil.map(PhpIndex.getInstance(project).getAllSubclasses(given), sub -> ((PhpNamedElement) sub).getFQN()));
    }

    public String getCode() {
      return CODE + myInstanceofClassFqn;
    }

    public boolean filterOnlyUnresolved() {
      return false;
    }
  }

  public static class PhpPrimitiveTypeExclusion implements PhpTypeExclusion {
    private static final String CODE = "a";
    private final String myPrimitiveType;

    public PhpPrimitiveTypeExclusion(String primitiveType) {
      myPrimitiveType = primitiveType;
    }

    /**
     * An array argument drops arrays and plural types; any other argument drops only that exact
     * type name, ignoring case.
     */
    public boolean isNotApplicableType(@Nullable final Project project, @NotNull final String type) {
      if (PhpType.isArray(myPrimitiveType)) {
        return PhpType.isArray(type) || PhpType.isPluralType(type);
      }

      return type.equalsIgnoreCase(myPrimitiveType);
    }

    public String getCode() {
      return CODE + myPrimitiveType;
    }
  }
}
