/*
 * Models a PHP parameter, answering name and flag queries from its stub when one exists and
 * otherwise from its AST children. Type queries always read the tree. The declared hint, the
 * default value and the matching @param tag are merged into the local type. Doc lookups climb to
 * the nearest enclosing Function, and the tag is matched by the '$'-stripped name that getName
 * returns.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.stubs.NamedStub;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.Processor;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpParameterStub;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParameterImpl extends PhpNamedElementImpl implements Parameter {
  public ParameterImpl(ASTNode astNode) {
    super(astNode);
  }

  public ParameterImpl(PhpParameterStub stub) {
    super(stub, PhpStubElementTypes.PARAMETER);
  }

  @NotNull
  @Override
  public String getName() {
    // A stub's name is returned as stored. Without a stub, the name comes from the VARIABLE token,
    // and an empty string is returned when that token is absent.
    NamedStub stub = (NamedStub) getStub();
    if (stub != null) {
      String name = stub.getName();
      return name;
    } else {
      ASTNode nameNode = this.getNameNode();
      if (nameNode != null) {
        String name = nameNode.getText();
        // Strips one leading '$', so "$count" yields "count". Text without '$' is returned
        // unchanged.
        String s = name.charAt(0) == '$' ? name.substring(1) : name;
        return s;
      } else {
        return "";
      }
    }
  }

  @NotNull
  @Override
  public CharSequence getNameCS() {
    // Unlike getName this never consults the stub. It checks the length before reading the first
    // char, so a missing name node gives an empty sequence.
    ASTNode nameNode = this.getNameNode();
    CharSequence name = nameNode != null ? nameNode.getChars() : "";
    if (name.length() > 0 && name.charAt(0) == '$') {
      name = name.subSequence(1, name.length());
    }

    return name;
  }

  @Nullable
  public ASTNode getNameNode() {
    // Only direct children are searched, and the first VARIABLE token is taken.
    return getNode().findChildByType(PhpTokenTypes.VARIABLE);
  }

  @Override
  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    ASTNode astNode = getNameNode();
    // Nothing changes when there is no name token or the '$'-stripped current name already equals
    // the new one.
    if (astNode != null && !getName().equals(name)) {
      Variable variable = PhpPsiElementFactory.createVariable(getProject(), name, true);
      ASTNode newNameNode = variable.getNameNode();
      assert newNameNode != null;

      // Only the name token is swapped, so the type hint and default value around it stay in
      // place.
      astNode.getTreeParent().replaceChild(astNode, newNameNode);
    }

    return this;
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    // PHP-aware visitors get the specific callback; any other visitor sees a generic element.
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)visitor).visitPhpParameter(this);
    } else {
      visitor.visitElement(this);
    }

  }

  @NotNull
  @Override
  public SearchScope getUseScope() {
    // References to a parameter are looked for only within its own file.
    LocalSearchScope scope = new LocalSearchScope(this.getContainingFile());
    return scope;
  }

  @Nullable
  @Override
  public Icon getIcon() {
    return PhpIcons.PARAMETER;
  }

  @Override
  public boolean isOptional() {
    // Checks in order: the stub flag, then a default-value child, then an optional @param tag. The
    // first positive answer wins.
    PhpTypedStub stub = (PhpTypedStub) getStub();
    if (stub != null) {
      return ((PhpParameterStub) stub).isOptional();
    }
    if (findChildByType(PhpElementTypes.PARAMETER_DEFAULT_VALUE) != null) {
      return true;
    }
    PhpDocParamTag paramTag = getDocTag();
    if (paramTag != null && paramTag.isOptional()) {
      return true;
    }
    return false;
  }

  @Override
  public boolean isVariadic() {
    PhpTypedStub stub = (PhpTypedStub) getStub();
    if (stub != null) {
      return ((PhpParameterStub) stub).isVariadic();
    } else {
      // Variadic when the variadic operator token is a direct child.
      return getNode().findChildByType(PhpTokenTypes.opVARIADIC) != null;
    }
  }

  @Override
  public boolean isPassByRef() {
    PhpTypedStub stub = (PhpTypedStub) getStub();
    if (stub != null) {
      return ((PhpParameterStub) stub).isPassByRef();
    } else {
      // By-reference when an '&' token is a direct child.
      return getNode().findChildByType(PhpTokenTypes.opBIT_AND) != null;
    }
  }

  @NotNull
  @Override
  public PhpType getDeclaredType() {
    PhpType type = new PhpType();
    // Only a class reference appearing as the first PHP child counts as a declared class type.
    PhpPsiElement classReference = this.getFirstPsiChild();
    if (classReference instanceof ClassReference) {
      // Inside a PhpDocMethod, primitive names such as "int" are kept as written instead of being
      // resolved to a fully qualified name.
      if (this.getParent().getParent() instanceof PhpDocMethod) {
        String text = classReference.getText();
        type.add(PhpType.isPrimitiveType(text) ? text : ((ClassReference)classReference).getFQN());
      } else {
        type.add(((ClassReference)classReference).getFQN());
      }
    }

    // The array and callable keywords are plain tokens rather than class references, so the first
    // raw child is examined separately.
    PsiElement firstChild = this.getFirstChild();
    if (firstChild != null) {
      ASTNode childNode = firstChild.getNode();
      IElementType elementType = childNode == null ? null : childNode.getElementType();
      if (elementType == PhpTokenTypes.kwARRAY) {
        type.add(PhpType.ARRAY);
      } else if (elementType == PhpTokenTypes.kwCALLABLE) {
        type.add(PhpType.CALLABLE);
      }
    }

    return type;
  }

  @NotNull
  @Override
  public PhpType getLocalType() {
    PhpType type = new PhpType();
    PhpType hint = getDeclaredType();
    type.add(hint);
    // The default value contributes only when there is no hint. For example, "$limit = 10" with no
    // hint takes its type from the default expression.
    if (hint.isEmpty()) {
      PsiElement value = getDefaultValue();
      if (value != null) {
        type.add(value);
      }
    }
    // A matching @param tag's type is added whether or not a hint exists.
    PhpDocParamTag paramTag = getDocTag();
    if (paramTag != null) {
      type.add(paramTag.getType());
    }
    return type;
  }

  public boolean isWriteAccess() {
    // Reported as a write for every parameter.
    return true;
  }

  @Nullable
  @Override
  public PsiElement getDefaultValue() {
    PsiElement e = findChildByType(PhpElementTypes.PARAMETER_DEFAULT_VALUE);
    // Returns the first child of the default-value wrapper, not the wrapper itself, or null when
    // there is no default.
    return e != null ? e.getFirstChild() : null;
  }

  @Nullable
  public PhpDocParamTag getDocTag() {
    PhpDocComment phpDocComment = getDocComment();
    // Tags are matched by the name without '$'.
    return phpDocComment != null ? phpDocComment.getParamTagByName(getName()) : null;
  }

  public String getFQN() {
    // Appends the parameter name in parentheses to the enclosing function's FQN. For example,
    // "\foo" with "$bar" gives "\foo(bar)".
    return ((Function)PhpPsiUtil.getParentByCondition(this, Function.INSTANCEOF)).getFQN() + "(" + getName() + ")";
  }


  @Override
  public void processDocs(Processor<PhpDocComment> processor) {
    // Only an enclosing Method forwards doc comments. Under any other parent the processor is
    // never called.
    final Method method = (Method) PhpPsiUtil.getParentByCondition(this, Method.INSTANCEOF);
    if (method != null) {
      method.processDocs(processor);
    }
  }

  public com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment getDocComment() {
    // Takes the nearest enclosing Function's doc comment, or null when there is none.
    final Function function = (Function) PhpPsiUtil.getParentByCondition(this, Function.INSTANCEOF);
    return function != null ? function.getDocComment() : null;
  }
}
