/*
 * Registers a reference provider on every PHP string literal. It acts only when the string is the
 * first argument of a call named "method", and it wraps the string in a reference that carries the
 * call's receiver. Resolution starts at that receiver and walks back through chained calls to one
 * named in the mock-creator set. If the receiver is a variable, it follows the variable to its
 * last earlier assignment inside the enclosing function. The "Foo::class" first argument of the
 * creator call is then looked up by FQN in the PHP index. The base class leaves the creator names
 * to subclasses, and the PHPUnit subclass supplies its own set.
 */
package com.jetbrains.php.lang;

import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes the method name in "$mock->method('name')" of a PHPUnit mock a reference to that method of the mocked class.
 */
public class PhpUnitMockMethodReferenceContributor extends PsiReferenceContributor {
  /**
   * Calls whose first argument names the mocked class.
   */
  private static final Set<String> PHPUNIT_MOCK_CREATORS =
    Set.of("createMock", "createStub", "createPartialMock", "createConfiguredMock", "getMockBuilder", "getMockForAbstractClass");

  @Override
  public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
    registrar.registerReferenceProvider(PlatformPatterns.psiElement(StringLiteralExpression.class), new PsiReferenceProvider() {
      @Override
      public PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        // Example: in "$mock->method('bar')", the literal 'bar' sits in a ParameterList whose
        // parent is a MethodReference named "method".
        MethodReference call = getCallOfFirstArgument(element, Set.of("method"));
        // Without a receiver expression there is no mock to trace back.
        if (call == null || call.getClassReference() == null) return PsiReference.EMPTY_ARRAY;
        return new PsiReference[]{new PhpUnitMockedMethodReference((StringLiteralExpression)element, call.getClassReference())};
      }
    });
  }

  /** The call named one of the names whose first argument the element is. */
  public static @Nullable MethodReference getCallOfFirstArgument(@NotNull PsiElement element, @NotNull Set<String> names) {
    PsiElement list = element.getParent();
    // The identity check means only position 0 counts, so in "method($x, 'bar')" the string gives
    // null.
    if (!(list instanceof ParameterList) || ((ParameterList)list).getParameter(0) != element) return null;
    PsiElement call = list.getParent();
    return call instanceof MethodReference && names.contains(((MethodReference)call).getName()) ? (MethodReference)call : null;
  }

  /** A method name in a string that refers to a method of the class a mock was created for. */
  public abstract static class PhpMockedMethodReference extends PsiReferenceBase<StringLiteralExpression> {
    /**
     * The receiver of the "method" call, such as a variable or a call chain, not a class name.
     */
    private final PhpExpression myClassReference;

    protected PhpMockedMethodReference(@NotNull StringLiteralExpression element, @NotNull PhpExpression classReference) {
      super(element);
      myClassReference = classReference;
    }

    /** The mock the method is set up on. */
    public @NotNull PhpExpression getClassReference() {
      return myClassReference;
    }

    /** The names of the calls that create a mock from a class name argument. */
    protected abstract @NotNull Set<String> getMockCreators();

    /**
     * The classes the mock was created for: the "Foo::class" argument of the creating call, found along the call chain
     * the method is set up on, or in the assignment of the mock variable in the same function.
     */
    public @NotNull Collection<PhpClass> resolveClassReference() {
      PsiElement receiver = myClassReference;
      // Example: for "$this->createMock(Foo::class)->expects($x)->method('bar')", the walk steps
      // from expects(...) to createMock(...) and stops there.
      while (receiver instanceof MethodReference && !getMockCreators().contains(((MethodReference)receiver).getName())) {
        receiver = ((MethodReference)receiver).getClassReference();
      }
      // Example: "$m = $this->createMock(Foo::class); $m->method('bar')" continues from the value
      // assigned to $m.
      if (receiver instanceof Variable) {
        receiver = getAssignedValue((Variable)receiver);
      }
      // Null from getAssignedValue, or any receiver that is not a creator call, resolves to no
      // classes.
      if (!(receiver instanceof MethodReference)) return Collections.emptyList();
      PsiElement argument = ((MethodReference)receiver).getParameter(0);
      // Only an "X::class" argument with a class reference qualifies, so a string 'Foo' or a
      // variable yields nothing.
      if (!(argument instanceof ClassConstantReference) ||
          !(((ClassConstantReference)argument).getClassReference() instanceof ClassReference classReference)) {
        return Collections.emptyList();
      }
      // Every class the index returns for the FQN is a candidate.
      return PhpIndex.getInstance(myElement.getProject()).getAnyByFQN(classReference.getFQN());
    }

    private @Nullable PsiElement getAssignedValue(@NotNull Variable variable) {
      // A variable outside any function has no assignment searched.
      Function scope = PhpPsiUtil.getParentOfClass(variable, Function.class);
      if (scope == null) return null;
      PsiElement value = null;
      // The search covers nested closures and branches too. The last match in text order before
      // the variable wins, going by offset alone and not by control flow.
      for (AssignmentExpression assignment : PsiTreeUtil.findChildrenOfType(scope, AssignmentExpression.class)) {
        if (assignment.getTextOffset() < variable.getTextOffset() && assignment.getVariable() instanceof Variable target &&
            variable.getName().equals(target.getName())) {
          value = assignment.getValue();
        }
      }
      // Example: "$m = $this->getMockBuilder(Foo::class)->getMock()" walks from getMock() back to
      // getMockBuilder(...).
      while (value instanceof MethodReference && !getMockCreators().contains(((MethodReference)value).getName())) {
        value = ((MethodReference)value).getClassReference();
      }
      return value;
    }

    @Override
    public @Nullable PsiElement resolve() {
      String name = getValue();
      for (PhpClass phpClass : resolveClassReference()) {
        // The first candidate class that has the method wins.
        Method method = phpClass.findMethodByName(name);
        if (method != null) return method;
      }
      return null;
    }

    @Override
    public Object @NotNull [] getVariants() {
      Collection<Method> methods = new ArrayList<>();
      // Methods are collected from all candidate classes, and duplicates across classes are kept.
      for (PhpClass phpClass : resolveClassReference()) methods.addAll(phpClass.getMethods());
      return methods.toArray();
    }
  }

  /**
   * Ties the base reference to the PHPUnit creator names.
   */
  public static class PhpUnitMockedMethodReference extends PhpMockedMethodReference {
    public PhpUnitMockedMethodReference(@NotNull StringLiteralExpression element, @NotNull PhpExpression classReference) {
      super(element, classReference);
    }

    @Override
    protected @NotNull Set<String> getMockCreators() {
      return PHPUNIT_MOCK_CREATORS;
    }
  }
}
