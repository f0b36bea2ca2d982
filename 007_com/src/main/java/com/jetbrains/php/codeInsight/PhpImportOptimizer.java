/*
 * Rebuilds a PHP file's use statements. processImports runs for the file's top level and then for
 * each namespace. It drops declarations reported unused and recreates each kept declaration, or
 * group use, as a new use-list element. It sorts these and plans to insert them before the scope's
 * first old use list, while queuing every old list of that scope for deletion. processFile only
 * gathers these plans; the runnable it returns applies them later and reports the result. Both
 * phases commit the document first so the PSI matches the editor text.
 */
package com.jetbrains.php.codeInsight;

import com.intellij.lang.ImportOptimizer;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpImportOptimizer implements ImportOptimizer {

    public boolean supports(PsiFile file) {
        return file instanceof PhpFile;
    }

    @NotNull
    @Override
    public Runnable processFile(PsiFile file) {
        // The cast assumes the file already passed supports(); any other file type throws
        // ClassCastException here.
        final PhpFile phpFile = (PhpFile) file;

        commitDocument(phpFile);

        final List<Pair<PhpUseList, List<PhpUseList>>> toInsert = ContainerUtil.newSmartList();
        final List<PhpUseList> toDelete = ContainerUtil.newSmartList();

        // Counts unused declarations over all scopes, not use lists.
        int removed = 0;

        removed += processImports(phpFile, toInsert, toDelete);

        for (final PhpNamespace namespace: PhpCodeInsightUtil.collectNamespaces(phpFile)) {
            removed +=  processImports(namespace, toInsert, toDelete);
        }

        // Copied into an effectively final local so the anonymous runnable can capture it.
        final int unused = removed;

        final CollectingInfoRunnable runnable = new CollectingInfoRunnable() {
            @Nullable
            @Override
            public String getUserNotificationInfo() {
                if (unused > 0) {
                    // E.g. unused 1 gives "1 'use' statement removed", and 3 gives "3 'use'
                    // statements removed".
                    return unused  + " 'use' statement" + (unused > 1 ? "s" : "") + " removed";
                }
                // toDelete counts old use lists, not declarations, so two single-declaration lists
                // with nothing unused report 2.
                return toDelete.size()  + " 'use' statements checked, nothing was removed";
            }

            @Override
            public void run() {
                // Committed again before editing the PSI, so document edits made since planning
                // are seen.
                commitDocument(phpFile);
                // Insertion must come before deletion: each anchor is a scope's first old use
                // list, which is also in toDelete and must still be in the tree for addBefore.
                for (Pair<PhpUseList, List<PhpUseList>> pair : toInsert) {
                    final PsiElement anchor = pair.getFirst();
                    final PsiElement parent = anchor.getParent();
                    for (PhpUseList element : pair.getSecond()) {
                        // Each element lands directly before the anchor, after those added
                        // earlier, so the sorted order is kept.
                        parent.addBefore(element, anchor);
                    }
                }

                // Lists whose declarations all survived are deleted too, since copies of them were
                // inserted above.
                for (PhpUseList useList : toDelete) {
                    useList.delete();
                }
            }
        };

        return runnable;
    }

    private static void commitDocument(@NotNull final PsiFile file) {
        final PsiDocumentManager manager = PsiDocumentManager.getInstance(file.getProject());
        final Document document = manager.getDocument(file);
        if (document != null) {
            manager.commitDocument(document);
        }
    }

    /**
     * Returns the number of unused declarations in the scope, adds one insertion plan anchored at
     * its first use list, and adds all its lists to toDelete. A scope with no use lists returns 0
     * and adds nothing. If every declaration is unused, the plan holds an empty list, so all the
     * scope's statements disappear. E.g. `use A, B;` with B unused returns 1, and A is recreated
     * as its own statement.
     */
    private static int processImports(
            @NotNull final PhpPsiElement scope,
            @NotNull final List<Pair<PhpUseList, List<PhpUseList>>> toInsert,
            @NotNull final List<PhpUseList> toDelete
    ) {
        final Project project = scope.getProject();
        final List<PhpUseList> useLists = PhpCodeInsightUtil.collectImports(scope);

        if (useLists.isEmpty()) {
            return 0;
        }

        int removed = 0;

        final List<PhpImport> imports = ContainerUtil.newArrayList();
        for (final PhpUseList useList : useLists) {
            final PhpUse[] declarations = useList.getDeclarations();

            final List<PhpUse> usedDeclarations = ContainerUtil.filter(declarations, use ->
                !PhpCodeInsightUtil.isUnused(use));

            // E.g. 3 declarations with 2 still used adds 1.
            removed += declarations.length - usedDeclarations.size();

            // A list left empty adds no new element but is still deleted below.
            if (usedDeclarations.isEmpty()) {
                continue;
            }

            final PhpNamespaceReference namespaceReference = useList.getNamespaceReference();

            // A list with a namespace prefix is a group use and stays one group statement;
            // otherwise each declaration becomes its own statement.
            if (namespaceReference != null) {
                processGroupUseDeclarations(project, useList, usedDeclarations, namespaceReference, imports);
                continue;
            }

            processUseDeclarations(project, useList, usedDeclarations, imports);
        }
        // Sorted by the ordering PhpImport inherits from PhpGroupUseElement, which mixes group
        // prefixes and single names in one sequence.
        ContainerUtil.sort(imports);

        toInsert.add(Pair.create(useLists.get(0), ContainerUtil.map(imports, phpImport -> phpImport.useList)));
        toDelete.addAll(useLists);

        return removed;
    }

    private static void processGroupUseDeclarations(
            @NotNull final Project project,
            @NotNull final PhpUseList useList,
            @NotNull final List<PhpUse> usedDeclarations,
            @NotNull final PhpNamespaceReference namespaceReference,
            @NotNull final List<PhpImport> imports
    ) {
        // The keyword here is taken from the list as a whole, while the keyword below is taken per
        // declaration.
        final String useListKeyword = PhpGroupUseElement.getKeyword(null, useList);
        final String fqn = PhpLangUtil.toFQN(namespaceReference.getFullName());

        final List<PhpGroupUseElement> uses = ContainerUtil.newArrayList();

        for (final PhpUse declaration : usedDeclarations) {

            final String name = PhpUseImpl.getReferenceText(declaration);
            final String alias = declaration.getAliasName();
            final String useKeyword = PhpGroupUseElement.getKeyword(declaration, null);

            uses.add(new PhpGroupUseElement(useKeyword, name, alias));
        }

        if (!uses.isEmpty()) {
            // Members inside the group are sorted too, before the group statement is built.
            ContainerUtil.sort(uses);
            final PhpUseList newGroupUse = PhpPsiElementFactory.createGroupUseStatementWithKeyword(project, useListKeyword, fqn, uses);
            // A group has no alias; its prefix FQN serves as the sort name.
            imports.add(new PhpImport(useListKeyword, fqn, null, newGroupUse));
        }
    }

    private static void processUseDeclarations(
            @NotNull final Project project,
            @NotNull final PhpUseList useList,
            @NotNull final List<PhpUse> usedDeclarations,
            @NotNull final List<PhpImport> imports
    ) {
        for (final PhpUse use : usedDeclarations) {
            final String keyword = PhpGroupUseElement.getKeyword(use, useList);
            final String fqn = use.getFQN();
            final String alias = use.getAliasName();
            // Each kept declaration is rebuilt with its own keyword, FQN and alias.
            final PhpUseList newUseList = PhpPsiElementFactory.createUseStatementWithKeyword(project, keyword, fqn, alias);

            imports.add(new PhpImport(keyword, fqn, alias, newUseList));
        }
    }

    /**
     * Pairs the sort key with the newly created use-list element that will be inserted.
     */
    private final static class PhpImport extends PhpGroupUseElement {
        @NotNull
        private final PhpUseList useList;

        private PhpImport(
                @NotNull String keyword,
                @NotNull String name,
                @Nullable String alias,
                @NotNull PhpUseList useList) {
            super(keyword, name, alias);
            this.useList = useList;
        }

        @Override
        public String toString() {
            return "PhpImport{" +
                    "useList=" + useList +
                    "} " + super.toString();
        }
    }
}
