/*
 * Replaces a fully qualified class name at the caret, and every matching occurrence in the same
 * import scope, with the shorter name the scope's imports allow. isAvailable checks that the
 * reference is a code class reference or a doc type and that a use-operator scope encloses it. It
 * also requires the name computed for that scope to no longer be fully qualified. invoke looks up
 * the reference, its name and its scope again and hands them to apply. apply first collects all
 * matching code and doc references, then rewrites them inside one undoable command and write
 * action.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.HashSet;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpSimplifyFQNIntention extends PsiElementBaseIntentionAction {

    /**
     * Serves as both the family name and the action text set in isAvailable.
     */
    public static final String NAME = PhpBundle.message("intention.simplify.fqn");

    @NotNull
    @Override
    public String getFamilyName() {
        return NAME;
    }

    @Override
    public boolean isAvailable(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element) {
        if (!PhpWorkaroundUtil.isIntentionAvailable(element)) {
            return false;
        }

        final PhpReference classReference = PhpPsiUtil.getClassReferenceAt(element);
        // Only code class references and PHPDoc types qualify; other references returned for the
        // caret are rejected.
        if (!(classReference instanceof ClassReference) && !(classReference instanceof PhpDocType)) {
            return false;
        }

        if (PhpCodeInsightUtil.isFullyQualified(classReference)) {
            final PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(classReference);
            if (scopeForUseOperator == null) {
                return false;
            }

            final String fqn = PhpCodeInsightUtil.getImmediateFQN(classReference);
            if (fqn == null || !PhpLangUtil.isFqn(fqn)) {
                return false;
            }

            final String alias = PhpCodeInsightUtil.createQualifiedName(scopeForUseOperator, fqn);
            // createQualifiedName yields the shortest form usable in the scope. If that form is
            // still fully qualified, the imports give no shorter name and the intention is hidden.
            if (!PhpLangUtil.isFqn(alias)) {
                setText(NAME);
                return true;
            }
        }
        return false;
    }

    @Override
    public void invoke(
            @NotNull final Project project,
            final Editor editor,
            @NotNull final PsiElement element
    ) throws IncorrectOperationException {
        // invoke does not re-run the type and shortening checks; it relies on isAvailable having
        // passed for the same element.
        final PhpReference classReference = PhpPsiUtil.getClassReferenceAt(element);
        if (classReference == null) {
            return;
        }

        final String originalFqn = PhpCodeInsightUtil.getImmediateFQN(classReference);
        if (originalFqn == null) {
            return;
        }

        final PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(classReference);
        if (scopeForUseOperator == null) {
            return;
        }

        apply(project, scopeForUseOperator, originalFqn);
    }

    private void apply(@NotNull final Project project, @NotNull final PhpPsiElement scopeForUseOperator, @NotNull final String originalFqn) {
        // Sets hold the matches, so each PSI element is replaced at most once.
        final Set<ClassReference> references = new HashSet<ClassReference>();
        final Set<PhpDocType> phpDocTypes = new HashSet<PhpDocType>();

        scopeForUseOperator.acceptChildren(new PhpRecursiveElementVisitor() {
            @Override
            public void visitPhpElement(PhpPsiElement element) {
                // Nested elements that form their own use-operator scope are not entered, so
                // references governed by different imports stay untouched.
                if (!PhpCodeInsightUtil.isScopeForUseOperator(element)) {
                    super.visitPhpElement(element);
                }
            }

            @Override
            public void visitPhpDocType(PhpDocType phpDocType) {
                // Matching uses equalsClassNames against the exact name the caret reference
                // resolved to, so only occurrences of that same class are collected.
                if (PhpLangUtil.equalsClassNames(originalFqn, PhpCodeInsightUtil.getImmediateFQN(phpDocType))) {
                    phpDocTypes.add(phpDocType);
                }
            }

            @Override
            public void visitPhpClassReference(ClassReference classReference) {
                if (PhpLangUtil.equalsClassNames(originalFqn, PhpCodeInsightUtil.getImmediateFQN(classReference))) {
                    references.add(classReference);
                }
            }
        });

        // Each replacement element is built once from the scope's shortened name; a separate
        // `fqn[]` doc type covers array-style doc annotations.
        final String fqn = PhpCodeInsightUtil.createQualifiedName(scopeForUseOperator, originalFqn);
        final ClassReference newClassReference = PhpPsiElementFactory.createClassReference(project, fqn);
        final PhpDocType newPhpDocType = PhpPsiElementFactory.createPhpDocType(project, fqn);
        final PhpDocType newPluralPhpDocType = PhpPsiElementFactory.createPhpDocType(project, fqn + "[]");

        // The command groups all replacements into one undo step under the intention's text. The
        // write action is what the platform requires for PSI modification. Matches are collected
        // beforehand, so the visitor never walks a tree that is being changed.
        CommandProcessor.getInstance().executeCommand(
                project, new Runnable() {
            public void run() {
                ApplicationManager.getApplication().runWriteAction(new Runnable() {
                    @Override
                    public void run() {
                        for (ClassReference reference : references) {
                            reference.replace(newClassReference);
                        }
                        for (PhpDocType phpDocType : phpDocTypes) {
                            // Doc types such as `\Foo\Bar[]` get the plural replacement, so the
                            // array suffix survives shortening.
                            if (PhpType.isPluralType(phpDocType.getText())) {
                                phpDocType.replace(newPluralPhpDocType);
                            } else {
                                phpDocType.replace(newPhpDocType);
                            }
                        }
                    }
                });
            }
        },
                getText(), null
        );
    }
}
