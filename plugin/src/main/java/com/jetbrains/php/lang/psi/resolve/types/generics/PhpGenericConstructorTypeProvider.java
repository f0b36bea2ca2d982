package com.jetbrains.php.lang.psi.resolve.types.generics;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpCharBasedTypeKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpCharTypeKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Types of new expressions of generic classes, whose template types come from the constructor's arguments. A new
 * expression with arguments is signed as its class and argument signatures, as PhpParameterBasedTypeProvider signs them
 * ("#ᢑ(\Coll)(\Lg[])"), and completes to the class with the templates that the arguments bind through the constructor's
 * @param tags (T, T[], list&lt;T&gt;), as PhpGenericsBaseExtendedWithGenericTypeProvider decodes such signatures
 * (\Coll&lt;\Lg&gt;), or to the class alone where they bind none.
 */
public final class PhpGenericConstructorTypeProvider extends PhpTypeProviderEx {
  public static final PhpCharBasedTypeKey KEY = new PhpCharTypeKey('\u1891');

  @Override
  public char getKey() {
    return KEY.getKey();
  }

  @Override
  public @Nullable PhpType getType(PsiElement element) {
    if (!(element instanceof NewExpression newExpression)) return null;
    ClassReference reference = newExpression.getClassReference();
    String fqn = reference != null ? reference.getFQN() : null;
    PsiElement[] parameters = newExpression.getParameters();
    if (fqn == null || !fqn.startsWith("\\") || PhpType.isPrimitiveType(fqn) || parameters.length == 0) return null;
    return PhpType.from(KEY.sign(PhpParameterBasedTypeProvider.wrap(fqn) + PhpGenericTypeProvider.argumentsSignature(parameters, element)));
  }

  @Override
  public @Nullable PhpType complete(Project project, String expression, int depth) {
    String fqn = PhpParameterBasedTypeProvider.extractSignatures(expression, 2).get(0);
    Set<List<String>> instantiations = PhpGenericsBaseExtendedWithGenericTypeProvider
      .getExtendedClassesToSubstitutedTemplates(PhpIndex.getInstance(project), expression, depth).get(fqn);
    if (instantiations == null) return PhpType.from(fqn);
    PhpType type = new PhpType();
    instantiations.forEach(templates -> type.add(PhpType.createParametrizedType(fqn, templates)));
    return type;
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    return null;
  }
}
