/*
 * Infers types of methods and parameters from the PHPDoc of the members they override. complete
 * resolves the signature after its two-character prefix and returns a result for the first element
 * that is a method or parameter and has one. That result is the union of doc types on the
 * same-named method, or the same-position parameter, in the superclass and implemented interfaces.
 * Where a super member's doc has an inherit-doc tag, only its local types signed with this key are
 * kept, and this provider completes those in turn.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collector;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocTypeFromSuperMemberTP implements PhpTypeProvider4 {
  private static final char KEY = '\u0401';

  @Override
  public char getKey() {
    return KEY;
  }

  @Override
  public @Nullable PhpType getType(PsiElement element) {
    return null;
  }

  @Override
  public @Nullable PhpType complete(String signature, Project project) {
    Collection<? extends PhpNamedElement> elements = PhpIndex.getInstance(project).getBySignature(signature.substring(2));

    for (PhpNamedElement element : elements) {
      if (element instanceof Method method) {
        PhpType methodReturnType = getSuperMethodDocType(method);
        // getSuperMethodDocType collects into a new PhpType, so it yields an empty type rather
        // than null when no super method has documentation.
        if (methodReturnType != null) {
          return methodReturnType;
        }
      }
      else if (element instanceof Parameter) {
        // The parameter's position is read from the signature, not from the element.
        PhpType parameterType = getSuperParameterDocType(element, signature);
        if (parameterType != null) {
          return parameterType;
        }
      }
    }
    return null;
  }

  public static @Nullable PhpType getSuperParameterDocType(PhpNamedElement element, String signature) {
    return superParameters(element, signature)
      .map(PhpDocTypeFromSuperMemberTP::getDocType)
      .nonNull()
      .collect(toType());
  }

  public static StreamEx<Parameter> superParameters(PhpNamedElement element, String signature) {
    // let's extract parameter index
    int dotIndex = signature.lastIndexOf(".");
    // The text after the last dot must be a decimal integer or parseInt throws; for example, a
    // signature ending ".1" selects the second parameter of each super method.
    int index = Integer.parseInt(signature.substring(dotIndex + 1));
    if (index < 0) return StreamEx.empty();

    Method method = PhpPsiUtil.getParentByCondition(element, Method.INSTANCEOF);
    if (method == null) return StreamEx.empty();

    // Super methods without a parameter at that position are skipped.
    return superMethods(method)
      .map(m -> m.getParameter(index))
      .nonNull();
  }

  public static @Nullable PhpType getDocType(Parameter parameter) {
    PhpDocParamTag docTag = parameter.getDocTag();
    // An explicit @param tag wins over inheritance.
    if (docTag != null) return docTag.getType();

    Method declaringMethod = PhpPsiUtil.getParentByCondition(parameter, Method.INSTANCEOF);
    PhpDocComment docComment = declaringMethod != null ? declaringMethod.getDocComment() : null;
    return docComment != null && docComment.hasInheritDocTag()
           ? getCurrentSignedType(parameter.getLocalType())
           : null;
  }

  public static @NotNull PhpType getCurrentSignedType(PhpType type) {
    // Keeps only types that start with "#" followed by this provider's key.
    return type.filterOut(s -> !s.startsWith("#" + KEY));
  }

  public static @Nullable PhpType getDocType(Method method) {
    PhpDocComment docComment = method != null ? method.getDocComment() : null;
    if (docComment == null) return null;

    PhpDocReturnTag returnTag = docComment.getReturnTag();
    if (returnTag != null) return returnTag.getType();

    // A @return tag wins; without one, an inherit-doc tag falls back to signed local types, and
    // anything else yields null.
    return docComment.hasInheritDocTag() ? getCurrentSignedType(method.getLocalType(true)) : null;
  }

  public static @NotNull StreamEx<Method> superMethods(@NotNull Method method) {
    PhpClass clazz = method.getContainingClass();
    if (clazz == null) return StreamEx.empty();

    String methodName = method.getName();
    return superMethods(clazz, methodName);
  }

  private static StreamEx<Method> superMethods(PhpClass phpClass, String methodName) {
    return getSuperClasses(phpClass)
      .map(c -> c.findMethodByName(methodName))
      .nonNull();
  }

  public static @Nullable PhpType getSuperMethodDocType(Method method) {
    return superMethods(method)
      .map(PhpDocTypeFromSuperMemberTP::getDocType)
      .nonNull()
      .collect(toType());
  }

  private static Collector<PhpType, PhpType, PhpType> toType() {
    return Collector.of(PhpType::new, PhpType::add, PhpType::add);
  }

  private static StreamEx<PhpClass> getSuperClasses(PhpClass phpClass) {
    // A class without a superclass contributes only its interfaces, because nonNull drops the
    // missing superclass.
    return StreamEx.of(phpClass.getSuperClass()).append(phpClass.getImplementedInterfaces()).nonNull();
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String signature,
                                                              Set<String> visited,
                                                              int recursionLevel,
                                                              Project project) {
    return null;
  }
}
