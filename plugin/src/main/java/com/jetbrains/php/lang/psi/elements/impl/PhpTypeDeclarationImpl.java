/*
 * PSI element for a PHP type declaration (parameter, field or return type) that reads and rewrites
 * the types written in it. Reading builds a PhpType from the direct child class references and
 * parenthesised groups, adds null for a leading ?, and joins the parts into one type when an &
 * stands directly in the declaration. Editing goes through update(PhpType):
 * updateElementsFromNewType compares the old and new types, adds missing references after pipes
 * and removes ones that no longer match, and then the ? or |null form is adjusted. The same
 * compare-and-edit routine keeps the owner's PHPDoc tag in step, after which the tag's types are
 * re-sorted by code style settings.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.application.options.CodeStyle;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeFieldTypeToMatchSuperQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclarationOwner;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import one.util.streamex.EntryStream;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses supply getDocTag, the PHPDoc tag that update keeps in step with the declaration.
 */
public abstract class PhpTypeDeclarationImpl extends PhpASTElementImpl implements PhpTypeDeclaration {
    public PhpTypeDeclarationImpl(ASTNode astNode) {
        super(astNode);
    }

    @NotNull
    @Override
    public List<ClassReference> getClassReferences() {
        // Only direct children are taken, so references inside a parenthesised group are not
        // listed; for (A&B)|C this yields just C.
        return PhpPsiUtil.getChildren(this, ClassReference.class::isInstance);
    }

    /**
     * The parenthesised intersection groups of a DNF type, such as {@code (A&B)} in {@code (A&B)|C}.
     */
    @NotNull
    public static List<PsiElement> getClassReferenceGroups(@Nullable PsiElement declaration) {
        // A null declaration gives a fresh empty list rather than failing.
        if (declaration == null) return new ArrayList<>();
        return PhpPsiUtil.getChildren(declaration, e -> PhpPsiUtil.isOfType(e, PhpElementTypes.CLASS_REFERENCES_GROUP));
    }

    /**
     * The class references standing directly in a declaration or group, not inside a nested group.
     */
    @NotNull
    public static Collection<ClassReference> getDirectClassReferences(@Nullable PsiElement element) {
        if (element == null) return new ArrayList<>();
        return PhpPsiUtil.getChildren(element, ClassReference.class::isInstance);
    }

    /**
     * The type of one part of a declaration: a class reference's own type, or for a group the
     * intersection of its references ("\\A&\\B").
     */
    @NotNull
    public static PhpType getTypeDeclarationPartType(@NotNull PsiElement part) {
        // A single reference resolves on its own; any other part is read as a group of references.
        if (part instanceof ClassReference) {
            return ((ClassReference)part).resolveLocalType();
        }
        List<String> types = new ArrayList<>();
        for (ClassReference reference : getDirectClassReferences(part)) {
            types.addAll(reference.resolveLocalType().getTypes());
        }
        // A group (A&B) whose references resolve to \A and \B gives the single type "\A&\B"; a
        // group with no references gives the shared EMPTY type.
        return types.isEmpty() ? PhpType.EMPTY : new PhpType().add(String.join("&", types));
    }

    @Override
    public boolean isNullable() {
        // Only the short form counts: the first child must be the ? token, so a declaration
        // written as int|null is not nullable here.
        return PhpPsiUtil.isOfType(getFirstChild(), PhpTokenTypes.opQUEST);
    }

    @Override
    @NotNull
    public PhpType getType() {
        // The parts are the class references and the parenthesised groups of a DNF type ("(A&B)|null").
        List<PsiElement> types = PhpPsiUtil.getChildren(this, e -> e instanceof ClassReference ||
                                                                   PhpPsiUtil.isOfType(e, PhpElementTypes.CLASS_REFERENCES_GROUP));
        // With no references or groups the shared EMPTY type is returned and the ? check is
        // skipped.
        if (types.isEmpty()) {
            return PhpType.EMPTY;
        }

        PhpType result = new PhpType();
        for (PsiElement child : types) {
            result.add(getTypeDeclarationPartType(child));
        }

        // For ?int the result holds int and null.
        if (isNullable()) {
            result.add(PhpType.NULL);
        }

        // An intersection ("A&B") is one type of its parts.
        return updateTypeWithIntersection(result).createImmutableType();
    }

    /**
     * The references are the names as written, each taken locally; no index is asked.
     */
    @Override
    @NotNull
    public PhpType getDeclaredType() {
        return getType();
    }

    /**
     * For an intersection declaration ("A&B") the collected parts joined into one intersection type;
     * any other type is returned as it is.
     */
    public @NotNull PhpType updateTypeWithIntersection(@NotNull PhpType type) {
        // For A&B the collected {\A, \B} become the one type "\A&\B"; a single type is left as it
        // is.
        if (!isIntersection() || type.getTypes().size() < 2) return type;
        return new PhpType().add(String.join("&", type.getTypes()));
    }

    @Override
    public boolean isIntersection() {
        // findChildByType looks only at direct children, so an & inside a parenthesised group does
        // not count and (A&B)|C stays a union.
        return getNode().findChildByType(PhpTokenTypes.opBIT_AND) != null;
    }

    @Override
    protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
        phpElementVisitor.visitPhpTypeDeclaration(this);
    }

    public ClassReference findNullReference() {
        // The written text must match exactly, so only a lowercase null written as a reference is
        // found; ?int has no such reference.
        return ContainerUtil.find(getClassReferences(), c -> c.textMatches("null"));
    }

    public void addTypeReference(@NotNull String typeReferenceText) {
        PsiElement child = getLastChild();

        // The name is qualified for the enclosing function's scope so it is written in the form
        // that scope needs.
        String textToAdd = createTextToAdd(this, typeReferenceText);

        // If the declaration already ends in ? or |, the reference goes straight after it;
        // otherwise a | is inserted first so the result stays a valid union.
        if (PhpPsiUtil.isOfType(child, PhpTokenTypes.opQUEST) || PhpPsiUtil.isOfType(child, PhpTokenTypes.opBIT_OR)) {
            addAfter(PhpPsiElementFactory.createClassReference(getProject(), textToAdd), child);
        }
        else {
            // The pipe token is taken from a scratch return type by its token type.
            PsiElement pipe = addAfter(
                    PhpPsiElementFactory.createFromText(getProject(), PhpTokenTypes.opBIT_OR, "function f():string|int {}"), child);
            addAfter(
                    PhpPsiElementFactory.createClassReference(getProject(), textToAdd), pipe);
        }
    }

    @Nullable
    public abstract PhpDocTag getDocTag();

    /**
     * A declaration of the same kind as this one (field, parameter or return type) holding the given
     * type text, made in a scratch file for replace().
     */
    @Nullable
    public PsiElement createWithText(@NotNull String text) {
        return PhpPsiElementFactory.createFromText(getProject(), getClass(),
                "class C { public " + text + " $f; function f(" + text + " $p): " + text + " {} }");
    }

    @NotNull
    private static String createTextToAdd(PsiElement point, @NotNull String typeReferenceText) {
        // The enclosing function is used as the anchor when there is one, so the scope is the
        // function's rather than the declaration's.
        PsiElement anchor = ObjectUtils.notNull(PhpPsiUtil.getParentByCondition(point, Function.class::isInstance), point);
        PhpScopeHolder scope = PhpPsiUtil.getScopeHolder(anchor);
        if (scope == null) {
            return typeReferenceText;
        }

        // The text is first made fully qualified, then turned into the form the scope needs.
        return PhpCodeInsightUtil.createQualifiedName(scope, PhpLangUtil.toFQN(typeReferenceText));
    }

    /**
     * Shared by declaration and PHPDoc edits: elementCreator builds one element for a type, and
     * separatorType is the pipe used between elements.
     */
    private static void updateElementsFromNewType(PhpType newType,
                                                  PhpType oldType,
                                                  List<? extends PhpTypedElement> elementsToUpdate,
                                                  BiFunction<PhpType, Boolean, PsiElement> elementCreator,
                                                  IElementType separatorType) {
        // An element stays if its global type matches any part of the new type by the loose rules
        // of intersects.
        List<? extends PhpTypedElement> elementsToRemove =
                ContainerUtil.filter(elementsToUpdate, e -> !intersects(e.getType().global(e.getProject()), newType));
        // Each part of the new type is added only if no part of the old type already matches it.
        List<PhpType> typesToAdd =
                newType.getTypes().stream().map(t -> new PhpType().add(t)).filter(t -> !intersects(t, oldType)).collect(Collectors.toList());

        // Counts the parts left after the edit: old int, new int|string removes none and adds
        // string, so 1 + 1 = 2 and the result is a union.
        boolean isUnionType = typesToAdd.size() + (elementsToUpdate.size() - elementsToRemove.size()) > 1;

        // add elements
        PsiElement lastItem = ContainerUtil.getLastItem(elementsToUpdate);
        // With no existing elements there is no anchor, so nothing is added or removed.
        if (lastItem == null) {
            return;
        }

        Collection<String> addedElementTexts = new HashSet<>();
        for (PhpType typeToAdd : typesToAdd) {
            PsiElement createdElement = elementCreator.apply(typeToAdd, isUnionType);
            // Two types can render the same text (true and, outside a union, false both become
            // bool), so a text seen before is not added again.
            if (addedElementTexts.add(createdElement.getText())) {
                // An existing separator after the anchor is reused; otherwise one is created, and
                // lastItem then moves to the new element so added types keep their order.
                PsiElement docPipe = PhpPsiUtil.isOfType(lastItem.getNextSibling(), separatorType)
                                     ? lastItem.getNextSibling()
                                     : lastItem.getParent().addAfter(createPipe(lastItem.getProject(), separatorType), lastItem);

                lastItem = docPipe.getParent().addAfter(createdElement, docPipe);
            }
        }

        // remove elements
        for (PhpTypedElement elementToRemove : elementsToRemove) {
            PhpCodeEditUtil.removeStatementWithDelivery(elementToRemove, separatorType);
        }
    }

    public static String createTypeToAdd(PsiElement point, boolean isUnionType, PhpType typeToAdd) {
        // true always becomes bool, and false does too when it stands alone; inside a union false
        // is kept as false, and null is written literally.
        if (typeToAdd.equals(PhpType.TRUE) || !isUnionType && typeToAdd.equals(PhpType.FALSE)) {
            return getTypePresentation(point, PhpType.BOOLEAN);
        }
        else if (typeToAdd.equals(PhpType.NULL)) {
            return "null";
        }
        else {
            return getTypePresentation(point, typeToAdd);
        }
    }

    @NotNull
    private static String getTypePresentation(PsiElement point, PhpType typeToAdd) {
        // Gives an empty string when no declared type string can be built.
        String presentation = StringUtil.notNullize(
                PhpChangeFieldTypeToMatchSuperQuickFix.getDeclaredTypeString(point.getProject(), typeToAdd, point));
        return presentation;
    }

    public void update() {
        // Brings the doc tag in line with the declaration's current type without changing the
        // declaration.
        update(getDocTag(), getType().global(getProject()));
    }

    /**
     * Update the type, i.e replace old types with those stored in the specified type,
     * and update the PHPDoc tag accordingly.
     */
    @Override
    @ApiStatus.Experimental
    public void update(@NotNull PhpType type) {
        // The new type is made global so it compares with the globalised old type, and null alone
        // is not accepted.
        type = type.global(getProject());
        assert !type.equals(PhpType.NULL);

        PhpDocTag docTag = getDocTag();

        PhpType oldType = getType().global(getProject());

        // The full form means exactly two references, one of them null (int|null); it is recorded
        // before editing so the later step does not turn it into ?int.
        boolean oldDeclarationUsesFullNullabilityForm = getClassReferences().size() == 2 && findNullReference() != null;

        // remove or replace old declaration types
        updateElementsFromNewType(type, oldType, new ArrayList<>(getClassReferences()),
                                  (t, isUnionType) -> PhpPsiElementFactory
                                          .createClassReference(getProject(), createTypeToAdd(this, isUnionType, t)),
                                  PhpTokenTypes.opBIT_OR);

        // The doc tag is updated with the new type, not with the edited declaration.
        update(docTag, type);

        // When null is dropped, a leading ? must go too: ?int updated to int loses its ?.
        if (oldType.isNullable() && !type.isNullable() && isNullable()) {
            getFirstChild().delete();
        }
        else if (!oldDeclarationUsesFullNullabilityForm && type.isNullable() && !isNullable() && findNullReference() != null) {
            Collection<ClassReference> references  = getClassReferences();
            if (references.size() == 2) {
                ClassReference item = ContainerUtil.getFirstItem(references);
                assert item != null;
                item.getParent().addBefore(PhpPsiElementFactory.createQuest(getProject()), item);
                PhpCodeEditUtil.removeStatementWithDelivery(findNullReference(), PhpTokenTypes.opBIT_OR);
            }
        }

        // The short form allows one type plus null: ?int updated to int|string|null has its ?
        // removed and |null appended.
        if (isNullable() && type.size() > 2) {
            getFirstChild().delete();
            PsiElement lastChild = getLastChild();
            PsiElement pipe = lastChild.getParent()
                    .addAfter(createPipe(getProject(), PhpTokenTypes.opBIT_OR), lastChild);
            lastChild.getParent()
                    .addAfter(PhpPsiElementFactory.createClassReference(getProject(), PhpType.NULL.toString()), pipe);
        }
    }

    /**
     * Adds the doc types missing from the tag, removes those not in the new type and reorders the result.
     *
     * @param docTag  can be null if no phpdoc tag exists for this type declaration
     * @param newType the type the tag should describe
     */
    public static void update(@Nullable PhpDocTag docTag, @NotNull PhpType newType) {
        // Without a doc tag nothing is changed.
        if (docTag == null) {
            return;
        }

        List<PhpDocType> docTypes = PsiTreeUtil.getChildrenOfTypeAsList(docTag, PhpDocType.class);

        // Both types are made global so doc types written with short names compare with the
        // declaration's types.
        updateElementsFromNewType(newType.global(docTag.getProject()), docTag.getType().global(docTag.getProject()), docTypes,
                                  (t, isUnionType) -> createDocType(docTag, t),
                                  PhpDocTokenTypes.DOC_PIPE);

        // Sorting runs after the edit so added types land in their proper place.
        reorderDocType(docTag);
    }

    @NotNull
    private static PhpDocType createDocType(PsiElement point, PhpType t) {
        // The type is written relative to the scope holding the tag, so names match how they are
        // written there.
        PhpDocType type = PhpPsiElementFactory.createPhpDocType(point.getProject(),
                                                                PhpDocUtil.getTypePresentation(point.getProject(), t,
                                                                                               PhpPsiUtil.getScopeHolder(point)));
        return type;
    }

    private static PsiElement createPipe(Project project, IElementType separator) {
        // The scratch text holds a | in both the doc comment and the field type, so either
        // separator type can be found in it.
        return PhpPsiElementFactory.createFromText(project,
                                                   separator,
                                                   "class a {/** @var int|float */ private int|float $a; }");
    }

    private static boolean intersects(PhpType type, PhpType docType) {
        // Two array types count as matching, as do two boolean ones; for example a doc int[] is
        // kept when the new type is array, so a more precise doc type survives.
        return PhpType.isArray(type) && PhpType.isArray(docType) ||
               type.isBoolean() && docType.isBoolean() ||
               PhpType.intersects(type, docType);
    }

    private static Comparator<PhpDocType> phpDocTypeComparator(@Nullable PhpTypeDeclaration sortBy,
                                                               @Nullable PhpCodeStyleSettings codeStyleSettings) {
        Comparator<String> docTypesComparator = PhpDocUtil.docTypesComparator(sortBy, codeStyleSettings);
        // Doc types are compared by their first global type string.
        return (o1, o2) -> docTypesComparator.compare(extractSingleType(o1), extractSingleType(o2));
    }

    @NotNull
    private static String extractSingleType(@NotNull PhpDocType type) {
        // next() on an empty set throws, so each doc type must resolve to at least one type.
        return type.getType().global(type.getProject()).getTypes().iterator().next();
    }

    /**
     * @param tag PHPDoc tag
     *
     * @return the parameter matching a param tag, otherwise the owner of the doc comment if it is a type declaration owner;
     * {@code null} if the tag is not inside a PHPDoc comment
     */
    @Nullable
    public static PhpTypeDeclarationOwner<?> getTagOwner(@NotNull PhpDocTag tag) {
        // Climbs from the tag to the doc comment that holds it.
        PhpDocComment docComment = (PhpDocComment)PhpPsiUtil.getParentByCondition(tag, PhpDocComment.INSTANCEOF);
        if (docComment == null) {
            return null;
        }
        PsiElement commentOwner = docComment.getOwner();
        PhpDocParamTag paramTag = ObjectUtils.tryCast(tag, PhpDocParamTag.class);
        Function function;
        // A param tag on a function maps to the parameter whose doc tag is this exact tag; if none
        // matches the result is null, with no fallback to the function.
        if (paramTag != null && (function = ObjectUtils.tryCast(commentOwner, Function.class)) != null) {
            return ContainerUtil.find(function.getParameters(), p -> p.getDocTag() == paramTag);
        }
        return ObjectUtils.tryCast(commentOwner, PhpTypeDeclarationOwner.class);
    }

    private static void reorderDocType(PhpDocTag docTag) {
        // The owner's declaration, if any, is passed to the comparator so the ordering can take it
        // into account.
        PhpTypeDeclaration ownerTypeDeclaration = Optional.ofNullable(getTagOwner(docTag)).map(o -> o.getTypeDeclaration()).orElse(null);
        PhpCodeStyleSettings settings =
                CodeStyle.getCustomSettings(docTag.getContainingFile(), PhpCodeStyleSettings.class);

        Comparator<PhpDocType> comparator = phpDocTypeComparator(ownerTypeDeclaration, settings);

        List<PhpDocType> updatedDocTypes = PsiTreeUtil.getChildrenOfTypeAsList(docTag, PhpDocType.class);
        // A sorted copy of the list; the tag is not changed yet.
        List<PhpDocType> newOrder = ContainerUtil.sorted(updatedDocTypes, comparator);
        // pair each existing doc type with the one that should take its position
        List<PsiElement> newOrderCopies = newOrder.stream().map(PsiElement::copy).collect(Collectors.toList());
        EntryStream.of(newOrderCopies)
                .mapToKey((newIndex, type) -> updatedDocTypes.get(newIndex))
                .forKeyValue((oldType, newType) -> oldType.replace(newType));
    }

    /**
     * With intersection set and two or more types, the types joined into one intersection type ("A&B"); else the type as
     * it is.
     */
    public static @NotNull PhpType updateTypeWithIntersection(@NotNull PhpType type, boolean intersection) {
        // The static form takes the intersection flag from the caller instead of reading it from a
        // declaration.
        if (!intersection || type.getTypes().size() < 2) return type;
        return new PhpType().add(String.join("&", type.getTypes()));
    }
}
