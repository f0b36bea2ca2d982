/*
 * Static helpers that edit PHP PSI trees. They insert statements, `use` imports, class members and
 * doc comments, delete statements along with their separators, and build parenthesized or negated
 * expressions. New nodes are parsed from text by PhpPsiElementFactory and then spliced in with
 * addBefore, addAfter or replace. replace() first asks needToParenthesizeWhenReplace and may call
 * parenthesize; insertClassMemberWithPhpDoc builds on insertClassMember, which can fall back to
 * getBeforeAnchorForClassMember. insertDocCommentBefore commits the document before it reformats
 * the inserted comment, and the class keeps no mutable state.
 */
package com.jetbrains.php.lang.psi;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.codeStyle.arrangement.MemberOrderService;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.util.PhpContractUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCodeEditUtil {
    /**
     * Private so the class is used only through its static methods.
     */
    private PhpCodeEditUtil() {
    }

    /**
     * Inserts statement before the statement containing <code>point</code>. If that statement's parent is a statement
     * without a block body, the statement is first wrapped into a block.
     */
    @NotNull
    public static Statement putStatementBefore(@NotNull PsiElement point, @NotNull Statement statement) {
        // The search includes point itself, so when point is already a statement it becomes the
        // anchor.
        PsiElement anchor = PsiTreeUtil.getParentOfType(point, Statement.class, false);
        // A case clause is not a place to put a statement before, so the search climbs strictly
        // past it to the next enclosing statement.
        if (anchor instanceof PhpCase) anchor = PsiTreeUtil.getParentOfType(anchor, Statement.class, true);
        // When the enclosing statement is a block, the anchor becomes the block's child on the
        // path to point, so the new statement lands inside the block just before that child.
        if (anchor instanceof GroupStatement) anchor = PhpPsiUtil.findChildAncestor(anchor, point);
        assert anchor != null;

        PsiElement parent = anchor.getParent();

        // Example: in `if ($a) foo();` the anchor `foo();` has the brace-less `if` as parent, so a
        // sibling added there would not belong to the if; the body is first turned into `{ foo();
        // }`.
        if (parent instanceof Statement && !(parent instanceof GroupStatement)) {
            // The copy is taken before replace, because replace takes the original out of the
            // tree.
            PsiElement anchorStatementCopy = anchor.copy();
            Project project = point.getProject();
            // Parsing `if(true){}` as a GroupStatement yields an empty `{}` block, which takes the
            // anchor's place.
            GroupStatement groupStatement = (GroupStatement) anchor.replace(PhpPsiElementFactory.createFromText(project, GroupStatement.class, "if(true){}"));
            // The copy goes in right after the opening brace; anchor now points at that in-tree
            // copy, so the insertion below happens inside the braces, giving `if ($a) { new;
            // foo(); }`.
            anchor = groupStatement.addAfter(anchorStatementCopy, groupStatement.getFirstChild());
        }

        // The returned element is the in-tree copy of statement, and the caller gets that copy
        // back.
        Statement addedStatement = (Statement) anchor.getParent().addBefore(statement, anchor);
        if (addedStatement == null) {
            throw new IllegalStateException();
        }
        return addedStatement;
    }

    /**
     * Deletes the statement that directly wraps the expression, together with the whitespace following it.
     *
     * @return false if the expression's parent is not a plain statement, in which case nothing is deleted.
     */
    public static boolean deleteExpression(@NotNull PhpExpression expression) {
        PsiElement parent = expression.getParent();
        IElementType parentType = parent.getNode().getElementType();
        // Only a plain expression statement such as `foo();` is deleted; any other parent, for
        // instance an assignment or an argument list, makes the method return false and leave the
        // tree unchanged.
        if (PhpElementTypes.STATEMENT.equals(parentType)) {
            PsiElement nextSibling = parent.getNextSibling();
            // The following whitespace is removed first, while it can still be reached as the
            // statement's next sibling.
            if (nextSibling instanceof PsiWhiteSpace) {
                nextSibling.delete();
            }
            // A range whose start and end are the same element removes just the statement.
            parent.getParent().deleteChildRange(parent, parent);
            return true;
        }
        return false;
    }


    /**
     * Wraps expression in parentheses; an unparenthesized <code>new</code> expression yields a NewExpression,
     * anything else a ParenthesizedExpression.
     *
     * @return the new element.
     */
    @NotNull
    public static PhpExpression parenthesize(@NotNull PhpExpression expression) {
        Project project = expression.getProject();
        String newText = '(' + expression.getText() + ')';
        // A `new` expression that does not start with `(` is parsed back as a NewExpression from
        // `(new A)`. An already parenthesized `new` and every other expression take the else
        // branch.
        if (expression instanceof NewExpression && !PhpPsiUtil.isOfType(expression.getFirstChild(), PhpTokenTypes.chLPAREN)) {
            PhpExpression created = PhpPsiElementFactory.createPhpPsiFromText(project, NewExpression.class, newText);
            if (created != null) {
                return created;
            }
        }
        else {
            // The cast is needed because this factory call is typed by the class argument, not by
            // PhpExpression.
            PhpExpression created = (PhpExpression) PhpPsiElementFactory.createPhpPsiFromText(project, ParenthesizedExpression.class, newText);
            if (created != null) {
                return created;
            }
        }
        // Reached when the factory returns null in either branch, including a NewExpression parse
        // that fails without trying the ParenthesizedExpression form.
        throw new IllegalStateException();
    }

    /**
     * Builds `!` plus the text and parses it. References and parenthesized expressions are
     * prefixed directly (`!$x`, `!($a)`), while others are wrapped so that `$a && $b` becomes
     * `!($a && $b)`, not `!$a && $b`.
     */
    @NotNull
    public static UnaryExpression negate(@NotNull PhpExpression expression) {
        String expressionText = expression.getText();
        final StringBuilder textBuilder = new StringBuilder();
        textBuilder.append("!");
        if (expression instanceof PhpReference || expression instanceof ParenthesizedExpression) {
            textBuilder.append(expressionText);
        }
        else {
            textBuilder.append("(").append(expressionText).append(")");
        }
        UnaryExpression negated = PhpPsiElementFactory.createPhpPsiFromText(expression.getProject(), UnaryExpression.class, textBuilder.toString());
        if (negated == null) {
            throw new IllegalStateException();
        }
        return negated;
    }


    /**
     * Judges by the parent of the element being replaced. A non-expression parent never needs
     * parentheses, a unary replacement always does, and a unary parent always does. In a binary
     * parent, a binary replacement needs them unless both operators match and are in
     * tsASSOCIATIVE_OPS; any other replacement does not.
     */
    public static boolean needToParenthesizeWhenReplace(@NotNull PsiElement elementToBeReplaced, @NotNull PsiElement elementToReplace) {
        PsiElement parent = elementToBeReplaced.getParent();
        if (!(parent instanceof PhpExpression)) {
            return false;
        }

        if (elementToReplace instanceof UnaryExpression) {
            return true;
        }

        if (parent instanceof BinaryExpression) {
            if (elementToReplace instanceof BinaryExpression) {
                IElementType parentOperationType = ((BinaryExpression) parent).getOperation().getNode().getElementType();
                IElementType elementToReplaceOperationType = ((BinaryExpression) elementToReplace).getOperation().getNode().getElementType();
                if (parentOperationType == elementToReplaceOperationType) {
                    // Example: with `*` as the parent operator and `+` in the replacement, the
                    // types differ, so the result is true. With the same operator on both sides,
                    // parentheses are skipped only when that operator is listed as associative.
                    return !PhpCodeInsightUtil.tsASSOCIATIVE_OPS.contains(parentOperationType);
                }
                else {
                    return true;
                }
            }
        }
        else if (parent instanceof UnaryExpression) {    // negated expression
            return true;
        }

        return false;
    }

    /**
     * Returns the element that replace() puts into the tree, wrapped by parenthesize when the
     * surrounding expression calls for it.
     */
    public static PsiElement replace(@NotNull PsiElement elementToBeReplaced, @NotNull PhpExpression elementToReplace) {
        if (needToParenthesizeWhenReplace(elementToBeReplaced, elementToReplace)) {
            return elementToBeReplaced.replace(parenthesize(elementToReplace));
        }
        else {
            return elementToBeReplaced.replace(elementToReplace);
        }
    }

    /**
     * Checks structural PSI equivalence first. Failing that, two string literals count as equal
     * when PhpCodeInsightUtil.toString gives equal values, and a null value for sample makes them
     * unequal.
     */
    public static boolean isEquivalent(@NotNull PsiElement sample, @NotNull PsiElement element) {
        if (PsiEquivalenceUtil.areElementsEquivalent(sample, element)) {
            return true;
        }
        if (sample instanceof StringLiteralExpression && element instanceof StringLiteralExpression) {
            String sampleString = PhpCodeInsightUtil.toString((StringLiteralExpression) sample);
            if (sampleString == null) {
                return false;
            }
            return sampleString.equals(PhpCodeInsightUtil.toString((StringLiteralExpression) element));
        }
        return false;
    }

    /**
     * Checks the scope contract, then delegates with no alias.
     */
    public static void insertUseStatement(@NotNull String fqn, @NotNull PhpPsiElement scopeForUseOperator) {
        PhpContractUtil.assertScopeForUseOperator(scopeForUseOperator);
        PhpCodeEditUtil.insertUseStatement(fqn, null, scopeForUseOperator);
    }

    /**
     * @param scopeForUseOperator <code>PhpFile, {@link com.jetbrains.php.lang.psi.elements.NamespaceDefinition}</code>
     */
    public static void insertUseStatement(@NotNull String fqn, @Nullable String alias, @NotNull PhpPsiElement scopeForUseOperator) {
        // The new use list goes before the first import that sorts after fqn, else after the last
        // import, else at the top of the scope's first group statement.
        Project project = scopeForUseOperator.getProject();
        PhpUseList useList = PhpPsiElementFactory.createUseStatement(project, fqn, alias);

        List<PhpUseList> imports = PhpCodeInsightUtil.collectImports(scopeForUseOperator);

        // let's search for alphabetical order
        for (PhpUseList anImport : imports) {
            // Only the first declaration of each use list is compared, and lists with no
            // declarations or no class reference are skipped.
            PhpUse[] declarations = anImport.getDeclarations();
            if (declarations == null || declarations.length <= 0) {
                continue;
            }
            PhpUse declaration = declarations[0];
            ClassReference classReference = declaration.getClassReference();
            if (classReference == null) {
                continue;
            }
            String importedFqn = classReference.getFQN();
            // Example: for imports `A\B` and `C\D` and a compareFQN that ranks the new name below
            // `C\D` but not below `A\B`, the new list is inserted between them.
            if (importedFqn != null && PhpLangUtil.compareFQN(fqn, importedFqn) < 0) {
                anImport.getParent().addBefore(useList, anImport);
                return;
            }
        }
        // No import sorts after fqn, so the new list follows the last one.
        if (imports.size() > 0) {
            PhpUseList anImport = imports.get(imports.size() - 1);
            anImport.getParent().addAfter(useList, anImport);
            return;
        }

        // With no imports at all, the first group statement inside the scope is the body that
        // receives the use list.
        GroupStatement groupStatement = (GroupStatement) PsiTreeUtil.findChildOfType(scopeForUseOperator, GroupStatement.class);
        LOG.assertTrue(groupStatement != null);
        PhpPsiElement firstChild = groupStatement.getFirstPsiChild();
        LOG.assertTrue(firstChild != null);

        // A leading HTML element is stepped over so that the import is not placed in front of it.
        if (PhpPsiUtil.isOfType(firstChild, PhpElementTypes.HTML)) {
            firstChild = firstChild.getNextPsiSibling();
            LOG.assertTrue(firstChild != null);
        }

        // In a file scope, a leading doc comment is stepped over so that it stays above the
        // import.
        if (firstChild instanceof PhpDocComment && scopeForUseOperator instanceof PhpFile) {
            firstChild = firstChild.getNextPsiSibling();
            LOG.assertTrue(firstChild != null);
        }

        // When the first element is named and carries a doc comment, the import goes above that
        // comment so the comment stays with its element.
        PhpDocComment comment = firstChild instanceof PhpNamedElement ? ((PhpNamedElement) firstChild).getDocComment() : null;
        if (comment != null) {
            comment.getParent().addBefore(useList, comment);
        }
        else {
            groupStatement.addBefore(useList, firstChild);
        }
    }

    /**
     * A null or empty name removes any existing namespace prefix. Otherwise the prefix is
     * replaced, or added when absent, with the factory flag set to true for PHPDoc references.
     */
    public static void replaceNamespaceReference(@NotNull PhpPsiElement classReference, @Nullable String newNamespaceQualifiedName) {
        PhpNamespaceReference namespaceReference = (PhpNamespaceReference) PsiTreeUtil.findChildOfType(classReference, PhpNamespaceReference.class);

        if (StringUtil.isEmpty(newNamespaceQualifiedName)) {
            if (namespaceReference != null) {
                namespaceReference.delete();
            }
        }
        else {
            Project project = classReference.getProject();
            PhpNamespaceReference newNamespaceReference;
            if (classReference instanceof PhpDocPsiElement) {
                newNamespaceReference = PhpPsiElementFactory.createNamespaceReference(project, newNamespaceQualifiedName, true);
            }
            else {
                newNamespaceReference = PhpPsiElementFactory.createNamespaceReference(project, newNamespaceQualifiedName, false);
            }

            if (namespaceReference != null) {
                namespaceReference.replace(newNamespaceReference);
            }
            else {
                // With no existing prefix, the new namespace reference becomes the first child,
                // ahead of the class name.
                classReference.addBefore(newNamespaceReference, PsiTreeUtil.firstChild(classReference));
            }
        }
    }

    /**
     * Deletes element together with one adjacent separator token of type delivery, for example the
     * comma of a list.
     */
    public static void removeStatementWithDelivery(@NotNull final PsiElement element, @Nullable final IElementType delivery) {
        final PsiElement parentElement = element.getParent();
        if (parentElement == null) {
            return;
        }

        // Without a separator type, only the element itself is removed.
        if (delivery == null) {
            parentElement.deleteChildRange(element, element);
            return;
        }

        // a sole child clears the whole parent; otherwise the element goes together with an adjacent delivery token
        if (parentElement.getChildren().length == 1) {
            parentElement.deleteChildRange(parentElement.getFirstChild(), parentElement.getLastChild());
            return;
        }
        // A preceding separator is preferred: removing `c` from `a, b, c` takes `, c`, and
        // removing `a` takes `a,` because no comma comes before it. If neither neighbour is a
        // separator, nothing is deleted.
        PsiElement prevElement = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(element, true);
        if (prevElement != null && PhpPsiUtil.isOfType(prevElement, delivery)) {
            parentElement.deleteChildRange(prevElement, element);
        }
        else {
            final PsiElement nextElement = PhpPsiUtil.getNextSiblingIgnoreWhitespace(element, true);
            if (nextElement != null && PhpPsiUtil.isOfType(nextElement, delivery)) {
                parentElement.deleteChildRange(element, nextElement);
            }
        }
    }

    /**
     * The comment is added as a sibling just before the inserted member; a null insertion result
     * skips it.
     */
    public static PsiElement insertClassMemberWithPhpDoc(@NotNull PhpClass clazz, @NotNull PsiElement member, @Nullable PhpDocComment comment) {
        PsiElement inserted = insertClassMember(clazz, member);
        if (inserted != null && comment != null) {
            inserted.getParent().addBefore(comment, inserted);
        }

        return inserted;
    }

    /**
     * MemberOrderService picks an anchor from the PHP common code style, and the member goes after
     * it. With no anchor, or when the anchor is the class itself, the member goes before the
     * fallback from getBeforeAnchorForClassMember.
     */
    public static PsiElement insertClassMember(@NotNull PhpClass clazz, @NotNull PsiElement member) {
        final CodeStyleSettings settings = CodeStyleSettingsManager.getSettings(clazz.getProject());
        final MemberOrderService service = ServiceManager.getService(MemberOrderService.class);
        final PsiElement anchor = service.getAnchor(member, settings.getCommonSettings(PhpLanguage.INSTANCE), clazz);
        if (anchor == null || anchor == clazz) {
            return clazz.addBefore(member, getBeforeAnchorForClassMember(clazz));
        }
        else {
            return clazz.addAfter(member, anchor);
        }
    }

    /**
     * Fallback anchor for inserting a class member: the first field, constant or method of the class (or its doc comment),
     * or the last child of the class if it has no members.
     */
    @Nullable
    private static PsiElement getBeforeAnchorForClassMember(@NotNull PhpClass clazz) {
        PsiElement firstChild = clazz.getFirstChild();
        // Scans the class's children from the first one for the first field group, constant group
        // or method.
        PsiElement firstMember = firstChild == null
                                 ? null
                                 : PhpPsiUtil.findNextSiblingOfAnyType(firstChild, PhpElementTypes.CLASS_FIELDS, PhpElementTypes.CLASS_CONSTANTS, PhpStubElementTypes.CLASS_METHOD);

        if (firstMember == null) {
            return clazz.getLastChild();
        }

        PsiElement comment = null;
        // A named member carries its doc comment directly; field and constant groups hold it on
        // their first Field.
        if (firstMember instanceof PhpNamedElement) {
            comment = ((PhpNamedElement) firstMember).getDocComment();
        }
        else if (PhpPsiUtil.isOfType(firstMember, PhpElementTypes.CLASS_FIELDS) || PhpPsiUtil.isOfType(firstMember, PhpElementTypes.CLASS_CONSTANTS)) {
            List<Field> fields = PhpPsiUtil.getChildren(firstMember,Field.INSTANCEOF);
            if (fields != null && fields.size() > 0) {
                comment = fields.get(0).getDocComment();
            }
        }

        // Returning the comment keeps a new member from coming between an existing doc comment and
        // the member it describes.
        return comment == null ? firstMember : comment;
    }

    @Nullable
    public static PhpClass findClassAtCaret(@NotNull Editor editor, @NotNull PsiFile file) {
        // The search is not strict, so it finds the PhpClass at or around the element at the caret
        // offset, or returns null outside any class.
        return PsiTreeUtil.findElementOfClassAtOffset(file, editor.getCaretModel().getOffset(), PhpClass.class, false);
    }

    public static void insertDocCommentBefore(@NotNull final PsiElement element, @NotNull final PhpDocComment docComment) {
        final Project project = element.getProject();
        final PsiElement parent = element.getParent();
        // `added` is the copy now in the tree, which is the element the reformat step has to find.
        final PsiElement added = parent.addBefore(docComment, element);
        reformatDoComment(project, parent, added);
    }

    private static final Logger LOG = Logger.getInstance("com.jetbrains.php.lang.psi.PhpCodeEditUtil");

    /**
     * The start offset is saved before any commit, and the comment is looked up again by that
     * offset afterwards, so the reformat works on the committed PSI rather than the possibly stale
     * element passed in.
     */
    static private void reformatDoComment(Project project, PsiElement parent, PsiElement docComment) {
        if (docComment == null) {
            return;
        }
        final PsiFile psiFile = parent.getContainingFile();
        final PsiDocumentManager docManager = PsiDocumentManager.getInstance(project);
        final Document doc = docManager.getDocument(psiFile);
        if (doc != null) {
            final int docPos = docComment.getTextRange().getStartOffset();
            // A document blocked by pending PSI changes is unblocked and committed before the PSI
            // is searched and reformatted.
            if (docManager.isDocumentBlockedByPsi(doc)) {
                docManager.doPostponedOperationsAndUnblockDocument(doc);
                docManager.commitDocument(doc);
            }
            final PsiElement docStart = psiFile.findElementAt(docPos);
            // Reformatting happens only when the token at the saved offset starts a PHPDoc
            // comment; its parent is the whole comment that is passed to the reformatter.
            if (docStart != null && docStart.getNode().getElementType() == PhpDocTokenTypes.DOC_COMMENT_START) {
                final PsiElement newDoc = docStart.getParent();
                CodeStyleManager.getInstance(project).reformatNewlyAddedElement(parent.getNode(), newDoc.getNode());
            }
        }
    }
}
