/*
 * PSI node for a PHP method call such as $obj->foo() or Foo::foo(). The argument list and whether
 * the call is static come from its direct children, and the owning type comes from the first PSI
 * child when that child is typed. resolveMember matches the referenced name against the methods of
 * a given class. Renaming replaces only the name token, using one built by the element factory.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import gnu.trove.THashSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MethodReferenceImpl extends MemberReferenceImpl implements MethodReference {
    public MethodReferenceImpl(ASTNode node) {
        super(node);
    }

    /**
     * Visitors that know PHP get the specific visitPhpMethodReference callback, and any other
     * visitor falls back to the generic visitElement.
     */
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor) visitor).visitPhpMethodReference(this);
        } else {
            visitor.visitElement(this);
        }
    }

    public ParameterList getParameterList() {
        return PsiTreeUtil.getChildOfType(this, ParameterList.class);
    }

    public boolean isStatic() {
        // Static-ness is decided only by a :: token among the direct children, so an instance call
        // written with -> reports false.
        return findChildByType(PhpTokenTypes.SCOPE_RESOLUTION) != null;
    }

    /**
     * There are two lookup modes. When selfType is set, only the class's own methods are scanned,
     * and every method whose name matches by PhpLangUtil.equalsMethodNames is collected, so the
     * set can hold several entries. Otherwise findMethodByName yields at most one method. The set
     * is empty when nothing matches.
     */
    public Set<PhpNamedElement> resolveMember(PhpClass klass, boolean selfType, boolean callForResolve) {
        final Set<PhpNamedElement> result = new THashSet<PhpNamedElement>();
        if (selfType) {
            for (final Method method : klass.getOwnMethods()) {
                final CharSequence name = method.getNameCS();
                if (PhpLangUtil.equalsMethodNames(name, getNameCS())) {
                    result.add(method);
                }
            }
        } else {
            final Method methodByName = klass.findMethodByName(getNameCS());
            if (null != methodByName) {
                final PhpClass methodPhpClass = methodByName.getContainingClass();
                // A found method is dropped when its containing class is null or has the fully
                // qualified name \___PHPSTORM_HELPERS\object.
                if (null != methodPhpClass && !"\\___PHPSTORM_HELPERS\\object".equals(methodPhpClass.getFQN())) {
                    result.add(methodByName);
                }
            }
        }
        return result;
    }

    @Nullable
    public PhpType getOwningType() {
        // Returns null when the first PSI child is missing or does not carry a type.
        final PsiElement object = getFirstPsiChild();
        if (object instanceof PhpTypedElement) {
            return ((PhpTypedElement) object).getType();
        }
        return null;
    }

    @Override
    public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
        final ASTNode name = getNameNode();
        // The rename is skipped when there is no name node, when the current name is a new-style
        // constructor by PhpLangUtil.isNewStyleConstructor, or when the name already equals the
        // new one. In every case this element is returned.
        if (name != null && !PhpLangUtil.isNewStyleConstructor(getName()) && !getName().equals(newElementName)) {
            // A constant reference is parsed from the new name only so that its name node can be
            // borrowed. That node then takes the old name node's place under the same parent.
            final ConstantReference nameElement = PhpPsiElementFactory.createConstantReference(getProject(), newElementName);
            name.getTreeParent().replaceChild(name, nameElement.getNameNode());
        }
        return this;
    }
}
