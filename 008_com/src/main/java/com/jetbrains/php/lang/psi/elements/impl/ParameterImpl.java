/*
 * Represents one parameter of a PHP function or method in the PSI tree. Its name and its optional,
 * variadic and by-reference flags come from the stub when one exists and from the AST children
 * otherwise. Types are built in layers: getDeclaredType reads the type hint, and getLocalType adds
 * the default value's type when there is no hint, then the type from the @param tag. getDocTag
 * finds that tag by name in the doc comment of the enclosing Function, which is located by walking
 * up the parents, as getFQN and getDocComment also do.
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
        // With a stub the stored name is returned without touching the AST; otherwise the VARIABLE
        // token text loses its leading '$', so "$count" gives "count", and a parameter without a
        // name token gives "".
        final NamedStub stub = (NamedStub)getStub();
        if (stub != null) {
            return stub.getName();
        } else {
            final ASTNode nameNode = getNameNode();
            if (nameNode != null) {
                String s = nameNode.getText();
                return s.charAt(0) == '$' ? s.substring(1) : s;
            }
        }
        return "";
    }

    @NotNull
    @Override
    public CharSequence getNameCS() {
        // Unlike getName this always reads the AST token, even when a stub exists; the length
        // check means a missing name node simply yields "".
        final ASTNode nameNode = getNameNode();
        CharSequence charSequence;
        if (nameNode != null) {
            charSequence = nameNode.getChars();
        } else {
            charSequence = "";
        }
        return charSequence.length() > 0 && charSequence.charAt(0) == '$'
               ? charSequence.subSequence(1, charSequence.length())
               : charSequence;
    }

    @Override
    @Nullable
    public ASTNode getNameNode() {
        // The name is the first VARIABLE token directly under the parameter node, the same token
        // setName replaces.
        return getNode().findChildByType(PhpTokenTypes.VARIABLE);
    }

    public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
        ASTNode astNode = getNameNode();
        // Nothing is replaced when the name is unchanged; otherwise the VARIABLE token of a
        // freshly created Variable takes the place of the old token in the tree.
        if (astNode != null && !getName().equals(name)) {
            Variable newVariable = PhpPsiElementFactory.createVariable(getProject(), name, true);
            ASTNode nameNode = newVariable.getNameNode();
            assert (nameNode != null);
            astNode.getTreeParent().replaceChild(astNode, nameNode);
        }
        return this;
    }

    @Override
    public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
        // PHP visitors get the specific visitPhpParameter callback, and any other visitor only
        // sees the generic visitElement.
        if (psiElementVisitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor)psiElementVisitor).visitPhpParameter(this);
        }
        else
            psiElementVisitor.visitElement(this);
    }

    @NotNull
    @Override
    public SearchScope getUseScope() {
        // Usages of a parameter are searched only inside its own file.
        return new LocalSearchScope(getContainingFile());
    }

    @Override
    @Nullable
    public Icon getIcon() {
        return PhpIcons.PARAMETER;
    }

    @Override
    public boolean isOptional() {
        // A stub's stored flag decides alone; without one, a default value makes the parameter
        // optional, and failing that, an optional @param tag in the doc comment does.
        PhpTypedStub stub = (PhpTypedStub)getStub();
        if (stub != null) {
            return ((PhpParameterStub)stub).isOptional();
        }
        if (findChildByType(PhpElementTypes.PARAMETER_DEFAULT_VALUE) != null) {
            return true;
        }
        PhpDocParamTag paramTag = getDocTag();
        return paramTag != null && paramTag.isOptional();
    }

    @Override
    public boolean isVariadic() {
        PhpTypedStub stub = (PhpTypedStub)getStub();
        if (stub != null) {
            return ((PhpParameterStub)stub).isVariadic();
        }
        // Without a stub, a variadic parameter is recognised by the opVARIADIC token among its
        // children.
        return getNode().findChildByType(PhpTokenTypes.opVARIADIC) != null;
    }

    @Override
    public boolean isPassByRef() {
        PhpTypedStub stub = (PhpTypedStub)getStub();
        if (stub != null) {
            return ((PhpParameterStub)stub).isPassByRef();
        }
        // Without a stub, pass-by-reference is recognised by the opBIT_AND (ampersand) token among
        // its children.
        return getNode().findChildByType(PhpTokenTypes.opBIT_AND) != null;
    }

    @NotNull
    @Override
    public PhpType getDeclaredType() {
        PhpType type = new PhpType();
        PhpPsiElement doc = this.getFirstPsiChild();
        // A class-like type hint is the first PHP PSI child, parsed as a ClassReference.
        if (doc instanceof ClassReference) {
            // Inside a @method doc tag (grandparent PhpDocMethod) a primitive name such as "int"
            // is kept as written instead of being resolved to a class FQN; in real code the
            // reference's FQN is used.
            if (getParent().getParent() instanceof PhpDocMethod) {
                String typedDec = doc.getText();
                type.add(PhpType.isPrimitiveType(typedDec) ? typedDec : ((ClassReference)doc).getFQN());
            }
            else {
                type.add(((ClassReference)doc).getFQN());
            }
        }

        // The array and callable hints are keyword tokens rather than class references, so they
        // are checked on the first raw child.
        PsiElement varChild = getFirstChild();
        if (varChild != null) {
            ASTNode child = varChild.getNode();
            IElementType fchild = child == null ? null : child.getElementType();
            if (fchild == PhpTokenTypes.kwARRAY) {
                type.add(PhpType.ARRAY);
            }
            else if (fchild == PhpTokenTypes.kwCALLABLE) {
                type.add(PhpType.CALLABLE);
            }
        }
        // A variadic parameter collects several arguments, so the declared type is pluralised.
        if (isVariadic()) {
            type = type.pluralise();
        }
        return type;
    }

    @NotNull
    @Override
    public PhpType getLocalType() {
        PhpType type = new PhpType();
        PhpType hint = getDeclaredType();
        type.add(hint);
        // The default value's type is used only when there is no hint, while the @param tag's type
        // is added in every case.
        if (hint.isEmpty()) {
            PsiElement dvalue = getDefaultValue();
            if (dvalue != null) {
                type.add(dvalue);
            }
        }
        PhpDocParamTag paramTag = getDocTag();
        if (paramTag != null) {
            type.add(paramTag.getType());
        }
        return type;
    }

    @Override
    @Nullable
    public PsiElement getDefaultValue() {
        // The default value is the first child of the PARAMETER_DEFAULT_VALUE node; null when the
        // parameter has none.
        PsiElement e = findChildByType(PhpElementTypes.PARAMETER_DEFAULT_VALUE);
        return e != null ? e.getFirstChild() : null;
    }

    @Nullable
    public PhpDocParamTag getDocTag() {
        PhpDocComment comment = getDocComment();
        // The tag is matched by getName(), that is, by the name without '$'.
        return comment != null ? comment.getParamTagByName(getName()) : null;
    }

    @NotNull
    @Override
    public String getFQN() {
        // The FQN is the enclosing function's FQN with the parameter name in parentheses:
        // parameter $a of \foo gives "\foo(a)".
        return ((Function)PhpPsiUtil.getParentByCondition(this, Function.INSTANCEOF)).getFQN() + "(" + getName() + ")";
    }

    @Override
    public void processDocs(Processor<PhpDocComment> processor) {
        // Only an enclosing Method is consulted, so for a parameter of a plain function the
        // processor receives nothing.
        Method container = (Method)PhpPsiUtil.getParentByCondition(this, Method.INSTANCEOF);
        if (container != null) {
            container.processDocs(processor);
        }
    }

    @Override
    public PhpDocComment getDocComment() {
        Function f = (Function)PhpPsiUtil.getParentByCondition(this, Function.INSTANCEOF);
        return f != null ? f.getDocComment() : null;
    }

    public boolean isWriteAccess() {
        return true;
    }
}
