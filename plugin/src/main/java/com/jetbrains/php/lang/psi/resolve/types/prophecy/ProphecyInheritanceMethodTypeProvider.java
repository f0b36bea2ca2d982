/*
 * Types Prophecy's willImplement and willExtend calls in two stages. getType only builds a payload
 * signed with KEY: the receiver's class-reference signature parts, followed by the class named in
 * the first argument. complete later resolves that payload. When a receiver part resolves to a
 * type intersecting ObjectProphecy, the call gets ObjectProphecy parameterised by that class. The
 * payload format and its resolution both come from ProphecyProphesizeTypeProvider's static
 * helpers.
 */
package com.jetbrains.php.lang.psi.resolve.types.prophecy;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpCharBasedTypeKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeProvider4;
import com.jetbrains.php.lang.psi.resolve.types.PhpUnitMockBuilderTP;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProphecyInheritanceMethodTypeProvider implements PhpTypeProvider4 {

  public static final PhpCharBasedTypeKey KEY = new PhpCharBasedTypeKey() {
    @Override
    public char getKey() {
      return '\u2543';
    }
  };

  /**
   * Base that complete checks the receiver signatures against, so only calls made on an
   * ObjectProphecy get the parameterised type.
   */
  @NotNull private static final PhpType OBJECT_PROPHECY_TYPE = PhpType.from("\\Prophecy\\Prophecy\\ObjectProphecy");

  @Override
  public char getKey() {
    return KEY.getKey();
  }

  @Override
  @Nullable
  public PhpType getType(PsiElement element) {
    if (element instanceof MethodReference &&
        (PhpLangUtil.equalsMethodNames(((MethodReference) element).getName(), "willImplement") ||
         PhpLangUtil.equalsMethodNames(((MethodReference) element).getName(), "willExtend"))) {

      // A null signature for the first argument means there is no class to record, so the call
      // gets no type.
      String fqn = PhpUnitMockBuilderTP.getParameterSignature(((MethodReference) element).getParameter(0));
      if (fqn == null) {
        return null;
      }

      // Unlike prophesize, no plain class type is added here, so the call has a type only once
      // complete resolves the payload; null when the receiver is not a PhpReference.
      return ProphecyProphesizeTypeProvider.encodeClassReferencePayloadWithFQN((MethodReference) element, fqn, KEY);
    }

    return null;
  }

  @Override
  @Nullable
  public PhpType complete(String expression, Project project) {
    return ProphecyProphesizeTypeProvider.resolveParametrisedProphecyObject(project, OBJECT_PROPHECY_TYPE, expression);
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    return null;
  }

}
