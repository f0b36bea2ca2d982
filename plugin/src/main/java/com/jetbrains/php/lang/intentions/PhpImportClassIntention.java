/*
 * Provides an editor intention that, on a fully qualified class reference or PHPDoc type, adds a
 * use statement for that class and rewrites matching references in the same scope. isAvailable
 * shows the action only when the caret is on a ClassReference or PhpDocType that has a qualifier,
 * a scope that can hold a use statement exists, and the class name is a valid, non-special FQN. It
 * also requires createQualifiedName for that scope to still return a fully qualified name. invoke
 * finds the same FQN and scope again and hands them to apply. apply collects every matching
 * reference, then inserts the use statement and rewrites the references inside one write command.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.HashSet;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.Set;

import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import org.jetbrains.annotations.NotNull;

public class PhpImportClassIntention extends PsiElementBaseIntentionAction {

    /** Writes the doc type as the given short name, once its class is imported. */
    public static void replaceClassReference(@NotNull PhpDocType docType, @NotNull String shortName) {
        docType.replace(PhpPsiElementFactory.createPhpDocType(docType.getProject(), shortName));
    }

    /**
     * Used both to gate isAvailable and to filter class references in apply; PHPDoc types
     * collected in apply skip this check.
     */
    public static boolean canBeImported(@NotNull PhpReference classReference) {
        return PhpCodeInsightUtil.isImportSupported(classReference) && PhpCodeInsightUtil.hasQualifier(classReference);
    }
    /**
     * Loaded from the message bundle once, when the class loads; it serves as the family name and
     * as the text set in isAvailable.
     */
    public static final String NAME = PhpBundle.message("intention.import.class");

    @NotNull
    public String getFamilyName() {
        return NAME;
    }

    public boolean isAvailable(
        @NotNull Project project,
        Editor editor,
        @NotNull PsiElement element
    ) {
        if (!PhpWorkaroundUtil.isIntentionAvailable(element)) {
            return false;
        }

        PhpReference classReference = PhpPsiUtil.getClassReferenceAt(element);
        // A null reference, or any other PhpReference kind, fails both instanceof tests, so the
        // intention is hidden.
        if (!(classReference instanceof ClassReference || classReference instanceof PhpDocType)) {
            return false;
        }

        if (PhpCodeInsightUtil.isFullyQualified(classReference) && canBeImported(classReference)) {
            // Without a scope that can hold a use statement there is nowhere to insert the import.
            PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(classReference);
            if (scopeForUseOperator == null) {
                return false;
            }

            String fqn = PhpCodeInsightUtil.getImmediateFQN(classReference);
            if (fqn == null || !PhpLangUtil.isFqn(fqn)) {
                return false;
            }

            String simpleName = PhpLangUtil.toName(fqn);
            // A name the language treats as special is never offered for import, even when fully
            // qualified.
            if (PhpLangUtil.isClassNameSpecial(simpleName)) {
                return false;
            }
            String name = PhpCodeInsightUtil.createQualifiedName(
                scopeForUseOperator, fqn, false);

            // The intention is shown only if the name computed for this scope is still fully
            // qualified; a shorter result hides it.
            if (PhpLangUtil.isFqn(name)) {
                setText(NAME);
                return true;
            }
        }
        return false;
    }

    public void invoke(
        @NotNull Project project,
        Editor editor,
        @NotNull PsiElement element
    ) {
        // isAvailable's checks are repeated because the element is resolved again here; any null
        // result makes invoke do nothing.
        PhpReference classReference = PhpPsiUtil.getClassReferenceAt(element);
        if (classReference == null) return;
        String fqn = PhpCodeInsightUtil.getImmediateFQN(classReference);
        if (fqn == null) {
            return;
        }
        PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(classReference);
        if (scopeForUseOperator == null) {
            return;
        }
        apply(project, scopeForUseOperator, fqn);

    }

    private void apply(
        @NotNull Project project,
        @NotNull final PhpPsiElement scopeForUseOperator,
        @NotNull final String originalFqn
    ) {
        // Matches are collected into sets first so the tree stays unchanged during the walk; the
        // sets also drop duplicates.
        final Set<ClassReference> references = new HashSet<ClassReference>();
        final Set<PhpDocType> phpDocTypes = new HashSet<PhpDocType>();
        scopeForUseOperator.acceptChildren(new PhpRecursiveElementVisitor() {
            @Override
            public void visitPhpElement(PhpPsiElement element) {
                // Elements that are themselves use-operator scopes are not descended into, so
                // references inside a nested scope are left untouched.
                if (!PhpCodeInsightUtil.isScopeForUseOperator(element)) {
                    super.visitPhpElement(element);
                }
            }

            @Override
            public void visitPhpDocType(PhpDocType phpDocType) {
                // PHPDoc types are matched by class name alone, with no canBeImported check.
                if (PhpLangUtil.equalsClassNames(
                    originalFqn, PhpCodeInsightUtil.getImmediateFQN(phpDocType))
                ) {
                    phpDocTypes.add(phpDocType);
                }
            }


            @Override
            public void visitPhpClassReference(ClassReference classReference) {
                if (canBeImported(classReference) && PhpLangUtil.equalsClassNames(
                    originalFqn, PhpCodeInsightUtil.getImmediateFQN(classReference))) {
                    references.add(classReference);
                }
            }
        });

        // The command is labelled with the intention's text, so the whole change forms one
        // undoable step; the write action is required for PSI edits. The use statement is inserted
        // before any reference is rewritten.
        CommandProcessor.getInstance().executeCommand(project,
            new Runnable() {
                public void run() {
                    ApplicationManager.getApplication().runWriteAction(new Runnable() {
                        public void run() {
                            PhpCodeEditUtil.insertUseStatement(originalFqn, scopeForUseOperator);
                            for (ClassReference reference : references) {
                                PhpCodeEditUtil.replaceNamespaceReference(reference, null);
                            }
                            for (PhpDocType phpDocType : phpDocTypes) {
                                PhpCodeEditUtil.replaceNamespaceReference(phpDocType, null);
                            }
                        }
                    });
                }
            }, this.getText(), null
        );
    }
}
