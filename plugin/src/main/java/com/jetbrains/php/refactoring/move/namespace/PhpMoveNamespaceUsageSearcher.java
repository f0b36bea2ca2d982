/*
 * Collects what a namespace move refactoring must rewrite. findChildNamespaceDeclarations walks
 * the PHP index from a namespace's qualified name to gather the declarations of all nested
 * namespaces. findUsages turns the given declarations, plus project references to the first of
 * them, into PhpMoveNamespaceUsage entries. Each usage is paired with the creation info of a moved
 * file when its file's path is a key in movedFiles. Occurrences in strings, comments and text are
 * then added by the shared base refactoring processor.
 */
package com.jetbrains.php.refactoring.move.namespace;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.CommonProcessors;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.refactoring.PhpBaseRefactoringProcessor;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @see PhpBaseRefactoringProcessor
 */
public class PhpMoveNamespaceUsageSearcher {
    private Project myProject;

    public PhpMoveNamespaceUsageSearcher(Project project) {
        myProject = project;
    }

    /**
     * Returns a new searcher on every call; nothing is cached between calls.
     */
    public static PhpMoveNamespaceUsageSearcher getInstance(@NotNull Project project) {
        return new PhpMoveNamespaceUsageSearcher(project);
    }

    public List<PhpNamespace> findChildNamespaceDeclarations(@NotNull PhpNamespace namespace) {
        List<String> values = new ArrayList<>();

        // Collect the qualified names of all nested namespaces, at any depth
        Queue<String> toProcess = new PriorityQueue<>();
        // Index child names are appended straight to the parent key, so keys end with a separator.
        // For a namespace with FQN X, a child B becomes X\B and is queued as X\B\.
        toProcess.add(namespace.getFQN() + "\\");

        PhpIndex phpIndex = PhpIndex.getInstance(myProject);

        // Ends once no queued name has children in the index.
        while (!toProcess.isEmpty()) {
            String next = toProcess.poll();

            Collection<String> children = phpIndex.getChildNamespacesByParentName(next);
            for (String child : children) {
                String childQualifiedName = next + child;

                toProcess.add(childQualifiedName + "\\");
                // Stored without the trailing separator, the form used for the declaration lookup
                // below.
                values.add(childQualifiedName);
            }
        }

        List<PhpNamespace> declarations = new ArrayList<>();
        for (String value : values) {
            // One name may map to several declarations, for example a namespace split across
            // files, and all of them are kept.
            Collection<PhpNamespace> namespaces = phpIndex.getNamespacesByName(value);
            declarations.addAll(namespaces);
        }

        return declarations;
    }

    public UsageInfo[] findUsages(@NotNull Collection<PhpNamespace> namespaces,
                                        @NotNull final String newNamespaceName,
                                        @NotNull final Map<String, PhpFileCreationInfo> movedFiles,
                                        boolean searchInStringsAndComments,
                                        boolean searchForTextOccurrences) {
        // A set, so a usage produced twice is kept once.
        final Set<UsageInfo> usages = new THashSet<>();
        // The first namespace supplies the old name and is the only one searched for references;
        // an empty collection makes next() throw.
        final PhpNamespace mainNamespace = namespaces.iterator().next();

        // Every given declaration, children included, gets a declaration usage.
        for (PhpNamespace namespace : namespaces) {
            final PhpFileCreationInfo newFileConfiguration = getMovedFileConfiguration(namespace, movedFiles);
            usages.add(PhpMoveNamespaceUsage.createDeclarationUsage(namespace, newNamespaceName, newFileConfiguration));
        }

        final String oldNamespaceName = PhpLangUtil.toName(StringUtil.notNullize(mainNamespace.getFQN()));

        final CommonProcessors.FindProcessor<PsiReference> finder = new CommonProcessors.FindProcessor<PsiReference>() {
            @Override
            protected boolean accept(PsiReference reference) {
                final PsiElement element = reference.getElement();

                final PhpFileCreationInfo newFileConfiguration = getMovedFileConfiguration(element, movedFiles);
                // Keeps the text after the reference range. If the element text is A\B\C and the
                // range ends after A, the suffix is \B\C, and with new name X the new text is
                // built from X\B\C.
                String suffix = element.getText().substring(reference.getRangeInElement().getEndOffset());
                String newReferenceText = PhpLangUtil.toName(newNamespaceName + suffix);

                PhpMoveNamespaceUsage usage = PhpMoveNamespaceUsage.createUsage(reference, oldNamespaceName, newNamespaceName, newReferenceText, newFileConfiguration);
                // References that createUsage rejects with null are skipped.
                if (usage != null) {
                    usages.add(usage);
                }

                // never stop the search, every reference is collected
                return false;
            }
        };

        final GlobalSearchScope scope = GlobalSearchScope.projectScope(myProject);
        ReferencesSearch.search(new ReferencesSearch.SearchParameters(mainNamespace, scope, false)).forEach(finder);

        PhpBaseRefactoringProcessor.findNonCodeUsages(mainNamespace, oldNamespaceName, newNamespaceName, usages, searchInStringsAndComments, searchForTextOccurrences);
        return ContainerUtil.toArray(usages, new UsageInfo[usages.size()]);
    }

    @Nullable
    private static PhpFileCreationInfo getMovedFileConfiguration(@NotNull PsiElement element, @NotNull Map<String, PhpFileCreationInfo> movedFiles) {
        // Invalid or non-physical elements are never matched to a moved file.
        if (!element.isValid() || !element.isPhysical()) {
            return null;
        }

        final PsiFile file = element.getContainingFile();
        final VirtualFile virtualFile = file.getVirtualFile();
        // movedFiles is keyed by virtual-file path; a file with no VirtualFile gets no
        // configuration.
        return virtualFile == null ? null : movedFiles.get(virtualFile.getPath());
    }
}
