/*
 * Rebuilds the use statements of a PHP file. Use lists are collected at file level and then inside
 * each namespace, and each declaration that is not flagged unused and resolves to a fully
 * qualified name is recorded with its alias and owning scope. Collection happens when processFile
 * is called, but nothing is edited until the returned runnable runs. The runnable first deletes
 * every collected use list, then reinserts the recorded imports into their original scopes.
 */
package com.jetbrains.php.codeInsight;

import com.intellij.lang.ImportOptimizer;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of PhpStorm's optimize-imports feature.
 */
public class PhpImportOptimizer implements ImportOptimizer {
    /**
     * One import to re-create after the old use lists are deleted: its owning scope (the file or a
     * namespace), its fully qualified name, and its alias, which is null when there is none.
     */
    private static final class PhpImport {
        @NotNull
        private final PhpPsiElement myScopeForUseOperator;
        @NotNull
        private final String myFqn;
        @Nullable
        private final String myAlias;

        private PhpImport(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String fqn, @Nullable String alias) {
            myScopeForUseOperator = scopeForUseOperator;
            myFqn = fqn;
            myAlias = alias;
        }

        @NotNull
        private PhpPsiElement getScopeForUseOperator() {
            return myScopeForUseOperator;
        }

        @NotNull
        private String getFqn() {
            return myFqn;
        }

        @Nullable
        private String getAlias() {
            return myAlias;
        }
    }

    public boolean supports(PsiFile file) {
        return file instanceof PhpFile;
    }

    /**
     * Adds one PhpImport per kept declaration and returns every use list of the scope, including
     * lists whose declarations were all skipped, so the caller deletes those too.
     */
    @NotNull
    private static List<PhpUseList> appendImports(@NotNull PhpPsiElement scopeForUseOperator, @NotNull Collection<PhpImport> imports) {
        List<PhpUseList> useStatements = PhpCodeInsightUtil.collectImports(scopeForUseOperator);
        for (PhpUseList statement : useStatements) {
            PhpUse[] declarations = statement.getDeclarations();
            // A null declarations array leaves the list in the returned result, so it is still
            // deleted.
            if (declarations == null) {
                continue;
            }
            for (PhpUse declaration : declarations) {
                if (PhpCodeInsightUtil.isUnused(declaration)) {
                    continue;
                }
                ClassReference reference = declaration.getClassReference();
                if (reference == null) {
                    continue;
                }
                String fqn = reference.getFQN();
                // Declarations without a name or with a name that is not fully qualified are not
                // recorded, so they disappear once their list is deleted.
                if (fqn == null || !PhpLangUtil.isFqn(fqn)) {
                    continue;
                }
                imports.add(new PhpImport(scopeForUseOperator, fqn, declaration.getAliasName()));
            }
        }
        return useStatements;
    }

    @NotNull
    public Runnable processFile(PsiFile file) {
        // The cast holds only for files that supports accepted.
        final PhpFile psiFile = (PhpFile) file;
        final List<PhpImport> newImports = new ArrayList<PhpImport>();
        final List<PhpUseList> imports = new ArrayList<PhpUseList>();

        // File-level imports are recorded before namespace ones, and each keeps its own scope, so
        // reinsertion targets the same file or namespace.
        imports.addAll(appendImports(psiFile, newImports));

        List<PhpNamespace> namespaces = PhpCodeInsightUtil.collectNamespaces(psiFile);
        for (PhpNamespace namespace : namespaces) {
            imports.addAll(appendImports(namespace, newImports));
        }

        Runnable runnable = new Runnable() {
            public void run() {

                // Passing the same element as both the start and the end of the range removes just
                // that use list from its parent.
                for (PhpUseList anImport : imports) {
                    anImport.getParent().deleteChildRange(anImport, anImport);
                }

                // Imports are inserted in the order they were collected: file scope first, then
                // namespaces in the order collectNamespaces returned them.
                for (PhpImport o : newImports) {
                    PhpCodeEditUtil.insertUseStatement(o.getFqn(), o.getAlias(), o.getScopeForUseOperator());
                }
            }
        };
        return runnable;
    }
}
