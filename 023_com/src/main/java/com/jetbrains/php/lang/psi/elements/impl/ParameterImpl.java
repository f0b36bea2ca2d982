/*
 * Represents a PHP function or method parameter that can be backed either by a stub or by a parsed
 * AST. Most queries check the green stub first and only fall back to scanning the AST, where the
 * name, variadic and by-reference flags come from specific tokens among the direct children. The
 * local type is built by merging the declared hint, the default value's type (consulted only when
 * there is no hint) and the type from the `@param` tag. That tag is looked up by name in the
 * enclosing function's doc comment. Search scope and the fully qualified name are both derived
 * from the enclosing function.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.Processor;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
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
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpParameterStub;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParameterImpl extends PhpNamedElementImpl<PhpParameterStub> implements Parameter {
    public ParameterImpl(ASTNode node) {
        super(node);
    }

    public ParameterImpl(PhpParameterStub stub) {
        super(stub, PhpStubElementTypes.PARAMETER);
    }

    @Override
    @NotNull
    public String getName() {
        // The stub path answers without loading the AST.
        final PhpParameterStub stub = getGreenStub();
        if(stub != null) {
            final String name = stub.getName();
            return name;
        }
        final ASTNode nameNode = getNameNode();
        if (nameNode != null) {
            var v = nameNode.getText();
            // The token text includes the sigil, so `$foo` yields `foo`.
            if (v.charAt(0) == '$') v = v.substring(1);
            return v;
        }
        // Empty when no VARIABLE token is present.
        return "";
    }

    @Override
    @NotNull
    public CharSequence getNameCS() {
        ASTNode nameNode = getNameNode();
        final CharSequence v = nameNode != null ? nameNode.getChars() : "";
        // Same `$` stripping as getName, but it returns a subsequence of the node's characters
        // instead of a String and never consults the stub.
        return (v.length() > 0 && v.charAt(0) == '$') ? v.subSequence(1, v.length()) : v;
    }

    @Override
    @Nullable
    public ASTNode getNameNode() {
        return getNode().findChildByType(PhpTokenTypes.VARIABLE);
    }

    public PsiElement setName(@NonNls @NotNull String newName) throws IncorrectOperationException {
        final ASTNode astNode = getNameNode();
        // Nothing changes when the name is unchanged or there is no name token. Otherwise a
        // throwaway variable is built through the factory, and only its name node is moved into
        // this tree.
        if (astNode != null && !getName().equals(newName)) {
            final Variable variable = PhpPsiElementFactory.createVariable(getProject(), newName, true);
            ASTNode nameNode = variable.getNameNode();
            assert nameNode != null;
            astNode.getTreeParent().replaceChild(astNode, nameNode);
        }
        return this;
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor)visitor).visitPhpParameter(this);
        } else {
            visitor.visitElement(this);
        }
    }

    @Override
    @NotNull
    public SearchScope getUseScope() {
        Function f = (Function) PhpPsiUtil.getParentByCondition(this, Function.INSTANCEOF);
        if (f != null) {
            PhpDocComment docComment = f.getDocComment();
            // References are searched only inside the enclosing function and its doc comment, so
            // `@param` mentions are found alongside uses in the body.
            return docComment != null ? new LocalSearchScope(new PsiElement[]{f, docComment}) : new LocalSearchScope(f);
        }
        return super.getUseScope();
    }

    @Override
    @Nullable
    public Icon getIcon() {
        return PhpIcons.PARAMETER;
    }

    @Override
    public boolean isOptional() {
        final PhpParameterStub stub = getGreenStub();
        if(stub != null) {
            return stub.isOptional();
        }
        // A default value makes the parameter optional; without one, an optional `@param` tag is
        // the only other way to get true.
        PsiElement defaultNode = findChildByType(PhpElementTypes.PARAMETER_DEFAULT_VALUE);
        if (defaultNode != null) {
            return true;
        }

        PhpDocParamTag param = getDocTag();

        return param != null && param.isOptional();
    }

    @Override
    public boolean isVariadic() {
        final PhpParameterStub stub = getGreenStub();
        if(stub != null) {
            return stub.isVariadic();
        }
        // Variadic means the variadic operator token is a direct child.
        return getNode().findChildByType(PhpTokenTypes.opVARIADIC) != null;
    }

    @Override
    public boolean isPassByRef() {
        final PhpParameterStub stub = getGreenStub();
		if(stub !=null) {
			return stub.isPassByRef();
		}
		// By-reference means an `&` token is a direct child.
		return getNode().findChildByType(PhpTokenTypes.opBIT_AND) != null;
    }

    public boolean isWriteAccess() {
        // A parameter is always treated as a write of its variable.
        return true;
    }

    @NotNull
    @Override
    public PhpType getDeclaredType() {
        PhpType type = getTypeFromDeclaration(this);
        if (isVariadic()) {
            // For `int ...$xs` the hint int is pluralised; with no hint the type becomes array.
            type = !type.isEmpty() ? type.pluralise() : PhpType.ARRAY;
        }

        return type;
    }

    public static PhpType getTypeFromDeclaration(PhpPsiElement parameter) {
        final PhpType type = new PhpType();

        // Walks the direct children in order and stops at the VARIABLE token, so anything after
        // the name, such as the default value, is ignored.
        for (PsiElement child = parameter.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof ClassReference) {
                var text = child.getText();
                var project = parameter.getProject();
                // When PhpLangUtil.isParameterTypeHint accepts the text, the raw text is kept.
                // Otherwise the reference's fully qualified name is used.
                PhpType t = new PhpType().add(PhpLangUtil.isParameterTypeHint(text, project) ? text : ((ClassReference) child).getFQN());
                PsiElement nextSibling = child.getNextSibling();
                // A `[` right after the reference pluralises it, and the bracket is consumed so
                // the loop does not revisit it.
                if (PhpPsiUtil.isOfType(nextSibling, PhpTokenTypes.chLBRACKET)) {
                    t = t.pluralise();
                    child = nextSibling;
                }
                type.add(t);
            }
            else {
                var nodeType = child.getNode() == null ? null : child.getNode().getElementType();
                if (nodeType == PhpTokenTypes.VARIABLE) {
                    break;
                }
                if (nodeType == PhpTokenTypes.kwARRAY) {
                    type.add(PhpType.ARRAY);
                } else if (nodeType == PhpTokenTypes.kwCALLABLE) {
                    type.add(PhpType.CALLABLE);
                } else if (nodeType == PhpTokenTypes.opQUEST &&
                        !PhpPsiUtil.isOfType(PhpPsiUtil.getNextSiblingIgnoreWhitespace(child, true), PhpTokenTypes.VARIABLE)) {
                    type.add(PhpType.NULL);
                }
            }
        }

        return type;
    }

    @NotNull
    @Override
    public PhpType getInferredType() {
        PsiElement defaultValue = getDefaultValue();
        // Only a typed default value contributes, for example `= 5` gives that literal's type;
        // otherwise the result is empty.
        return defaultValue instanceof PhpTypedElement ? ((PhpTypedElement) defaultValue).getType() : PhpType.EMPTY;
    }

    @NotNull
    @Override
    public PhpType getLocalType() {
        final PhpTypedStub stub = getGreenStub();
        if (stub != null) {
            // A stub carries a precomputed type that is returned as is.
            return stub.getType();
        }

        final PhpType type = new PhpType();
        final PhpType hint = getDeclaredType();
        type.add(hint);

        // The default value's type is merged only when there is no declared hint, whereas the doc
        // tag's type is always merged.
        if (hint.isEmpty()) {
            PsiElement value = getDefaultValue();
            if (value != null) {
                type.add(value);
            }
        }
        final PhpDocParamTag tag = getDocTag();
        if (tag != null) {
            type.add(tag.getType());
        }

        return type;
    }

    @Override
    @Nullable
    public PsiElement getDefaultValue() {
        final PsiElement valueNode = findChildByType(PhpElementTypes.PARAMETER_DEFAULT_VALUE);
        // The value is the first child of the PARAMETER_DEFAULT_VALUE node; null when there is no
        // default.
        return valueNode != null ? valueNode.getFirstChild() : null;
    }

    @Override
    @Nullable
    public String getDefaultValuePresentation() {
        PhpParameterStub stub = (PhpParameterStub) getStub();
        if (stub != null) {
            // With a stub, the stored presentation is returned; otherwise it is computed from the
            // default value, or null if there is none.
            return stub.getDefaultValuePresentation();
        }
        final PsiElement defaultValue = getDefaultValue();
        return defaultValue != null ? ConstantImpl.getValuePresentationInternal(defaultValue) : null;
    }

    @Nullable
    public PhpDocParamTag getDocTag() {
        PhpDocComment doc = getDocComment();
        // Matches the `@param` tag by this parameter's stripped name.
        return doc != null ? doc.getParamTagByName(getName()) : null;
    }

    @Override
    @NotNull
    public String getFQN() {
        // Appends the parameter name in parentheses to the enclosing function's FQN: function F
        // with parameter x gives `F(x)`.
        return ((Function) (PhpPsiUtil.getParentByCondition(this, Function.INSTANCEOF))).getFQN() + "(" + getName() + ")";
    }

    @Override
    public void processDocs(Processor<PhpDocComment> processor) {
        // Only an enclosing method is consulted; for a plain function no documentation is
        // processed.
        Method method = (Method) PhpPsiUtil.getParentByCondition(this, Method.INSTANCEOF);
        if (method != null) {
            method.processDocs(processor);
        }
    }

    @Override
    public PhpDocComment getDocComment() {
        PhpTypedStub stub = getGreenStub();
        final Function function;
        if (stub != null) {
            // With a stub, the enclosing function is found through the stub tree, so the AST is
            // not loaded.
            function = (Function) stub.getParentStubOfType(Function.class);
        }
        else{
            function = (Function) PhpPsiUtil.getParentByCondition(this, Function.INSTANCEOF);
        }
        return function != null ? function.getDocComment() : null;
    }
}
