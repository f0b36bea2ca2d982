/*
 * Walks a PHP file's PSI tree and turns arrangeable elements into entries in a PhpArrangementInfo.
 * Namespaces and classes become container entries, and their children are visited while the
 * container sits on a stack. The top of that stack is the parent of each entry created, so entry
 * nesting follows source nesting. Methods become method or constructor entries, and each field or
 * constant list becomes one entry. Only elements lying wholly inside one of the given ranges get
 * entries, and a skipped container's children are not visited. When settings are given, a section
 * detector turns section comments into section entries under the current parent.
 */
package com.jetbrains.php.arrangement;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.arrangement.ArrangementSectionDetector;
import com.intellij.psi.codeStyle.arrangement.ArrangementSettings;
import com.intellij.psi.codeStyle.arrangement.ArrangementUtil;
import com.intellij.psi.codeStyle.arrangement.std.ArrangementSettingsToken;
import com.intellij.psi.codeStyle.arrangement.std.StdArrangementTokens;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.ContainerUtilRt;
import com.intellij.util.containers.Stack;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpArrangementVisitor extends PhpElementVisitor {
    @Nullable
    private final Document myDocument;
    private final Collection<TextRange> myRanges;
    @Nullable
    private ArrangementSectionDetector mySectionProcessor;
    private final PhpArrangementInfo myInfo;
    private final Stack<PhpElementArrangementEntry> myProcessingEntries = new Stack<PhpElementArrangementEntry>();

    /**
     * With null settings no section detector exists, so comments are ignored and hasSectionComment
     * is always false.
     */
    public PhpArrangementVisitor(@Nullable ArrangementSettings settings, @NotNull PhpArrangementInfo info, @Nullable Document document, @NotNull Collection<TextRange> ranges) {
        myInfo = info;
        myDocument = document;
        myRanges = ranges;
        if (settings != null) {
            mySectionProcessor = new ArrangementSectionDetector(document, settings, data -> {
                // The callback runs while the visitor is inside some container, so the section
                // entry becomes a child of the entry on top of the stack, or a root when the stack
                // is empty.
                final PhpElementArrangementEntry current = getCurrentElement();
                final TextRange elementRange = data.getTextRange();
                final PhpSectionArrangementEntry entry = new PhpSectionArrangementEntry(current, data.getToken(), data.getText(), elementRange.getStartOffset(), elementRange.getEndOffset(), true);
                myInfo.registerEntry(data.getElement(), entry, current);
            });
        }
    }

    @Override
    public void visitPhpFile(PhpFile phpFile) {
        phpFile.acceptChildren(this);
    }

    @Override
    public void visitPhpGroupStatement(GroupStatement groupStatement) {
        groupStatement.acceptChildren(this);
    }

    /**
     * Plain comments matter only as possible section markers.
     */
    public void visitComment(PsiComment comment) {
        if (mySectionProcessor != null) {
            mySectionProcessor.processComment(comment);
        }
    }

    @Override
    public void visitPhpNamespace(PhpNamespace namespace) {
        processContainerEntry(namespace, StdArrangementTokens.EntryType.NAMESPACE, null);
    }

    @Override
    public void visitPhpClass(PhpClass phpClass) {
        // Interface is checked before trait, and class is the fallback.
        final ArrangementSettingsToken type = phpClass.isInterface() ? StdArrangementTokens.EntryType.INTERFACE :
                phpClass.isTrait() ? StdArrangementTokens.EntryType.TRAIT : StdArrangementTokens.EntryType.CLASS;
        Set<ArrangementSettingsToken> modifiers = ContainerUtilRt.newHashSet();
        if (phpClass.isFinal()) {
            modifiers.add(StdArrangementTokens.Modifier.FINAL);
        }
        if (phpClass.isAbstract()) {
            modifiers.add(StdArrangementTokens.Modifier.ABSTRACT);
        }

        processContainerEntry(phpClass, type, modifiers);
    }

    /**
     * Namespaces pass null modifiers. Classes pass a set that may be empty, in which case nothing
     * is added.
     */
    private void processContainerEntry(@NotNull PhpNamedElement container, @NotNull ArrangementSettingsToken type, @Nullable Set<ArrangementSettingsToken> modifiers) {
        final PhpElementArrangementEntry current = getCurrentElement();
        // hasSectionComment runs before createEntry, so a section found in the doc comment is
        // registered ahead of this entry. In that case the doc comment is also kept out of this
        // entry's range.
        final PhpElementArrangementEntry entry = createEntry(container, type, current, !hasSectionComment(container));
        if (entry != null) {
            myInfo.registerEntry(container, entry, current);
            if (modifiers != null && !modifiers.isEmpty()) {
                entry.addModifiers(modifiers);
            }
            // Pushing before visiting children and popping afterwards makes this entry the parent
            // of everything found inside it. The stack is back to its previous state once the
            // container is done.
            myProcessingEntries.push(entry);
            container.acceptChildren(this);
            myProcessingEntries.pop();
        }
    }

    @Nullable
    private PhpElementArrangementEntry getCurrentElement() {
        return myProcessingEntries.empty() ? null : myProcessingEntries.peek();
    }

    @Override
    public void visitPhpMethod(Method method) {
        // Only a constructor gets the CONSTRUCTOR type. Every other method kind is a plain METHOD.
        final ArrangementSettingsToken type = method.getMethodType(false) == Method.MethodType.CONSTRUCTOR ?
                                        StdArrangementTokens.EntryType.CONSTRUCTOR : StdArrangementTokens.EntryType.METHOD;
        final PhpElementArrangementEntry current = getCurrentElement();
        final PhpElementArrangementEntry entry = createEntry(method, type, current, !hasSectionComment(method));
        if (entry != null) {
            addModifiers(method, entry);
            myInfo.registerMethod(method, entry, current);
        }
    }

    @Override
    public void visitPhpElement(PhpPsiElement phpPsiElement) {
        // Called for generic PHP elements. At most one of the two type checks matches a given
        // element, and other elements produce nothing.
        processElementList(phpPsiElement, PhpElementTypes.CLASS_FIELDS, StdArrangementTokens.EntryType.FIELD);
        processElementList(phpPsiElement, PhpElementTypes.CLASS_CONSTANTS, StdArrangementTokens.EntryType.CONST);
    }

    private void processElementList(@NotNull PhpPsiElement element, @NotNull IElementType fieldHolderType, @NotNull ArrangementSettingsToken entryType) {
        if (PhpPsiUtil.isOfType(element, fieldHolderType)) {
            // A whole declaration such as "private $a, $b;" becomes one entry. It is named after
            // the first field, takes its modifiers, and spans the entire list, so the fields are
            // moved together.
            final List<Field> fields = PhpPsiUtil.getChildren(element, Field.INSTANCEOF);
            if (!fields.isEmpty()) {
                final Field firstField = fields.get(0);
                final PhpElementArrangementEntry current = getCurrentElement();
                final PhpElementArrangementEntry entry = createEntry(firstField, element, element.getTextRange(), entryType, current, !hasSectionComment(firstField));
                if (entry != null) {
                    addModifiers(firstField, entry);
                    myInfo.registerField(firstField, entry, current);
                }
            }
        }
    }

    /**
     * Passing the doc comment to the detector may register a section entry as a side effect,
     * through the constructor's callback.
     */
    protected boolean hasSectionComment(@NotNull PhpNamedElement element) {
        final PhpDocComment doc = element.getDocComment();
        return doc != null && mySectionProcessor != null && mySectionProcessor.processComment(doc);
    }

    private static void addModifiers(@NotNull PhpClassMember field, @NotNull PhpElementArrangementEntry entry) {
        final Set<ArrangementSettingsToken> tokens = collectModifiers(field.getModifier());
        entry.addModifiers(tokens);
    }

    private static Set<ArrangementSettingsToken> collectModifiers(@NotNull PhpModifier modifier) {
        final Set<ArrangementSettingsToken> tokens = ContainerUtilRt.newHashSet();
        if (modifier.isAbstract()) tokens.add(StdArrangementTokens.Modifier.ABSTRACT);
        if (modifier.isFinal()) tokens.add(StdArrangementTokens.Modifier.FINAL);
        if (modifier.isStatic()) tokens.add(StdArrangementTokens.Modifier.STATIC);

        final PhpModifier.Access access = modifier.getAccess();
        // There is no default branch, so an access value outside these three adds no access token.
        switch (access) {
            case PUBLIC:
                tokens.add(StdArrangementTokens.Modifier.PUBLIC);
                break;
            case PROTECTED:
                tokens.add(StdArrangementTokens.Modifier.PROTECTED);
                break;
            case PRIVATE:
                tokens.add(StdArrangementTokens.Modifier.PRIVATE);
                break;
        }
        return tokens;
    }

    @Nullable
    private PhpElementArrangementEntry createEntry(@NotNull PhpNamedElement namedElement, @NotNull ArrangementSettingsToken type, @Nullable PhpElementArrangementEntry parent, boolean expandFlag) {
        return createEntry(namedElement, namedElement, namedElement.getTextRange(), type, parent, expandFlag);
    }

    @Nullable
    private PhpElementArrangementEntry createEntry(@NotNull PhpNamedElement namedElement, @NotNull PhpPsiElement elementToRearrange, @NotNull TextRange rangeToRearrange, @NotNull ArrangementSettingsToken type, @Nullable PhpElementArrangementEntry parent, boolean expandFlag) {
        // The unexpanded range must lie wholly inside one of the requested ranges. An empty
        // collection rejects everything.
        if (!isInRanges(rangeToRearrange)) return null;
        final PhpDocComment doc = expandFlag ? namedElement.getDocComment() : null;
        // The range is widened to cover the doc comment unless that comment is a section comment.
        // It is then stretched to whole lines when a document is available.
        rangeToRearrange = doc == null ? rangeToRearrange : doc.getTextRange().union(rangeToRearrange);
        rangeToRearrange = myDocument == null ? rangeToRearrange : ArrangementUtil.expandToLineIfPossible(rangeToRearrange, myDocument);
        PsiElement prev = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(elementToRearrange, true);
        // The previous sibling of the element may be its own doc comment, which is now inside the
        // range, so the sibling before that comment is used instead.
        prev = prev == doc && doc != null ? PhpPsiUtil.getPrevSiblingIgnoreWhitespace(doc, true) : prev;
        // Trimming keeps the line expansion from overlapping neighbours. For example, if the range
        // grows from [10, 20) to [4, 24), the previous sibling ends at 6 and the next one starts
        // at 22, the entry spans [6, 22).
        int startOffset = prev != null && rangeToRearrange.intersects(prev.getTextRange()) ?
                   prev.getTextRange().getEndOffset() : rangeToRearrange.getStartOffset();
        PsiElement next = PhpPsiUtil.getNextSiblingIgnoreWhitespace(elementToRearrange, true);
        int endOffset = next != null && rangeToRearrange.intersects(next.getTextRange()) ?
                   next.getTextRange().getStartOffset() : rangeToRearrange.getEndOffset();
        // The entry is always created as matchable, with the element's name.
        return new PhpElementArrangementEntry(parent, type, namedElement.getName(), startOffset, endOffset, true);
    }

    /**
     * Containment is tested against each range separately, so a span that straddles two adjacent
     * ranges is rejected.
     */
    private boolean isInRanges(@NotNull TextRange range) {
        for (TextRange textRange : myRanges) {
            if (textRange.contains(range)) {
                return true;
            }
        }
        return false;
    }
}
