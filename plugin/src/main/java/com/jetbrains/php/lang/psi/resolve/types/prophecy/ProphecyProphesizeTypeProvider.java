/*
 * Types prophesize(X) calls as class X and, lazily, as ObjectProphecy<X> when the receiver is a
 * Prophet. getType returns the plain class type together with a payload signed with KEY: the
 * receiver's signature parts plus X. complete splits that payload, checks the receiver parts
 * against Prophet and builds the parameterised ObjectProphecy type. Both static helpers hold this
 * payload format and are reused by ProphecyInheritanceMethodTypeProvider with its own key and base
 * type.
 */
package com.jetbrains.php.lang.psi.resolve.types.prophecy;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpCharBasedTypeKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeProvider4;
import com.jetbrains.php.lang.psi.resolve.types.PhpUnitMockBuilderTP;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class ProphecyProphesizeTypeProvider implements PhpTypeProvider4 {

  public static final PhpCharBasedTypeKey KEY = new PhpCharBasedTypeKey() {
    @Override
    public char getKey() {
      return '\u2541';
    }
  };

  private static final String PROPHET_FQN = "\\Prophecy\\Prophet";
  /**
   * Also read by ProphecyRevealTypeProvider to pick ObjectProphecy<T> out of a receiver's types.
   */
  public static final String OBJECT_PROPHECY_FQN = "\\Prophecy\\Prophecy\\ObjectProphecy";

  @Override
  public char getKey() {
    return KEY.getKey();
  }

  @Override
  @Nullable
  public PhpType getType(PsiElement element) {
    if (element instanceof MethodReference && PhpLangUtil.equalsMethodNames(((MethodReference) element).getName(), "prophesize")) {
      String fqn = PhpUnitMockBuilderTP.getParameterSignature(((MethodReference) element).getParameter(0));
      if (fqn == null) {
        return null;
      }
      // Both parts are kept: the plain class type needs no further resolution, while the signed
      // payload is turned into ObjectProphecy<X> only by complete.
      return PhpType.or(encodeClassReferencePayloadWithFQN((MethodReference) element, fqn, KEY), PhpType.from(fqn));
    }

    return null;
  }

  @Nullable
  public static PhpType encodeClassReferencePayloadWithFQN(MethodReference element, String fqn, PhpCharBasedTypeKey key) {
    // A receiver that is not a PhpReference has no signature parts to encode, so no payload is
    // produced.
    PhpReference reference = ObjectUtils.tryCast(element.getClassReference(), PhpReference.class);
    if (reference == null) {
      return null;
    }

    // The FQN goes last, so resolveParametrisedProphecyObject can take the final signature as the
    // class and all earlier ones as receiver signatures; e.g. receiver parts [A, B] and FQN \Foo
    // give [A, B, \Foo].
    List<String> payload = ContainerUtil.append(reference.getSignatureParts().stream().toList(), fqn);
    return PhpType.from(key.sign(PhpParameterBasedTypeProvider.wrapTypes(payload)));
  }

  @Override
  @Nullable
  public PhpType complete(String expression, Project project) {
    return resolveParametrisedProphecyObject(project, PhpType.from(PROPHET_FQN), expression);
  }

  @Nullable
  public static PhpType resolveParametrisedProphecyObject(Project project, PhpType base, String expression) {
    List<String> signatures = PhpParameterBasedTypeProvider.extractSignatures(expression, 2);
    // Every signature but the last is a receiver signature; in the [A, B, \Foo] example these are
    // A and B.
    List<String> classReferenceSignatures = signatures.subList(0, signatures.size() - 1);

    // One receiver signature whose global type intersects the base is enough; the result is then
    // ObjectProphecy<\Foo>, and null when none does.
    if (ContainerUtil.exists(
      classReferenceSignatures, signature -> PhpType.intersects(PhpType.global(project, signature), base))) {

      return PhpType.createParametrized(OBJECT_PROPHECY_FQN, ContainerUtil.getLastItem(signatures));
    }

    return null;
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    return null;
  }

}
