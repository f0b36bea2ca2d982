/*
 * Builds the PHP "optimize imports" action, which keeps only the 'use' declarations still in use.
 * processFile commits the document, then reads the used, fully qualified imports of the whole file
 * and of each namespace and stores them sorted in a MultiMap, keyed by FILE or by the namespace
 * FQN. The returned runnable does the editing later. For each scope it inserts fresh use
 * statements after that scope's first old use list and then deletes all the old lists. It also
 * counts old lists against inserted statements for the message shown to the user.
 */
package com.jetbrains.php.codeInsight;

import com.intellij.lang.ImportOptimizer;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpImportOptimizer implements ImportOptimizer {
  /**
   * Map key for imports declared at file level rather than inside a namespace.
   */
  private static final String FILE = "file.php";

  @Override
  public boolean supports(PsiFile file) {
    return file instanceof PhpFile;
  }

  /**
   * Returns null when the scope has no use lists at all, and a list that may be empty when every
   * declaration is unused or unresolved.
   */
  @Nullable
  private static List<PhpImport> collectImports(@NotNull PhpPsiElement scopeForUseOperator) {
    List<PhpUseList> useStatements = PhpCodeInsightUtil.collectImports(scopeForUseOperator);
    if (useStatements.isEmpty()) {
      return null;
    }
    List<PhpImport> imports = new ArrayList<>();

    for (PhpUseList statement : useStatements) {
      PhpUse[] declarations = statement.getDeclarations();
      if (declarations == null) {
        continue;
      }
      for (PhpUse declaration : declarations) {
        // Unused declarations are left out here, so they vanish when the old lists are deleted and
        // are not re-created.
        if (!PhpCodeInsightUtil.isUnused(declaration)) {
          PhpReference reference = declaration.getTargetReference();
          if (reference != null) {
            String fqn = reference.getFQN();
            // Only targets with a fully qualified name are kept, because the name is written back
            // verbatim into the new statement.
            if (fqn != null && PhpLangUtil.isFqn(fqn)) {
              PhpImportType type = getTypeByReference(reference);
              imports.add(new PhpImport(type, fqn, declaration.getAliasName()));
            }
          }
        }
      }
    }
    return imports;
  }

  /**
   * Function and constant references map to their own kinds, and any other reference is treated as
   * a class import.
   */
  private static PhpImportType getTypeByReference(@NotNull PhpReference reference) {
    if (reference instanceof FunctionReference) {
      return PhpImportType.FUNCTION;
    }
    if (reference instanceof ConstantReference) {
      return PhpImportType.CONSTANT;
    }
    return PhpImportType.CLASS;
  }

  @NotNull
  @Override
  public Runnable processFile(PsiFile file) {
    // Committing first makes the PSI match the latest text before the imports are read.
    PsiDocumentManager manager = PsiDocumentManager.getInstance(file.getProject());
    Document document = manager.getDocument(file);
    if (document != null) {
      manager.commitDocument(document);
    }

    final PhpFile psiFile = (PhpFile)file;
    MultiMap<String, PhpImport> newImports = new MultiMap<>();

    final List<PhpImport> newFileImports = collectImports(psiFile);
    if (newFileImports != null) {
      // compareTo sorts in reverse, and insertUseStatements adds each item directly after the same
      // anchor, which reverses the order again. A sorted list [C, B, A] therefore ends up in the
      // file as A, B, C.
      ContainerUtil.sort(newFileImports);
      newImports.put(FILE, newFileImports);
    }

    // The runnable collects the namespaces again and matches them to these entries by FQN, so the
    // keys must stay namespace FQNs.
    List<PhpNamespace> namespaces = PhpCodeInsightUtil.collectNamespaces(psiFile);
    for (PhpNamespace namespace : namespaces) {
      List<PhpImport> newNamespaceImports = collectImports(namespace);
      if (newNamespaceImports != null) {
        ContainerUtil.sort(newNamespaceImports);
        newImports.put(namespace.getFQN(), newNamespaceImports);
      }
    }

    final ImportOptimizer.CollectingInfoRunnable collectingInfo = new ImportOptimizer.CollectingInfoRunnable() {
      private int newImportsCount = 0;
      private int oldImportsCount = 0;


      @Nullable
      @Override
      public String getUserNotificationInfo() {
        // For example, 5 old lists and 3 inserted statements give "2 'use' statement(s) removed.";
        // when no old lists were found, no message is shown.
        return oldImportsCount == 0
               ? null
               : newImportsCount < oldImportsCount
                 ? (oldImportsCount - newImportsCount) + " 'use' statement(s) removed."
                 : oldImportsCount + " 'use' statements checked, no changes.";
      }

      @Override
      public void run() {
        PsiDocumentManager manager = PsiDocumentManager.getInstance(file.getProject());
        Document document = manager.getDocument(file);
        // The document may have changed between processFile and run, so it is committed again.
        if (document != null) {
          manager.commitDocument(document);
        }
        List<PhpUseList> oldImports = new ArrayList<>();
        PhpFile psiFile = (PhpFile) file;
        // delete global import (i.e. inside the file) and insert them instead
        if (newImports.containsKey(FILE)) {
          oldImports.addAll(insertUseStatements(psiFile, newImports.get(FILE)));
        }

        // put namespaces' imports
        List<PhpNamespace> namespaces = PhpCodeInsightUtil.collectNamespaces(psiFile);
        for (PhpNamespace namespace : namespaces) {
          String fqn = namespace.getFQN();
          if (newImports.containsKey(fqn)) {
            oldImports.addAll(insertUseStatements(namespace, newImports.get(fqn)));
          }
        }

        // Deletion happens only after all insertions, because the first old list of each scope is
        // the insertion anchor.
        oldImportsCount = oldImports.size();
        for (PhpUseList anImport : oldImports) {
          // A range from an element to itself removes just that one use list.
          anImport.getParent().deleteChildRange(anImport, anImport);
        }
      }

      // Returns the scope's existing use lists, collected before anything is inserted, so the
      // caller deletes only old lists and never the new ones.
      @NotNull
      public List<PhpUseList> insertUseStatements(@NotNull PhpPsiElement scopeForUseOperator,
                                                  @NotNull final Collection<PhpImport> newImports) {
        Project project = scopeForUseOperator.getProject();
        List<PhpUseList> oldImports = PhpCodeInsightUtil.collectImports(scopeForUseOperator);
        // A scope with no existing use list has no anchor, so nothing is inserted there.
        if (oldImports.size() > 0) {
          PhpUseList firstImport = oldImports.get(0);
          for (PhpImport anImport : newImports) {
            PhpUseList useList = PhpPsiElementFactory
              .createUseStatementWithKeyword(project, anImport.myType.getKeyword(), anImport.getFqn(), anImport.getAlias());
            // Each new list goes directly after the anchor, so later items end up above earlier
            // ones.
            firstImport.getParent().addAfter(useList, firstImport);
            newImportsCount++;
          }
        }

        return oldImports;
      }
    };

    return collectingInfo;
  }

  private static final class PhpImport implements Comparable<PhpImport> {
    private final PhpImportType myType;
    @NotNull private final String myFqn;
    @Nullable private final String myAlias;

    private PhpImport(@NotNull PhpImportType type, @NotNull String fqn, @Nullable String alias) {
      myType = type;
      myFqn = fqn;
      myAlias = alias;
    }

    @NotNull
    private String getFqn() {
      return myFqn;
    }

    @Nullable
    private String getAlias() {
      return myAlias;
    }

    /**
     * Arguments are compared as (other, this), which gives descending order: first by kind
     * keyword, then by FQN using PhpLangUtil.compareFQN.
     */
    @Override
    public int compareTo(@NotNull final PhpImport o) {
      if (o.myType != myType) {
        return o.myType.getKeyword().compareTo(myType.getKeyword());
      }

      return PhpLangUtil.compareFQN(o.getFqn(), getFqn());
    }
  }

  /**
   * Import kind, together with the keyword passed to createUseStatementWithKeyword when the
   * statement is rebuilt.
   */
  private enum PhpImportType {
    CLASS(""), CONSTANT("const"), FUNCTION("function");

    public String myKeyword;

    PhpImportType(@NotNull final String keyword) {
      myKeyword = keyword;
    }

    public String getKeyword() {
      return myKeyword;
    }
  }
}
