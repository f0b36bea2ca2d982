/*
 * Base for refactoring processors that move selected PHP class members out of a class. It keeps
 * the source class and the selected member infos, converts the infos to class members for
 * subclasses, and deletes moved members from the source class. A field is deleted together with
 * its whole declaration and PhpDoc when it is alone in that declaration, otherwise only the field
 * and its comma go. Methods, with their PhpDoc, are deleted only when the caller asks for it.
 */
package com.jetbrains.php.refactoring.pullPush;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.pushDown.PhpPushDownProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpPullPushBaseProcessor extends BaseRefactoringProcessor {
    /**
     * The logger category comes from PhpPushDownProcessor, so messages from every subclass appear
     * under that one name.
     */
    protected static final Logger LOG = Logger.getInstance(PhpPushDownProcessor.class.getName());

    /**
     * Matches both property lists and constant lists, so the field removal below handles constants
     * the same way as properties.
     */
    private static final TokenSet FIELD_LIST_TOKEN_SET = TokenSet.create(PhpElementTypes.CLASS_FIELDS, PhpElementTypes.CLASS_CONSTANTS);

    private static final Condition<PsiElement> FIELD_LIST_CONDITION = new Condition<PsiElement>() {
        @Override
        public boolean value(PsiElement element) {
            // An element with no AST node gives a null type, which the set does not contain, so
            // the search moves on to its parent.
            ASTNode node = element.getNode();
            IElementType elementType = node == null ? null : node.getElementType();
            return FIELD_LIST_TOKEN_SET.contains(elementType);
        }
    };

    protected final Collection<PhpMemberInfo> mySelectedMemberInfos;
    /**
     * Not final because refreshElements can replace it with a fresh class element.
     */
    protected PhpClass myClass;

    public PhpPullPushBaseProcessor(Project project, PhpClass clazz, Collection<PhpMemberInfo> selectedMemberInfos) {
        super(project);
        this.myClass = clazz;

        mySelectedMemberInfos = selectedMemberInfos;
    }

    /**
     * Uses a single refreshed class element in place of the stored one.
     */
    protected void refreshElements(@NotNull PsiElement[] elements) {
        // Any other array leaves the stored class unchanged.
        if (elements.length == 1 && elements[0] instanceof PhpClass) {
            this.myClass = (PhpClass) elements[0];
        }
    }

    @NotNull
    protected PhpPsiElement getScopeHolder(@NotNull PhpClass targetClass) {
        // Finds where use statements for the target class belong; the @NotNull contract depends on
        // this lookup always finding one.
        PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(targetClass);
        LOG.assertTrue(scopeHolder != null);
        return scopeHolder;
    }

    /**
     * Removes the given members from their class
     * @param members list of members that should be removed
     * @param shouldRemoveMethods whether methods are removed as well; fields are always removed
     */
    protected static void removeMembers(@NotNull List<PhpClassMember> members, boolean shouldRemoveMethods) {
        // Fields are removed whatever the flag says, and members that are neither fields nor
        // methods are skipped.
        for(PhpClassMember member: members) {
            if (member instanceof Field) {
                removeFieldWithPhpDoc((Field) member);
            } else if (shouldRemoveMethods && member instanceof Method) {
                removeMethodWithPhpDoc((Method) member);
            }
        }
    }

    protected List<PhpClassMember> getSelectedMembers() {
        List<PhpClassMember> members = new ArrayList<PhpClassMember>();
        // Each member is cast to PhpClassMember, and the list keeps the iteration order of the
        // selected infos.
        for(PhpMemberInfo member: mySelectedMemberInfos) {
            members.add((PhpClassMember)member.getMember());
        }

        return members;
    }

    /**
     * Removes the field from the class. If the field is the only one in its field list,
     * the whole list is removed together with the field's PhpDoc, otherwise only the field
     * and its separating comma are removed.
     *
     * @param field pushed field
     */
    private static void removeFieldWithPhpDoc(Field field) {
        PsiElement fieldList = getFieldListElement(field);
        LOG.assertTrue(fieldList != null);

        // For "public $a;" the whole declaration is deleted; for "public $a, $b;" removing $a
        // leaves "public $b;".
        if (isSingleFieldList(fieldList)) {
            PsiElement parent = fieldList.getParent();
            PhpDocComment comment = field.getDocComment();
            // Deletes the sibling range from the doc comment through the list, which also removes
            // anything lying between them.
            parent.deleteChildRange(comment == null ?  fieldList : comment, fieldList);
        } else {
            PhpCodeEditUtil.removeStatementWithDelivery(field, PhpTokenTypes.opCOMMA);
        }
    }

    /**
     * Removes method with preceding PhpDoc from the class
     *
     * @param method pushed method
     */
    private static void removeMethodWithPhpDoc(Method method) {
        PsiElement parent = method.getParent();
        PhpDocComment comment = method.getDocComment();

        // When there is a PhpDoc, the range runs from it to the method, so the comment goes with
        // the method.
        parent.deleteChildRange(comment != null ? comment : method, method);
    }

    @Nullable
    private static PsiElement getFieldListElement(@NotNull Field field) {
        return PhpPsiUtil.getParentByCondition(field, false, FIELD_LIST_CONDITION);
    }

    private static boolean isSingleFieldList(@NotNull PsiElement fieldList) {
        List<PsiElement> childFields = PhpPsiUtil.getChildren(fieldList, Field.INSTANCEOF);

        // A null child list counts as a single field, so the whole declaration is deleted.
        return childFields == null || childFields.size() <= 1;
    }
}
