/*
 * Optimizes PHP imports by rebuilding use statements. processFile gathers every use list from the
 * file scope and from each namespace through appendImports. appendImports also records the used,
 * fully qualified declarations together with their alias and scope. The returned runnable inserts
 * one fresh use statement per recorded import into its scope, then deletes all the original lists,
 * so unused declarations vanish.
 */
package com.jetbrains.php.codeInsight;

import com.intellij.lang.ImportOptimizer;
import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiDocumentManager;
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

public class PhpImportOptimizer implements ImportOptimizer {

  /**
   * One import to re-create: the scope that receives the use statement, the fully qualified name,
   * and an optional alias.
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
    // Only PHP files are optimized.
    return file instanceof PhpFile;
  }

  /**
   * Collects the used, fully qualified imports of the scope into {@code imports}
   * and returns all use statements of the scope.
   */
  @NotNull
  private static List<PhpUseList> appendImports(@NotNull PhpPsiElement scopeForUseOperator,
                                                @NotNull Collection<PhpImport> imports) {
    final List<PhpUseList> useStatements = PhpCodeInsightUtil.collectImports(scopeForUseOperator);
    for (PhpUseList statement : useStatements) {
      final PhpUse[] declarations = statement.getDeclarations();
      if (declarations != null) {
        for (PhpUse declaration : declarations) {
          // Unused declarations are not recorded, which is what removes them once the original
          // lists are deleted.
          if (!PhpCodeInsightUtil.isUnused(declaration)) {
            final ClassReference reference = declaration.getClassReference();
            if (reference != null) {
              final String fqn = reference.getFQN();
              // Names that are not fully qualified are not recorded either, so they are not
              // re-inserted.
              if (fqn != null && PhpLangUtil.isFqn(fqn)) {
                imports.add(new PhpImport(scopeForUseOperator, fqn, declaration.getAliasName()));
              }
            }
          }
        }
      }
    }
    // Every list is returned, including ones whose declarations were all skipped, so the caller
    // deletes each original statement.
    return useStatements;
  }

  @NotNull
  public Runnable processFile(final PsiFile file) {
    return new Runnable() {
      public void run() {
        PsiDocumentManager manager = PsiDocumentManager.getInstance(file.getProject());
        Document document = manager.getDocument(file);
        if (document != null) {
          // Commits pending editor text to the PSI before reading and editing it; without this,
          // the collected use lists could lag behind the document.
          manager.commitDocument(document);
        }

        final PhpFile psiFile = (PhpFile)file;
        final List<PhpImport> newImports = new ArrayList<PhpImport>();
        final List<PhpUseList> imports = new ArrayList<PhpUseList>();
        // File-level use statements are collected first, then each namespace's own, so every
        // PhpImport keeps the scope it was declared in.
        imports.addAll(appendImports(psiFile, newImports));
        final List<PhpNamespace> namespaces = PhpCodeInsightUtil.collectNamespaces(psiFile);
        for (PhpNamespace namespace : namespaces) {
          imports.addAll(appendImports(namespace, newImports));
        }

        for (PhpImport anImport : newImports) {
          PhpCodeEditUtil.insertUseStatement(anImport.getFqn(), anImport.getAlias(), anImport.getScopeForUseOperator());
        }
        // Deletion runs after all insertions; each old list is removed from its parent as a
        // single-element range.
        for (PhpUseList anImport : imports) {
          anImport.getParent().deleteChildRange(anImport, anImport);
        }
      }
    };
  }

}
