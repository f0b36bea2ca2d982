/*
 * Resolves PHP member accesses such as $a->b or Foo::bar to the elements they name, and works out
 * their types and signatures. Each step starts from getClassReference, which finds the expression
 * on the left of the access. resolveLocal searches only the top-level definitions of the
 * containing file, while resolveGlobal searches the project's PhpIndex and falls back to
 * ResolveExtended when that finds nothing. Both return an empty set once the chain of nested
 * member references reaches a depth of 200, as counted by getDepth. Subclasses supply
 * resolveMember, the type signature key and renaming.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.ResolveExtended;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract public class MemberReferenceImpl extends PhpReferenceImpl implements MemberReference {
    public MemberReferenceImpl(ASTNode node) {
        super(node);
    }

    @Nullable
    @Override
    public PhpExpression getClassReference() {
        // The left side is the first PSI child when it is an expression, e.g. $a in $a->b.
        // Otherwise, inside a trait use rule, it is the target reference of a declaration in the
        // enclosing use list. In every other case the result is null.
        PhpPsiElement firstPsiChild = getFirstPsiChild();

        if (firstPsiChild instanceof PhpExpression) {
            return (PhpExpression) firstPsiChild;
        }
        else {
            // The cast of rule.getParent() to PhpUseList requires a trait use rule to sit directly
            // in a use list, or a ClassCastException follows.
            PhpTraitUseRule rule = (PhpTraitUseRule) PhpPsiUtil.getParentByCondition(this, PhpTraitUseRule.INSTANCEOF);

            if (rule != null) {
                PhpUse[] declarations = ((PhpUseList) rule.getParent()).getDeclarations();

                if (declarations != null) {
                    // The loop returns on its first pass, so only the first declaration counts. An
                    // empty array falls through to null.
                    for (PhpUse declaration : declarations) {
                        PhpReference reference = declaration.getTargetReference();
                        return reference;
                    }
                }
            }
        }

        return null;
    }

    @NotNull
    @Override
    public PhpModifier.State getReferenceType() {
        // Example: parent::foo() gives PARENT, Foo::bar gives STATIC, and $a->b gives DYNAMIC.
        // DYNAMIC is also the result when there is no left side at all.
        PhpExpression ref = getClassReference();

        if ((ref instanceof ClassReference || ref != null)) {
            // Excluding variables and field references means only a class name parent yields
            // PARENT.
            if (!(ref instanceof Variable) && !(ref instanceof FieldReference) && "parent".equals(ref.getName())) {
                return PhpModifier.State.PARENT;
            }
            PsiElement nextSibling = ref.getNextSibling();

            // The token directly after the left side decides between static and dynamic access.
            if (nextSibling != null && nextSibling.getNode().getElementType() == PhpTokenTypes.SCOPE_RESOLUTION) {
                return PhpModifier.State.STATIC;
            }
        }
        return PhpModifier.State.DYNAMIC;
    }


    @NotNull
    public Collection<? extends PhpNamedElement> resolveLocal() {
        // Delegates to the static helper, which reads the left side from this reference.
        return resolveLocal(this);
    }


    @NotNull
    public PhpType resolveLocalType() {
        // Collects the type names of every locally resolved element. For a class member, $this and
        // static are replaced by the member's containing class.
        PhpType resultType = new PhpType();
        Collection<? extends PhpNamedElement> phpNamedElements = resolveLocal();

        for (PhpNamedElement element : phpNamedElements) {
            PhpType type = element.getType();
            Collection<String> types = type.getTypes();

            for (String s : types) {
                if (("$this".equals(s) || "static".equals(s)) && element instanceof PhpClassMember) {
                    resultType.add(((PhpClassMember) element).getContainingClass());
                } else {
                    resultType.add(s);
                }
            }
        }

        PhpExpression classReference = getClassReference();
        PhpType outType = new PhpType();

        for (String name : resultType.getTypes()) {
            // A static that is still present can only come from an element that is not a class
            // member. If the left side is a ClassReference, the method returns at once with that
            // reference's local type added to the names gathered so far.
            if (name.equals("static") && classReference instanceof ClassReference) {
                return outType.add(((ClassReference)classReference).resolveLocalType());
            } else {
                outType.add(name);
            }
        }

        return outType;
    }


    @NotNull
    private static Collection<? extends PhpNamedElement> resolveLocal(@NotNull MemberReferenceImpl reference) {
        final Set<PhpNamedElement> result = new THashSet<PhpNamedElement>();
        final PhpExpression classReference = reference.getClassReference();

        // A left side that is not a PhpReference, null included, leaves the result empty.
        if (classReference instanceof PhpReference) {
            if (getDepth(classReference) >= 200) {
                return Collections.emptySet();
            }

            // For $this inside a class that is not a trait, the answer is that class's members,
            // inherited ones included. No further lookup is made.
            if (classReference instanceof Variable && "$this".equals(classReference.getText())) {
                PhpClass aClass = (PhpClass) PhpPsiUtil.getParentByCondition(classReference, true, PhpClass.INSTANCEOF);

                if (aClass != null && !aClass.isTrait()) {
                    result.addAll(reference.resolveMember(aClass, true));
                    return result;
                }
            }

            // In every other case the left side is resolved locally. Each type name of each
            // resolved element is then looked up among the file's top-level definitions, and
            // members are collected from the classes found there.
            Collection<? extends PhpNamedElement> phpNamedElements = ((PhpReference) classReference).resolveLocal();

            for (PhpNamedElement element : phpNamedElements) {
                PhpType type = element.getType();
                Collection<String> types = type.getTypes();


                PsiFile file = reference.getContainingFile();

                if (file instanceof PhpFile) {
                    MultiMap<String, PhpNamedElement> defs = ((PhpFile) file).getTopLevelDefs();

                    for (String fqn : types) {
                        Collection<PhpNamedElement> aClasses = defs.get(fqn);

                        for (PhpNamedElement aClass : aClasses) {
                            if (aClass instanceof PhpClass) {
                                result.addAll(reference.resolveMember((PhpClass) aClass, true));
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    @NotNull
    public Collection<? extends PhpNamedElement> resolveGlobal(boolean incompleteCode) {
        final Set<PhpNamedElement> result = new THashSet<PhpNamedElement>();
        final PhpExpression classReference = getClassReference();

        if (classReference != null) {
            PhpExpression cr = classReference;

            if (getDepth(cr) >= 200) {
                return Collections.emptySet();
            }
            final Project project = getProject();

            // The types are made location-aware for the left side before they are iterated.
            PhpType phpType = classReference.getType();
            phpType = phpType.globalLocationAware(classReference);
            Set<String> types = phpType.getTypes();

            for (String fqn : types) {
                // $this->.. or $a->...
                while ((cr instanceof MemberReference) && ("$this".equals(fqn) || "static".equals(fqn))) {
                    cr= ((MemberReference) cr).getClassReference();

                    if (cr != null) {
                        Set<String> clsNs = cr.getType().global(project).getTypes();
                        fqn = ContainerUtil.getFirstItem(clsNs);
                    }
                }

                // $this/static on a variable or new-expression resolves to the enclosing class
                if ((cr instanceof Variable || cr instanceof NewExpression) && ("$this".equals(fqn) || "static".equals(fqn))) {
                    // Strict search for the class that encloses the left side, which is used as
                    // the target of $this or static. If there is no enclosing class, that type
                    // name is skipped.
                    PhpClass aClass = (PhpClass) PhpPsiUtil.getParentByCondition(cr, PhpClass.INSTANCEOF);

                    if (aClass != null) {
                        fqn = aClass.getFQN();
                    } else {
                        continue;
                    }
                }

                // When the enclosing class matches the type name, only that class is searched,
                // even if the index holds other classes with the same name. Here includeInherited
                // is false, unlike in resolveLocal.
                PhpClass aClass = (PhpClass) PhpPsiUtil.getParentByCondition(cr, true, PhpClass.INSTANCEOF);
                if (aClass != null && PhpLangUtil.equalsClassNames(aClass.getFQN(), fqn)) {
                    result.addAll(resolveMember(aClass, false));
                } else {
                    Collection<PhpClass> classes = PhpIndex.getInstance(project).getAnyByFQN(fqn);

                    // If the index results contain the enclosing class, it is preferred. Otherwise
                    // every class indexed under the name is searched.
                    if (aClass != null && classes.contains(aClass)) {
                        result.addAll(resolveMember(aClass, false));
                    } else {
                        for (PhpClass phpClass : classes) {
                            result.addAll(resolveMember(phpClass, false));
                        }
                    }
                }
            }
        }

        // ResolveExtended is consulted only when the index gave nothing. Its set is returned only
        // if it is not empty.
        if (result.size() == 0) {
            Set<PhpNamedElement> ex = ResolveExtended.resolveMembers(this);

            if (ex.size() > 0) {
                return ex;
            }
        }
        return result;
    }

    public static int getDepth(PhpExpression reference) {
        // Counts how many member references are nested on the left. Example: for $a->b, the count
        // is 1, because $a is a Variable. The loop stops once the count passes 201, so a count of
        // 202 is always at or above the threshold of 200 used by the callers.
        int d = 0;

        while (reference instanceof MemberReference) {
            if (++d > 201) {
                break;
            }
            reference = ((MemberReference) reference).getClassReference();
        }

        return d;
    }

    @NotNull
    public String getSignature() {
        // Builds one signed entry per type of the left side and joins the entries with |. Null
        // types are skipped, and so is any CLASS-signed type of two characters or fewer.
        PhpExpression reference = getClassReference();
        StringBuilder result = new StringBuilder();

        if (null != reference) {
            Set<String> types = reference.getType().getTypes();
            for (String type : types) {
                if (type.equalsIgnoreCase("\\null")) {
                    continue;
                }

                String rs = PhpTypeSignatureKey.CLASS.signIfUnsigned(type);
                if (rs.length() > 2) {
                    if (result.length() > 0) {
                        result.append('|');
                    }

                    // Each entry is the signed class type plus "." and the member name, signed
                    // again with the subclass's key.
                    result.append(this.getTypeSignatureKey().sign(rs + "." + this.getName()));
                }
            }
        }
        return result.toString();
    }

    public boolean isStatic() {
        // Checks for a :: token among this element's own children, whereas getReferenceType looks
        // at the sibling of the left side.
        return findChildByType(PhpTokenTypes.SCOPE_RESOLUTION) != null;
    }

    protected abstract PhpTypeSignatureKey getTypeSignatureKey();

    public abstract Set<? extends PhpNamedElement> resolveMember(@NotNull PhpClass phpClass, boolean includeInherited);

    @NotNull
    public Object[] getVariants() {
        // No completion variants come from this reference.
        return ArrayUtil.EMPTY_OBJECT_ARRAY;
    }

    public boolean isReferenceTo(PsiElement element) {
        // Counts as a reference only to a class member that is the very same object resolve()
        // returns.
        return (element instanceof PhpClassMember && element == resolve());
    }

    public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
        // Always throws, so rebinding is not supported for member references.
        throw new IncorrectOperationException("Method bindToElement is not yet implemented in " + this.getClass().getName());
    }

    abstract public PsiElement handleElementRename(String newName) throws IncorrectOperationException;
}
