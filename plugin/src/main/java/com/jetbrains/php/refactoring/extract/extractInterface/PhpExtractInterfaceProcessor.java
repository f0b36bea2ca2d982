/*
 * Extracts a new PHP interface from selected methods of a class, then makes that class implement
 * it (or extend it, when the source is itself an interface). `generateInterfaceText` builds the
 * interface source, and as a side effect fills a shared buffer with `@method` doc lines.
 * `performMainRefactoring` then writes the new file and collects the class references the copied
 * text needs. Only after that does it edit the source class and import those references into the
 * new file. When `myReplaceClassReferences` is set, usages found by
 * `PhpExtractInterfaceUsageSearcher` are redirected to the interface. `addReferenceWithImport`
 * decides whether each reference is written as an existing alias, a short name with a new use
 * statement, or the fully qualified name.
 */
package com.jetbrains.php.refactoring.extract.extractInterface;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.impl.source.PostprocessReformattingAspect;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.refactoring.ui.UsageViewDescriptorAdapter;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.util.Consumer;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.refactoring.PhpAliasImporter;
import com.jetbrains.php.refactoring.PhpBaseRefactoringProcessor;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;
import com.jetbrains.php.refactoring.PhpFileCreator;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.importReferences.PhpClassReferenceResolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpExtractInterfaceProcessor extends PhpBaseRefactoringProcessor {
    /**
     * Created on the first `getSearcher` call and reused for both the project-wide usage search
     * and the later search inside the new file.
     */
    private PhpExtractInterfaceUsageSearcher mySearcher;

    private static final Logger LOG = Logger.getInstance(PhpExtractInterfaceProcessor.class);
    private static final PhpFunctionCodeGenerator myFunctionDeclarationGenerator = new PhpFunctionCodeGenerator.PhpFunctionDeclarationGenerator() {
        @Override
        protected void appendFunctionPrefix(@NotNull StringBuilder builder, @NotNull Function function) {
            assert function instanceof Method;
            PhpModifier modifier = ((Method) function).getModifier();
            // A non-public method, or one that `shouldAddVisibility` accepts, gets an explicit
            // public modifier that keeps its static or dynamic state. For example, a protected
            // static method is emitted with `PUBLIC_IMPLEMENTED_STATIC`. An already public method
            // gets only "static " when it is static.
            if (!modifier.isPublic() || shouldAddVisibility((Method) function)) {
                final PhpModifier newModifier =
                        modifier.isStatic() ? PhpModifier.PUBLIC_IMPLEMENTED_STATIC : PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC;
                builder.append(newModifier.toString());
                builder.append(" ");
            } else if (modifier.isStatic()) {
                builder.append("static ");
            }
            builder.append("function ");
        }
    };
    private final PhpClass myClass;
    private final String myInterfaceName;
    /**
     * May be empty; `generateContent` then emits the interface without a namespace statement.
     */
    private final String myNamespaceName;
    /**
     * Controls whether `performMainRefactoring` rewrites usages of the class to the interface and
     * optimizes imports in the new file.
     */
    private final boolean myReplaceClassReferences;
    private final PhpFileCreationInfo myFileConfiguration;
    /**
     * Sorted by the constructor; the same list object the caller passed in is sorted and kept.
     */
    private final List<PhpMemberInfo> myMemberInfos;

    /**
     * `DO_NOTHING` leaves doc comments alone, `COPY` copies them into the interface, and `MOVE`
     * copies them and then strips them from the source class.
     */
    private final PhpDocRefactoringType myPhpDocRefactoring;

    protected PhpExtractInterfaceProcessor(@NotNull Project project,
                                           @NotNull PhpClass clazz,
                                           @NotNull String interfaceName,
                                           @NotNull String namespaceName,
                                           @NotNull PhpFileCreationInfo fileConfiguration,
                                           @NotNull List<PhpMemberInfo> memberInfos,
                                           @NotNull PhpDocRefactoringType phpDocRefactoring,
                                           boolean replaceClassReferences) {
        super(project);
        myClass = clazz;
        myInterfaceName = interfaceName;
        myNamespaceName = namespaceName;
        myFileConfiguration = fileConfiguration;
        myMemberInfos = memberInfos;
        // The sort is done in place so that `@method` lines are appended to `docMethods` in a
        // stable order.
        Collections.sort(myMemberInfos);// for correct ordering in @method tag
        myPhpDocRefactoring = phpDocRefactoring;
        myReplaceClassReferences = replaceClassReferences;
    }

    private PhpExtractInterfaceUsageSearcher getSearcher() {
        if (mySearcher == null) {
            mySearcher = new PhpExtractInterfaceUsageSearcher(myProject, myClass);
        }
        return mySearcher;
    }

    @Override
    @NotNull
    protected UsageViewDescriptor createUsageViewDescriptor(@NotNull UsageInfo[] usages) {
        // The usage view lists the source class as the single element being processed.
        return new UsageViewDescriptorAdapter() {
            @Override
            @NotNull
            public PsiElement[] getElements() {
                PhpClass[] pcs = new PhpClass[]{myClass};
                return pcs;
            }

            @Override
            public String getProcessedElementsHeader() {
                return PhpExtractInterfaceHandler.REFACTORING_NAME;
            }
        };
    }

    @Override
    @NotNull
    protected UsageInfo[] findUsages() {
        return getSearcher().findUsages();
    }

    @Override
    protected void performMainRefactoring(UsageInfo[] usages) {
        // Filled by `generateInterfaceText` with a doc block of `@method` lines. It is either
        // prepended to the interface or, under `MOVE`, used by `refactorSourceClass` to replace
        // the class doc.
        StringBuilder docMethods = new StringBuilder();
        final PsiElement content = generateContent(myNamespaceName, docMethods);
        PsiFile file = PhpFileCreator.createPhpFileWithContent(myProject, myFileConfiguration.getBaseDirectory(), myFileConfiguration.getRelativePath(), content);
        // A failed file creation is logged and the refactoring stops before the source class has
        // been touched.
        if (file == null) {
            final String targetDirectory = myFileConfiguration.getAbsolutePath();
            LOG.error(PhpBundle.message("refactoring.extract.interface.fail.to.create.file", targetDirectory));
            return;
        }

        PhpClassReferenceResolver referenceResolver = new PhpClassReferenceResolver();
        // References must be gathered before `refactorSourceClass`, because that step may delete
        // methods and doc comments whose types the new interface still needs imported.
        collectReferences(referenceResolver);
        PsiElement createdInterface = getFirstClassInFile((PhpFile) file);
        assert createdInterface instanceof PhpClass;
        refactorSourceClass(docMethods);
        // Imports are only added when the new interface sits in a scope that can hold use
        // statements.
        PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(createdInterface);
        if (scopeHolder != null) {
            referenceResolver.importReferences(scopeHolder, createdInterface);
        }
        // The implements or extends clause is written in whatever form `addReferenceWithImport`
        // picks for the source class's scope.
        addReferenceWithImport(myInterfaceName, myNamespaceName, myClass, this::addImplementClause);
        MultiMap<PsiFile, Integer> toReformat = MultiMap.create();
        if (myReplaceClassReferences) {
            for (UsageInfo usage : usages) {
                processUsage(usage, toReformat);
            }
            // The interface's copied signatures and docs may name the source class (for example
            // `self` types expanded to the class type), so those are redirected too. They are
            // passed a null map, so no doc ranges are tracked for them.
            UsageInfo[] usagesInNewInterface = getSearcher().findUsages(new LocalSearchScope(file));
            for (UsageInfo usage : usagesInNewInterface) {
                processUsage(usage, null);
            }

            reformat(myProject, file, toReformat);
            optimizeImports(file);
        }
        reformat(myProject, file, toReformat);

        // Opens the new interface, or the first child of the file if no class was found in it.
        PhpCodeUtil.openRelatedFile(myProject, getFirstClassInFile((PhpFile) file));
    }

    @Override
    protected boolean forceOptimizeImports() {
        return true;
    }

    /**
     * Usages without a reference are skipped. For a doc-type reference, the name is swapped while
     * any text after the reference range is kept. For example, for "Foo[]" with range 0..3 the
     * tail is "[]" and the replacement is "Bar[]".
     */
    private void processUsage(@NotNull UsageInfo info, @Nullable MultiMap<PsiFile, Integer> toReformat) {
        PsiReference reference = info.getReference();
        if (reference != null) {
            final PsiElement element = reference.getElement();
            addReferenceWithImport(myInterfaceName, myNamespaceName, element, fqn -> {
                if (element instanceof PhpDocPsiElement) {
                    TextRange range = reference.getRangeInElement();
                    String elementText = element.getText();
                    String tail = elementText.length() > range.getEndOffset() ? elementText.substring(range.getEndOffset()) : "";
                    PhpDocType type = PhpPsiElementFactory.createPhpDocType(myProject, fqn + tail);
                    PsiElement newElement = element.replace(type);
                    PsiFile file = newElement.getContainingFile();
                    if (toReformat != null) {
                        // The new element's start offset is recorded so that `reformat` can later
                        // find and reformat the doc comment that contains it.
                        toReformat.putValue(file, newElement.getTextRange().getStartOffset());
                    }
                } else {
                    // Ordinary code references are replaced wholesale with a class reference
                    // parsed from the chosen name.
                    ClassReference ref = PhpPsiElementFactory.createClassReference(myProject, fqn);
                    element.replace(ref);
                }
            });
        }
    }

    /**
     * Feeds the resolver each piece of source that ends up in the interface text: the class doc
     * (when docs are copied), method docs (when copied or when the method will be deleted), all
     * parameters, and return types.
     */
    private void collectReferences(@NotNull PhpClassReferenceResolver referenceResolver) {
        if (copyPhpDoc()) {
            PhpDocComment comment = myClass.getDocComment();
            if (comment != null) {
                referenceResolver.processElement(comment);
            }
        }
        for (PhpMemberInfo info : myMemberInfos) {
            PhpClassMember member = (PhpClassMember) info.getMember();
            assert member instanceof Method;

            // A method that will be deleted takes its doc with it, so its doc references are
            // needed even under `DO_NOTHING`.
            if (copyPhpDoc() || willDeleteMethod(member)) {
                PhpDocComment comment = member.getDocComment();
                if (comment != null) {
                    referenceResolver.processElement(comment);
                }
            }
            Method method = (Method) member;
            final Parameter[] parameters = method.getParameters();
            for (Parameter parameter : parameters) {
                referenceResolver.processElement(parameter, false);
            }
            PsiElement returnType = method.getReturnType();
            if (returnType != null) {
                referenceResolver.processElement(returnType);
            }
        }
    }

    private void refactorSourceClass(StringBuilder docMethods) {
        boolean moveComment = myPhpDocRefactoring == PhpDocRefactoringType.MOVE;
        for (PhpMemberInfo memberInfo : myMemberInfos) {
            PhpClassMember member = (PhpClassMember) memberInfo.getMember();
            assert member instanceof Method;
            PhpModifier modifier = member.getModifier();
            if (!modifier.isPublic()) { // convert to public class member
                PsiElement oldModifier = PhpPsiUtil.getChildByCondition(member, PhpModifierList.INSTANCEOF);
                if (oldModifier != null) {
                    PhpModifier newModifier = PhpModifier.instance(PhpModifier.Access.PUBLIC, modifier.getAbstractness(), modifier.getState());
                    // A throwaway class with one method is parsed only to obtain a `MODIFIER_LIST`
                    // element. That element is built from the new modifier's text, which keeps the
                    // member's abstractness and static state.
                    PhpPsiElement newModifierElement = PhpPsiElementFactory.createPhpPsiFromText(myProject, PhpElementTypes.MODIFIER_LIST, "class A {" + newModifier + " function foo() {}}");
                    oldModifier.replace(newModifierElement);
                }
            }
            if (willDeleteMethod(member)) {
                deleteMethod(member);
            } else if (moveComment) {
                // `PhpDocMethod` members are themselves doc tags, so they have no separate comment
                // to strip here.
                if (!(member instanceof PhpDocMethod)) {
                    deleteComment(member);
                }
            }
        }
        if (moveComment) {
            if (docMethods.length() > 0) {
                replaceComment(myClass, docMethods);
            } else {
                deleteComment(myClass);
            }
        }
    }

    /**
     * True only when the source is an interface and the member is declared in it directly. That
     * interface will extend the new one, which now declares the method.
     */
    private boolean willDeleteMethod(@NotNull PhpClassMember method) {
        return myClass.isInterface() && method.getContainingClass() == myClass;
    }

    /**
     * When the doc comment is a sibling of the member, both are removed as one range. Otherwise
     * the member and the comment are removed from their own parents separately.
     */
    private static void deleteMethod(@NotNull PhpClassMember member) {
        PhpDocComment comment = member.getDocComment();
        final PsiElement parent = member.getParent();
        if (comment == null) {
            parent.deleteChildRange(member, member);
        } else if (comment.getParent() == parent) {
            parent.deleteChildRange(comment, member);
        } else {
            parent.deleteChildRange(member, member);
            comment.getParent().deleteChildRange(comment, comment);
        }
    }

    private static void deleteComment(@NotNull PhpNamedElement element) {
        PhpDocComment comment = element.getDocComment();
        if (comment != null) {
            PsiElement parent = comment.getParent();
            parent.deleteChildRange(comment, comment);
        }
    }

    private static void replaceComment(@NotNull PhpNamedElement element, StringBuilder docMethods) {
        PhpDocComment comment = element.getDocComment();
        if (comment != null) {
            PhpDocComment newComment = PhpPsiElementFactory.createFromText(element.getProject(), PhpDocComment.class, docMethods.toString() + "\nclass A {}");
            if (newComment != null) {
                comment.replace(newComment);
            } else {
                PsiElement parent = comment.getParent();
                parent.deleteChildRange(comment, comment);
            }
        }
    }

    private boolean copyPhpDoc() {
        return myPhpDocRefactoring != PhpDocRefactoringType.DO_NOTHING;
    }

    /**
     * Picks the name passed to the consumer, in this order: an existing alias for the interface;
     * the fully qualified name if the short name would clash; the short name plus a new use
     * statement when auto-import is on; otherwise the fully qualified name. With no use-statement
     * scope the consumer is never called.
     */
    private static void addReferenceWithImport(@NotNull String interfaceName,
                                               @NotNull String namespaceName,
                                               @NotNull PsiElement element,
                                               @NotNull final Consumer<String> consumer) {
        String interfaceFqn = PhpLangUtil.toFQN(namespaceName + "\\" + interfaceName);
        PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(element);
        if (scopeHolder == null) {
            return;
        }
        // case 1: already imported
        String alias = PhpCodeInsightUtil.alreadyImported(scopeHolder, interfaceFqn);
        if (alias != null) {
            consumer.consume(alias);
        } else {
            boolean isNameAvailable = PhpCodeInsightUtil.canImport(scopeHolder, interfaceFqn);
            if (!isNameAvailable) {
                consumer.consume(interfaceFqn);
            } else {
                boolean autoImport = PhpCodeInsightUtil.isAutoImportEnabled(scopeHolder);
                if (autoImport) {
                    consumer.consume(interfaceName);
                    // The use statement is inserted after the consumer has written the short name.
                    PhpAliasImporter.insertUseStatement(interfaceFqn, scopeHolder);
                } else {
                    consumer.consume(interfaceFqn);
                }
            }
        }
    }

    private void addImplementClause(@NotNull String interfaceName) {
        addImplementClause(myProject, myClass, interfaceName);
    }

    /** Adds the interface to the class's implements list, or to the extends list of an interface. */
    public static void addImplementClause(@NotNull Project myProject, @NotNull PhpClass myClass, @NotNull String interfaceName) {
        if (myClass.isInterface()) {
            ExtendsList extendsList = myClass.getExtendsList();
            // With no existing extends list, a dummy "class A extends X" is parsed to get an
            // `EXTENDS_LIST`, which is inserted right after the interface name.
            if (StringUtil.isEmpty(extendsList.getText())) {
                String text = "class A extends " + interfaceName + " {}";
                PhpPsiElement newExtendsList = PhpPsiElementFactory.createPhpPsiFromText(myProject, PhpElementTypes.EXTENDS_LIST, text);
                PsiElement identifier = myClass.getNameIdentifier();
                myClass.addAfter(newExtendsList, identifier);
            }
            else { // add to the list
                addToImplementList(myProject, myClass, interfaceName, extendsList);
            }
        }
        else {
            ImplementsList implementsList = myClass.getImplementsList();
            if (StringUtil.isEmpty(implementsList.getText())) {
                // As with extends, a dummy class supplies both the `IMPLEMENTS_LIST` and the
                // whitespace before it. They are added together so the clause is separated from
                // what precedes it.
                String text = "class A implements " + interfaceName + " {}";
                PhpPsiElement newImplementsList = PhpPsiElementFactory.createPhpPsiFromText(myProject, PhpElementTypes.IMPLEMENTS_LIST, text);
                final PsiElement whitespace = getAnchorBeforeImplList(newImplementsList);

                ExtendsList extendsList = myClass.getExtendsList();
                // When an extends clause exists, implements must follow it.
                if (!StringUtil.isEmpty(extendsList.getText())) {
                    myClass.addRangeAfter(whitespace, newImplementsList, extendsList);
                }
                else {
                    PsiElement identifier = myClass.getNameIdentifier();
                    // Without a name identifier, the anchor is the element before the class's
                    // existing, empty implements list, stepping back over whitespace. If no such
                    // element exists, nothing is added.
                    if (identifier == null) {
                        PsiElement beforeElement = getAnchorBeforeImplList(implementsList);
                        final PsiElement anchorPrevSibling;
                        if (beforeElement instanceof PsiWhiteSpace) {
                            anchorPrevSibling = beforeElement.getPrevSibling();
                        }
                        else {
                            anchorPrevSibling = beforeElement;
                        }
                        if (anchorPrevSibling != null) {
                            myClass.addRangeAfter(whitespace, newImplementsList, anchorPrevSibling);
                        }
                    }
                    else {
                        myClass.addRangeAfter(whitespace, newImplementsList, identifier);
                    }
                }
            }
            else { // add to the list
                addToImplementList(myProject, myClass, interfaceName, implementsList);
            }
        }
    }

    @Nullable
    private static PsiElement getAnchorBeforeImplList(PhpPsiElement newImplementsList) {
        PsiElement whitespace = newImplementsList.getPrevSibling();
        if (whitespace instanceof ExtendsList) {
            whitespace = whitespace.getPrevSibling();
        }
        return whitespace;
    }

    /**
     * Both nodes are inserted directly after the list, so the comma added second lands before the
     * reference. The result is list, comma, reference, for example "A" becomes "A, Foo".
     */
    private static void addToImplementList(@NotNull Project myProject, @NotNull PhpClass myClass, @NotNull String interfaceName,
                                           @NotNull PsiElement list) {
        ClassReference classReference = PhpPsiElementFactory.createClassReference(myProject, interfaceName);
        myClass.addAfter(classReference, list);
        final PsiElement comma = PhpPsiElementFactory.createComma(myProject);
        myClass.addAfter(comma, list);
    }

    /**
     * Flushes postponed formatting and reformats the whole new file first. Then, for each file
     * with replaced doc references, it commits the document and maps each recorded offset to its
     * enclosing doc comment. Only those comment ranges are reformatted; offsets not inside a doc
     * comment are dropped.
     */
    protected static void reformat(@NotNull Project project, @NotNull PsiFile file, @NotNull MultiMap<PsiFile, Integer> toReformat) {
        PostprocessReformattingAspect.getInstance(project).doPostponedFormatting(file.getViewProvider());
        CodeStyleManager.getInstance(project).reformat(file);
        // reformat the doc comments containing the replaced references
        for (Map.Entry<PsiFile, Collection<Integer>> entry : toReformat.entrySet()) {
            final PsiFile containingFile = entry.getKey();
            Document document = PsiDocumentManager.getInstance(project).getDocument(containingFile);
            if (document != null) {
                // Pending PSI changes must be applied to the document before text ranges from the
                // current PSI can be reformatted.
                PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(document);
                List<TextRange> ranges = new ArrayList<>(entry.getValue().size());
                for (Integer offset : entry.getValue()) {
                    PsiElement elementAt = containingFile.findElementAt(offset);
                    PsiElement docComment = elementAt == null ? null : PhpPsiUtil.getParentByCondition(elementAt, PhpDocComment.INSTANCEOF);
                    if (docComment != null) {
                        ranges.add(docComment.getTextRange());
                    }
                }
                CodeStyleManager.getInstance(project).reformatText(containingFile, ranges);
            }
        }
    }

    @NotNull
    private static PsiElement getFirstClassInFile(@NotNull PhpFile file) {
        // With no class in the file, the file's first child is returned so the result is never
        // null.
        final Collection<PhpClass> classes = PhpPsiUtil.findAllClasses(file);
        PsiElement result;
        if (classes.isEmpty()) {
            result = file.getFirstChild();
        } else {
            result = classes.iterator().next();
        }
        return result;
    }

    @NotNull
    private PsiElement generateContent(@Nullable String namespaceName,
                                       StringBuilder docMethods) {
        String interfaceText = generateInterfaceText(docMethods);
        // For example, namespace "App" yields "namespace App;\n\ninterface Foo { ... }", parsed as
        // a `NAMESPACE` element. Without a namespace, the bare interface is parsed as a `CLASS`
        // element.
        if (StringUtil.isNotEmpty(namespaceName)) {
            String namespaceText = "namespace " + namespaceName + ";\n\n" + interfaceText;
            return PhpPsiElementFactory.createPhpPsiFromText(myProject, PhpStubElementTypes.NAMESPACE, namespaceText);
        }
        return PhpPsiElementFactory.createPhpPsiFromText(myProject, PhpStubElementTypes.CLASS, interfaceText);
    }

    @NotNull
    private String generateInterfaceText(@NotNull StringBuilder docMethods) {
        final StringBuilder builder = new StringBuilder();
        if (copyPhpDoc()) {
            final PhpDocComment comment = myClass.getDocComment();
            if (comment != null) {
                builder.append("\n");
                builder.append(comment.getText());
                builder.append("\n");
            }
        }

        builder.append("interface ");
        builder.append(myInterfaceName);
        builder.append(" { ");

        for (final PhpMemberInfo info : myMemberInfos) {
            PhpClassMember member = (PhpClassMember) info.getMember();

            // Mirrors the condition in `collectReferences`. `PhpDocMethod` members are skipped
            // here because they have no doc comment of their own.
            if ((copyPhpDoc() || willDeleteMethod(member)) && !(member instanceof PhpDocMethod)) {
                PhpDocComment comment = member.getDocComment();
                if (comment != null) {
                    builder.append("\n");
                    PhpDocReturnTag returnTag = comment.getReturnTag();
                    PhpType newDocReturnType = null;
                    if (returnTag != null) {
                        final PsiElement docType =
                                PhpPsiUtil.getNextSiblingIgnoreWhitespace(returnTag.getFirstChild(), true);

                        newDocReturnType = returnTag.getType();
                        // A `@return parent` or `@return self` type is replaced with the
                        // superclass or source class type, so the doc still names those classes
                        // once it sits inside the interface.
                        if (docType != null && "parent".equalsIgnoreCase(docType.getText())) {
                            PhpClass superClass = myClass.getSuperClass();
                            if (superClass != null) {
                                newDocReturnType = superClass.getType();
                            }
                        }
                        if (docType != null && "self".equalsIgnoreCase(docType.getText())) {
                            newDocReturnType = myClass.getType();
                        }
                    }
                    builder.append(getTransformedDoc(comment, newDocReturnType));
                    builder.append("\n");
                }
            }
            assert member instanceof Method;
            // Each `PhpDocMethod` contributes its whole parent tag text as one "* ..." line. The
            // first one opens the block, and nothing is collected under `COPY`.
            if (member instanceof PhpDocMethod) {
                if (myPhpDocRefactoring != PhpDocRefactoringType.COPY) {
                    if (docMethods.length() == 0) {
                        docMethods.append("\n/**");
                    }
                    docMethods.append("\n* ").append(member.getParent().getText());
                }
            } else {
                PhpReturnType returnType = ((Function)member).getReturnType();
                String methodDeclaration =
                        myFunctionDeclarationGenerator.generate(((Function) member), returnType != null ? getTypeText(returnType) : null);
                builder.append(methodDeclaration);
                builder.append("; ");
            }
        }

        // The block is closed only if at least one `@method` line was added, so an empty buffer
        // stays empty.
        if (docMethods.length() > 0) {
            docMethods.append("\n*/\n");
        }
        // Under `DO_NOTHING` the block goes into the interface. Under `MOVE` it stays only in the
        // buffer, for `refactorSourceClass` to put on the source class.
        if (myPhpDocRefactoring != PhpDocRefactoringType.MOVE) {
            builder.insert(0, docMethods.toString());
        }
        builder.append("}");

        return builder.toString();
    }

    /**
     * `self` maps to the source class's type and `parent` to its superclass's type
     * (case-insensitive). Any other return type is copied verbatim.
     */
    private String getTypeText(@NotNull PsiElement returnType) {
        if ("self".equalsIgnoreCase(returnType.getText())) {
            return PhpDocUtil.getTypePresentation(returnType.getProject(), myClass.getType(), null);
        }
        if ("parent".equalsIgnoreCase(returnType.getText())) {
            return PhpDocUtil.getTypePresentation(returnType.getProject(), myClass.getSuperClass().getType(), null);
        }
        return returnType.getText();
    }

    private String getTransformedDoc(@NotNull PhpDocComment comment, @Nullable PhpType returnType) {
        final PhpDocReturnTag returnTag = comment.getReturnTag();
        final String commentText = comment.getText();
        String newDocText = commentText;
        if (returnTag != null && returnType != null) {
            String updatedReturnPresentation = PhpDocUtil.getTypePresentation(comment.getProject(), returnType, null);
            newDocText = transformReturnTag(comment, returnTag, commentText, updatedReturnPresentation);
        }

        return newDocText;
    }

    @NotNull
    private String transformReturnTag(@NotNull PhpDocComment comment,
                                      PhpDocReturnTag returnTag,
                                      String commentText,
                                      String updatedReturnPresentation) {
        // Tag ranges are file offsets, so the comment's start is subtracted. For example, with the
        // comment at 100 and the tag at 130–145, text 0..30 is kept, 30..45 is replaced or kept,
        // and text from 45 onward is appended.
        int globalOffset = comment.getTextRange().getStartOffset();

        TextRange returnTagTextRange = returnTag.getTextRange();
        String newDocText;
        newDocText = commentText.substring(0, returnTagTextRange.getStartOffset() - globalOffset);
        if (checkTag(returnTag)) {
            newDocText +=  "@return " + updatedReturnPresentation;
        } else {
            newDocText += commentText
                    .substring(returnTagTextRange.getStartOffset() - globalOffset, returnTagTextRange.getEndOffset() - globalOffset);
        }
        newDocText += commentText.substring(returnTagTextRange.getEndOffset() - globalOffset);
        return newDocText;
    }

    private boolean checkTag(PhpDocReturnTag returnTag) {
        // The type is the first non-whitespace sibling after the tag's first child. The tag is
        // rewritten only when that type is `self`, `parent` or the new interface's name, compared
        // case-insensitively.
        final PsiElement type = PhpPsiUtil.getNextSiblingIgnoreWhitespace(returnTag.getFirstChild(), true);
        return type != null && ("self".equalsIgnoreCase(type.getText()) || myInterfaceName.equalsIgnoreCase(type.getText()) || "parent".equalsIgnoreCase(type.getText()));
    }

    @Override
    @NotNull
    protected String getCommandName() {
        return PhpExtractInterfaceHandler.REFACTORING_NAME;
    }

    enum PhpDocRefactoringType {
        DO_NOTHING,
        COPY,
        MOVE
    }
}
