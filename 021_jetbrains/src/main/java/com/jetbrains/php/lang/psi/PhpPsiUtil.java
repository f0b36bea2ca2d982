/*
 * Static helpers that navigate and query the PHP PSI tree: walking up parents, across siblings and
 * down direct children, matched by Java class, AST element type, a caller-supplied Condition or
 * exact text. Some walks use stub parents or the file stub so the syntax tree need not be loaded.
 * The loop and scope lookups share the SCOPE_HOLDERS and LOOP_STATEMENTS arrays: scope holders are
 * both a search target and the boundary that loop searches never cross. Beyond navigation, the
 * class offers replacing a sibling range with one element, a project-wide reference check and
 * finding classes in a PHP file. No instance state is kept.
 */
package com.jetbrains.php.lang.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.CommonProcessors;
import com.intellij.util.NullableFunction;
import com.intellij.util.Processor;
import com.intellij.util.ReflectionCache;
import com.intellij.util.SmartList;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.While;
import com.jetbrains.php.lang.psi.stubs.PhpClassStub;
import com.jetbrains.php.lang.psi.stubs.PhpNamespaceStub;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPsiUtil {
    /**
     * The private constructor blocks instantiation, so every member is used statically.
     */
    private PhpPsiUtil() {
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public static <T extends PsiElement> T getParentOfAnyType(@NotNull PsiElement element, Class<? extends T>[] parentTypes, boolean strict, Class<? extends PsiElement>[] stopAt) {
        PsiElement curElement;
        if (strict) {
            curElement = element.getParent();
        } else {
            curElement = element;
        }
        while (curElement != null) {
            for (Class<? extends PsiElement> stopClass : stopAt) {
                if (stopClass.isInstance(curElement)) {
                    return null;
                }
            }

            for (Class<? extends T> parentType : parentTypes) {
                if (parentType.isInstance(curElement)) {
                    return (T) curElement;
                }
            }

            curElement = curElement.getParent();
        }
        return null;
    }

    @Nullable
    public static PsiElement getParentByCondition(@NotNull PsiElement element, boolean strict, @NotNull Condition<PsiElement> condition) {
        PsiElement curElement;
        if (strict) {
            // Uses the stub parent when one exists, so the walk can climb through stub-backed
            // elements without forcing their AST to load.
            curElement = PsiTreeUtil.getStubOrPsiParent(element);
        } else {
            curElement = element;
        }
        while (curElement != null) {
            if (condition.value(curElement)) {
                return curElement;
            }
            curElement = PsiTreeUtil.getStubOrPsiParent(curElement);
            // The break comes after moving up and before testing, so a PsiFile is never passed to
            // the condition unless it was the start element in non-strict mode.
            if (curElement instanceof PsiFile) {
                break;
            }
        }
        return null;
    }

    @Nullable
    public static <T extends PsiElement> T[] getChildrenByCondition(@Nullable PsiElement element, @NotNull Class<T> aClass,
                                                                @NotNull Condition<PsiElement> condition) {
        if (element == null) {
            return null;
        }
        List<T> result = null;
        for(PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNode() instanceof CompositeElement && condition.value(child)) {
                if (result == null) {
                    // The list is allocated only on the first match, so an element with no
                    // matching children allocates nothing.
                    result = new SmartList<T>();
                }
                result.add((T) child);
            }
        }
        return result == null ? null : ArrayUtil.toObjectArray(result, aClass);
    }

    @Nullable
    public static PsiElement getChildOfType(@NotNull final PsiElement element, @NotNull final IElementType type) {
        final ASTNode elementNode = element.getNode();
        if (null != elementNode) {
            final ASTNode childNode = elementNode.findChildByType(type);
            if (null != childNode) {
                return childNode.getPsi();
            }
        }
        return null;
    }

    @Nullable
    public static PsiElement getChildOfType(@NotNull final PsiElement element, @NotNull final IElementType type, @NotNull PsiElement anchor) {
        final ASTNode elementNode = element.getNode();
        ASTNode anchorNode = anchor.getNode();
        if (anchorNode == null) {
            return null;
        }
        anchorNode = anchorNode.getTreeNext();
        if (elementNode != null && anchorNode !=null ) {
            ASTNode childNode = elementNode.findChildByType(TokenSet.create(type), anchorNode);
            if (null != childNode) {
                return childNode.getPsi();
            }
        }
        return null;
    }

    @Nullable
    public static <T extends PsiElement> T findStrictChildOfClass(@NotNull final PsiElement element, @NotNull final Class<T> aClass) {
        for(PsiElement cur = element.getFirstChild(); cur != null; cur = cur.getNextSibling()) {
            if (ReflectionCache.isInstance(cur, aClass)) {
                return (T) cur;
            }
        }
        return null;
    }

    @NotNull
    public static <T extends PsiElement> T[] findChildrenByClass(@NotNull final PsiElement element, @NotNull final Class<T> aClass) {
        List<T> result = new ArrayList<T>();
        for(PsiElement cur = element.getFirstChild(); cur != null; cur = cur.getNextSibling()) {
            if (ReflectionCache.isInstance(cur, aClass)) {
                result.add((T) cur);
            }
        }

        // A typed array built from aClass lets callers receive T[] instead of Object[]; with no
        // matches it is an empty array, never null.
        T[] elements = result.toArray((T[])Array.newInstance(aClass, result.size()));
        assert elements != null;
        return elements;
    }

    @NotNull
    public static <T extends PsiElement> T[] findChildrenByClass(@NotNull final PsiElement element, @NotNull final Class<T> aClass, @Nullable final PsiElement stopAt) {
        List<T> result = new ArrayList<T>();
        for(PsiElement cur = element.getFirstChild(); cur != stopAt && cur != null; cur = cur.getNextSibling()) {
            if (ReflectionCache.isInstance(cur, aClass)) {
                result.add((T) cur);
            }
        }

        T[] elements = result.toArray((T[])Array.newInstance(aClass, result.size()));
        assert elements != null;
        return elements;
    }

    /**
     * This function returning PhpPsiElements between two given PsiElements. PhpPsiElements passed to function are excluding in result array
     *
     * @param beginRange Begin of Range. Start of search
     * @param endRange End of Range.
     * @return PhpPsiElement[] array
     */
    @NotNull
    public static PhpPsiElement[] getPhpPsiElementsInRange(@NotNull PsiElement beginRange, @NotNull PsiElement endRange) {
        List<PhpPsiElement> elements = new ArrayList<PhpPsiElement>();
        // Both ends are exclusive, so equal bounds give an empty array at once.
        if (beginRange == endRange) {
            PhpPsiElement[] array = PHP_PSI_ELEMENT_EMPTY_ARRAY;
            if (array != null) return array;
        }

        // If endRange is not a later sibling of beginRange, the loop reaches the end of the
        // sibling list and collects every PhpPsiElement after beginRange.
        for(PsiElement curChild = beginRange.getNextSibling(); curChild != null && curChild != endRange; curChild = curChild.getNextSibling()) {
            if(curChild instanceof PhpPsiElement) {
                elements.add((PhpPsiElement) curChild);
            }
        }

        if(elements.size() == 0) {
            PhpPsiElement[] array = PHP_PSI_ELEMENT_EMPTY_ARRAY;
            if (array != null) return array;
        }
        PhpPsiElement[] array = elements.toArray(new PhpPsiElement[elements.size()]);
        if (array != null) return array;
        throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/PhpPsiUtil.getPhpPsiElementsInRange must not return null");
    }


    @Nullable
    public static PsiElement getFirstChildMatchedText(@NotNull PsiElement element, @NotNull String text, boolean ignoreCase) {
        for(PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (ignoreCase) {
                if (child.getText().equalsIgnoreCase(text)) {
                    return child;
                }
            } else if (child.getText().equals(text)) {
                return child;
            }
        }
        return null;
    }

    @NotNull
    public static PhpScopeHolder getScopeHolder(@NotNull PsiElement element) {
        // The nearest enclosing file, namespace, function or method is returned; an element with
        // none of these above it makes the method throw rather than return null.
        PhpScopeHolder parentOfType = (PhpScopeHolder) PsiTreeUtil.getParentOfType(element, SCOPE_HOLDERS);
        if (parentOfType == null) {
            throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/PhpPsiUtil.getScopeHolder must not return null");
        }
        return parentOfType;
    }

    @Nullable
    public static Statement getLoopStatement(@NotNull PhpPsiElement element, int argument) {
        if(argument < 1) {
            argument = 1;
        }
        Statement loopStatement = getParentOfAnyType(element, LOOP_STATEMENTS, true, SCOPE_HOLDERS);
        // The pre-decrement makes argument N take N-1 extra steps. Example: with argument 2, the
        // first lookup finds the innermost loop, --argument yields 1, so one more lookup runs;
        // then 0 ends the loop, returning the second enclosing loop. If fewer loops exist, null is
        // returned.
        while (loopStatement != null && --argument > 0) {
            loopStatement = getParentOfAnyType(loopStatement, LOOP_STATEMENTS, true, SCOPE_HOLDERS);
        }
        return loopStatement;
    }

    @Nullable
    public static PsiElement getPrevSiblingIgnoreWhitespace(@NotNull PsiElement element, boolean strict) {
        PsiElement prevSibling;
        if (strict) {
            prevSibling = element.getPrevSibling();
        } else {
            prevSibling = element;
        }
        while (prevSibling instanceof PsiWhiteSpace) {
            prevSibling = prevSibling.getPrevSibling();
        }
        return prevSibling;
    }

    @Nullable
    public static PsiElement getNextSiblingIgnoreWhitespace(@NotNull PsiElement element, boolean strict) {
        PsiElement nextSibling;
        if (strict) {
            nextSibling = element.getNextSibling();
        } else {
            nextSibling = element;
        }
        while (nextSibling instanceof PsiWhiteSpace) {
            nextSibling = nextSibling.getNextSibling();
        }
        return nextSibling;
    }

    @Nullable
    public static PsiElement getNextSibling(@NotNull PsiElement element, @NotNull Class<?>... ignored) {
        PsiElement nextSibling = element.getNextSibling();
        while (nextSibling != null && instanceOf(nextSibling, ignored)) {
            nextSibling = nextSibling.getNextSibling();
        }
        return nextSibling;
    }

    @Nullable
    public static PsiElement getPrevSibling(@NotNull PsiElement element, @NotNull Class<?>... ignored) {
        PsiElement prevSibling = element.getPrevSibling();
        while (prevSibling != null && instanceOf(prevSibling, ignored)) {
            prevSibling = prevSibling.getPrevSibling();
        }
        return prevSibling;
    }

    /**
     * With an empty classes array the result is false.
     */
    public static boolean instanceOf(@NotNull PsiElement child, @NotNull Class<?>... classes) {
        for (Class<?> each : classes) {
            if (each.isInstance(child)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    public static PsiElement findNextSiblingOfAnyType(@NotNull PsiElement element, IElementType... types) {
        final ASTNode elementNode = element.getNode();
        if (null == elementNode) return null;
        for(ASTNode curNext = elementNode.getTreeNext(); curNext != null; curNext = curNext.getTreeNext()) {
            IElementType curType = curNext.getElementType();
            for (IElementType type : types) {
                if (curType.equals(type)) {
                    return curNext.getPsi();
                }
            }
        }
        return null;
    }

    @Nullable
    public static PsiElement findPrevSiblingOfAnyType(@NotNull PsiElement element, IElementType... types) {
        final ASTNode elementNode = element.getNode();
        if (null == elementNode) return null;
        for(ASTNode curPrev = elementNode.getTreePrev(); curPrev != null; curPrev = curPrev.getTreePrev()) {
            IElementType curType = curPrev.getElementType();
            for (IElementType type : types) {
                if (curType.equals(type)) {
                    return curPrev.getPsi();
                }
            }
        }
        return null;
    }

    /**
     * Shared zero-length array returned by getPhpPsiElementsInRange when there is nothing to
     * return.
     */
    public static PhpPsiElement[] PHP_PSI_ELEMENT_EMPTY_ARRAY = new PhpPsiElement[0];
    /**
     * Adapts getName to NullableFunction so named elements can be mapped to their names; the
     * result may be null.
     */
    public static final NullableFunction<PhpNamedElement, String> GET_NAME_FUNCTION = new NullableFunction<PhpNamedElement, String>() {
        @Override
        public String fun(PhpNamedElement element) {
            return element.getName();
        }
    };

    /**
     * Elements that open a variable scope. getScopeHolder returns the nearest one, and
     * getLoopStatement treats them as walls its search may not cross.
     */
    public static Class<? extends PhpScopeHolder>[] SCOPE_HOLDERS = new Class[] {
        PhpFile.class, PhpNamespace.class, Function.class, Method.class
    };

    /**
     * Statement types that getLoopStatement counts as enclosing levels; a switch counts the same
     * as the loop kinds.
     */
    public static Class<? extends Statement>[] LOOP_STATEMENTS = new Class[] {
        PhpSwitch.class, For.class, While.class, DoWhile.class, ForeachStatement.class
    };

    @Nullable
    public static <T extends PsiElement> T findNextSiblingOfClass(@Nullable PsiElement element, Class<T> aClass) {
        for(PsiElement curNext = element; curNext != null; curNext = curNext.getNextSibling()) {
            if (aClass.isInstance(curNext)) {
                return (T) curNext;
            }
        }
        return null;
    }

    @Nullable
    public static Statement getStatement(@NotNull GroupStatement groupStatement, @NotNull PsiElement point) {
        for (PsiElement statement : groupStatement.getStatements()) {
            if (PsiTreeUtil.isAncestor(statement, point, false)) {
                return statement instanceof Statement ? (Statement) statement : null;
            }
        }

        return null;
    }

    @Nullable
    public static PhpPsiElement nextPhpPsiElement(@NotNull PsiElement psiElement) {
        PsiElement cur = psiElement;
        while (cur != null) {
            if(cur.getNode() instanceof CompositeElement) {
                return cur instanceof PhpPsiElement ? (PhpPsiElement) cur : null;
            }
            cur = cur.getNextSibling();
        }
        return null;
    }

    public static boolean isOfType(@NotNull PsiElement element, @NotNull IElementType aType) {
        ASTNode node = element.getNode();
        if (node == null) {
            return false;
        }
        // Identity comparison on the node's element type; an element with no AST node is never of
        // any type.
        return node.getElementType() == aType;
    }

    /**
     * Returns most outer parent of the given type
     * @param element
     * @param parentType
     * @return most outer parent of the given type
     */
    @NotNull
    public static <T extends PsiElement> T getOuterParentOfType(@NotNull T element, @NotNull Class<T> parentType) {
        T curElement = element;
        PsiElement curParent = element.getParent();
        while (curParent != null && parentType.isInstance(curParent)) {
            curElement = (T) curParent;
            curParent = curElement.getParent();
        }
        PsiElement result = curElement;
        if (result == null) {
            throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/PhpPsiUtil.getOuterParentOfType must not return null");
        }
        return (T) result;
    }

    public static void replaceRangeWithElement(@NotNull PsiElement newElement, @NotNull PsiElement rangeStart, @NotNull PsiElement rangeEnd) {
        // rangeStart and rangeEnd must share this parent.
        PsiElement parent = rangeStart.getParent();
        // The new element is inserted before rangeStart first, so rangeStart still anchors the
        // insertion. deleteChildRange then removes rangeStart through rangeEnd inclusive from the
        // parent of the inserted copy.
        parent.addBefore(newElement, rangeStart).getParent().deleteChildRange(rangeStart, rangeEnd);
    }

    @Nullable
    public static PsiElement getNamePsiElement(@NotNull PhpNamedElement namedElement) {
        ASTNode nameNode = namedElement.getNameNode();
        if (nameNode == null) {
            return null;
        }
        return nameNode.getPsi();
    }

    public static boolean hasReferences(@NotNull Project project, @NotNull PsiElement psiElement) {
        // Only project files are searched, not libraries.
        final GlobalSearchScope scope = GlobalSearchScope.projectScope(project);
        ReferencesSearch.SearchParameters searchParameters = new ReferencesSearch.SearchParameters(psiElement, scope, false);
        // The find-first processor stops the search at the first reference, so the cost does not
        // grow with the number of usages.
        CommonProcessors.FindProcessor<PsiReference> processor = new CommonProcessors.FindFirstProcessor<PsiReference>();
        ReferencesSearch.search(searchParameters).forEach((Processor<PsiReference>) processor);
        return processor.isFound();
    }

    /**
     * Finds a child of parent that is, at the same time, an ancestor of the element.
     * @param parent
     * @param element
     * @return a child of parent that is an ancestor of the element.
     */
    @NotNull
    public static PsiElement findChildAncestor(@NotNull PsiElement parent, @NotNull PsiElement element) {
        // Precondition: parent must be a strict ancestor of element; otherwise the loop finds no
        // child and the method throws.
        assert PsiTreeUtil.isAncestor(parent, element, true);
        for (PsiElement curElement = parent.getFirstChild(); curElement != null; curElement = curElement.getNextSibling()) {
            // The ancestor test is non-strict, so a direct child that is element itself is
            // returned.
            if (PsiTreeUtil.isAncestor(curElement, element, false)) {
                PsiElement element1 = curElement;
                if (element1 != null) {
                    return element1;
                }
            }
        }
        assert false;
        PsiElement element1 = null;
        if (element1 != null) {
            return element1;
        }
        throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/PhpPsiUtil.findChildAncestor must not return null");
    }

    @Nullable
    public static <T extends PsiElement> T findCleanElementAt(@NotNull PsiElement element, @NotNull Class<T> aClass) {
        // Non-strict lookup, so element itself can be the result. Only the nearest aClass ancestor
        // is checked: if it contains error elements, null is returned even when an outer aClass
        // element has none.
        T parent = (T) PsiTreeUtil.getParentOfType(element, aClass, false);
        if (parent != null && !PsiTreeUtil.hasErrorElements(parent)) {
            return parent;
        } else {
            return null;
        }
    }

    /**
     * Finds the clazz element that starts exactly at startOffset and ends no later than endOffset,
     * checking every language of a multi-language file. With first true the innermost such element
     * is chosen; with first false the outermost; strictEnd additionally requires the end to equal
     * endOffset. Across languages, the candidate reaching furthest toward endOffset wins.
     */
    @Nullable
    public static <T extends PsiElement> T findElementOfClassAtRange(@NotNull PsiFile file,
                                                                       int startOffset,
                                                                       int endOffset,
                                                                       @NotNull Class<T> clazz,
                                                                       boolean first,
                                                                       boolean strictEnd) {
        FileViewProvider viewProvider = file.getViewProvider();
        T result = null;

        // Look at all languages in current view
        for (final Language lang : viewProvider.getLanguages()) {
            // Starts from the leaf at startOffset in this language's tree and climbs to the
            // nearest clazz ancestor, the leaf included.
            PsiElement elementAt = viewProvider.findElementAt(startOffset, lang);
            T run = PsiTreeUtil.getParentOfType(elementAt, clazz, false);
            // Prev begins as the nearest ancestor even if it fails the range test; the check after
            // the loop rejects it then.
            T prev = run;
            // Going up while element starts at the range start and ends within the range
            while (run != null &&
                   run.getTextRange().getStartOffset() == startOffset &&
                   run.getTextRange().getEndOffset() <= endOffset) {
                prev = run;
                // Example for range 10..20 with clazz nodes spanning 10..15, 10..20 and 10..30:
                // first false climbs past 10..15 to 10..20, then 10..30 fails the loop test,
                // leaving 10..20. First true with strictEnd false stops at 10..15. First true with
                // strictEnd true skips 10..15, whose end is not 20, and stops at 10..20.
                if (strictEnd ? run.getTextRange().getEndOffset() == endOffset && first : first) {
                    break;
                }
                // The two-argument lookup is strict, so this moves to the next enclosing clazz
                // element rather than returning run again.
                run = PsiTreeUtil.getParentOfType(run, clazz);
            }
            if (prev == null) {
                continue;
            }
            // check strict end
            if (strictEnd && prev.getTextRange().getEndOffset() != endOffset) {
                continue;
            }
            // results should start at the range start and end within the range
            int elementStartOffset = prev.getTextRange().getStartOffset();
            int elementEndOffset = prev.getTextRange().getEndOffset();
            if (elementStartOffset == startOffset && elementEndOffset <= endOffset) {
                // When several languages give candidates, the one with the largest end offset is
                // kept; on a tie the earlier language's result stays.
                if (result == null || result.getTextRange().getEndOffset() < elementEndOffset) {
                    result = prev;
                }
            }
        }
        return result;
    }

    @Nullable
    public static PhpClass findClass(@NotNull final PhpFile file, @NotNull final Condition<PhpClass> condition) {
        StubElement<?> fileStub = file.getStub();
        if (fileStub != null) {
            for (Object fileChildStub : fileStub.getChildrenStubs()) {
                if (fileChildStub instanceof PhpClassStub) {
                    PhpClass phpClass = (PhpClass)((PhpClassStub)fileChildStub).getPsi();
                    if (condition.value(phpClass)) {
                        return phpClass;
                    }
                } else if (fileChildStub instanceof PhpNamespaceStub) {
                    PhpNamespaceStub namespaceStub = (PhpNamespaceStub) fileChildStub;
                    for (StubElement namespaceChildStub : namespaceStub.getChildrenStubs()) {
                        if (namespaceChildStub instanceof PhpClassStub) {
                            PhpClass phpClass = (PhpClass)((PhpClassStub)namespaceChildStub).getPsi();
                            if (condition.value(phpClass)) {
                                return phpClass;
                            }
                        }
                    }
                }
            }
        } else {
            final Ref<PhpClass> phpClassRef = new Ref<PhpClass>();
            // Without a stub, the whole tree is visited and the condition is tested on every class
            // found.
            file.accept(new PhpRecursiveElementVisitor() {
                @Override
                public void visitPhpClass(PhpClass clazz) {
                    if (condition.value(clazz)) {
                        phpClassRef.set(clazz);
                    }
                }
            });
            return phpClassRef.get();
        }
        return null;
    }

    @NotNull
    public static Collection<PhpClass> findClasses(@NotNull final PhpFile file, @NotNull final Condition<PhpClass> condition) {
        final Set<PhpClass> classes = new HashSet<PhpClass>();
        StubElement<?> fileStub = file.getStub();
        if (fileStub != null) {
            for (Object fileChildStub : fileStub.getChildrenStubs()) {
                if (fileChildStub instanceof PhpClassStub) {
                    PhpClass phpClass = (PhpClass)((PhpClassStub)fileChildStub).getPsi();
                    if (condition.value(phpClass)) {
                        classes.add(phpClass);
                    }
                } else if (fileChildStub instanceof PhpNamespaceStub) {
                    PhpNamespaceStub namespaceStub = (PhpNamespaceStub) fileChildStub;
                    for (StubElement namespaceChildStub : namespaceStub.getChildrenStubs()) {
                        if (namespaceChildStub instanceof PhpClassStub) {
                            PhpClass phpClass = (PhpClass)((PhpClassStub)namespaceChildStub).getPsi();
                            if (condition.value(phpClass)) {
                                classes.add(phpClass);
                            }
                        }
                    }
                }
            }
        } else {
            file.accept(new PhpRecursiveElementVisitor() {
                @Override
                public void visitPhpClass(PhpClass clazz) {
                    if (condition.value(clazz)) {
                        classes.add(clazz);
                    }
                }
            });
        }
        // With no matches the shared empty set is returned; that set is immutable, while a
        // non-empty result is the method's own modifiable HashSet.
        Set<PhpClass> classSet = classes.size() > 0 ? classes : Collections.<PhpClass>emptySet();
        if (classSet == null) {
            throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/PhpPsiUtil.findClasses must not return null");
        }
        return classSet;
    }

    @NotNull
    public static Collection<PhpClass> findAllClasses(@NotNull PhpFile file) {
        // Condition.TRUE accepts every class, so this returns all classes findClasses can reach in
        // the file.
        Collection<PhpClass> classes = PhpPsiUtil.findClasses(file, Condition.TRUE);
        if (classes == null) {
            throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/PhpPsiUtil.findAllClasses must not return null");
        }
        return classes;
    }
}
