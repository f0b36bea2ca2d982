package com.jetbrains.php.lang.annotator;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {
  private final AnnotationHolder holder;

  public @NotNull static PhpModifier.Access getStrictestAccessibleInContextReferenceAccess(
    @NotNull PhpReference reference,
    @Nullable PhpClass declaringClass,
    @NotNull Collection<? extends PhpClass> currentClasses) {
    // Picks the lowest access level across all current classes. With no current classes the result
    // is PUBLIC.
    return currentClasses.stream()
      .map(current -> getStrictestAccessibleInContextReferenceAccess(declaringClass, current, reference.getName()))
      .min(Comparator.comparingInt(PhpModifier.Access::getLevel))
      .orElse(PhpModifier.Access.PUBLIC);
  }

  private static @NotNull PhpModifier.Access getStrictestAccessibleInContextReferenceAccess(@Nullable PhpClass declaringClass,
                                                                                            @Nullable PhpClass current,
                                                                                            @Nullable String methodName) {
    // Without an enclosing class, only public members are reachable.
    if (current == null) return PhpModifier.Access.PUBLIC;

    // An unknown declaring class or the same class allows access down to private.
    if (declaringClass == null || PhpClassHierarchyUtils.classesEqual(current, declaringClass)) {
      return PhpModifier.Access.PRIVATE;
    }

    if (current.isTrait() || declaringClass.isTrait()) {
      // Private is allowed only when each side is a trait or uses the other as a trait. Any other
      // trait pairing still allows protected.
      if (((current.isTrait()) || PhpClassHierarchyUtils.isMyTrait(current, declaringClass, null)) &&
          (declaringClass.isTrait() || PhpClassHierarchyUtils.isMyTrait(declaringClass, current, null))) {
        return PhpModifier.Access.PRIVATE;
      }
      return PhpModifier.Access.PROTECTED;
    }

    // Outside trait relations, protected needs a shared ancestor. Otherwise only public is
    // allowed.
    return protectedAccessAccessibleInContext(declaringClass, current, methodName) ? PhpModifier.Access.PROTECTED : PhpModifier.Access.PUBLIC;
  }

  private static boolean protectedAccessAccessibleInContext(@NotNull PhpClass declaringClass, @NotNull PhpClass current, @Nullable String methodName) {
    boolean commonSuper = hasCommonSuper(declaringClass, current, methodName);
    if (commonSuper) {
      return true;
    }
    // Inside a trait, protected members of a class are reachable if some class using the trait has
    // that class as a superclass.
    if (current.isTrait() && !declaringClass.isTrait()) {
      // are we in trait, referred from the concrete class?
      PhpIndex phpIndex = PhpIndex.getInstance(declaringClass.getProject());
      Collection<PhpClass> usages = phpIndex.getTraitUsages(current);
      return usages.stream().anyMatch(usage -> PhpClassHierarchyUtils.isSuperClass(declaringClass, usage, true));
    }
    return false;
  }

  private static boolean hasCommonSuper(@NotNull PhpClass declaringClass, @NotNull PhpClass current, @Nullable final String methodName) {
    // A one-element array lets the hierarchy callbacks record the result.
    final boolean[] commonSuper = {false};
    final Set<PhpClass> superClasses = new HashSet<>();
    PhpClassHierarchyUtils.processSuperClasses(current, true, true,
      superClass -> _lambda$hasCommonSuper$30(declaringClass, commonSuper, superClasses, superClass));
    // The second walk over the declaring class runs only when the first one found no match.
    if (commonSuper[0]) return true;

    PhpClassHierarchyUtils.processSuperClasses(declaringClass, true, true,
      superClass -> _lambda$hasCommonSuper$31(current, superClasses, methodName, commonSuper, superClass));
    return commonSuper[0];
  }

  /**
   * resolve $this to a class or trait in a given context.
   */
  public static @Nullable PhpClass resolveThis(@NotNull final PsiElement position) {
    // Only a doc-comment declaration of $this can give a class. Any other first declaration yields
    // null.
    final PhpNamedElement aThis = ContainerUtil.getFirstItem(VariableImpl.collectDeclarations(position, false, "this"));
    if (aThis instanceof PhpDocVariable) {
      final PhpDocType typeRef = (PhpDocType)PhpPsiUtil.getChildByCondition(aThis.getParent(), PhpDocType.INSTANCEOF);
      if (typeRef != null) {
        return (PhpClass)typeRef.resolve();
      }
    }
    return null;
  }

  public static boolean canBeUsedAsLexicalVariable(@NotNull final Variable variable) {
    final String variableName = variable.getName();
    // $this and superglobals cannot be captured as closure variables.
    return !"this".equals(variableName) && !PhpLangUtil.isSuperGlobal(variableName);
  }

  @Override
  public void visitPhpUse(final PhpUse expression) {
    super.visitPhpUse(expression);
    // The search stops at a function, so a closure's use clause is never treated as a trait import
    // of the class.
    final PhpClass containingClass = PhpPsiUtil.getParentByCondition(expression, PhpClass.INSTANCEOF, Function.INSTANCEOF);
    final PhpReference reference = expression.getTargetReference();
    if (reference == null || containingClass == null || !expression.isTraitImport()) {
      return;
    }
    final PsiElement resolvedElement = reference.resolve();
    if (resolvedElement instanceof PhpClass resolvedClass) {
      final boolean isTrait = resolvedClass.isTrait();
      // A non-trait is still checked against interface and enum rules, so more than one error can
      // be reported.
      if (!isTrait) {
        createErrorAnnotation(holder, expression.getNode(), PhpBundle.message("trait.expected.class.found"));
      }
      if (containingClass.isInterface()) {
        createErrorAnnotation(holder, expression.getNode(), PhpBundle.message("cannot.use.traits.inside.of.interfaces"));
      }
      else if (containingClass.isEnum()) {
        // When properties are found, the forbidden-method error is skipped.
        boolean stop = false;
        if (hasNonConstantProperty(resolvedClass)) {
          stop = true;
          createErrorAnnotation(holder, expression.getNode(), PhpBundle.message("enums.may.not.include.properties"));
        }
        if (!stop) {
          final Collection<String> forbiddenMethodNames = findForbiddenMethodNames(resolvedClass);
          if (!forbiddenMethodNames.isEmpty()) {
            createErrorAnnotation(holder,
                                  expression.getNode(),
                                  PhpBundle
                                    .message("enum.may.not.include.0", StringUtil.join(new HashSet<>(forbiddenMethodNames), ", ")));
          }
        }
      }
    }
  }

  private static boolean hasNonConstantProperty(PhpClass aClass) {
    final Ref<Boolean> res = new Ref<>(false);
    // The walk stops at the first non-constant field. Constants alone do not count.
    PhpClassHierarchyUtils.processFields(aClass, aClass, (member, subClass, baseClass) -> {
      if (!member.isConstant()) {
        res.set(true);
        return false;
      }
      return true;
    }, false, false);
    return res.get();
  }
}
