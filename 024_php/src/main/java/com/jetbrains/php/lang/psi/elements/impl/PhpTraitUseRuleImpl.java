/*
 * Represents one rule inside a trait use block, either an alias that carries its own name node or
 * a conflict-resolution rule that names an override class; both refer to a method through a child
 * method reference. When a stub is present, the conflict-resolution flag, access and trait names
 * are read from it, and otherwise from the syntax tree. getMethods finds the referenced method
 * either by resolving a class-qualified reference directly or by looking the method name up in the
 * index for each trait listed in the enclosing use list. Each found method is wrapped in the
 * nested delegating method, which takes its name, name identifier, text offset and access from the
 * rule.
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
import com.jetbrains.php.codeInsight.PhpScope;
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
import com.jetbrains.php.lang.psi.elements.PhpReference;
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
  public PhpTraitUseRuleImpl(ASTNode node) {
    super(node);
  }

  public PhpTraitUseRuleImpl(PhpTypedStub stub) {
    super(stub, PhpStubElementTypes.TRAIT_USE_RULE);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) ((PhpElementVisitor)visitor).visitPhpTraitUseRule(this);
    else visitor.visitElement(this);
  }

  @NotNull
  @Override
  public String getName() {
    // A name node is present only when the rule gives an alias; otherwise the name of the
    // referenced method is used, and an empty string results when there is neither.
    if (getNameNode() != null) {
      return super.getName();
    }
    MethodReference reference = getOriginalReference();
    if (reference != null) {
      return reference.getName();
    }
    return "";
  }

  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    ASTNode oldNameNode = getNameNode();

    // Renaming only replaces an existing alias node, and only when the name actually changes; a
    // rule without an alias is left untouched and still returned. The replacement node is taken
    // from a constant reference parsed from the new name.
    if (oldNameNode != null && !(name.equals(getName()))) {
      ASTNode newNameNode = PhpPsiElementFactory.createConstantReference(getProject(), name).getNameNode();
      assert newNameNode != null;
      oldNameNode.getTreeParent().replaceChild(oldNameNode, newNameNode);
    }

    return this;
  }

  @Override
  public @NotNull PhpType getType() {
    return PhpType.EMPTY;
  }

  @Nullable
  public Method getOriginal() {
    MethodReference reference = getOriginalReference();
    if (reference == null) return null;
    // The cast assumes the reference resolves to a method or to null.
    return (Method)reference.resolve();
  }

  @Override
  public String getAlias() {
    // Unlike getName, this does not fall back to the referenced method's name, so null means the
    // rule has no alias.
    if (getNameNode() != null) {
      return super.getName();
    }
    return null;
  }

  @Override
  public boolean isInsteadOf() {
    // Reading the stored flag avoids loading the tree; without a stub, a child class reference
    // marks a conflict-resolution rule.
    PhpTypedStub stub = (PhpTypedStub)getStub();
    if (stub != null) {
      return ((PhpTraitUseRuleStub)stub).isConflictResolution();
    }
    return getOverride() != null;
  }

  @Override
  public List<Method> getMethods() {
    MethodReference reference = getOriginalReference();
    if (reference == null) {
      return Collections.emptyList();
    }
    // A qualified reference such as T::m is resolved directly; if it resolves to nothing, the code
    // falls through to the search across all used traits.
    if (reference.getClassReference() != null) {
      Method original = getOriginal();
      if (original != null) {
        return Collections.<Method>singletonList(new TraitUseRuleRenameableFakePsiElement(this, original));
      }
    }
    ArrayList<Method> result = new ArrayList<Method>();
    PhpUseList use = getParentOfType(PhpUseList.class);
    // The rule is expected to sit inside a use list; the assertion enforces that before its
    // declarations are read.
    assert use != null;
    PhpUse[] list = use.getDeclarations();
    if (list == null) {
      return Collections.emptyList();
    }
    for (PhpUse u : list) {
      // look up the method of that name in each used trait by its index signature
      PhpReference target = u.getTargetReference();
      if (target == null) continue;
      // The index key joins "#M", the trait reference's signature, a dot and the method name, so a
      // rule naming m queries each used trait for its own m and wraps every method found.
      String fqn = "#M" + target.getSignature() + "." + reference.getName();
      Collection<? extends PsiElement> e = PhpIndex.getInstance(getProject()).getBySignature(fqn, null, 0);
      for (PsiElement m : e) {
        if (m instanceof Method) {
          Method item = new TraitUseRuleRenameableFakePsiElement(this, (Method)m);
          result.add(item);
        }
      }
    }
    return result;
  }

  @Nullable
  @Override
  public PhpModifier.Access getAccess() {
    PhpTypedStub stub = (PhpTypedStub)getStub();
    if (stub != null) {
      return ((PhpTraitUseRuleStub)stub).getAccess();
    }
    // The first private, protected or public keyword among the modifier children decides the
    // result; null means the rule sets no visibility, so the wrapper falls back to the original
    // method's access.
    ASTNode[] modifiers = getNode().getChildren(PhpTokenTypes.tsMODIFIERS);
    for (ASTNode node : modifiers) {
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
    PhpTypedStub stub = (PhpTypedStub)getStub();
    if (stub != null) {
      return ((PhpTraitUseRuleStub)stub).getTraitNames();
    }
    List<String> result = new ArrayList<String>();
    PhpUseList useList = getParentOfType(PhpUseList.class);
    PhpUse[] list = PsiTreeUtil.getChildrenOfType(useList, PhpUse.class);
    if (list != null) {
      for (PhpUse use : list) {
        PhpReference ref = use.getTargetReference();
        if (ref != null) {
          String name = ref.getText();
          // Names written without a leading backslash are prefixed with this element's namespace
          // name; names starting with a backslash are kept as written.
          if (!StringUtil.startsWithChar(name, '\\')) {
            name = getNamespaceName() + name;
          }
          result.add(name);
        }
      }
    }
    return ArrayUtil.toStringArray(result);
  }

  @Override
  public MethodReference getOriginalReference() {
    return (MethodReference)PsiTreeUtil.getChildOfType(this, MethodReference.class);
  }

  @Override
  public ClassReference getOverride() {
    return (ClassReference)PsiTreeUtil.getChildOfType(this, ClassReference.class);
  }

  @Override
  public String getFQN() {
    MethodReference reference = getOriginalReference();
    final String nameSignature = reference != null ? reference.getText() : null;
    // Text that already starts with a backslash is returned unchanged; otherwise one is prepended,
    // so "T::m" becomes "\T::m".
    return nameSignature != null && StringUtil.startsWithChar(nameSignature, '\\') ? nameSignature : "\\" + nameSignature;
  }

  /**
   * Stands in for a trait method as seen through a rule: nearly every query is delegated to the
   * original method, while the rule supplies the identity and the visibility.
   */
  static public class TraitUseRuleRenameableFakePsiElement extends RenameableFakePsiElement implements Method {
    private final Method myOriginal;
    private final PhpTraitUseRule myRule;

    @Override
    public int getTextOffset() {
      // Uses the rule's offset, so navigating to this method lands on the rule rather than inside
      // the trait.
      return myRule.getTextOffset();
    }

    public TraitUseRuleRenameableFakePsiElement(@NotNull PhpTraitUseRule rule, @NotNull Method original) {
      super(rule);
      myRule = rule;
      myOriginal = original;
    }

    @Override
    public MethodType getMethodType(boolean smart) {
      return myOriginal.getMethodType(smart);
    }

    @Override
    public boolean isStatic() {
      return myOriginal.isStatic();
    }

    @Override
    public boolean isFinal() {
      return myOriginal.isFinal();
    }

    @Override
    public boolean isAbstract() {
      return myOriginal.isAbstract();
    }

    @Override
    public PhpModifier.Access getAccess() {
      PhpModifier.Access access = myRule.getAccess();
      // The rule's access overrides the original's, so "m as protected" reports PROTECTED even
      // when m is declared public.
      return access != null ? access : myOriginal.getAccess();
    }

    @Override
    public Parameter[] getParameters() {
      return myOriginal.getParameters();
    }

    @Override
    public boolean hasRefParams() {
      return myOriginal.hasRefParams();
    }

    @Override
    public boolean isClosure() {
      return myOriginal.isClosure();
    }

    @NotNull
    @Override
    public PhpType getLocalType(boolean autocomplete) {
      return myOriginal.getLocalType(false);
    }

    @Override
    public PhpClass getContainingClass() {
      return myOriginal.getContainingClass();
    }

    @Override
    public Icon getIcon() {
      return myOriginal.getIcon();
    }

    @NotNull
    @Override
    public PhpModifier getModifier() {
      // Rebuilds the modifier with the effective access while keeping the original's abstractness
      // and state; when access is null, the original modifier is returned unchanged.
      PhpModifier.Access access = getAccess();
      PhpModifier result = myOriginal.getModifier();
      if (access != null) {
        result = PhpModifier.instance(access, result.getAbstractness(), result.getState());
      }
      return result;
    }

    @Override
    public ASTNode getNameNode() {
      return myOriginal.getNameNode();
    }

    @Override
    public PhpDocComment getDocComment() {
      return myOriginal.getDocComment();
    }

    @Override
    public PhpDocComment getExtraDoc() {
      return myOriginal.getExtraDoc();
    }

    @Override
    public <ParentType extends PhpPsiElement> ParentType getParentOfType(Class<ParentType> aClass) {
      return myOriginal.getParentOfType(aClass);
    }

    @Override
    public String getFQN() {
      return myOriginal.getFQN();
    }

    @NotNull
    @Override
    public String getNamespaceName() {
      return myOriginal.getNamespaceName();
    }

    @Override
    public boolean isDeprecated() {
      return myOriginal.isDeprecated();
    }

    @Override
    public boolean isInternal() {
      return myOriginal.isInternal();
    }

    @NotNull
    @Override
    public PhpControlFlow getControlFlow() {
      return myOriginal.getControlFlow();
    }

    @NotNull
    @Override
    public PhpScope getScope() {
      return myOriginal.getScope();
    }

    @NotNull
    @Override
    public Set<CharSequence> getPredefinedVariables() {
      return myOriginal.getPredefinedVariables();
    }

    @Override
    public PhpPsiElement getFirstPsiChild() {
      return myOriginal.getFirstPsiChild();
    }

    @Override
    public PhpPsiElement getNextPsiSibling() {
      return myOriginal.getNextPsiSibling();
    }

    @Override
    public PhpPsiElement getPrevPsiSibling() {
      return myOriginal.getPrevPsiSibling();
    }

    @Override
    public @NotNull PhpType getType() {
      return myOriginal.getType();
    }

    @Override
    public PsiElement getNameIdentifier() {
      // The name identifier and the name come from the rule, so an alias is what is shown and what
      // a rename edits.
      return myRule.getNameIdentifier();
    }

    @Override
    public @NotNull String getName() {
      return myRule.getName();
    }

    @Override
    public @NotNull CharSequence getNameCS() {
      // Goes through getName and therefore also reports the rule's name, not the original's.
      return getName();
    }

    public String getTypeName() {
      return "Trait use rule method";
    }
  }
}
