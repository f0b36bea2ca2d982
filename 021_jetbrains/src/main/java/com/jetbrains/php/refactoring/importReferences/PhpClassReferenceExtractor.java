/*
 * Collects class names used by PHP code and its PHPDoc and reports each one, reduced to the
 * leading alias it is written with and the fully qualified name that alias stands for, to the
 * subclass's processReference. processElement is the entry point: it runs one shared recursive
 * visitor over an element and its doc comment, which sends class references and doc types through
 * processReferenceInternal. There, getReferenceText and splitReference turn the written name into
 * an alias and an imported FQN. Names that are already fully qualified, or written as static, are
 * skipped before the callback.
 */
package com.jetbrains.php.refactoring.importReferences;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpClassReferenceExtractor {
    /**
     * Shared by every processElement call; it keeps no state of its own, so results flow only
     * through processReference.
     */
    private final PhpElementVisitor myCollectorVisitor = new PhpRecursiveElementVisitor() {

        @Override
        public void visitPhpClassReference(final ClassReference classReference) {
            // Anything that does not resolve to a PhpClass, such as an unresolved or function
            // target, leaves resolvedClass null.
            PhpClass resolvedClass = null;
            PsiElement temp = classReference.resolve();
            if (temp instanceof PhpClass) {
                resolvedClass = (PhpClass)temp;
            }
            final String fqn;
            // For special names such as self, the written text says nothing about the target, so
            // the resolved class's FQN is used; other references use the FQN they carry
            // themselves.
            if (resolvedClass != null && PhpLangUtil.isClassNameSpecial(classReference.getText())) {
                fqn = resolvedClass.getFQN();
            }
            else {
                fqn = classReference.getFQN();
            }
            // References with no computable FQN are dropped.
            if (fqn != null) {
                processReferenceInternal(classReference, fqn);
            }
        }

        @Override
        public void visitPhpDocType(PhpDocType docType) {
            // A doc type can list several types, and each non-primitive one is reported separately
            // against the same doc element.
            final PhpType phpType = docType.getType();
            for (String type : phpType.getTypes()) {
                if (!PhpType.isPrimitiveType(type)) {
                    // Array notation is stripped so that, for example, \A\B[] is reported as the
                    // class \A\B.
                    final String fqn = PhpType.isPluralType(type) ? StringUtil.trimEnd(type, "[]") : type;
                    processReferenceInternal(docType, fqn);
                }
            }
        }
    };

    @Nullable
    private static Pair<String, String> splitReference(@Nullable String reference, @NotNull final String fqn) {
        if (reference != null && !PhpLangUtil.isFqn(reference)) {
            final int i = reference.indexOf("\\");
            final String alias = i > -1 ? reference.substring(0, i) : reference;
            final int j = i > -1 ? fqn.lastIndexOf(reference.substring(i)) : -1;
            final String importedFqn = j > -1 ? fqn.substring(0, j) : fqn;
            return new Pair<String, String>(alias, importedFqn);
        }
        return null;
    }

    @Nullable
    private static String getReferenceText(@NotNull final PhpReference reference) {
        final PhpNamespaceReference namespace = PhpPsiUtil.getChildByCondition(reference, PhpNamespaceReference.INSTANCEOF);
        if (namespace == null) {
            return reference.getName();
        }

        return namespace.getText() + reference.getName();
    }

    private void processReferenceInternal(@NotNull final PhpReference reference, @NotNull final String fqn) {
        final String referenceText = getReferenceText(reference);
        final Pair<String, String> split = splitReference(referenceText, fqn);
        // A null split means the reference was written fully qualified and needs no import, so
        // alias is null and the method returns below.
        final String alias = split == null ? null : split.first;
        final String importedFqn = split == null ? fqn : split.second;

        if (alias == null || alias.equalsIgnoreCase("static")) {
            return;
        }

        // Special names and $this are not real imports; they are reported under the resolved
        // class's short name instead of the alias.
        if (!alias.equalsIgnoreCase("static") && (PhpLangUtil.isClassNameSpecial(alias) || alias.equalsIgnoreCase("$this"))) {
            String name = null;
            final PhpClass resolvedClass = (PhpClass)reference.resolve();
            if (resolvedClass != null) {
                name = resolvedClass.getName();
            }

            if (name != null) {

                // For $this and parent the imported FQN is not a class path, so the resolved
                // class's own FQN is reported.
                if (importedFqn.equalsIgnoreCase("$this") || importedFqn.equalsIgnoreCase("parent")) {
                    processReference(name, resolvedClass.getFQN(), reference);
                }
                else {
                    processReference(name, importedFqn, reference);
                }
            }
        }
        else {
            assert PhpLangUtil.isFqn(fqn);

            // The reported element is the first-segment identifier, the token that an import alias
            // would rename.
            final PsiElement identifier = getAliasedIdentifier(reference);
            processReference(alias, importedFqn, identifier);
        }
    }

    /**
     * With a namespace qualifier the first identifier sits inside the namespace reference;
     * otherwise it is the reference's own identifier. Code references use PHP identifier tokens
     * and doc types use PHPDoc ones.
     */
    protected static PsiElement getAliasedIdentifier(@NotNull final PhpReference reference) {
        final PhpNamespaceReference namespace = PhpPsiUtil.getChildByCondition(reference, PhpNamespaceReference.INSTANCEOF);
        final IElementType token = reference instanceof ClassReference ? PhpTokenTypes.IDENTIFIER : PhpDocTokenTypes.DOC_IDENTIFIER;
        return PhpPsiUtil.getChildOfType(namespace == null ? reference : namespace, token);
    }

    protected abstract void processReference(@NotNull String alias, @NotNull String fqn, @NotNull PsiElement identifier);

    public void processElement(@NotNull PsiElement element) {
        // Field and constant declaration lists also have each Field child run through
        // processElement, which picks up the doc comments attached to individual fields.
        if (PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_FIELDS) || PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_CONSTANTS)) {
            List<PsiElement> fields = PhpPsiUtil.getChildren(element, Field.INSTANCEOF);
            if (fields != null) {
                processElements(fields);
            }
        }
        if (element instanceof PhpNamedElement) {
            final PhpDocComment comment = ((PhpNamedElement)element).getDocComment();
            if (comment != null) {
                comment.accept(myCollectorVisitor);
            }
        }
        // The element itself is always visited, after any doc comment.
        element.accept(myCollectorVisitor);
    }

    public void processElements(@NotNull Collection<? extends PsiElement> originalElements) {
        for (final PsiElement element : originalElements) {
            processElement(element);
        }
    }
}
