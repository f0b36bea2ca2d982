/*
 * Models one rule inside a trait `use` block: a child MethodReference names the trait method, an
 * optional name node gives it a new name, and an optional ClassReference child marks a conflict
 * resolution. Instances are built either from the AST or from a PhpTraitUseRuleStub. The stub path
 * answers isInsteadOf, getAccess and getTraitNames without walking the tree. getMethods resolves
 * the referenced method, either directly or by index lookup across every trait in the enclosing
 * use list. It wraps each hit in TraitUseRuleRenameableFakePsiElement, which exposes the rule's
 * name and access over the trait method's other data.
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
import com.intellij.util.Processor;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpScope;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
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
  /**
   * Two construction paths: from a parsed AST node, or from a stub whose element type is
   * TRAIT_USE_RULE; only the latter lets the stub-first getters skip the tree.
   */
  public PhpTraitUseRuleImpl(ASTNode astNode) {
    super(astNode);
  }

  public PhpTraitUseRuleImpl(final PhpTypedStub stub) {
    super(stub, PhpStubElementTypes.TRAIT_USE_RULE);
  }

  /**
   * PHP-aware visitors get the dedicated visitPhpTraitUseRule callback; any other visitor falls
   * back to the generic visitElement.
   */
  public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
    if (psiElementVisitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)psiElementVisitor).visitPhpTraitUseRule(this);
    } else {
      psiElementVisitor.visitElement(this);
    }
  }

  @NotNull
  @Override
  public String getName() {
    // Name priority: the rule's own name node (the new name) first, then the name of the
    // referenced method, then an empty string when the rule has neither.
    if (getNameNode() != null) {
      String result = super.getName();
      assert result != null;
      return result;
    } else {
      MethodReference methodReference = getOriginalReference();
      if (methodReference != null) {
        String result = methodReference.getName();
        assert result != null;
        return result;
      }
    }
    return "";
  }

  @Override
  public PsiElement setName(@NonNls @NotNull String newName) throws IncorrectOperationException {
    // Only a rule with its own name node is renamed, and only when the new name differs; otherwise
    // the tree is left untouched and this is still returned.
    ASTNode nameNode = getNameNode();
    // change name only method in "as" rule
    if (nameNode != null && !newName.equals(getName())) {
      // A throwaway constant reference is built only to get a name node carrying the new text,
      // which is then swapped in for the old name node.
      final PhpReference constantReference = PhpPsiElementFactory.createConstantReference(getProject(), newName);
      ASTNode newNameNode = constantReference.getNameNode();
      assert newNameNode != null;
      nameNode.getTreeParent().replaceChild(nameNode, newNameNode);
    }
    return this;
  }

  @NotNull
  @Override
  public PhpType getType() {
    // The rule itself carries no type; only the wrapped methods from getMethods have one.
    return PhpType.EMPTY;
  }

  @Nullable
  public Method getOriginal() {
    // Yields null when there is no method reference; otherwise whatever the reference resolves to,
    // cast to Method.
    MethodReference ref = getOriginalReference();
    if (ref == null) return null;
    return (Method)ref.resolve();
  }

  public String getAlias() {
    // Unlike getName there is no fallback here: a rule without a name node reports a null alias.
    final String name;
    if (getNameNode() != null) {
      name = super.getName();
    }
    else {
      name = null;
    }
    return name;
  }

  public boolean isInsteadOf() {
    // The stub's conflict-resolution flag wins when present; from the AST, a rule counts as
    // insteadof exactly when it has a ClassReference child.
    final PhpTypedStub stub = (PhpTypedStub)getStub();
    if (stub != null) {
      return (((PhpTraitUseRuleStub)stub).isConflictResolution());
    }
    return getOverride() != null;
  }

  @Override
  public List<Method> getMethods() {
    // With no method reference at all there is nothing to look up, so the list is empty.
    final MethodReference ref = getOriginalReference();
    if (ref == null) return Collections.emptyList();
    final PhpExpression cls = ref.getClassReference();
    // A qualified reference that resolves gives exactly one wrapped method; if the qualifier is
    // present but resolution fails, control falls through to the search across every trait below.
    if (cls != null) {
      Method o = getOriginal();
      if (o != null) {
        return Collections.<Method>singletonList(new TraitUseRuleRenameableFakePsiElement(this, o));
      }
    }
    List<Method> result = new ArrayList<Method>();
    // The rule is expected to sit inside a PhpUseList; the assert makes that a precondition of
    // this search.
    PhpUseList list = (PhpUseList)PhpPsiUtil.getParentByCondition(this, PhpUseList.INSTANCEOF);
    assert list != null;
    PhpUse[] declarations = list.getDeclarations();
    if (declarations == null) return Collections.emptyList();
    for (PhpUse use : declarations) {
      PhpReference target = use.getTargetReference();
      if (target == null) continue;
      // For a trait whose signature is S and a method reference named foo, the index is queried
      // with "#M" + S + ".foo".
      String signature = "#M" + target.getSignature() + "." + ref.getName();
      Collection<? extends PsiElement> elements = PhpIndex.getInstance(getProject()).getBySignature(signature, null, 0);
      // Only Method hits are kept, each wrapped so it shows the rule's name and access; hits from
      // several traits all end up in the list.
      for (PsiElement element : elements)
        if (element instanceof Method) {
          final Method m = new TraitUseRuleRenameableFakePsiElement(this, (Method)element);
          result.add(m);
        }
    }
    return result;
  }

  @Override
  @Nullable
  public PhpModifier.Access getAccess() {
    final PhpTypedStub stub = (PhpTypedStub)getStub();
    if (stub != null) {
      return ((PhpTraitUseRuleStub)stub).getAccess();
    }
    // The stub value is preferred so the access can be read without parsing the file; a rule with
    // no visibility keyword gives null, so the method keeps its own access.
    return getNode().findChildByType(PhpTokenTypes.tsVISIBILITY_MODIFIERS) != null ? MethodImpl.getAccess(getNode()) : null;
  }

  @Override
  public String[] getTraitNames() {
    // Stub-backed rules return the stored names directly; the AST path below rebuilds them from
    // the enclosing use list.
    final PhpTypedStub stub = (PhpTypedStub)getStub();
    if (stub != null) {
      return ((PhpTraitUseRuleStub)stub).getTraitNames();
    }

    List<String> names = new ArrayList<String>();
    final PhpUseList list = (PhpUseList)PhpPsiUtil.getParentByCondition(this, PhpUseList.INSTANCEOF);
    PhpUse[] uses = PsiTreeUtil.getChildrenOfType(list, PhpUse.class);
    if (uses != null) {
      for (PhpUse use : uses) {
        PhpReference reference = use.getTargetReference();
        if (reference != null) {
          String signature = reference.getText();
          // Relative names get the rule's namespace name prefixed; for example, with namespace
          // name "\A\", the text "Foo" becomes "\A\Foo", while "\B\Foo" is kept as written.
          if (!StringUtil.startsWithChar(signature, '\\')) {
            signature = getNamespaceName() + signature;
          }
          names.add(signature);
        }
      }
    }
    // When no use children are found, the result is an empty array.
    return ArrayUtil.toStringArray(names);
  }

  @Override
  @Nullable
  public MethodReference getOriginalReference() {
    // Only a direct child is considered, not deeper descendants; the first MethodReference wins.
    return PsiTreeUtil.getChildOfType(this, MethodReference.class);
  }

  @Override
  @Nullable
  public ClassReference getOverride() {
    // The presence of this child is what the AST path of isInsteadOf tests.
    return PsiTreeUtil.getChildOfType(this, ClassReference.class);
  }

  @NotNull
  @Override
  public String getFQN() {
    // Built from the method reference's source text, with a leading backslash added when missing;
    // for example, "A::foo" gives "\A::foo", and no reference gives "\".
    final MethodReference original = getOriginalReference();
    final String fqn = original != null ? original.getText() : "";
    return StringUtil.startsWithChar(fqn, '\\') ? fqn : '\\' + fqn;
  }


  /**
   * Method view of a resolved trait method as seen through the rule. The name, name identifier,
   * text offset and visibility come from the rule; most other queries delegate to the wrapped
   * original.
   */
  public static class TraitUseRuleRenameableFakePsiElement extends RenameableFakePsiElement implements Method {
    @Override
    public int getTextOffset() {
      // Offsets point at the rule, so navigation lands on the rule rather than inside the trait.
      return myRule.getTextOffset();
    }

    private final PhpTraitUseRule myRule;
    final private Method myOriginal;

    public TraitUseRuleRenameableFakePsiElement(@NotNull PhpTraitUseRule rule, @NotNull Method original) {
      super(rule);
      myRule = rule;
      myOriginal = original;
    }

    @Override
    public MethodType getMethodType(boolean includeParent) {
      return myOriginal.getMethodType(includeParent);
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
      // The rule's visibility keyword overrides the original's; without one, the original access
      // is kept.
      final PhpModifier.Access access = myRule.getAccess();
      return access != null ? access : myOriginal.getAccess();
    }

    @Override
    @NotNull
    public Parameter[] getParameters() {
      final Parameter[] parameters = myOriginal.getParameters();
      assert parameters != null;
      return parameters;
    }

    @Override
    public boolean hasRefParams() {
      return myOriginal.hasRefParams();
    }

    @Override
    public boolean isClosure() {
      return myOriginal.isClosure();
    }

    @Override
    @NotNull
    public PhpType getLocalType(boolean advanced) {
      // The advanced flag is not passed on; the original is always asked with false.
      final PhpType localType = myOriginal.getLocalType(false);
      assert localType != null;
      return localType;
    }

    @Override
    public Collection<String> getDocExceptions() {
      return myOriginal.getDocExceptions();
    }

    @Override
    public boolean isReturningByReference() {
      return myOriginal.isReturningByReference();
    }

    @Override
    @Nullable
    public PhpReturnType getReturnType() {
      // No return type is exposed through the rule, even when the original declares one.
      return null;
    }

    @Nullable
    @Override
    public PhpClass getContainingClass() {
      return myOriginal.getContainingClass();
    }

    @NotNull
    @Override
    public PhpModifier getModifier() {
      // The modifier is rebuilt with the effective access while keeping the original's
      // abstractness and static state; when access is null, the original modifier is returned
      // unchanged.
      final PhpModifier.Access access = getAccess();
      PhpModifier originalModifier = myOriginal.getModifier();
      if (access != null) {
        originalModifier = PhpModifier.instance(access, originalModifier.getAbstractness(), originalModifier.getState());
      }
      assert originalModifier != null;
      return originalModifier;
    }

    @Nullable
    @Override
    public ASTNode getNameNode() {
      // The name node comes from the original method, while getName and getNameIdentifier come
      // from the rule, so they can differ when the rule gives a new name.
      return myOriginal.getNameNode();
    }

    @Nullable
    @Override
    public PhpDocComment getDocComment() {
      return myOriginal.getDocComment();
    }

    @Override
    public void processDocs(Processor<PhpDocComment> processor) {
      myOriginal.processDocs(processor);
    }

    @Override
    public String getTypeName() {
      // A fixed label, used in place of the original's type name.
      return "Trait use rule method";
    }


    @NotNull
    @Override
    public String getFQN() {
      // The FQN and namespace are the original method's, not derived from the rule's new name.
      final String fqn = myOriginal.getFQN();
      assert fqn != null;
      return fqn;
    }

    @NotNull
    @Override
    public String getNamespaceName() {
      final String name = myOriginal.getNamespaceName();
      assert name != null;
      return name;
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
      // Control flow, scope and predefined variables all describe the original body, since the
      // rule has no body of its own.
      final PhpControlFlow controlFlow = myOriginal.getControlFlow();
      assert controlFlow != null;
      return controlFlow;
    }

    @NotNull
    @Override
    public PhpScope getScope() {
      final PhpScope scope = myOriginal.getScope();
      assert scope != null;
      return scope;
    }

    @NotNull
    @Override
    public Set<CharSequence> getPredefinedVariables() {
      final Set<CharSequence> vars = myOriginal.getPredefinedVariables();
      assert vars != null;
      return vars;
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

    @NotNull
    @Override
    public PhpType getType() {
      PhpType type = myOriginal.getType();
      assert type != null;
      return type;
    }

    @Nullable
    @Override
    public PsiElement getNameIdentifier() {
      // Taken from the rule, so a rename started from this wrapper acts on the rule's name node.
      return myRule.getNameIdentifier();
    }

    @NotNull
    @Override
    public String getName() {
      // For a rule "foo as bar" this yields "bar"; without a new name, it is the referenced
      // method's name "foo".
      final String name = myRule.getName();
      assert name != null;
      return name;
    }

    @NotNull
    @Override
    public CharSequence getNameCS() {
      // Same value as getName, returned as a CharSequence.
      final String name = getName();
      assert name != null;
      return name;
    }

    @Override
    public Icon getIcon() {
      return myOriginal.getIcon();
    }
  }
}
