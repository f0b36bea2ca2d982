/*
 * Implements the PSI element for a PHP class method, answering questions about its name,
 * modifiers, kind, type, icon and documentation. Most modifier queries (final, abstract, static,
 * access) read the stub first when one is attached and only fall back to scanning the parsed AST
 * when it is not. The modifier list is taken to be the first PSI child of the method.
 * `getModifier` combines the individual modifier checks into one value. The method's kind from
 * `getMethodType` also decides its local type, since a constructor is typed as its containing
 * class.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.NamedStub;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ui.IconDeferrer;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.Processor;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpClassMemberIconProvider;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpMethodStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collections;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MethodImpl extends FunctionImpl implements Method, StubBasedPsiElement<NamedStub> {
  @Override
  public void processDocs(final Processor<PhpDocComment> processor) {
    processor.process(getDocComment());
    PhpClassHierarchyUtils.processSuperMembers(this, new PhpClassHierarchyUtils.HierarchyClassMemberProcessor() {
      @Override
      public boolean process(PhpClassMember method, PhpClass klass, PhpClass superKlass) {
        // The processor's result is negated before being returned to the hierarchy walk, which
        // uses it to decide whether to go on to further super members.
        return !processor.process(method.getDocComment());
      }
    });
  }

  public MethodImpl(PhpMethodStub stub) {
    super(stub, PhpStubElementTypes.CLASS_METHOD);
  }

  public MethodImpl(ASTNode node) {
    super(node);
  }

  public static Icon getIcon(Method method) {
    // Returns a deferred icon: `PhpIcons.METHOD` is shown at first, and `METHOD_ICON_EVALUATOR`
    // computes the real icon later.
    return IconDeferrer.getInstance().defer(PhpIcons.METHOD, method, METHOD_ICON_EVALUATOR);
  }

  @Override
  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    ASTNode nameNode = getNameNode();
    String oldName = getName();
    // Renaming is skipped when there is no name node, when the old name is a new-style
    // constructor, or when the name is unchanged.
    if (nameNode != null && !PhpLangUtil.isNewStyleConstructor(oldName) && !oldName.equals(name)) {
      // Parses a throwaway method, for example "function bar(){}" when renaming to bar, only to
      // take its name node and swap it into this tree.
      com.jetbrains.php.lang.psi.elements.Method method = PhpPsiElementFactory.createMethod(getProject(), "function " + name + "(){}");
      ASTNode newChild = method.getNameNode();
      assert newChild != null;
      nameNode.getTreeParent().replaceChild(nameNode, newChild);
    }
    return this;
  }

  @Nullable
  @Override
  public Icon getIcon() {
    return getIcon(this);
  }


  @Override
  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getMethodPresentation(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
    if (psiElementVisitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)psiElementVisitor).visitPhpMethod(this);
    }
    else
    {
      super.accept(psiElementVisitor);
    }
  }

  @NotNull
  @Override
  public PhpModifier getModifier() {
    // Defaults are a public-independent implemented, non-static method. Abstract takes precedence
    // over final, so a method reported as both comes out ABSTRACT.
    PhpModifier.Abstractness abstractness = PhpModifier.Abstractness.IMPLEMENTED;
    PhpModifier.State state = PhpModifier.State.DYNAMIC;
    if (isStatic()) {state = PhpModifier.State.STATIC;}
    if (isAbstract()) {abstractness = PhpModifier.Abstractness.ABSTRACT;}
    else if (isFinal()) {abstractness = PhpModifier.Abstractness.FINAL;}

    return PhpModifier.instance(getAccess(), abstractness, state);
  }

  @Override
  public boolean isFinal() {
    PhpMethodStub stub = (PhpMethodStub) getStub();
    if (stub != null) {
      return stub.isFinal();
    }
    // Without a stub, scans the keywords in the modifier list for `final`.
    PhpPsiElement modifierList = getFirstPsiChild();
    ASTNode [] nodes = modifierList.getNode().getChildren(PhpTokenTypes.tsMODIFIERS);
    for (ASTNode node : nodes) {
      if (node.getElementType() == PhpTokenTypes.kwFINAL) {
        return true;
      }
    }
    return false;
  }

  @Nullable
  @Override
  public ASTNode getNameNode() {
    // Skips the token after `function` and then any `&`, whitespace or comments, so for "function
    // &foo()" the result is the `foo` node.
    ASTNode cur = getNode().findChildByType(PhpTokenTypes.kwFUNCTION).getTreeNext().getTreeNext();
    while (PhpPsiUtil.isOfType(cur, PhpTokenTypes.opBIT_AND) ||
         cur instanceof PsiWhiteSpace ||
         cur instanceof PsiComment) {
      cur = cur.getTreeNext();
    }
    return cur;
  }

  @Override
  public boolean isAbstract() {
    PhpMethodStub stub = (PhpMethodStub) getStub();
    if (stub != null) {
      return stub.isAbstract();
    }
    
    PhpPsiElement modifierList = getFirstPsiChild();
    ASTNode [] nodes = modifierList.getNode().getChildren(PhpTokenTypes.tsMODIFIERS);
    for (ASTNode node : nodes) {
      // An explicit `abstract` keyword makes the method abstract.
      if (node.getElementType() == PhpTokenTypes.kwABSTACT) {
        return true;
      }
    }
    // Any method inside an interface counts as abstract even without the keyword, but only on this
    // AST path; with a stub the stub's flag alone decides.
    PhpClass phpInterface = PsiTreeUtil.getParentOfType(this, PhpClass.class);
    if (phpInterface != null && phpInterface.isInterface()) {
      return true;
    }
    

    return false;
  }

  public PhpModifier.Access getAccess() {
    PhpMethodStub stub = (PhpMethodStub) getStub();
    if (stub != null) {
      if (stub.isPrivate()) return PhpModifier.Access.PRIVATE;
      if (stub.isProtected()) return PhpModifier.Access.PROTECTED;
      return PhpModifier.Access.PUBLIC;
    }
    PhpPsiElement modifierList = getFirstPsiChild();
    return getAccess(modifierList.getNode());
  }

  @NotNull
  public static PhpModifier.Access getAccess(ASTNode astNode) {
    // The first access keyword found wins, so "static protected" gives PROTECTED; with no access
    // keyword the method is PUBLIC.
    ASTNode [] nodes = astNode.getChildren(PhpTokenTypes.tsMODIFIERS);
    for (ASTNode node : nodes) {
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
    return PhpModifier.Access.PUBLIC;
  }

  @Nullable
  public Method.MethodType getMethodType(boolean allowAmbiguity) {
    final CharSequence methodName = getNameCS();

    // A new-style constructor name is always a constructor, whatever class holds it.
    if (PhpLangUtil.isNewStyleConstructor(methodName)) return  Method.MethodType.CONSTRUCTOR;

    final PhpClass clazz = getContainingClass();
    // A method named like its class in the global namespace is an old-style constructor candidate.
    // With ambiguity allowed it is UNDEFINED. Otherwise it is a constructor only when the class
    // has no own `__construct`; with one, `__construct` takes that role and this is a regular
    // method.
    if (clazz != null && "\\".equals(clazz.getNamespaceName()) && PhpLangUtil.equalsMethodNames(methodName, clazz.getNameCS())) {
      return allowAmbiguity? Method.MethodType.UNDEFINED :
             (clazz.findOwnMethodByName("__construct") == null ? Method.MethodType.CONSTRUCTOR : Method.MethodType.REGULAR_METHOD);
    }

    return Method.MethodType.REGULAR_METHOD;
  }

  public boolean isStatic() {
    PhpMethodStub stub = (PhpMethodStub) getStub();
    if (stub != null) {
      return stub.isStatic();
    }
    // Without a stub, finds the modifier list by type rather than by position and looks for a
    // `static` keyword in it.
    PhpModifierList modifierList = (PhpModifierList) PhpPsiUtil.getChildByCondition(this, PhpModifierList.INSTANCEOF);
    if (modifierList != null) {
      return PhpPsiUtil.getChildOfType(modifierList, PhpTokenTypes.kwSTATIC) != null;
    }
    return false;
  }

  @Nullable
  public PhpClass getContainingClass() {
    // Follows the stub parent, so the class is found without parsing when stubs are loaded;
    // anything that is not a class yields null.
    final PsiElement stub = getParentByStub();
    return stub instanceof PhpClass ? (PhpClass) stub : null;
  }

  @NotNull
  public String getFQN() {
    final PhpClass clazz = getContainingClass();
    // Joins the class FQN and the method name with a dot; a method outside a class gets an empty
    // string.
    final String s = clazz != null ? clazz.getFQN() + "." + getName() : "";
    return s;
  }

  @NotNull
  public PhpType getLocalType(boolean recursionGuard) {
    // Constructors are typed as their containing class, so `new Foo` style calls yield `Foo`;
    // every other method uses the function's own type inference.
    final PhpType type = getMethodType(false) == MethodType.CONSTRUCTOR ?
                         new PhpType().add(getContainingClass()) : super.getLocalType(recursionGuard);

    return type;
  }

  public boolean isClosure() {
    return false;
  }

  @NotNull
  @Override
  public Set<CharSequence> getPredefinedVariables() {
    // Only non-static methods get the predefined dynamic variables; static methods get none.
    if (!isStatic()) {
      final Set set = PhpLangUtil.PREDEFINED_DYNAMIC_FIELDS_SET;
      return set;
    }

    return Collections.emptySet();
  }

  private static final com.intellij.util.Function<Method, Icon> METHOD_ICON_EVALUATOR = new com.intellij.util.Function<Method, Icon>() {
    @Override
    public Icon fun(Method method) {
      return PhpClassMemberIconProvider.getMethodIcon(method);
    }
  };
}
