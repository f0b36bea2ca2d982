/*
 * Finishes insertion of a completed PHP named element such as a class, function or constant. It
 * decides whether to add a use statement, prepend a namespace qualifier or keep the short name.
 * The decision rests on the reference's existing qualifier, the language level, auto-import
 * settings, name conflicts and the PHPDoc FQCN code-style option. Constants true, false and null
 * are upper-cased per code style, and after a class in an extends or implements list a space may
 * be added before "{". The document is committed in a finally block on every path, including early
 * returns. The static helpers are usable on their own, and possiblyInsertThis prefixes a member
 * with "$this->" or "self::".
 */
package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import org.jetbrains.annotations.Nullable;
import com.jetbrains.php.completion.PhpCompletionContributor;
import com.jetbrains.php.completion.autoImport.PhpAutoImportConfiguration;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpExpressionCodeFragment;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.refactoring.PhpAliasImporter;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpReferenceInsertHandler implements InsertHandler<LookupElement> {
    /**
     * The comparator ignores case, so "NULL" or "Array" also match. For functions and constants,
     * names in this set get no leading backslash. They are also never auto-imported from the
     * global namespace.
     */
    public static final Set<String> SPECIAL_REFERENCES = ContainerUtil.newTreeSet((o1, o2) -> o1.compareToIgnoreCase(o2));

    static {
        SPECIAL_REFERENCES.add("__FILE__");
        SPECIAL_REFERENCES.add("__LINE__");
        SPECIAL_REFERENCES.add("__CLASS__");
        SPECIAL_REFERENCES.add("__FUNCTION__");
        SPECIAL_REFERENCES.add("__METHOD__");
        SPECIAL_REFERENCES.add("__TRAIT__");
        SPECIAL_REFERENCES.add("__DIR__");
        SPECIAL_REFERENCES.add("__NAMESPACE__");
        SPECIAL_REFERENCES.add("__COMPILER_HALT_OFFSET__");
        SPECIAL_REFERENCES.add("__halt_compiler");
        SPECIAL_REFERENCES.add("array");
        SPECIAL_REFERENCES.add("list");
        SPECIAL_REFERENCES.add("die");
        SPECIAL_REFERENCES.add("exit");
        SPECIAL_REFERENCES.add("empty");
        SPECIAL_REFERENCES.add("isset");
        SPECIAL_REFERENCES.add("unset");
        SPECIAL_REFERENCES.add("eval");
        SPECIAL_REFERENCES.add("true");
        SPECIAL_REFERENCES.add("false");
        SPECIAL_REFERENCES.add("null");
    }

    private static final PhpReferenceInsertHandler instance = new PhpReferenceInsertHandler();

    @Override
    public void handleInsert(@NotNull final InsertionContext context, @NotNull LookupElement lookupElement) {
        final Object object = lookupElement.getObject();
        Project project = context.getProject();
        try {
            // Use-statement elements and non-named objects are left as inserted.
            if (!(object instanceof PhpNamedElement) || object instanceof PhpUse) {
                return;
            }

            final PhpNamedElement namedElement = (PhpNamedElement)object;

            String fqn = namedElement.getFQN();
            // The name "\iterable" is left as typed when completed as a class.
            if ("\\iterable".equals(fqn) && namedElement instanceof PhpClass) {
                return;
            }

            final PsiElement element = PsiUtilCore.getElementAtOffset(context.getFile(), context.getStartOffset());
            final PhpReference reference = (PhpReference)PhpPsiUtil.getParentByCondition(element, false, PhpReference.INSTANCEOF);
            boolean insertRootNs = true;
            boolean importSupported;
            final boolean hasQualifier;
            if (reference != null) {
                importSupported = PhpCodeInsightUtil.isImportSupported(reference);
                if (PhpCodeInsightUtil.hasQualifier(reference)) {
                    // An existing qualifier counts unless the caret element sits in a namespace
                    // reference whose reference text spans a line break. Without a qualifier, a
                    // use list with a namespace prefix also counts as qualified.
                    hasQualifier = !(element.getParent() instanceof PhpNamespaceReference && reference.getText().contains("\n"));
                }
                else {
                    PhpUseList useList = PhpUseImpl.getUseList(reference);
                    hasQualifier = useList != null && useList.getNamespaceReference() != null;
                }
            }
            else {
                importSupported = true;
                final PsiElement parent = element.getParent();
                // With no PhpReference, as in PHPDoc, the name counts as qualified when its doc
                // ref starts with a namespace reference.
                hasQualifier = parent instanceof PhpDocRef && parent.getFirstChild() instanceof PhpNamespaceReference;
            }
            if (object instanceof Function || object instanceof Constant) {
                // For functions and constants, a leading backslash requires the prepend setting
                // and a non-special name. Importing requires a language level with use
                // function/const support, overriding the value computed above.
                insertRootNs = PhpAutoImportConfiguration.getInstance().getState().isPrependGlobalFunctionsAndConstants() &&
                        !SPECIAL_REFERENCES.contains(lookupElement.getLookupString());
                importSupported = PhpProjectConfigurationFacade.getInstance(project).getLanguageLevel().hasFeature(
                        PhpLanguageFeature.USE_FUNCTION_AND_CONST);
            }
            if (object instanceof Constant) {
                adjustConstFormat(context, (Constant)object);
            }

            String qualifiedName = fqn;
            final PsiElement elementParent = element.getParent();
            // True only in PHPDoc identifier or method-type positions when the code style asks for
            // fully qualified names there. It then skips importing and forces the qualifier below.
            boolean phpDocUseFqcn = (PhpPsiUtil.isOfType(element, PhpDocTokenTypes.DOC_IDENTIFIER) ||
                                     elementParent != null &&
                                     PhpPsiUtil.isOfType(elementParent.getParent(), PhpDocElementTypes.phpDocMethodType) ||
                                     PhpCompletionContributor.isSuitableForPhpDocMethodType(elementParent)) &&
                                    isPhpDocUseFqcn(element);

            final PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(element);
            // Expression code fragments cannot receive use statements.
            if (scopeForUseOperator instanceof PhpExpressionCodeFragment) {
                importSupported = false;
            }

            if (scopeForUseOperator != null && !phpDocUseFqcn) {
                // When the scope still needs a fully qualified name and there is no conflict, no
                // existing qualifier and import support, a use statement may be added instead. For
                // example, fqn "\A\B\Foo" is imported and only "Foo" is written.
                qualifiedName = PhpCodeInsightUtil.createQualifiedName(scopeForUseOperator, fqn, reference, false, false);
                final boolean hasNameConflicts = PhpCodeInsightUtil.hasNameConflicts(scopeForUseOperator, namedElement);
                if (!hasNameConflicts && PhpLangUtil.isFqn(qualifiedName) && !hasQualifier && importSupported) {
                    // Targets in the global namespace are imported only when auto-import from the
                    // global space is enabled and the name is not special.
                    boolean insertImport =
                            PhpCodeInsightUtil.isAutoImportEnabled(scopeForUseOperator) && (!PhpLangUtil
                                    .isGlobalNamespaceFQN(PhpLangUtil.getParentNamespaceFQN(fqn)) ||
                             PhpAutoImportConfiguration.getInstance().getState().isAutoImportFromGlobalSpace() &&
                             !SPECIAL_REFERENCES.contains(lookupElement.getLookupString()));

                    if (insertImport) {
                        insertImport(context, scopeForUseOperator, fqn, object);
                        qualifiedName = PhpLangUtil.toShortName(fqn);
                    }
                }
                // A name conflict forces the leading backslash for global functions and constants
                // too.
                if (hasNameConflicts) insertRootNs = true;
            }


            // The lookup string is the short name, so only the parent part is prepended. A
            // root-level name like "\strlen" gets its backslash only when insertRootNs or
            // phpDocUseFqcn allows.
            if (!hasQualifier && PhpCodeInsightUtil.hasQualifier(qualifiedName) &&
                (insertRootNs || !isRootNamespace(qualifiedName) || phpDocUseFqcn)) {
                insertQualifier(context, qualifiedName);
            }

            if (reference instanceof ClassReference) {
                final PsiElement parent = reference.getParent();
                // The space is added only for a class in an extends or implements list when the
                // token found after the list is "{" and the style sets a space before a class
                // brace.
                if (!((parent instanceof ExtendsList || parent instanceof ImplementsList) &&
                      PhpPsiUtil.isOfType(PhpPsiUtil.getNextSibling(parent, ImplementsList.class::isInstance), PhpTokenTypes.chLBRACE) &&
                      CodeStyleSettingsManager.getSettings(project).getCommonSettings(PhpLanguage.INSTANCE).SPACE_BEFORE_CLASS_LBRACE)) {
                    return;
                }
                PhpInsertHandlerUtil.insertStringAtCaret(context, " ");
            }
        }
        finally {
            // Committing keeps the PSI in sync with the edited text for later completion steps,
            // even after early returns.
            PsiDocumentManager.getInstance(project).commitDocument(context.getDocument());
        }
    }

    private static void adjustConstFormat(@NotNull InsertionContext context, @NotNull Constant constant) {
        PhpCodeStyleSettings phpSettings =
                CodeStyleSettingsManager.getSettings(context.getProject()).getCustomSettings(PhpCodeStyleSettings.class);

        final String name = constant.getName();
        // The name's span at the start offset is replaced, assuming the inserted text has the
        // name's length; e.g. "true" becomes "TRUE" when UPPER_CASE_BOOLEAN_CONST is set.
        if ((("true".equalsIgnoreCase(name) || "false".equalsIgnoreCase(name)) && phpSettings.UPPER_CASE_BOOLEAN_CONST) ||
            ("null".equalsIgnoreCase(name) && phpSettings.UPPER_CASE_NULL_CONST)) {
            final int startOffset = context.getStartOffset();
            final int endOffset = context.getStartOffset() + name.length();
            context.getDocument().replaceString(startOffset, endOffset, name.toUpperCase());
        }
    }

    private static boolean isPhpDocUseFqcn(@NotNull PsiElement element) {
        CodeStyleSettings settings = CodeStyleSettingsManager.getSettings(element.getProject());
        final PhpCodeStyleSettings phpSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
        return phpSettings.PHPDOC_USE_FQCN;
    }

    /**
     * Whether the element's place needs a use statement to reach the target by its short name: the
     * target is not in the global namespace nor in the namespace of the place.
     */
    public static boolean shouldInsertImport(@NotNull PsiElement element, @NotNull PhpNamedElement target, @Nullable String fqn) {
        // A null or root-level fqn never needs an import.
        if (fqn == null || isRootNamespace(fqn)) return false;
        PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(element);
        return scope != null && PhpCodeInsightUtil.requireImport(scope, fqn);
    }

    public static boolean isRootNamespace(@NotNull String qualifiedName) {
        // True when the name starts with a backslash and has no other one. For example, "\Foo" has
        // first and last index 0, so it is true. "\A\Foo" gives 0 and 2, so it is false, and "Foo"
        // is not fully qualified, so it is false too.
        return PhpLangUtil.isFqn(qualifiedName) && qualifiedName.lastIndexOf('\\') == qualifiedName.indexOf('\\');
    }

    private static void insertImport(@NotNull InsertionContext context,
                                     @NotNull PhpPsiElement scopeForUseOperator,
                                     @NotNull String fqn,
                                     @NotNull Object object) {
        final Project project = context.getProject();
        // The document is committed before the use statement is added through PSI. Postponed PSI
        // operations are then flushed, so later direct edits at context offsets see consistent
        // text.
        PsiDocumentManager.getInstance(project).commitDocument(context.getDocument());
        // Classes get a plain use statement (null keyword); functions and constants get "use
        // function" or "use const".
        String keyword = object instanceof Function ? "function" : object instanceof Constant ? "const" : null;
        PhpAliasImporter.insertUseStatementWithKeyword(keyword, fqn, null, scopeForUseOperator);
        PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(context.getDocument());
    }

    public static void insertQualifier(@NotNull InsertionContext context, @NotNull String qualifier) {
        StringBuilder textToInsertBuilder = new StringBuilder();
        // Only the parent part plus a backslash is inserted before the typed short name, so
        // "\A\B\Foo" yields "\A\B\" in front of "Foo".
        String parentNamespace = PhpLangUtil.getParentQualifiedName(qualifier);
        textToInsertBuilder.append(parentNamespace);
        textToInsertBuilder.append("\\");

        context.getDocument().insertString(context.getStartOffset(), textToInsertBuilder);
    }

    protected static void possiblyInsertThis(@NotNull InsertionContext context, @NotNull LookupElement lookupElement) {
        Editor editor = context.getEditor();
        int length = lookupElement.getLookupString().length();
        // The name is assumed to end at the caret, so its start is the caret minus the lookup
        // string length.
        int startOffset = editor.getCaretModel().getOffset() - length;
        PsiElement element = context.getFile().findElementAt(startOffset);
        if (element == null || !element.isValid() || !(element.getContainingFile() instanceof PhpFile)) {
            return;
        }
        element = element.getParent();
        // Nothing is added when the name is already a member access, a class member declaration,
        // or part of a PHPDoc reference.
        if ((element instanceof MemberReference) || (element instanceof PhpClassMember) || (element.getParent() instanceof MemberReference) ||
            (element instanceof PhpDocRef)) {
            return;
        }
        // The caret moves back to the start of the name, the prefix is inserted there, and the
        // caret then moves forward by the name's length; static members get "self::", others
        // "$this->".
        editor.getCaretModel().moveCaretRelatively(-length, 0, false, false, true);

        Object object = lookupElement.getObject();
        if (object instanceof PhpClassMember && ((PhpClassMember)object).getModifier().isStatic()) {
            PhpInsertHandlerUtil.insertStringAtCaret(editor, "self::");
        } else {
            PhpInsertHandlerUtil.insertStringAtCaret(editor, "$this->");
        }

        editor.getCaretModel().moveCaretRelatively(length, 0, false, false, true);
    }

    public static PhpReferenceInsertHandler getInstance() {
        return instance;
    }

    protected PhpReferenceInsertHandler() { }
}
