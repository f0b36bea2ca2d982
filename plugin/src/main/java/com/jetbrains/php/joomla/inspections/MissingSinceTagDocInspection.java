/*
 * Reports a doc comment that has no @since tag when it belongs to a function, method, field or
 * class, with a message that names the kind of element. The Joomla setting is read once, when the
 * visitor is built, and nothing is reported while it is off. Elements without any doc comment are
 * not flagged.
 */
package com.jetbrains.php.joomla.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.joomla.JoomlaBundle;
import com.jetbrains.php.joomla.settings.JoomlaDataService;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MissingSinceTagDocInspection extends PhpInspection {
    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
        // The service lookup and the enabled flag happen before the visitor is created, so every
        // visit shares one value.
        final JoomlaDataService service = JoomlaDataService.getInstance(holder.getProject());
        final boolean serviceEnabled = service.isEnabled();

        return new PhpElementVisitor() {
            @Override
            public void visitPhpFunction(Function function) {
                checkElement(function, holder, JoomlaBundle.message("joomla.inspection.missing.since.tag.function"));
            }

            @Override
            public void visitPhpMethod(Method method) {
                checkElement(method, holder, JoomlaBundle.message("joomla.inspection.missing.since.tag.method"));
            }

            @Override
            public void visitPhpField(Field field) {
                checkElement(field, holder, JoomlaBundle.message("joomla.inspection.missing.since.tag.property"));
            }

            @Override
            public void visitPhpClass(PhpClass clazz) {
                checkElement(clazz, holder, JoomlaBundle.message("joomla.inspection.missing.since.tag.class"));
            }

            // All four visit methods lead here and differ only in their message; the problem is
            // placed on the doc comment rather than on the element's name.
            private void checkElement(PhpNamedElement namedElement, ProblemsHolder holder, String message) {
                if (!serviceEnabled) {
                    return;
                }

                PhpDocComment docComment = namedElement.getDocComment();
                if (isDocWithoutSinceTag(docComment)) {
                    holder.registerProblem(docComment, message);
                }
            }
        };
    }

    private static boolean isDocWithoutSinceTag(@Nullable PhpDocComment docComment) {
        // Example: a method documented only with @return has zero @since tags and is reported,
        // while a method with no doc comment gives null and is skipped.
        return ((docComment != null) && (docComment.getTagElementsByName("@since").length == 0));
    }
}
