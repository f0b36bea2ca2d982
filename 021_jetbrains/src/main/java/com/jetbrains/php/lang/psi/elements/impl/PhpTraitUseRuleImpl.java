/*
 * Models one rule inside a trait use block: either an alias that gives a trait method a new name
 * or visibility, or a conflict resolution that names a class reference. Its data comes from a stub
 * when one is present, and otherwise from child nodes. Those nodes are a method reference for the
 * original method, an optional name node for the alias, modifier tokens for visibility, and a
 * class reference for the override. getMethods resolves the original directly when the reference
 * is qualified, or else looks the method up by signature in each trait of the enclosing use list.
 * Each method found is wrapped in the nested fake element, which takes the rule's name and
 * visibility.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.impl.RenameableFakePsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpTraitUseRuleStub;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTraitUseRuleImpl extends PhpNamedElementImpl implements PhpTraitUseRule {

  public PhpTraitUseRuleImpl(final ASTNode node) {
    super(node);
  }

  public PhpTraitUseRuleImpl(PhpTypedStub stub) {
    super(stub, PhpStubElementTypes.TRAIT_USE_RULE);
  }

  /**
   * PHP visitors are routed to visitPhpTraitUseRule, and any other visitor treats the rule as a
   * plain element.
   */
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor) visitor).visitPhpTraitUseRule(this);
    } else {
      visitor.visitElement(this);
    }
  }

  /**
   * The alias wins when a name node exists; otherwise the name of the original method reference is
   * used, and a rule with neither yields an empty string.
   */
  @NotNull
  @Override
  public String getName() {
    //noinspection ConstantConditions
    return (getNameNode() != null ? super.getName() :
            (getOriginalReference() != null ? getOriginalReference().getName() : ""));
  }

  @Override
  public PsiElement setName(@NonNls @NotNull String newName) throws IncorrectOperationException {
    // Renaming only touches the alias: without a name node, or when the name is unchanged, the
    // tree stays as it is and this element is returned.
    ASTNode nameNode = getNameNode();
    if (nameNode != null && !newName.equals(getName())) {
      // A fresh name node is obtained by parsing the new name as a constant reference, then
      // swapped in for the old node under the same parent.
      ASTNode newNameNode = PhpPsiElementFactory.createConstantReference(getProject(), newName).getNameNode();
      assert newNameNode != null;
      nameNode.getTreeParent().replaceChild(nameNode, newNameNode);
    }
    return this;
  }

  @NotNull
  public PhpType getType() {
    // A rule has no type of its own.
    return PhpType.EMPTY;
  }

  @Nullable
  public Method getOriginal() {
    MethodReference ref = getOriginalReference();
    if (ref == null) {
      return null;
    }
    // Resolution is left to the method reference, and an unresolved reference gives null.
    return (Method) ref.resolve();
  }

  public String getAlias() {
    // Non-null only for an aliasing rule; unlike getName, it never falls back to the original
    // method name.
    return (getNameNode() != null ? super.getName() : null);
  }

  public boolean isInsteadOf() {
    // Stub-backed rules read the stored conflict-resolution flag; otherwise the rule counts as
    // insteadof exactly when it has a class reference child.
    return (getStub() != null ? ((PhpTraitUseRuleStub)getStub()).isConflictResolution() : getOverride() != null);
  }

  @Override
  public List<Method> getMethods() {
    MethodReference originalReference = getOriginalReference();
    if (originalReference == null) {
      return Collections.emptyList();
    }
    // A qualified reference such as "T::foo" names one trait, so only its resolution is wrapped,
    // and an unresolved one gives an empty list.
    if (originalReference.getClassReference() != null) {
      Method original = getOriginal();
      return original != null ? Collections.<Method>singletonList(new TraitUseRuleRenameableFakePsiElement(this, original))
                              : Collections.<Method>emptyList();
    }

    List<Method> methods = new ArrayList<Method>();
    PhpUseList useList = getParentOfType(PhpUseList.class);
    // An unqualified rule must sit inside a use list, because that list supplies the traits to
    // search.
    assert useList != null;
    PhpUse[] useDeclarations = useList.getDeclarations();
    if (useDeclarations == null) {
      return Collections.emptyList();
    }
    for (PhpUse use : useDeclarations) {
      // For a trait with FQN "\A\T" and method "foo", this builds "#M#C\A\T.foo"; each Method
      // found under a signature is wrapped, so a name present in several traits gives several
      // entries.
      String signature = "#M#C" + use.getFQN() + "." + originalReference.getName();
      Collection<? extends PsiElement> bySignature = PhpIndex.getInstance(getProject()).getBySignature(signature, null);
      for (PsiElement psiElement : bySignature) {
        if (psiElement instanceof Method) {
          Method method = new TraitUseRuleRenameableFakePsiElement(this, (Method) psiElement);
          methods.add(method);
        }
      }
    }
    return methods;
  }

  @Nullable
  public PhpModifier.Access getAccess() {
    // The stub stores the access directly, so the tree is not needed.
    if (getStub() != null) {
      return ((PhpTraitUseRuleStub)getStub()).getAccess();
    }
    // Modifier children are checked in order and the first visibility keyword found is returned;
    // null means the rule sets no visibility.
    ASTNode[] modifiersNodes = getNode().getChildren(PhpTokenTypes.tsMODIFIERS);
    for (ASTNode node : modifiersNodes) {
      if (node.getElementType() == PhpTokenTypes.kwPRIVATE) {
        return PhpModifier.Access.PRIVATE;
      }
      if (node.getElementType() == PhpTokenTypes.kwPROTECTED) {
        return PhpModifier.Access.PROTECTED;
      }
      if (node.getElementType() == PhpTokenTypes.kwPUBLIC) {
        return PhpModifier.Access.PUBLIC;
      }
    }
    return null;
  }
  
  @Override
  public String[] getTraitNames() {
    if (getStub() != null) {
      return ((PhpTraitUseRuleStub)getStub()).getTraitNames();
    }
    List<String> classNames = new ArrayList<String>();
    PhpUseList useList = getParentOfType(PhpUseList.class);
    // Each use in the enclosing list contributes one name; text without a leading backslash is
    // prefixed with getNamespaceName(), so "T" becomes that namespace name followed by "T".
    PhpUse[] classRefs = PsiTreeUtil.getChildrenOfType(useList, PhpUse.class);
    if (classRefs != null) {
      for (PhpUse ref : classRefs) {
        ClassReference classNameRef = ref.getClassReference();
        assert classNameRef != null;
        String className = classNameRef.getText();
        if (!StringUtil.startsWithChar(className, '\\')) {
          className = getNamespaceName() + className;
        }
        classNames.add(className);
      }
    }
    return ArrayUtil.toStringArray(classNames);
  }
   
  @Override
  public MethodReference getOriginalReference() {
    return PsiTreeUtil.<MethodReference>getChildOfType(this, MethodReference.class);
  }

  @Override
  public ClassReference getOverride() {
    return PsiTreeUtil.<ClassReference>getChildOfType(this, ClassReference.class);
  }

  @Override
  public String getFQN() {
    MethodReference nameNode = getOriginalReference();
    String fqn = (nameNode != null ? nameNode.getText() : null);
    // Ensures a leading backslash, so the reference text "foo" becomes "\foo" while "\foo" is kept
    // as is.
    return fqn != null && StringUtil.startsWithChar(fqn, '\\') ? fqn : "\\" + fqn;
  }

  /**
   * Stands in for a trait method as seen through this rule, so the method appears under the alias
   * and a rename acts on the rule. Name, access, modifier and type name come from the rule, and
   * the other overrides here forward to the wrapped original.
   */
  public static class TraitUseRuleRenameableFakePsiElement extends RenameableFakePsiElement implements Method
  {
    @NotNull
    private final PhpTraitUseRule myRule;
    private final Method myOriginal;

    public TraitUseRuleRenameableFakePsiElement(PhpTraitUseRule rule, Method original) {
      // The rule is handed to the superclass constructor and is also kept for the name and access
      // lookups below.
      super(rule);

      myRule = rule;
      myOriginal = original;
    }

    public boolean isStatic() {
      return myOriginal.isStatic();
    }

    public boolean isFinal() {
      return myOriginal.isFinal();
    }

    public boolean isAbstract() {
      return myOriginal.isAbstract();
    }

    public PhpModifier.Access getAccess() {
      // A visibility set by the rule overrides the original method's; with none, the original's
      // access is kept.
      PhpModifier.Access aliasAccess = myRule.getAccess();
      return aliasAccess != null ? aliasAccess : myOriginal.getAccess();
    }

    public Parameter[] getParameters() {
      return myOriginal.getParameters();
    }

    public boolean hasRefParams() {
      return myOriginal.hasRefParams();
    }

    public boolean isClosure() {
      return myOriginal.isClosure();
    }

    public PhpType[] getExceptionClasses() {
      return myOriginal.getExceptionClasses();
    }

    @NotNull
    public PhpType getLocalType() {
      return myOriginal.getLocalType();
    }

    public PhpClass getContainingClass() {
      return myOriginal.getContainingClass();
    }

    @NotNull
    public PhpModifier getModifier() {
      // For example, a protected original under a rule declaring public yields a public modifier
      // that keeps the original's abstractness and state.
      PhpModifier.Access aliasAccess = getAccess();
      PhpModifier modifier = myOriginal.getModifier();
      if (aliasAccess != null) {
        modifier = PhpModifier.instance(aliasAccess, modifier.getAbstractness(), modifier.getState());
      }

      return modifier;
    }

    public ASTNode getNameNode() {
      // The name node and identifier still point into the original method, while getName reports
      // the rule's name.
      return myOriginal.getNameNode();
    }

    public PhpDocComment getDocComment() {
      return myOriginal.getDocComment();
    }

    public PhpDocComment getExtraDoc() {
      return myOriginal.getExtraDoc();
    }

    public <ParentType extends PhpPsiElement> ParentType getParentOfType(Class<ParentType> parentClass) {
      return myOriginal.getParentOfType(parentClass);
    }

    public String getFQN() {
      return myOriginal.getFQN();
    }

    @NotNull
    public String getNamespaceName() {
      return myOriginal.getNamespaceName();
    }

    public boolean isDeprecated() {
      return myOriginal.isDeprecated();
    }

    @NotNull
    public PhpControlFlow getControlFlow() {
      return myOriginal.getControlFlow();
    }

    @NotNull
    public Set<String> getPredefinedVariables() {
      return myOriginal.getPredefinedVariables();
    }

    public PhpPsiElement getFirstPsiChild() {
      return myOriginal.getFirstPsiChild();
    }

    public PhpPsiElement getNextPsiSibling() {
      return myOriginal.getNextPsiSibling();
    }

    public PhpPsiElement getPrevPsiSibling() {
      return myOriginal.getPrevPsiSibling();
    }

    @NotNull
    public PhpType getType() {
      return myOriginal.getType();
    }

    public PsiElement getNameIdentifier() {
      return myOriginal.getNameIdentifier();
    }

    @NotNull
    public String getName() {
      // For an aliasing rule this is the alias; otherwise it is the original reference name, or an
      // empty string.
      return myRule.getName();
    }

    public String getTypeName() {
      return "Trait use rule method";
    }

    @NotNull
    public CharSequence getNameCS() {
      return getName();
    }

    public Icon getIcon() {
      return myOriginal.getIcon();
    }
  }
}
