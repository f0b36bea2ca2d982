package com.jetbrains.php.lang.inspections;

import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.inspections.PhpInvalidMockingEntityInspectionBase.PhpMockProblemDescriptor;
import com.jetbrains.php.mockery.PhpMockeryExpectedMethodReferenceContributor;
import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Mockery mocks: which methods of a mock may be set up.
 */
public class PhpMockeryInvalidMockingMethodInspection {
  private static final String ALLOW_PROTECTED = "shouldAllowMockingProtectedMethods";

  /**
   * Whether the mock variable the reference is called on is set up in the same function to allow mocking protected
   * methods: "$mock->shouldAllowMockingProtectedMethods()", or "$mock = ...->shouldAllowMockingProtectedMethods()".
   * needCheckAllowProtected is set when the mock is such a local variable, so its setup could be looked at.
   * The flag is passed by callers; nothing here reads it.
   */
  public static boolean isInitialisedLocallyWithAllowingProtectedCall(@NotNull PhpReference reference,
                                                                      @NotNull Ref<Boolean> needCheckAllowProtected,
                                                                      boolean flag) {
    Variable mock = getRootVariable(reference instanceof MemberReference ? ((MemberReference)reference).getClassReference() : null);
    Function scope = PhpPsiUtil.getParentOfClass(reference, Function.class);
    if (mock == null || scope == null) return false;
    needCheckAllowProtected.set(true);
    for (MethodReference call : PsiTreeUtil.findChildrenOfType(scope, MethodReference.class)) {
      if (!ALLOW_PROTECTED.equals(call.getName())) continue;
      Variable target = getRootVariable(call.getClassReference());
      PsiElement parent = call.getParent();
      if (parent instanceof AssignmentExpression && ((AssignmentExpression)parent).getValue() == call &&
          ((AssignmentExpression)parent).getVariable() instanceof Variable) {
        target = (Variable)((AssignmentExpression)parent).getVariable();
      }
      if (target != null && mock.getName().equals(target.getName())) return true;
    }
    return false;
  }

  /** The rules for methods set up on a Mockery mock: final and private ones never, protected ones only where allowed. */
  public static @NotNull List<PhpMockProblemDescriptor> getMockeryInvalidForMockingMethodsDescriptors(
    @NotNull PhpMockeryExpectedMethodReferenceContributor.PhpMockeryExpectedMethodReference reference) {
    List<PhpMockProblemDescriptor> result = new ArrayList<>();
    result.add(new PhpMockProblemDescriptor("Final methods cannot be mocked", com.jetbrains.php.lang.psi.elements.Method::isFinal));
    result.add(new PhpMockProblemDescriptor("Private methods cannot be mocked", m -> m.getAccess().isPrivate()));
    PsiElement call = reference.getElement().getParent().getParent();
    if (!(call instanceof MethodReference) ||
        !isInitialisedLocallyWithAllowingProtectedCall((MethodReference)call, new Ref<>(false), false)) {
      result.add(new PhpMockProblemDescriptor("Protected methods cannot be mocked without shouldAllowMockingProtectedMethods()",
                                              m -> m.getAccess().isProtected()));
    }
    return result;
  }

  /** The variable a chain of calls starts from ($mock in $mock->allows()->foo()). */
  private static @Nullable Variable getRootVariable(@Nullable PsiElement receiver) {
    while (receiver instanceof MethodReference) {
      receiver = ((MethodReference)receiver).getClassReference();
    }
    return receiver instanceof Variable ? (Variable)receiver : null;
  }
}
