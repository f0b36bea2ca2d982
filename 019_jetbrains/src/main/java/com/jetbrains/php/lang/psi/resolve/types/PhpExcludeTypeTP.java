package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpExcludeTypeTP implements PhpTypeProvider4 {
  public static final Logger LOG = Logger.getInstance(PhpExcludeTypeTP.class);

  @Override
  public char getKey() {
    return '-';
  }

  @Override
  public @Nullable PhpType getType(PsiElement e) {
    return null;
  }

  @Override
  public @Nullable PhpType complete(String expression, Project project) {
    // Plural markers are stripped before parsing and restored by pluralise at the end.
    int dimension = PhpType.getPluralDimension(expression);
    expression = PhpType.unpluralize(expression, dimension);

    int exclPos = expression.lastIndexOf("\u2206");
    // No separator (-1), or one at index 0, leaves no room for a type list.
    if (exclPos <= 0) {
      LOG.warn("Invalid exclusion signature: " + expression);
      return null;
    }

    PhpType.PhpTypeExclusion exclusion = getExclusion(expression, exclPos);
    // Only the class-hierarchy exclusion reads text after the code character; for any other code
    // that trailing text is ignored, and it is reported only in internal mode.
    if (exclPos + 2 < expression.length() &&
        ApplicationManager.getApplication().isInternal() &&
        !(exclusion instanceof PhpTypesOutsideClassHierarchyExclusion)) {
      LOG.warn("Non-optimal exclusion signature: " + expression);
    }
    assert exclusion != null: expression;

    return new PhpType().add(expression.substring(2, exclPos))
      .global(project)
      .filterOut(t -> exclusion.isNotApplicableType(project, t))
      .pluralise(dimension);
  }

  private static @Nullable PhpType.PhpTypeExclusion getExclusion(String expression, int exclPos) {
    // the exclusion code is the single character right after the separator
    String code = expression.substring(exclPos + 1, exclPos + 2);
    if (code.equalsIgnoreCase(PhpTypesOutsideClassHierarchyExclusion.CODE)) {
      return new PhpTypesOutsideClassHierarchyExclusion(expression.substring(exclPos + 2));
    }
    return PhpType.fromCode(code);
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int recursionLevel, Project project) {
    int i = expression.lastIndexOf("\u2206");
    assert i > 0 : expression;

    String classRef = expression.substring(0, i);
    PhpIndex phpIndex = PhpIndex.getInstance(project);
    // A leading '#' marks another signature to resolve with the visited set and recursion level;
    // otherwise the text is looked up as a fully qualified name.
    return StringUtil.startsWithChar(classRef, '#')? phpIndex.getBySignature(classRef, visited, recursionLevel)
                                                     : phpIndex.getAnyByFQN(classRef);
  }

  @Override
  public boolean emptyResultIsComplete() {
    return true;
  }

  public static class PhpTypesOutsideClassHierarchyExclusion implements PhpType.PhpTypeExclusion {
    private static final String CODE = "c";
    private final String myInstanceofClassFqn;

    public PhpTypesOutsideClassHierarchyExclusion(String instanceofClassFqn) {
      myInstanceofClassFqn = instanceofClassFqn;
    }

    @Override
    public boolean isNotApplicableType(@Nullable Project project, @NotNull String type) {
      // Without a project there is no index, so only non-extendable primitives, arrays and plural
      // types count as outside the hierarchy.
      if (project == null) {
        return PhpType.isNotExtendablePrimitiveType(type) || PhpType.isArray(type) || PhpType.isPluralType(type);
      }

      Collection<PhpClass> classes = PhpIndex.getInstance(project).getAnyByFQN(type);
      if (classes.isEmpty()) return false;

      // A type the index cannot find is kept; a found one is excluded only when neither its
      // classes nor any subclass has the instanceof class as a super per findSuper.
      return !superExists(project, classes) &&
             !superExists(project, PhpIndex.getInstance(project).getAllSubclasses(type));
    }

    private boolean superExists(@NotNull Project project, Collection<PhpClass> subclasses) {
      PhpIndex index = PhpIndex.getInstance(project);
      return ContainerUtil.exists(subclasses, c -> PhpType.findSuper(myInstanceofClassFqn, c.getFQN(), index));
    }

    public String getCode() {
      return CODE + myInstanceofClassFqn;
    }

    public boolean filterOnlyUnresolved() {
      return false;
    }
  }
}
