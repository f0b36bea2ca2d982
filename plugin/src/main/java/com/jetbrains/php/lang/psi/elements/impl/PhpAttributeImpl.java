/*
 * Models one PHP attribute as a tree element. getFQN reads the class name from the green stub when
 * one is present, and otherwise from the class-reference child. The parameter, argument and index
 * accessors all go through the ParameterList child, so an attribute written without parentheses
 * yields no arguments. getArguments pairs each argument's position with an expected-argument
 * lookup in the index.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesOwner;
import com.jetbrains.php.lang.psi.stubs.PhpAttributeStub;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgumentsIndex;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * One attribute (#[Name(args)]): a class reference and its argument list; a stub keeps the class name.
 */
public class PhpAttributeImpl extends PhpPsiElementImpl<PhpAttributeStub> implements PhpAttribute {
  public PhpAttributeImpl(ASTNode node) {
    super(node);
  }

  public PhpAttributeImpl(PhpAttributeStub stub) {
    super(stub, PhpStubElementTypes.ATTRIBUTE);
  }

  @Override
  public @Nullable String getFQN() {
    PhpAttributeStub stub = getGreenStub();
    // Reading from the stub lets the name be answered without parsing the file into a tree.
    if (stub != null) return stub.getFQN();
    ClassReference reference = getClassReference();
    return reference != null ? reference.getFQN() : null;
  }

  @Override
  public @Nullable ClassReference getClassReference() {
    return PsiTreeUtil.getChildOfType(this, ClassReference.class);
  }

  @Override
  public @Nullable ParameterList getParameterList() {
    return PsiTreeUtil.getChildOfType(this, ParameterList.class);
  }

  /**
   * The element the attribute list stands on.
   */
  @Override
  public @Nullable PhpAttributesOwner getOwner() {
    // This is the nearest enclosing attributes owner; it is null when no ancestor is one.
    return PsiTreeUtil.getParentOfType(this, PhpAttributesOwner.class);
  }

  @Override
  public PsiElement @NotNull [] getParameters() {
    ParameterList list = getParameterList();
    // An attribute such as #[A] has no argument list, so it yields an empty array rather than
    // null.
    return list != null ? list.getParameters() : PsiElement.EMPTY_ARRAY;
  }

  @Override
  public @Nullable PsiElement getParameter(int index) {
    PsiElement[] parameters = getParameters();
    // Indices outside the range give null, for example index 2 or -1 when there are two arguments.
    return index >= 0 && index < parameters.length ? parameters[index] : null;
  }

  /**
   * Each argument as written, with its name where it is a named argument.
   */
  @Override
  public @NotNull List<PhpAttributeArgument> getArguments() {
    List<PhpAttributeArgument> result = new ArrayList<>();
    PsiElement[] parameters = getParameters();
    for (int i = 0; i < parameters.length; i++) {
      PsiElement parameter = parameters[i];
      // The name identifier is present only for named arguments such as name: 1; positional
      // arguments give a null name.
      PsiElement name = ParameterListImpl.getNameIdentifier(parameter);
      String argumentName = name != null ? name.getText() : null;
      String value = parameter.getText();
      // The expected-argument index is queried by the argument's position i. Only the first match
      // is kept, and it is null when the index has none.
      PhpExpectedFunctionArgument argument =
        ContainerUtil.getFirstItem(PhpExpectedFunctionArgumentsIndex.getExpectedFunctionArguments(parameter, i, 0, null));
      // The name, text and expected argument are computed once here and captured. Each returned
      // view keeps these values even if the tree changes afterwards.
      result.add(new PhpAttributeArgument() {
        @Override
        public @Nullable String getName() {
          return argumentName;
        }

        @Override
        public @NotNull String getValue() {
          return value;
        }

        @Override
        public @Nullable PhpExpectedFunctionArgument getArgument() {
          return argument;
        }
      });
    }
    return result;
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpAttribute(this);
  }
}
