/*
 * Implements the PSI element for a PHP property hook, a get or set accessor attached to a
 * property, and presents it to the rest of the plugin as a method-like element. Most queries first
 * read the green stub and only fall back to scanning the AST's child nodes and tokens when no stub
 * is present. Name, FQN, namespace, access, containing class and declared type all come from the
 * enclosing Field, which is found by walking up the parents. Control flow comes from a scope that
 * is built lazily, cached in myScope and cleared whenever the subtree changes.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiElement;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.codeInsight.PhpScope;
import com.jetbrains.php.codeInsight.PhpScopeImpl;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpPropertyHookStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpPropertyHookImpl extends PhpNamedElementImpl<PhpPropertyHookStub>
  implements PhpPropertyHook, StubBasedPsiElement<PhpPropertyHookStub> {

  /**
   * Built on first use by getScope and then reused; subtreeChanged clears its contents rather than
   * discarding the object.
   */
  private PhpScope myScope;

  @Override
  public @Nullable PhpPropertyHookType getHookType() {
    // The stub answer is used when one is present; otherwise the AST is scanned for the get
    // keyword first and then the set keyword, and null from here makes getName and getFQN return
    // an empty string.
    PhpPropertyHookStub stub = getGreenStub();
    if (stub != null) return stub.getHookType();

    return getNode().findChildByType(PhpTokenTypes.kwGET) != null
           ? PhpPropertyHookType.GET
           : getNode().findChildByType(PhpTokenTypes.kwSET) != null
             ? PhpPropertyHookType.SET
             : null;
  }

  @Override
  public @NotNull PhpType getDocType() {
    return PhpType.EMPTY;
  }

  @Override
  public boolean isShort() {
    PhpPropertyHookStub stub = getGreenStub();
    if (stub != null) return stub.isShort();

    // In the AST, a hook counts as short when one of its direct children is the opHASH_ARRAY
    // token.
    return getNode().findChildByType(PhpTokenTypes.opHASH_ARRAY) != null;
  }

  @Override
  public @Nullable Field getContainingField() {
    // Walks up the parents to the nearest Field, with PhpClass passed as the bound on the search,
    // so a hook with no Field above it yields null.
    return PhpPsiUtil.getParentByCondition(this, Field.INSTANCEOF, PhpClass.INSTANCEOF);
  }

  @Override
  public @Nullable ParameterList getParameterList() {
    return (ParameterList) PhpPsiUtil.getChildByCondition(this, ParameterList.INSTANCEOF);
  }

  public PhpPropertyHookImpl(final ASTNode node) {
    super(node);
  }

  public PhpPropertyHookImpl(final PhpPropertyHookStub stub, @NotNull final IStubElementType nodeType) {
    super(stub, nodeType);
  }

  @Override
  public @NotNull PhpType getType() {
    final PhpPropertyHookStub stub = getGreenStub();
    // Without a stub, a short hook takes the type of the expression after its arrow, and any other
    // hook infers the type from its control flow, with a predicate that rejects every candidate it
    // is given.
    if (stub != null) return stub.getType();

    final PsiElement armOrExpr = getShortArrowPropertyHookArgument(this);
    if (armOrExpr != null) {
      return new PhpType().add(FunctionImpl.getType(armOrExpr));
    }

    return FunctionImpl.getInferredControlFlowType(getControlFlow(), (p) -> false);
  }

  @Override
  public @NotNull PhpControlFlow getControlFlow() {
    return getScope().getControlFlow();
  }

  @Override
  public @NotNull Set<CharSequence> getPredefinedVariables() {
    // A set hook body may use $value without declaring it, so it is reported as predefined there.
    return getHookType() == PhpPropertyHookType.SET ? Collections.singleton("value") : Collections.emptySet();
  }

  @Override
  public @NotNull PhpScope getScope() {
    // Lazy creation with no locking, so concurrent first calls may each build their own scope.
    if (myScope == null) {
      myScope = new PhpScopeImpl(this);
    }
    return myScope;
  }

  @Override
  public void subtreeChanged() {
    super.subtreeChanged();
    // Only a scope that already exists needs clearing; one that was never built is created fresh
    // on demand.
    if (myScope != null) {
      myScope.clear();
    }
  }

  @Override
  public Method.MethodType getMethodType(boolean allowAmbiguity) {
    // The hook reports PROPERTY_HOOK whatever value allowAmbiguity has.
    return Method.MethodType.PROPERTY_HOOK;
  }

  @Override
  public boolean isStatic() {
    return false;
  }

  @Override
  public boolean isFinal() {
    PhpPropertyHookStub stub = getGreenStub();
    if (stub != null) return stub.isFinal();

    Field containingProperty = getContainingField();
    // A hook with no containing field is never final; otherwise it is final when either the field
    // or the hook's own modifier is final.
    if (containingProperty == null) return false;

    return containingProperty.isFinal() || this.getModifier().isFinal();
  }

  @Override
  public boolean isAbstract() {
    PhpPropertyHookStub stub = getGreenStub();
    if (stub != null) return stub.isAbstract();

    // Abstract means neither short nor carrying a GroupStatement body, which is a hook written
    // with no body at all.
    return !isShort() && PhpPsiUtil.getChildByCondition(this, GroupStatement.INSTANCEOF) == null;
  }

  @Override
  public PhpModifier.Access getAccess() {
    // Comes from getModifier, so it matches the field's access, or PUBLIC when there is no field.
    return getModifier().getAccess();
  }

  @Override
  public @NotNull PhpType getDeclaredType() {
    final PhpPropertyHookStub stub = getGreenStub();
    if (stub != null) return stub.getDeclaredType();

    // Set hooks are declared void; get hooks take the field's declared type, and EMPTY when no
    // field encloses them.
    if (getHookType() == PhpPropertyHook.PhpPropertyHookType.SET) return PhpType.VOID;

    final Field field = getContainingField();
    return field == null ? PhpType.EMPTY : field.getDeclaredType();
  }

  @Override
  public @NotNull PhpType getInferredType() {
    // Same stub or AST path as getType.
    return getType();
  }

  @Override
  public @Nullable PsiElement getNameIdentifier() {
    final ASTNode nameNode = getNameNode();

    return nameNode == null ? null : nameNode.getPsi();
  }

  @Override
  public @Nullable PhpClass getContainingClass() {
    final Field field = getContainingField();
    return field == null ? null : field.getContainingClass();
  }

  @Override
  public @NotNull PhpModifier getModifier() {
    // Access is copied from the field, abstractness is worked out from the hook itself, and the
    // state is always DYNAMIC.
    final PhpModifierList modifierList =
      (PhpModifierList)PhpPsiUtil.getChildByCondition(this, PhpModifierList.INSTANCEOF);
    final Field field = getContainingField();
    if (field == null) {
      // Without a field, the hook's own modifier list is ignored.
      return PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC;
    }

    return PhpModifier.instance(field.getModifier().getAccess(),
                                getAbstractness(modifierList),
                                PhpModifier.State.DYNAMIC);
  }

  /**
   * Abstract takes precedence over final, and without a modifier list only ABSTRACT or IMPLEMENTED
   * can result.
   */
  private PhpModifier.Abstractness getAbstractness(final @Nullable PhpModifierList modifierList) {
    if (modifierList == null) {
      return isAbstract() ? PhpModifier.Abstractness.ABSTRACT : PhpModifier.Abstractness.IMPLEMENTED;
    }
    return isAbstract()
           ? PhpModifier.Abstractness.ABSTRACT
           : modifierList.hasFinal()
             ? PhpModifier.Abstractness.FINAL
             : PhpModifier.Abstractness.IMPLEMENTED;
  }

  @Override
  public Parameter @NotNull [] getParameters() {
    final ParameterList parameterList = getParameterList();
    if (parameterList == null) {
      return Parameter.EMPTY_ARRAY;
    }
    // Only Parameter instances from the list are kept, so the resulting array can be shorter than
    // the list's raw entries.
    return ContainerUtil.filterIsInstance(parameterList.getParameters(), Parameter.class).toArray(Parameter.EMPTY_ARRAY);
  }

  @Override
  public @Nullable Parameter getParameter(final int index) {
    final ParameterList parameterList = getParameterList();
    // An index past the end gives null, as does a missing parameter list; for example, index 1 on
    // a one-parameter hook returns null.
    if (parameterList == null) {
      return null;
    }
    final Parameter[] parameters = getParameters();
    return parameters.length <= index ? null : parameters[index];
  }

  private static @Nullable PsiElement getShortArrowPropertyHookArgument(@NotNull PhpPropertyHook propertyHook) {
    return FunctionImpl.getShortArrowFunctionArgument(propertyHook);
  }

  @Override
  public @NlsSafe @NotNull String getName() {
    final Field field = getContainingField();
    final PhpPropertyHookType hookType = getHookType();
    // The name joins the field name, "::" and the hook keyword, so a field named x with a set hook
    // gives x:: followed by the SET keyWord; with no field it is the keyword alone.
    if (hookType == null) {
      return "";
    }
    else if (field == null) {
      return hookType.keyWord;
    }
    else {
      return field.getName() + "::" + hookType.keyWord;
    }
  }

  @Override
  public PsiElement setName(@NotNull String name) throws IncorrectOperationException {
    // PhpPropertyHook doesn't support renaming, return null
    return null;
  }

  @Override
  public @NotNull CharSequence getNameCS() {
    // A new String is built on every call, since the name is derived and not stored.
    return getName();
  }

  @Override
  public @Nullable PhpDocComment getDocComment() {
    // The doc comment is looked up among the previous siblings rather than the children.
    return (PhpDocComment) PhpPsiUtil.getPrevSiblingByCondition(this, PhpDocComment.INSTANCEOF);
  }

  @Override
  public void processDocs(final Processor<PhpDocComment> processor) {
    // The processor is called exactly once, and receives null when there is no doc comment.
    processor.process(getDocComment());
  }

  @Override
  public Icon getIcon() {
    return PhpIcons.METHOD;
  }

  @Override
  public @NotNull String getFQN() {
    // Follows the same three cases as getName but prefixes the field's FQN instead of its plain
    // name.
    final Field field = getContainingField();
    final PhpPropertyHookType hookType = getHookType();
    if (hookType == null) {
      return "";
    }
    else if (field == null) {
      return hookType.keyWord;
    }
    else {
      return field.getFQN() + "::" + hookType.keyWord;
    }
  }

  @Override
  public @NotNull String getNamespaceName() {
    final Field field = getContainingField();
    // Hooks take the field's namespace, and an empty string when there is no field.
    if (field == null) {
      return "";
    }
    return field.getNamespaceName();
  }

  @Override
  public boolean isDeprecated() {
    return false;
  }

  @Override
  public boolean isInternal() {
    return false;
  }

  @Override
  public @Nullable ASTNode getNameNode() {
    // The first child token in the property-hook keyword set serves as the name node;
    // getReturnByReferenceTokenFromAST locates the same token.
    return Arrays.stream(getNode().getChildren(PhpTokenTypes.tsPROPERTY_HOOKS_KEYWORDS)).findFirst().orElse(null);
  }

  @Override
  public @Nullable PhpReturnType getReturnType() {
    return null;
  }

  @Override
  public Collection<String> getDocExceptions() {
    return List.of();
  }

  @Override
  public @NotNull Collection<@NotNull PhpAttribute> getAttributes() {
    // Attributes count only when the hook's very first PSI child is an attribute list.
    PhpAttributesList attributeLists = ObjectUtils.tryCast(getFirstPsiChild(), PhpAttributesList.class);
    return attributeLists == null ? List.of() : attributeLists.getAttributes();
  }

  @Override
  public @Nullable PhpReturnType getTypeDeclaration() {
    return null;
  }

  @Override
  public boolean hasRefParams() {
    return false;
  }

  @Override
  public boolean isClosure() {
    return false;
  }

  @Override
  public @NotNull PhpType getLocalType(boolean interactive) {
    // The interactive flag plays no part; this always gives the same result as getType.
    return getType();
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    // Visitors treat hooks as methods, so method inspections run over them.
    visitor.visitPhpMethod(this);
  }

  @Override
  public boolean isReturningByReference() {
    PhpPropertyHookStub stub = getGreenStub();
    if (stub != null) return stub.isReturningByReference();

    return getReturnByReferenceTokenFromAST() != null;
  }

  @Override
  public @Nullable PsiElement getReturnByReferenceTokenFromAST() {
    ASTNode hookKw = getNode().findChildByType(PhpTokenTypes.tsPROPERTY_HOOKS_KEYWORDS);
    // By-reference means an opBIT_AND token appears among the siblings before the hook keyword, as
    // in &get.
    return hookKw != null? PhpPsiUtil.findPrevSiblingOfAnyType(hookKw.getPsi(), PhpTokenTypes.opBIT_AND) : null;
  }
}
