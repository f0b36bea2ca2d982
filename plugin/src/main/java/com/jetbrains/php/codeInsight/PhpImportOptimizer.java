/*
 * Rebuilds the PHP use statements of a file: for the file itself and for each namespace in it, it
 * collects the use lists, drops declarations that are unused or unnecessary, and recreates the
 * rest as new use statements sorted by the code style setting. All analysis happens at once in
 * processFile. The PSI is changed only when the returned runnable runs: it commits the document,
 * inserts the rebuilt statements before each scope's first original use list, and then deletes
 * every original list. When QualityToolExternalFormatter.consumeOptimizeImportsHandledFlag returns
 * true for the file, an empty runnable is returned and nothing is touched.
 */
package com.jetbrains.php.codeInsight;

import com.intellij.application.options.CodeStyle;
import com.intellij.lang.ImportOptimizer;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.EmptyRunnable;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.inspections.PhpUnusedAliasInspection;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseListImpl;
import com.jetbrains.php.tools.quality.QualityToolExternalFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpImportOptimizer implements ImportOptimizer {
  @Override
  public boolean supports(@NotNull PsiFile file) {
    return file instanceof PhpFile;
  }

  @Override
  public @NotNull Runnable processFile(@NotNull PsiFile file) {
    PhpFile phpFile = (PhpFile)file;

    // Returning the empty runnable skips both the analysis and every edit for this file.
    if (QualityToolExternalFormatter.consumeOptimizeImportsHandledFlag(phpFile.getVirtualFile())) {
      return EmptyRunnable.getInstance();
    }

    // These two lists are filled by every processImports call and later used by the runnable: each
    // pair holds an anchor use list and the rebuilt lists to add before it.
    List<Pair<PhpUseList, List<PhpUseList>>> toInsert = new SmartList<>();
    List<PhpUseList> toDelete = new SmartList<>();

    int unused = 0;

    // The file-level scope is processed first, then each namespace, and the counts of dropped
    // declarations are summed.
    unused += processImports(phpFile, toInsert, toDelete);

    for (PhpNamespace namespace : PhpCodeInsightUtil.collectNamespaces(phpFile)) {
      unused += processImports(namespace, toInsert, toDelete);
    }

    int removed = unused;

    return new CollectingInfoRunnable() {
      @Override
      public @NotNull String getUserNotificationInfo() {
        if (removed > 0) {
          // The third argument is 0 when more than one was removed and 1 when exactly one was, so
          // removed = 3 passes (3, 0).
          return PhpBundle.message("hint.text.use.statement.choice.s.removed", removed, removed > 1 ? 0 : 1);
        }
        // toDelete holds every original use list, so this reports how many lists were checked even
        // though none lost a declaration.
        return PhpBundle.message("hint.text.use.statements.checked.nothing.was.removed", toDelete.size());
      }

      @Override
      public void run() {
        // The document is committed first so that the PSI edits below start from the current text.
        commitDocument(phpFile);

        for (Pair<PhpUseList, List<PhpUseList>> pair : toInsert) {
          PsiElement anchor = pair.getFirst();
          PsiElement parent = anchor.getParent();

          // An anchor whose parent is gone or no longer valid cannot place its rebuilt lists, so
          // that group is skipped.
          if (parent == null || !parent.isValid()) {
            continue;
          }

          for (PhpUseList element : pair.getSecond()) {
            // Every element goes right before the same anchor, so each one lands after the one
            // added before it and the sorted order is kept.
            parent.addBefore(element, anchor);
          }
        }

        // Deletion comes last because the originals, the anchors among them, must still exist
        // while the new lists are positioned.
        for (PhpUseList useList : toDelete) {
          useList.delete();
        }
      }
    };
  }

  private static void commitDocument(@NotNull PsiFile file) {
    PsiDocumentManager manager = PsiDocumentManager.getInstance(file.getProject());
    Document document = manager.getDocument(file);

    if (document != null) {
      manager.commitDocument(document);
    }
  }

  /**
   * Returns how many declarations in this scope were dropped, and schedules one insertion group
   * plus the deletion of all of the scope's use lists.
   */
  private static int processImports(@NotNull PhpPsiElement scope,
                                    @NotNull List<Pair<PhpUseList, List<PhpUseList>>> toInsert,
                                    @NotNull List<PhpUseList> toDelete) {
    Project project = scope.getProject();

    List<PhpUseList> useLists = PhpCodeInsightUtil.collectImports(scope);

    // A scope with no use lists schedules nothing.
    if (useLists.isEmpty()) {
      return 0;
    }

    int removed = 0;
    List<PhpImport> imports = new ArrayList<>();

    for (PhpUseList useList : useLists) {
      PhpUse[] declarations = useList.getDeclarations();
      Set<PhpUse> unusedDeclarations = PhpUnusedAliasInspection.filterUnused(scope, Arrays.stream(declarations).toList());
      // A declaration is kept only if the inspection did not report it unused and it is not
      // unnecessary.
      List<PhpUse> usedDeclarations = ContainerUtil.filter(declarations, declaration -> !unusedDeclarations.contains(declaration) && !PhpCodeInsightUtil.isUnnecessary(declaration));

      // For example, a list of 3 declarations with 1 unused adds 3 - 2 = 1.
      removed += declarations.length - usedDeclarations.size();

      // A list with nothing left produces no replacement but is still deleted, because every list
      // in useLists is added to toDelete.
      if (usedDeclarations.isEmpty()) {
        continue;
      }

      PhpNamespaceReference namespaceReference = useList.getNamespaceReference();

      // A namespace reference marks a group use, which is rebuilt as one group statement; any
      // other list is split into one statement per declaration.
      if (namespaceReference != null) {
        processGroupUseDeclarations(project, useList, usedDeclarations, namespaceReference, imports);
      }
      else {
        processUseDeclarations(project, useList, usedDeclarations, imports);
      }
    }

    ContainerUtil.sort(imports, getComparator(scope.getContainingFile()));

    // All rebuilt imports are inserted before the first original use list; the originals are deleted
    toInsert.add(Pair.create(useLists.get(0), ContainerUtil.map(imports, i -> i.useList)));
    toDelete.addAll(useLists);

    return removed;
  }

  /**
   * Gives the length used for BY_LENGTH sorting. For example, name Foo\Bar (7) with alias B (1 +
   * 3) and keyword function (8 + 1) gives 20.
   */
  private static int getGroupUseElementLength(@NotNull PhpGroupUseElement element) {
    int length = element.name.length();

    length += element.alias != null ? element.alias.length() + 3 : 0;
    length += element.keyword != null ? element.keyword.length() + 1 : 0;

    if (element instanceof PhpImport) {
      PhpUse[] declarations = ((PhpImport)element).useList.getDeclarations();
      // For a rebuilt group with two declarations A and B, the join gives "A ,B" (4), plus 2 adds
      // 6.
      if (declarations.length > 1) {
        length += StringUtil.join(ContainerUtil.map(declarations, PhpUseImpl::getReferenceText), " ,").length() + 2;
      }
    }

    return length;
  }

  private static void processGroupUseDeclarations(@NotNull Project project,
                                                  @NotNull PhpUseList useList,
                                                  @NotNull List<PhpUse> usedDeclarations,
                                                  @NotNull PhpNamespaceReference namespaceReference,
                                                  @NotNull List<PhpImport> imports) {
    // The keyword is taken at list level here and per declaration below, so each group entry keeps
    // its own keyword.
    String useListKeyword = PhpGroupUseElement.getKeyword(null, useList);
    String fqn = PhpLangUtil.toFQN(namespaceReference.getFullName());
    List<PhpGroupUseElement> uses = new ArrayList<>();

    for (PhpUse declaration : usedDeclarations) {
      String name = PhpUseImpl.getReferenceText(declaration);
      String alias = declaration.getAliasName();
      String useKeyword = PhpGroupUseElement.getKeyword(declaration, null);

      uses.add(new PhpGroupUseElement(useKeyword, name, alias));
    }

    if (uses.isEmpty()) {
      return;
    }

    // Entries inside the group are sorted with the same comparator as the top-level imports.
    ContainerUtil.sort(uses, getComparator(useList.getContainingFile()));

    // An existing trailing comma in the group is carried over to the new statement.
    boolean trailingComma = PhpUseListImpl.getTrailingComma(useList) != null;

    PhpUseList newGroupUse = PhpPsiElementFactory.createGroupUseStatement(project, useListKeyword, fqn, uses, trailingComma);

    // The group is entered with no alias and its prefix FQN as the name, so top-level sorting
    // places it by that prefix.
    imports.add(new PhpImport(useListKeyword, fqn, null, newGroupUse));
  }

  private static void processUseDeclarations(@NotNull Project project,
                                             @NotNull PhpUseList useList,
                                             @NotNull List<PhpUse> usedDeclarations,
                                             @NotNull List<PhpImport> imports) {
    for (PhpUse use : usedDeclarations) {
      // The keyword comes from both the declaration and its list, because in a plain use list it
      // may be written on the list.
      String keyword = PhpGroupUseElement.getKeyword(use, useList);
      String fqn = use.getFQN();
      String alias = use.getAliasName();

      PhpUseList newUseList = PhpPsiElementFactory.createUseStatementWithKeyword(project, keyword, fqn, alias);

      imports.add(new PhpImport(keyword, fqn, alias, newUseList));
    }
  }

  /**
   * Pairs the sort key (keyword, name, alias) with the newly created statement that will be
   * inserted if this import is kept.
   */
  private static final class PhpImport extends PhpGroupUseElement {
    @NotNull
    private final PhpUseList useList;

    private PhpImport(@NotNull String keyword,
                      @NotNull String name,
                      @Nullable String alias,
                      @NotNull PhpUseList useList) {
      super(keyword, name, alias);

      this.useList = useList;
    }

    @Override
    public String toString() {
      return "PhpImport{useList=" + useList + "} " + super.toString();
    }
  }

  /**
   * DONT_SORT and BY_LENGTH get their own comparators, and any other setting gets the alphabetic
   * one.
   */
  public static @NotNull Comparator<PhpGroupUseElement> getComparator(@NotNull PsiFile file) {
    PhpCodeStyleSettings.ImportSorting sorting = CodeStyle.getCustomSettings(file, PhpCodeStyleSettings.class).IMPORT_SORTING;

    return sorting == PhpCodeStyleSettings.ImportSorting.DONT_SORT ? PhpGroupUseComparator.dontSortComparator :
           sorting == PhpCodeStyleSettings.ImportSorting.BY_LENGTH ? PhpGroupUseComparator.byLengthComparator :
           PhpGroupUseComparator.alphabeticComparator;
  }

  private static final class PhpGroupUseComparator implements Comparator<PhpGroupUseElement> {
    private final PhpCodeStyleSettings.ImportSorting mySorting;

    private static final PhpGroupUseComparator byLengthComparator = new PhpGroupUseComparator(PhpCodeStyleSettings.ImportSorting.BY_LENGTH);
    private static final PhpGroupUseComparator alphabeticComparator = new PhpGroupUseComparator(PhpCodeStyleSettings.ImportSorting.ALPHABETIC);
    private static final PhpGroupUseComparator dontSortComparator = new PhpGroupUseComparator(PhpCodeStyleSettings.ImportSorting.DONT_SORT);

    private PhpGroupUseComparator(PhpCodeStyleSettings.ImportSorting sorting) {
      mySorting = sorting;
    }

    @Override
    public int compare(PhpGroupUseElement import1, PhpGroupUseElement import2) {
      // With DONT_SORT, every pair compares equal.
      if (mySorting == PhpCodeStyleSettings.ImportSorting.DONT_SORT) return 0;
      // Imports without a keyword come first, then those with longer keywords
      if (!StringUtil.equalsIgnoreCase(import1.keyword, import2.keyword)) {
        if (StringUtil.isEmpty(import1.keyword)) return -1;
        if (StringUtil.isEmpty(import2.keyword)) return 1;

        // For example, function (8) against const (5) gives 5 - 8 = -3, so function sorts first.
        return import2.keyword.length() - import1.keyword.length();
      }
      if (mySorting == PhpCodeStyleSettings.ImportSorting.BY_LENGTH) {
        // Within the same keyword, the shorter printed form comes first, as computed by
        // getGroupUseElementLength.
        return getGroupUseElementLength(import1) - getGroupUseElementLength(import2);
      }
      // Both names are turned into FQNs before they are compared, so forms with and without a
      // leading backslash order the same.
      int bylength = PhpLangUtil.compareFQN(PhpLangUtil.toFQN(import1.name), PhpLangUtil.toFQN(import2.name));
      if (bylength != 0) {
        return bylength;
      }

      // Equal FQNs are ordered by alias, ignoring case.
      return StringUtil.compare(import1.alias, import2.alias, true);
    }
  }
}
