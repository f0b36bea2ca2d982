/*
 * Extracts an interface from a PHP class. It builds interface text from the selected methods
 * (optionally with PHPDoc), parses it into PSI, wraps it in a namespace when one is given, and
 * writes it to a new file. Once that file exists, it collects class references from the source's
 * doc comments and parameters, rewrites the source class, imports those references into the new
 * file, and adds an implements or extends clause. When requested, usages of the source class found
 * by the searcher are redirected to the interface, and touched doc comments are reformatted. The
 * member list is sorted once in the constructor, and every later step walks it in that order.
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
import com.jetbrains.php.completion.autoImport.PhpAutoImportConfiguration;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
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
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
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

public class PhpExtractInterfaceProcessor extends PhpBaseRefactoringProcessor{

    /**
     * How PHPDoc is handled. COPY and MOVE put the class and method comments into the interface,
     * and MOVE also deletes them from the source. DO_NOTHING copies only the comments of methods
     * that are deleted from a source interface.
     */
    enum PhpDocRefactoringType {
        DO_NOTHING,
        COPY,
        MOVE
    }

    private static final Logger LOG = Logger.getInstance("com.jetbrains.php.refactoring.extract.extractInterface.PhpExtractInterfaceProcessor");

    /**
     * source class that we extract interface from
     */
    private PhpClass myClass;
    /**
     * interface name to create
     */
    private String myInterfaceName;

    /**
     * namespace name to create (empty if we don't create new namespace)
     */
    private String myNamespaceName;

    /**
     * When true, each found usage of the source class is rewritten to name the interface, and
     * imports in the new file are optimized.
     */
    private boolean myReplaceClassReferences;
    /**
     * file information to create
     */
    private PhpFileCreationInfo myFileConfiguration;
    /**
     * Selected members, each expected to be a Method as the asserts require. The list is sorted in
     * place, so the caller's list is reordered too.
     */
    private List<PhpMemberInfo> myMemberInfos;
    private PhpDocRefactoringType myPhpDocRefactoring;

    /**
     * Created lazily by getSearcher and reused for both the project-wide search and the search
     * inside the new file.
     */
    private PhpExtractInterfaceUsageSearcher mySearcher;

    protected PhpExtractInterfaceProcessor(@NotNull Project project,
                                           @NotNull PhpClass clazz,
                                           @NotNull String interfaceName,
                                           @NotNull String namespaceName,
                                           @NotNull PhpFileCreationInfo fileConfiguration,
                                           @NotNull List<PhpMemberInfo> memberInfos,
                                           @NotNull PhpDocRefactoringType phpDocRefactoring,
                                           boolean replaceClassReferences
    ) {
        super(project);
        myClass = clazz;
        myInterfaceName = interfaceName;
        myNamespaceName = namespaceName;
        myFileConfiguration = fileConfiguration;
        myMemberInfos = memberInfos;
        // The sorted order decides the order of method declarations in the generated interface and
        // the order of edits to the source class.
        Collections.sort(myMemberInfos);
        myPhpDocRefactoring = phpDocRefactoring;
        myReplaceClassReferences = replaceClassReferences;
    }

    /**
     * Lazily builds the searcher for the source class and keeps it, so later calls share one
     * instance.
     */
    private PhpExtractInterfaceUsageSearcher getSearcher() {
        if (mySearcher == null) {
            mySearcher = new PhpExtractInterfaceUsageSearcher(myProject, myClass);
        }
        return mySearcher;
    }

    @NotNull
    @Override
    protected UsageViewDescriptor createUsageViewDescriptor(@NotNull UsageInfo[] usages) {
        // The usage view lists only the source class as the processed element.
        return new UsageViewDescriptorAdapter() {
            @Override
            @NotNull
            public PsiElement[] getElements() {
                return new PhpClass[] { myClass };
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
        // With an empty namespace name, the content is a bare interface element rather than a
        // namespace.
        PsiElement content = generateContent(myNamespaceName);
        PsiFile file = PhpFileCreator.createPhpFileWithContent(myProject,
                myFileConfiguration.getBaseDirectory(),
                myFileConfiguration.getRelativePath(),
                content);
        // On failure the error is logged with the absolute target path, and the method returns
        // before the source class is touched.
        if (file == null){
            String targetDirectory = myFileConfiguration.getAbsolutePath();
            LOG.error(PhpBundle.message("refactoring.extract.interface.fail.to.create.file", targetDirectory));
            return;
        }

        PhpClassReferenceResolver referenceResolver = new PhpClassReferenceResolver();
        // Must run before refactorSourceClass, because that step can delete the methods and doc
        // comments the resolver reads.
        collectReferences(referenceResolver);

        refactorSourceClass();

        // Import elements from source file in created interface
        PsiElement createdInterface = getFirstClassInFile((PhpFile) file);
        // References are imported only when the new interface has a scope that can hold use
        // statements.
        PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(createdInterface);
        if (null != scopeHolder) {
            referenceResolver.importReferences(scopeHolder, createdInterface);
        }

        // The name handed to addImplementClause is an existing alias, the short name after a new
        // use statement, or the fully qualified name. If no scope is found, no clause is added at
        // all.
        addReferenceWithImport(myInterfaceName, myNamespaceName, myClass, new Consumer<String>() {
            @Override
            public void consume(String s) {
                addImplementClause(s);
            }
        });

        // Maps each changed file to the start offsets of replaced doc types, so that only the
        // enclosing doc comments are reformatted later.
        MultiMap<PsiFile, Integer> toReformat = MultiMap.create();
        if (myReplaceClassReferences) {
            for (UsageInfo usage: usages) {
                processUsage(usage, toReformat);
            }
            // Usages inside the new interface, such as copied doc comments or parameter types
            // naming the source class, are redirected as well. They pass null, so no offsets are
            // recorded, since the whole new file is reformatted anyway.
            UsageInfo[] usagesInNewInterface = getSearcher().findUsages(new LocalSearchScope(file));
            for (UsageInfo usage: usagesInNewInterface) {
                processUsage(usage, null);
            }
            reformat(myProject, file, toReformat);
            optimizeImports(file);
        }
        // Runs even when references are not replaced. With an empty map it only reformats the new
        // file.
        reformat(myProject, file, toReformat);
        PhpCodeUtil.openRelatedFile(myProject, getFirstClassInFile((PhpFile) file));
    }

    @Override
    protected boolean forceOptimizeImports() {
        return true;
    }

    /**
     * Replaces the element of a usage's reference with the interface name chosen by
     * addReferenceWithImport. Usages without a reference are skipped. Doc elements are rebuilt as
     * doc types, and code elements as class references.
     */
    private void processUsage(@NotNull UsageInfo info, @Nullable final MultiMap<PsiFile, Integer> toReformat) {
        PsiReference reference = info.getReference();
        if (reference != null) {
            final PsiElement element = reference.getElement();
            final PsiReference finalReference = reference;
            addReferenceWithImport(myInterfaceName, myNamespaceName, element, new Consumer<String>() {
                @Override
                public void consume(String fqn) {
                    if (element instanceof PhpDocPsiElement) {
                        TextRange range = finalReference.getRangeInElement();
                        String elementText = element.getText();
                        // Keeps any text after the referenced range. For element text "Foo[]" with
                        // range 0..3, the tail is "[]", so the new doc type is the interface name
                        // plus "[]". When the range ends at the text's end, the tail is empty.
                        String tail = elementText.length() > range.getEndOffset() ? elementText.substring(range.getEndOffset()) : "";
                        PhpDocType type = PhpPsiElementFactory.createPhpDocType(myProject, fqn + tail);
                        PsiElement newElement = element.replace(type);
                        PsiFile file = newElement.getContainingFile();
                        if (toReformat != null) {
                            // The start offset is taken from the new element after replacement, so
                            // it points into the updated file.
                            toReformat.putValue(file, newElement.getTextRange().getStartOffset());
                        }
                    } else {
                        ClassReference ref = PhpPsiElementFactory.createClassReference(myProject, fqn);
                        element.replace(ref);
                    }
                }
            });
        }
    }

    private void collectReferences(@NotNull PhpClassReferenceResolver referenceResolver) {
        // Mirrors what generateInterfaceText copies. The class comment is read only when PHPDoc is
        // copied. A method comment is read when copying, or when the method will be deleted, since
        // its comment then goes into the interface.
        if (copyPhpDoc()) {
            PhpDocComment comment = myClass.getDocComment();
            if (comment != null) {
                referenceResolver.processElement(comment);
            }
        }
        for (PhpMemberInfo info: myMemberInfos) {
            PhpClassMember member = (PhpClassMember)info.getMember();
            assert  member instanceof Method;
            if (copyPhpDoc() || willDeleteMethod(member)) {
                PhpDocComment comment = member.getDocComment();
                if (comment != null) {
                    referenceResolver.processElement(comment);
                }
            }

            Parameter[] parameters = ((Method)member).getParameters();
            for (Parameter parameter: parameters) {
                // Parameters are always scanned, because generated declarations always carry them,
                // whatever the PHPDoc setting.
                referenceResolver.processElement(parameter, false);
            }
        }
    }

    private void refactorSourceClass() {
        // MOVE removes the class comment here. Method comments are removed per member below.
        boolean moveComment = myPhpDocRefactoring == PhpDocRefactoringType.MOVE;
        if (moveComment) {
            deleteComment(myClass);
        }
        for (PhpMemberInfo info: myMemberInfos) {
            PhpClassMember member = (PhpClassMember)info.getMember();
            assert  member instanceof Method;
            PhpModifier modifier = member.getModifier();
            // Interface members must be public, so a non-public method in the source is widened to
            // public while keeping its abstractness and static state.
            if (!modifier.isPublic()) {
                // If the method has no modifier list child, its visibility is left unchanged.
                PsiElement oldModifier = PhpPsiUtil.getChildByCondition(member, PhpModifierList.INSTANCEOF);
                if (oldModifier != null) {
                    PhpModifier newModifier = PhpModifier.instance(PhpModifier.Access.PUBLIC, modifier.getAbstractness(), modifier.getState());
                    // The modifier list is obtained by parsing a dummy class such as "class A
                    // {public function foo() {}}" and taking its MODIFIER_LIST element.
                    PhpPsiElement newModifierElement = PhpPsiElementFactory.createPhpPsiFromText(myProject, PhpElementTypes.MODIFIER_LIST,
                            "class A {" +
                            newModifier +
                            " function foo() {}" +
                            "}");
                    oldModifier.replace(newModifierElement);
                }
            }

            // A deleted method takes its comment with it through deleteMethod. A kept method loses
            // only its comment, and only under MOVE.
            if (willDeleteMethod(member)) {
                deleteMethod(member);
            } else if (moveComment){
                deleteComment(member);
            }
        }
    }

    /**
     * True only when the source is itself an interface and the member is declared in it, not
     * inherited. The method then moves wholly into the new interface, which the source extends.
     */
    private boolean willDeleteMethod(@NotNull PhpClassMember method) {
        return (myClass.isInterface() && method.getContainingClass() == myClass);
    }

    /**
     * Removes the method together with its doc comment. The two are deleted as one range when they
     * share a parent, or separately when the comment sits under another parent.
     */
    private static void deleteMethod(@NotNull PhpClassMember member) {
        PhpDocComment comment = member.getDocComment();
        PsiElement parent = member.getParent();
        if (comment == null) {
            parent.deleteChildRange(member, member);
        } else if (comment.getParent() == parent) {
            parent.deleteChildRange(comment, member);
        } else {
            parent.deleteChildRange(member, member);
            comment.getParent().deleteChildRange(comment, comment);
        }
    }

    /**
     * Deletes the element's doc comment from wherever it is parented. Elements without one are
     * left as they are.
     */
    private static void deleteComment(@NotNull PhpNamedElement element) {
        PhpDocComment comment = element.getDocComment();
        if (comment != null) {
            PsiElement parent = comment.getParent();
            parent.deleteChildRange(comment, comment);
        }
    }

    private boolean copyPhpDoc() {
        return myPhpDocRefactoring != PhpDocRefactoringType.DO_NOTHING;
    }

    /**
     * Reads the auto-import setting that matches the scope kind: namespace scope for a
     * PhpNamespace holder, file scope otherwise. A missing state counts as disabled.
     */
    private static boolean isAutoImportEnable(@NotNull PhpPsiElement scopeHolder) {
        PhpAutoImportConfiguration.State state = PhpAutoImportConfiguration.getInstance().getState();
        if (state == null) {
            return false;
        }
        return scopeHolder instanceof PhpNamespace ? state.isAutoImportInNamespaceScope() : state.isAutoImportInFileScope();
    }

    /**
     * add new interface to the referencesElement
     * if it possible creates new use operator in referenceElement's scope for interface
     * notifies consumer about reference to the interface
     */
    private static void addReferenceWithImport(@NotNull String interfaceName, @NotNull String namespaceName,
                                               @NotNull PsiElement element, @NotNull Consumer<String> consumer) {
        // Joins namespace and name with a backslash, for example "App" and "Foo" give "App\Foo",
        // and normalizes the result with toFQN.
        String interfaceFqn = PhpLangUtil.toFQN(namespaceName + "\\" + interfaceName);
        PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(element);
        if (scopeHolder == null) {
            return;
        }

        // Decides which name the consumer receives. An existing import yields its alias. A name
        // that cannot be imported yields the fully qualified name. Otherwise the short name is
        // used with a new use statement if auto-import is on, and the fully qualified name if it
        // is off.
        String alias = PhpCodeInsightUtil.alreadyImported(scopeHolder, interfaceFqn);
        if (alias != null) {
            consumer.consume(alias);
        } else {
            boolean isNameAvailable = PhpCodeInsightUtil.canImport(scopeHolder, interfaceFqn);
            if (!isNameAvailable) {
                consumer.consume(interfaceFqn);
            } else {
                boolean autoImport = isAutoImportEnable(scopeHolder);
                if (autoImport) {
                    // The consumer is called before the use statement is inserted, so it sees the
                    // short name even though the import is added afterwards.
                    consumer.consume(interfaceName);
                    PhpAliasImporter.insertUseStatement(interfaceFqn, scopeHolder);
                } else {
                    consumer.consume(interfaceFqn);
                }
            }
        }
    }

    /**
     * adds an "implements interfaceName" clause to the source class
     * (an "extends interfaceName" clause if the source is an interface)
     */
    private void addImplementClause(@NotNull String interfaceName) {
        // A source interface gets an extends entry, because PHP interfaces extend rather than
        // implement other interfaces.
        if (myClass.isInterface()) {
            ExtendsList extendsList = myClass.getExtendsList();
            // With no extends list yet, one is parsed from a dummy class and inserted after the
            // name identifier. Otherwise the name is appended to the existing list.
            if (StringUtil.isEmpty(extendsList.getText())) {
                String text = "class A extends " + interfaceName + " {}";
                PhpPsiElement newExtendsList = PhpPsiElementFactory.createPhpPsiFromText(myProject, PhpElementTypes.EXTENDS_LIST, text);
                PsiElement identifier = myClass.getNameIdentifier();
                myClass.addAfter(newExtendsList, identifier);
            } else {
                addToImplementList(interfaceName, extendsList);
            }
        } else {
            ImplementsList implementsList = myClass.getImplementsList();
            if (StringUtil.isEmpty(implementsList.getText())) {
                String text = "class A implements " + interfaceName + " {}";
                PhpPsiElement newImplementsList = PhpPsiElementFactory.createPhpPsiFromText(myProject, PhpElementTypes.IMPLEMENTS_LIST, text);
                // The space before the parsed list is inserted along with it, so the result reads
                // "... implements Name". If the previous sibling is not whitespace, the code steps
                // one more sibling back.
                PsiElement whitespace = newImplementsList.getPrevSibling();
                if (whitespace != null && !(whitespace instanceof PsiWhiteSpace)) {
                    whitespace = whitespace.getPrevSibling();
                }
                // The new list goes after an existing extends list, otherwise after the name
                // identifier, or after the class keyword when there is no identifier.
                ExtendsList extendsList = myClass.getExtendsList();
                if (!StringUtil.isEmpty(extendsList.getText())) {
                    myClass.addRangeAfter(whitespace, newImplementsList, extendsList);
                } else {
                    PsiElement identifier = myClass.getNameIdentifier();
                    if (identifier == null) {
                        PsiElement clazz = PhpPsiUtil.getChildOfType(myClass, PhpTokenTypes.kwCLASS);
                        myClass.addRangeAfter(whitespace, newImplementsList, clazz);
                    } else {
                        myClass.addRangeAfter(whitespace, newImplementsList, identifier);
                    }
                }
            } else {
                addToImplementList(interfaceName, implementsList);
            }
        }
    }

    /**
     * Both elements are added directly after the list. The comma is added second, so it lands
     * between the list and the reference, giving ", Name".
     */
    private void addToImplementList(@NotNull String interfaceName, @NotNull PsiElement list) {
        ClassReference classReference = PhpPsiElementFactory.createClassReference(myProject, interfaceName);
        myClass.addAfter(classReference, list);
        PsiElement comma = PhpPsiElementFactory.createComma(myProject);
        myClass.addAfter(comma, list);
    }


    /**
     * First flushes postponed formatting for the new file and reformats it whole. Then, for each
     * recorded file, it maps every offset to its enclosing doc comment and reformats only those
     * ranges. Offsets outside doc comments are ignored, and files without a document are skipped.
     */
    protected static void reformat(@NotNull Project project,
                                   @NotNull PsiFile file,
                                   @NotNull MultiMap<PsiFile, Integer> toReformat) {
        PostprocessReformattingAspect.getInstance(project).doPostponedFormatting(file.getViewProvider());
        CodeStyleManager.getInstance(project).reformat(file);
        for (Map.Entry<PsiFile, Collection<Integer>> entry: toReformat.entrySet()) {
            PsiFile containingFile = entry.getKey();
            Document document = PsiDocumentManager.getInstance(project).getDocument(containingFile);
            if (document != null) {
                // Commits pending PSI-driven changes and unblocks the document, so that the
                // offsets and reformatText act on up-to-date text.
                PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(document);
                List<TextRange> ranges = new ArrayList<>(entry.getValue().size());
                for (Integer offset: entry.getValue()) {
                    PsiElement elementAt = containingFile.findElementAt(offset);
                    PsiElement docComment = elementAt == null ? null :  PhpPsiUtil.getParentByCondition(elementAt, PhpDocComment.INSTANCEOF);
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
        Collection<PhpClass> classes = PhpPsiUtil.findAllClasses(file);
        PsiElement element = classes.isEmpty() ? file.getFirstChild() : classes.iterator().next();
        return element;
    }

    @NotNull
    private PsiElement generateContent(@Nullable String namespaceName) {
        String interfaceText = generateInterfaceText();
        if (StringUtil.isNotEmpty(namespaceName)) {
            String namespaceText = "namespace " + namespaceName + ";\n\n" + interfaceText;
            PhpPsiElement element = PhpPsiElementFactory.createPhpPsiFromText(myProject, PhpStubElementTypes.NAMESPACE, namespaceText);
            return element;
        } else {
            PhpPsiElement element = PhpPsiElementFactory.createPhpPsiFromText(myProject, PhpStubElementTypes.CLASS, interfaceText);
            return element;
        }
    }

    /**
     * A shared, stateless generator whose prefix drops abstractness. A non-public method, or one
     * for which shouldAddVisibility holds, gets a public implemented modifier that keeps static.
     * For example, protected static becomes the PUBLIC_IMPLEMENTED_STATIC text. Other methods get
     * only "static " when they are static.
     */
    private static final PhpFunctionCodeGenerator myFunctionGenerator = new PhpFunctionCodeGenerator.PhpFunctionDeclarationGenerator() {

        @Override
        protected void appendFunctionPrefix(@NotNull StringBuilder builder, @NotNull Function function) {
            assert  function instanceof Method;
            PhpModifier modifier = ((Method) function).getModifier();
            if (!modifier.isPublic() || shouldAddVisibility((Method) function)) {
                PhpModifier newModifier = modifier.isStatic() ? PhpModifier.PUBLIC_IMPLEMENTED_STATIC : PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC;
                builder.append(newModifier.toString());
                builder.append(" ");
            } else {
                if (modifier.isStatic()) {
                    builder.append("static ");
                }
            }
            builder.append("function ");
        }
    };

    @NotNull
    private String generateInterfaceText() {
        StringBuilder builder = new StringBuilder();
        if (copyPhpDoc()) {
            PhpDocComment comment = myClass.getDocComment();
            if (comment != null) {
                builder.append("\n");
                builder.append(comment.getText());
                builder.append("\n");
            }
        }
        builder.append("interface ");
        builder.append(myInterfaceName);
        builder.append(" { ");
        for (PhpMemberInfo info: myMemberInfos){
            PhpClassMember member = (PhpClassMember)info.getMember();
            if (copyPhpDoc() || willDeleteMethod(member)) {
                PhpDocComment comment = member.getDocComment();
                if (comment != null) {
                    builder.append("\n");
                    builder.append(comment.getText());
                    builder.append("\n");
                }
            }
            assert  member instanceof Method;
            String methodDeclaration = myFunctionGenerator.generate((Function)member);
            builder.append(methodDeclaration);
            builder.append("; ");
        }
        builder.append("}");
        return builder.toString();
    }

    @Override
    protected String getCommandName() {
        return PhpExtractInterfaceHandler.REFACTORING_NAME;
    }

}
