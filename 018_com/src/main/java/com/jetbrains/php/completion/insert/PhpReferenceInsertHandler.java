/*
 * Decides how a chosen class name should appear where it was completed: left as it is, shortened
 * after adding a use statement, or prefixed with its parent namespace. The PSI at the start offset
 * gives the enclosing reference and the scope for use statements. PhpCodeInsightUtil then builds a
 * name relative to that scope, and the auto-import settings for the scope's kind decide whether to
 * import. The document is committed in a finally block, so the PSI matches the text on every path.
 * PhpClassStaticInsertHandler builds on handleInsert.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.completion.autoImport.PhpAutoImportConfiguration;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;

import org.jetbrains.annotations.NotNull;

public class PhpReferenceInsertHandler implements InsertHandler<LookupElement> {
    private static final PhpReferenceInsertHandler instance = new PhpReferenceInsertHandler();

    /**
     * Returns true only for file and namespace scopes, each with its own setting; any other scope
     * gets false.
     */
    private static boolean isAutoImportEnabled(@NotNull PhpPsiElement scopeForUseOperator) {
        final PhpAutoImportConfiguration.State state = PhpAutoImportConfiguration.getInstance().getState();

        if (scopeForUseOperator instanceof PhpFile) {
            return state.isAutoImportInFileScope();
        }
        if (scopeForUseOperator instanceof PhpNamespace) {
            return state.isAutoImportInNamespaceScope();
        }

        return false;
    }

    @Override
    public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement lookupElement) {
        final Object object = lookupElement.getObject();
        try {
            // For objects that are not PhpClass, or classes with a null FQN, only the final commit
            // runs.
            if (object instanceof PhpClass) {
                final PhpClass phpClass = (PhpClass) object;
                String fqn = phpClass.getFQN();
                if (fqn != null) {
                    final PsiElement element = PsiUtilCore.getElementAtOffset(context.getFile(), context.getStartOffset());
                    final PhpReference reference = (PhpReference) PhpPsiUtil.getParentByCondition(element, false, PhpReference.INSTANCEOF);
                    // With no enclosing reference, import is treated as supported and the user is
                    // taken to have typed no qualifier.
                    boolean importSupported = true;
                    boolean hasQualifier = false;
                    if (reference != null) {
                        importSupported = PhpCodeInsightUtil.isImportSupported(reference);
                        hasQualifier = PhpCodeInsightUtil.hasQualifier(reference);
                    }
                    String classFqn = fqn;
                    final PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(element);
                    if (scope != null) {
                        classFqn = PhpCodeInsightUtil.createQualifiedName(scope, fqn, reference, false);
                        // The scope-relative name is kept only if it has a qualifier or is a
                        // suffix of the full FQN; otherwise the full FQN is used.
                        if (!(PhpCodeInsightUtil.hasQualifier(classFqn) || StringUtil.endsWith(fqn, classFqn))) {
                            classFqn = fqn;
                        }
                        // An import is considered only for a fully qualified name, at a site
                        // without a typed qualifier, where imports are supported.
                        if (PhpLangUtil.isFqn(classFqn) && !hasQualifier && importSupported) {

                            // Classes whose parent namespace is the global one are never imported.
                            final boolean insertImport = isAutoImportEnabled(scope) &&
                                    PhpCodeInsightUtil.canImport(scope, fqn) &&
                                    !PhpLangUtil.isGlobalNamespaceFQN(PhpLangUtil.getParentNamespaceFQN(fqn));
                            if (insertImport) {
                                insertImport(context, scope, fqn);
                                classFqn = PhpLangUtil.toShortName(fqn);
                            }
                        }
                    }

                    // The prefix is added only when the user typed none and the chosen name still
                    // carries a qualifier.
                    if(!hasQualifier && PhpCodeInsightUtil.hasQualifier(classFqn)) {
                        insertQualifier(context, classFqn);
                    }
                }
            }
        } finally {
            PsiDocumentManager.getInstance(context.getProject()).commitDocument(context.getDocument());
        }
    }

    private static void insertImport(@NotNull InsertionContext insertionContext, @NotNull PhpPsiElement scope, @NotNull String fqn) {
        final Project project = insertionContext.getProject();
        // The commit first makes the PSI tree match the text before the use statement is inserted
        // into it.
        PsiDocumentManager.getInstance(project).commitDocument(insertionContext.getDocument());
        PhpCodeEditUtil.insertUseStatement(fqn, scope);
        // Flushes the postponed PSI edits and unblocks the document, so later text insertions can
        // proceed.
        PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(insertionContext.getDocument());
    }

    /**
     * Inserts the parent qualified name followed by a backslash at the start offset, before the
     * completed name; there is no empty-parent check here.
     */
    private static void insertQualifier(@NotNull InsertionContext insertionContext, @NotNull String qualifier) {
        StringBuilder textToInsertBuilder = new StringBuilder();
        String parentNamespace = PhpLangUtil.getParentQualifiedName(qualifier);
        textToInsertBuilder.append(parentNamespace);
        textToInsertBuilder.append("\\");
        insertionContext.getDocument().insertString(insertionContext.getStartOffset(), textToInsertBuilder);
    }

    public static PhpReferenceInsertHandler getInstance() {
        return instance;
    }

    /**
     * The constructor is protected so PhpClassStaticInsertHandler can extend this class; other
     * code uses the shared instance.
     */
    protected PhpReferenceInsertHandler() {
    }
}
