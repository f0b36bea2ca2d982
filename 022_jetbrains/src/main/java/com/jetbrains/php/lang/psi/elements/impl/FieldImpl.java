/*
 * Represents a class property or class constant, built either from the syntax tree or from a stub.
 * The name is stored with a property's leading $ but reported without it. Whether the element is a
 * constant decides how it is renamed, that it is static and how its FQN is spelled. Modifiers and
 * doc comment are read from the enclosing declaration, and the static helpers collect the
 * properties or constants of the class around a given element.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.NamedStub;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpClassMemberIconProvider;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.stubs.PhpFieldStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import gnu.trove.THashSet;

import java.util.Collections;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class FieldImpl extends PhpNamedElementImpl implements Field, StubBasedPsiElement<NamedStub> {

  /**
   * A property's name token is a VARIABLE such as $count, a constant's an IDENTIFIER such as MAX.
   */
  private final static TokenSet NN = TokenSet.create(PhpTokenTypes.VARIABLE, PhpTokenTypes.IDENTIFIER);

  public FieldImpl(ASTNode node) {
    super(node);
  }

  public FieldImpl(PhpFieldStub field) {
    super(field, PhpStubElementTypes.CLASS_FIELD);
  }

  @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) ((PhpElementVisitor) visitor).visitPhpField(this);
        else visitor.visitElement(this);
    }

    public Icon getIcon(){
    return PhpClassMemberIconProvider.getFieldIcon(this);
  }

  @Override
  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getFieldPresentation(this);
  }

  @NotNull
  public String getName() {
    final String s = super.getName();
    // Drops one leading $, so $count becomes count and MAX stays MAX.
    final int index = s.charAt(0) == '$' ? 1 : 0;
    return s.substring(index);
  }

  @NotNull
  @Override
  public CharSequence getNameCS() {
    CharSequence name = super.getNameCS();
    // Same stripping as getName, with an empty name returned as an empty string.
    return name.length() > 0 ? (name.charAt(0) == '$' ? name.subSequence(1, name.length()) : name) : "";
  }

  public ASTNode getNameNode() {
    return getNode().findChildByType(NN);
  }

  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    final ASTNode node = getNameNode();
    if (node != null) {
      // The comparison uses the stripped name, and the replacement token comes from a factory-made
      // constant reference or variable to match the field's kind; a null token leaves the tree
      // untouched.
      if (!name.equals(getName())){
        ASTNode nameNode = null;
        if (isConstant()){
          nameNode = PhpPsiElementFactory.createConstantReference(getProject(), name).getNameNode();
        } else {
          nameNode = PhpPsiElementFactory.createVariable(getProject(), name, true).getNameNode();
        }
        if (nameNode != null)
          node.getTreeParent().replaceChild(node, nameNode);
      }
    }
    return this;
  }

  @NotNull
  public PhpModifier getModifier() {
    // Without a modifier list a field is public and non-static; when several access keywords
    // appear, the last one wins.
    PhpModifier.State state = PhpModifier.State.DYNAMIC;
    PhpModifier.Access access = PhpModifier.Access.PUBLIC;
    // The modifier list is expected as the first PSI child of the field's parent declaration.
    PhpPsiElement psiElement = ((PhpPsiElement) getParent()).getFirstPsiChild();
    if (psiElement != null)
      if (psiElement.getNode().getElementType() == PhpElementTypes.MODIFIER_LIST) {
        final ASTNode[] nodes = psiElement.getNode().getChildren(PhpTokenTypes.tsMODIFIERS);
        for (ASTNode node : nodes) {
          if (node.getElementType() == PhpTokenTypes.kwPRIVATE)
            access = PhpModifier.Access.PRIVATE;
          else if (node.getElementType() == PhpTokenTypes.kwPROTECTED)
            access = PhpModifier.Access.PROTECTED;
          else if (node.getElementType() == PhpTokenTypes.kwPUBLIC)
            access = PhpModifier.Access.PUBLIC;
          else if (node.getElementType() == PhpTokenTypes.kwSTATIC)
            state = PhpModifier.State.STATIC;
        }
      }

    // Class constants are reported as static whatever keywords are present.
    if (isConstant()){
      state = PhpModifier.State.STATIC;
    }
    return PhpModifier.instance(access, PhpModifier.Abstractness.IMPLEMENTED, state);
  }

  @Override
  public boolean isConstant() {
    // The stub answers without loading the tree; otherwise the parent's element type decides, and
    // any exception there counts as not a constant.
    final PhpFieldStub stub = (PhpFieldStub) getStub();
    if (stub != null){
      return  stub.isConstant();
    }
    try {
      return getParent().getNode().getElementType() == PhpElementTypes.CLASS_CONSTANTS;
    } catch (Exception e){
      return false;
    }
  }

  public PsiElement getDefaultValue() {
    return getLastChild();
  }

  public PhpDocComment getDocComment() {
    // The doc comment is the sibling just before the parent declaration, so fields sharing one
    // parent share one doc comment.
    PsiElement variable = getParent();
    if (variable instanceof PhpPsiElement) {
      PsiElement element = ((PhpPsiElement) variable).getPrevPsiSibling();
      if (element instanceof PhpDocComment) return (PhpDocComment) element;
    }
    return null;
  }

  @Override
  public PhpClass getContainingClass() {
      // Walks up the ancestors to the nearest class; the result is null when the field is not
      // inside one.
      PsiElement parent = this;
      while (parent != null) {
        parent = parent.getParent();
        if (parent instanceof PhpClass)
          break;
      }
      if (parent != null)
        return (PhpClass) parent;
    return null;
  }

  public boolean isWriteAccess() {
    // A declaration always counts as a write.
    return true;
  }

  @Override
  public String getFQN() {
    PhpClass phpClass = getContainingClass();
    // If the class FQN is \A\Foo, a property bar gives \A\Foo.$bar and a constant MAX gives
    // \A\Foo.MAX; without a class the FQN is null.
    return phpClass != null ? phpClass.getFQN() + "." + (isConstant() ? "" : "$") + getName() : null;
  }

  public static Set<? extends PhpNamedElement> collectFieldDeclarations(@NotNull PhpPsiElement element) {
    return getCollectDeclarations(element, false);
  }

  /**
   * Returns an empty set when the element has no enclosing class; otherwise visits the class's
   * children and keeps fields whose constant flag equals constants.
   */
  private static Set<? extends PhpNamedElement> getCollectDeclarations(PhpPsiElement element, final boolean constants) {
    PhpClass area = PhpClassImpl.getContainingClass(element);
    if (area == null) {
      return Collections.emptySet();
    }
    final Set<Field> fieldSet = new THashSet<Field>();
    PhpRecursiveElementVisitor phpRecursiveElementVisitor = new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpField(Field field) {
        if (constants == field.isConstant()) {
          fieldSet.add(field);
        }
      }

      // These empty overrides stop the visitor from descending into function and method bodies, so
      // only fields declared at class level are collected.
      @Override
      public void visitPhpFunction(Function function) {
      }

      @Override
      public void visitPhpMethod(Method method) {
      }
    };
    area.acceptChildren(phpRecursiveElementVisitor);
    return fieldSet;
  }

  public static Set<? extends PhpNamedElement> collectClassConstDeclarations(@NotNull PhpPsiElement element) {
    return getCollectDeclarations(element, true);
  }

}
