/*
 * Adds a PHP use import for a fully qualified name to a namespace or file scope. Expression code
 * fragments are skipped. When the language level supports grouped use, the name is first merged
 * into an existing group use with the same keyword. Otherwise a standalone use list is created and
 * placed in sorted order among the existing imports, or after the last one. With no imports at
 * all, it goes at the start of the scope's body, after the leading elements that findPlaceToInsert
 * skips. InsertPlace performs that last insertion.
 */
package com.jetbrains.php.refactoring;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.DebugUtil;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpExpressionCodeFragment;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAliasImporter {

  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.refactoring.PhpAliasImporter");

  /**
   * Plain import with no keyword and no alias.
   */
  public static void insertUseStatement(@NotNull String fqn, @NotNull PhpPsiElement scopeForUseOperator) {
    insertUseStatementWithKeyword(null, fqn, null, scopeForUseOperator);
  }

  public static void insertUseStatement(@NotNull String fqn, @Nullable String alias, @NotNull PhpPsiElement scopeForUseOperator) {
    insertUseStatementWithKeyword(null, fqn, alias, scopeForUseOperator);
  }

  /**
   * A null keyword gives a plain use statement, and alias may be null. Each route either returns
   * early or inserts exactly one use list.
   */
  public static void insertUseStatementWithKeyword(@Nullable String keyword, @NotNull String fqn, @Nullable String alias,
                                                   @NotNull PhpPsiElement scopeForUseOperator) {
    if (scopeForUseOperator instanceof PhpExpressionCodeFragment) return;

    Project project = scopeForUseOperator.getProject();

    boolean success = insertInGroupUse(project, keyword, fqn, alias, scopeForUseOperator);
    if (success) return;

    PhpUseList useList = PhpPsiElementFactory.createUseStatementWithKeyword(project, keyword, fqn, alias);

    List<PhpUseList> imports = PhpCodeInsightUtil.collectImports(scopeForUseOperator);

    // Keeps imports sorted by checking only the first declaration of each use list, and only when
    // its FQN is fully qualified. For example, importing \A\C goes before a list starting with
    // \A\D, because compareFQN gives a negative result.
    for (PhpUseList anImport : imports) {
      PhpUse[] declarations = anImport.getDeclarations();
      if (!ArrayUtil.isEmpty(declarations)) {
        PhpUse declaration = declarations[0];
        PhpReference reference = declaration.getTargetReference();
        if (reference != null) {
          String importedFqn = reference.getFQN();
          if (importedFqn != null && PhpLangUtil.isFqn(importedFqn) && PhpLangUtil.compareFQN(fqn, importedFqn) < 0) {
            anImport.getParent().addBefore(useList, anImport);
            return;
          }
        }
      }
    }

    // No existing import sorts after the new one, so it is appended after the last import.
    if (imports.size() > 0) {
      PhpUseList anImport = imports.get(imports.size() - 1);
      anImport.getParent().addAfter(useList, anImport);

      return;
    }

    // No imports exist, so the insertion point lies inside the first GroupStatement found in the
    // scope. If none is found, the assertion logs a PSI dump.
    GroupStatement groupStatement = PsiTreeUtil.findChildOfType(scopeForUseOperator, GroupStatement.class);

    LOG.assertTrue(groupStatement != null, DebugUtil.psiToString(scopeForUseOperator, true));

    // A PhpNamespace with a semicolon child whose group statement opens with a brace is anchored
    // on the group statement itself, with the namespace as parent. Every other case inserts among
    // the group statement's own children.
    if ((scopeForUseOperator instanceof PhpNamespace &&
         PhpPsiUtil.getChildOfType(scopeForUseOperator, PhpTokenTypes.opSEMICOLON) != null && PhpPsiUtil.isOfType(groupStatement.getFirstChild(), PhpTokenTypes.chLBRACE))) {

      findPlaceToInsert(scopeForUseOperator, groupStatement).insert(useList, scopeForUseOperator);
    }
    else {
      PhpPsiElement firstChild = groupStatement.getFirstPsiChild();
      if (firstChild == null) {
        // In an empty body, the use list is added together with the sibling that precedes it in
        // the generated tree.
        groupStatement.addRange(useList.getPrevSibling(), useList);
      }
      else {
        findPlaceToInsert(scopeForUseOperator, firstChild).insert(useList, groupStatement);
      }
    }
  }

  /**
   * Returns true only if the name was merged into an existing group use, and the caller then
   * stops. Group uses are keyed by their namespace FQN, and only those whose keyword matches are
   * kept; a null keyword is matched as an empty string through notNullize.
   */
  private static boolean insertInGroupUse(@NotNull Project project, @Nullable String keyword, @NotNull String fqn,
                                          @Nullable String alias, @NotNull PhpPsiElement scopeForUseOperator) {
    if (PhpProjectConfigurationFacade.getInstance(project).getLanguageLevel().hasFeature(PhpLanguageFeature.GROUPED_USE)) {
      List<PhpUseList> imports = PhpCodeInsightUtil.collectImports(scopeForUseOperator);
      Map<String, PhpUseList> fqnToGroupUse = ContainerUtil.newHashMap();
      for (PhpUseList useList : imports) {
        PhpNamespaceReference namespaceReference = useList.getNamespaceReference();
        if (namespaceReference != null && PhpGroupUseElement.getKeyword(null, useList).equals(StringUtil.notNullize(keyword))) {
          fqnToGroupUse.put(PhpLangUtil.toFQN(namespaceReference.getFullName()), useList);
        }
      }

      String parentFqn = null;
      // Picks the longest key that is a string prefix of fqn. For example, with groups \A and
      // \A\B, the name \A\B\C selects \A\B.
      for (String currentFqn : fqnToGroupUse.keySet()) {
        if (fqn.startsWith(currentFqn) && currentFqn.length() > StringUtil.length(parentFqn)) {
          parentFqn = currentFqn;
        }
      }

      if (parentFqn != null) {
        PhpUseList useList = fqnToGroupUse.get(parentFqn);

        List<PhpGroupUseElement> uses = ContainerUtil.newArrayList();

        // The remainder after the prefix. For parentFqn \A\B (length 4) and fqn \A\B\C, this gives
        // \C.
        String newName = fqn.substring(parentFqn.length());
        boolean added = false;
        // Rebuilds the declarations and inserts the new element before the first one that compares
        // greater. Because added takes the result of List.add, this happens at most once.
        for (PhpUse use : useList.getDeclarations()) {
          String name = PhpUseImpl.getReferenceText(use);
          if (!added && PhpLangUtil.compareFQN(PhpLangUtil.toFQN(name), PhpLangUtil.toFQN(newName)) > 0) {
            added = uses.add(new PhpGroupUseElement(null, newName, alias));
          }
          uses.add(new PhpGroupUseElement(use));
        }
        // Nothing compared greater, so the new element goes last.
        if (!added) {
          uses.add(new PhpGroupUseElement(null, newName, alias));
        }

        // The whole group statement is replaced by one regenerated from the merged list.
        useList.replace(PhpPsiElementFactory.createGroupUseStatementWithKeyword(project, keyword, parentFqn, uses));
        return true;
      }
    }

    return false;
  }

  /**
   * Skips a leading GLOBAL element, then any run of DECLARE or HTML elements. If that run reaches
   * the last sibling, the insertion goes after it. In file scope, a doc comment followed by HTML
   * is inserted after. Any other doc comment is inserted before the element that follows it.
   */
  @NotNull
  private static InsertPlace findPlaceToInsert(@NotNull PhpPsiElement scopeForUseOperator, @NotNull PhpPsiElement firstChild) {
    PhpPsiElement anchor = firstChild;

    if (PhpPsiUtil.isOfType(anchor, PhpElementTypes.GLOBAL)) {
      PhpPsiElement sibling = anchor.getNextPsiSibling();
      if (sibling != null) {
        anchor = sibling;
      }
      else {
        return new InsertPlace(anchor, InsertPlace.InsertElementType.AFTER);
      }
    }

    while (PhpPsiUtil.isOfType(anchor, PhpElementTypes.DECLARE) || PhpPsiUtil.isOfType(anchor, PhpElementTypes.HTML)) {
      PhpPsiElement sibling = anchor.getNextPsiSibling();
      if (sibling != null) {
        anchor = sibling;
      }
      else {
        return new InsertPlace(anchor, InsertPlace.InsertElementType.AFTER);
      }
    }

    if (anchor instanceof PhpDocComment && scopeForUseOperator instanceof PhpFile) {
      PhpPsiElement next = anchor.getNextPsiSibling();
      if (PhpPsiUtil.isOfType(next, PhpElementTypes.HTML)) {
        return new InsertPlace(anchor, InsertPlace.InsertElementType.AFTER);
      }
      else {
        return new InsertPlace(next, InsertPlace.InsertElementType.BEFORE);
      }
    }

    return new InsertPlace(anchor, InsertPlace.InsertElementType.BEFORE);
  }

  /**
   * Holds an anchor element and whether to insert before or after it.
   */
  private static class InsertPlace {
    private enum InsertElementType {
      BEFORE, AFTER
    }
    private final PsiElement myAnchor;
    private final InsertElementType myDirection;

    private InsertPlace(PsiElement anchor, InsertElementType direction) {
      myAnchor = anchor;
      myDirection = direction;
    }

    /**
     * When inserting before a named element that has a doc comment, the range goes before that
     * comment so the comment stays next to its element. Both range inserts also carry the sibling
     * that precedes element.
     */
    public PsiElement insert(@NotNull PsiElement element, @NotNull PsiElement parent) {
      if (myDirection == InsertElementType.BEFORE) {
        final PhpDocComment comment = myAnchor instanceof PhpNamedElement ? ((PhpNamedElement)myAnchor).getDocComment() : null;
        if (comment != null) {
          return comment.getParent().addRangeBefore(element.getPrevSibling(), element, comment);
        } else {
          return parent.addBefore(element, myAnchor);
        }
      }
      else {
        return parent.addRangeAfter(element.getPrevSibling(), element, myAnchor);
      }
    }
  }
}
