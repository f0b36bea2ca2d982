/*
 * Rewrites references to a PHP class when that class is moved to another namespace. Each subclass
 * is one kind of usage, and its first step edits the reference in place: it swaps a namespace
 * qualifier, adds a use import or a namespace prefix, or rebuilds a string callback. The default
 * second step only returns the usage's file so the caller can tidy it. Outside callers drive the
 * two protected steps through runFirstStep and runSecondStep. The static helpers decide whether a
 * short name is usable through a use import and commit and reformat edited files.
 */
package com.jetbrains.php.refactoring.move.clazz;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.impl.source.PostprocessReformattingAspect;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.impl.ClassReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.refactoring.PhpAliasImporter;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpMoveClassUsageInfo extends UsageInfo {
  protected PhpMoveClassUsageInfo(@NotNull PsiElement element) {
    super(element);
  }

  protected PhpMoveClassUsageInfo(@NotNull PsiReference reference) {
    super(reference);
  }

  /**
   * Returns the file holding the usage element, or null if the element no longer exists; the usage
   * kinds below keep this default.
   */
  @Nullable
  protected PsiFile secondStepProcess(@NotNull Project project,
                                      @NotNull String namespaceName,
                                      @NotNull PhpClass clazz) throws IncorrectOperationException {
    PsiElement element = getElement();
    return element == null ? null : element.getContainingFile();
  }

  /**
   * Does nothing by default, so a usage of this base type leaves its reference unchanged.
   */
  protected void firstStepProcess(@NotNull Project project,
                                  @NotNull String namespaceName,
                                  @NotNull PhpClass clazz) {
  }

  /**
   * Runs the usage's first step (references rewritten before the class moves), for processors outside this package.
   */
  public static void runFirstStep(@NotNull PhpMoveClassUsageInfo usage, @NotNull Project project, @NotNull String namespaceName,
                                  @NotNull PhpClass clazz) {
    usage.firstStepProcess(project, namespaceName, clazz);
  }

  /**
   * Runs the usage's second step (the move itself); gives the file to tidy afterwards, or null.
   */
  @Nullable
  public static PsiFile runSecondStep(@NotNull PhpMoveClassUsageInfo usage, @NotNull Project project, @NotNull String namespaceName,
                                      @NotNull PhpClass clazz) {
    return usage.secondStepProcess(project, namespaceName, clazz);
  }

  protected static void commitAndReformat(@NotNull Project project, @NotNull PsiFile file, @NotNull Document document) {
    PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);
    // The first commit brings the PSI in line with the document before reformatting; the second
    // syncs them again after the reformat, before indentation is adjusted over the whole file's
    // text range.
    psiDocumentManager.commitDocument(document);
    reformatFile(project, file);
    psiDocumentManager.commitDocument(document);
    TextRange range = file.getTextRange();
    CodeStyleManager.getInstance(project).adjustLineIndent(file, range);
  }

  protected static void reformatFile(@NotNull Project project, @NotNull PsiFile file) {
    // Flushes formatting that earlier PSI edits left pending before the full reformat runs over
    // the file.
    PostprocessReformattingAspect.getInstance(project).doPostponedFormatting(file.getViewProvider());
    CodeStyleManager.getInstance(project).reformat(file);
  }

  /**
   * A true result means the short class name can be used at this element: the name is a primitive
   * type declaration, it is already imported or in the same namespace, or a use statement was just
   * inserted. False means there is no scope holder or the import cannot be added.
   */
  public static boolean importIfNeeded(@Nullable PhpPsiElement scopeHolder, @NotNull PsiElement element, @NotNull String fqn) {
    if (scopeHolder == null) {
      return false;
    }

    if (!ClassReferenceImpl.isPrimitiveTypeDeclaration(element, fqn) &&
        !InternalNamespaceUsage.alreadyImported(scopeHolder, fqn)) {
      if (PhpCodeInsightUtil.canImport(scopeHolder, fqn, PhpGroupUseElement.PhpUseKeyword.CLASS)) {
        PhpAliasImporter.insertUseStatement(fqn, scopeHolder);
        return true;
      }
      return false;
    }

    return true;
  }

  /**
   * Handles a reference that reaches the moved class through a namespace qualifier or a use
   * statement.
   */
  public static class ExternalNamespaceUsage extends PhpMoveClassUsageInfo {
    public ExternalNamespaceUsage(@NotNull PsiReference reference) {
      super(reference);
    }

    @Override
    public void firstStepProcess(@NotNull Project project,
                                        @NotNull String namespaceName,
                                        @NotNull PhpClass clazz) {
      PsiElement element = getElement();
      if (element == null) {
        return;
      }

      // An element outside a use list, or inside a trait import, keeps its own namespace
      // qualifier. Only that qualifier child is replaced and the class identifier stays as it is.
      PhpUseList useList = PhpUseImpl.getUseList(element);
      if (useList == null || useList.isTraitImport()) {
        PsiElement reference = PhpPsiUtil.getChildOfType(element, PhpElementTypes.NS_REFERENCE);
        if (reference != null) {
          reference.replace(constructNamespaceReference(project, element, namespaceName));
        }
      }
      else {
        // The last argument tells the helper whether this use statement declares exactly one name.
        PhpCodeEditUtil.replaceNamespaceReferenceForUse(namespaceName, element, useList.getDeclarations().length == 1);
      }
    }

    /**
     * Parses the snippet "new <name>\A();" and returns the namespace reference found in it. The
     * name is shortened against the scope only when a scope holder exists and the element is a
     * ClassReference; otherwise the fully qualified namespace is used.
     */
    protected static PhpNamespaceReference constructNamespaceReference(@NotNull Project project, @Nullable PsiElement element, @NotNull String namespaceName) {
      PhpPsiElement scopeHolder = element == null ? null : PhpCodeInsightUtil.findScopeForUseOperator(element);
      String fqn = PhpLangUtil.toFQN(namespaceName);
      String qualifiedName;
      if (scopeHolder != null && element instanceof ClassReference) {
        qualifiedName = PhpCodeInsightUtil.createQualifiedName(scopeHolder, fqn, (ClassReference)element, true, true);
      }
      else {
        qualifiedName = fqn;
      }
      return PhpPsiElementFactory.createPhpPsiFromText(project, PhpNamespaceReference.class,
                                                       "new " +  qualifiedName +"\\A();");
    }
  }

  /**
   * Element is a class name (or a reference) for a class from the same namespace.
   */
  public static class InternalNamespaceUsage extends ExternalNamespaceUsage {
    public InternalNamespaceUsage(@NotNull PsiReference reference) {
      super(reference);
    }

    @Override
    public void firstStepProcess(@NotNull Project project,
                                        @NotNull String namespaceName,
                                        @NotNull PhpClass clazz) {
      PsiElement element = getElement();

      if (element == null) {
        return;
      }

      // A reference that already carries a namespace qualifier is handed to the external-usage
      // replacement. An unqualified name was resolved through the old shared namespace, so it
      // first gets an import and, if that fails, a qualifier.
      PsiElement reference = PhpPsiUtil.getChildOfType(element, PhpElementTypes.NS_REFERENCE);
      if (reference != null) {
        super.firstStepProcess(project, namespaceName, clazz);
      }
      else {
        boolean import1 = addImportIfPossible(element, namespaceName, clazz.getName());
        if (!import1) {
          PsiElement feature = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.IDENTIFIER);
          if (feature != null) {
            PhpNamespaceReference namespaceReference = constructNamespaceReference(project, element, namespaceName);
            // The namespace reference goes inside the element, just before its identifier token,
            // so the name gains a namespace prefix.
            element.addBefore(namespaceReference, feature);
          }
        }
      }
    }

    /**
     * Builds the class's fully qualified name from namespace, backslash and class name; for
     * example "App\Models" and "User" give the fully qualified form of "App\Models\User". Returns
     * false when the element has no scope that can take use statements.
     */
    public static boolean addImportIfPossible(@NotNull PsiElement element, @NotNull String namespace, String className) {
      PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(element);

      if (scopeHolder != null) {
        String fqn = PhpLangUtil.toFQN(namespace + "\\" + className);
        if (importIfNeeded(scopeHolder, element, fqn)) return true;
      }
      return false;
    }

    /**
     * A class in the scope's own namespace counts as imported. Otherwise the method scans every
     * collected use list and compares each declaration's target FQN with the given name.
     */
    public static boolean alreadyImported(@NotNull PhpPsiElement scopeHolder, @NotNull String fqn) {
      if (PhpCodeInsightUtil.isSameNamespace(scopeHolder, fqn)) {
        return true;
      }

      List<PhpUseList> lists = PhpCodeInsightUtil.collectImports(scopeHolder);
      for (PhpUseList list : lists) {
        PhpUse[] declarations = list.getDeclarations();
        // A use list with no declarations is skipped, and the lists after it are still checked.
        if (ArrayUtil.isEmpty(declarations)) {
          continue;
        }
        for (PhpUse declaration : declarations) {
          // Declarations without a target reference cannot match and are skipped.
          PhpReference reference = declaration.getTargetReference();
          if (reference != null && PhpLangUtil.equalsClassNames(reference.getFQN(), fqn)) {
            return true;
          }
        }
      }
      return false;
    }
  }

  /**
   * Handles a class name written inside a string literal, such as a callback, by rebuilding the
   * whole literal.
   */
  public static class CallbackClassUsage extends PhpMoveClassUsageInfo {
    public CallbackClassUsage(@NotNull PsiElement element) {
      super(element);
    }

    @Override
    protected void firstStepProcess(@NotNull Project project,
                                    @NotNull String namespaceName,
                                    @NotNull PhpClass clazz) {
      PsiElement element = getElement();
      // This usage is only created for string literals, and the casts and text handling below rely
      // on that.
      assert element instanceof StringLiteralExpression;
      String oldText = element.getText();
      boolean isQuoted = StringUtil.isQuotedString(oldText);
      int index = oldText.indexOf("\\");
      // The separator counts as escaped when the first backslash comes after position 0 and is
      // followed by a second one. For example, in 'App\\Old\\User' the first backslash is at index
      // 4 and is doubled, so the doubled separator is used throughout.
      boolean isSeparatorEscaped = 0 < index && index < oldText.length() - 1 && oldText.charAt(index + 1) == '\\';
      String separator = isSeparatorEscaped ? StringUtil.escapeBackSlashes("\\") : "\\";
      StringBuilder builder = new StringBuilder();
      int startIndex = isQuoted ? 1 : 0;
      // A leading backslash just inside the quotes, or at position 0 when unquoted, is kept so
      // that a fully qualified string stays fully qualified.
      if (oldText.length() > startIndex + 1 && "\\".equals(String.valueOf(oldText.charAt(startIndex)))) { // if '\app\controllers\Controller'
        builder.append(separator);
      }
      // The trailing backslash is trimmed so that adding the separator never doubles it.
      String preparedNamespaceName = StringUtil.trimEnd(namespaceName, "\\");
      if (isSeparatorEscaped) {
        preparedNamespaceName = StringUtil.escapeBackSlashes(preparedNamespaceName);
      }
      builder.append(preparedNamespaceName);
      // For the global namespace no separator is added, so the class name is not preceded by an
      // extra separator.
      if (!PhpLangUtil.isGlobalNamespaceName(preparedNamespaceName)) {
        builder.append(separator);
      }
      builder.append(clazz.getNameCS());
      if (isQuoted) {
        // Wraps the text again in the literal's original quote character.
        StringUtil.quote(builder, oldText.charAt(0));
      }
      // Trace: old text '\App\Old\User' with namespace "App\New" gives leading "\", then
      // "App\New", "\" and the class name, so the result is '\App\New\User'.
      StringLiteralExpression callback = PhpPsiElementFactory.createPhpPsiFromText(project, StringLiteralExpression.class, builder.toString());
      element.replace(callback);
    }
  }

  /**
   * Handles class references in doc comments, using the qualified and unqualified paths of the
   * internal usage.
   */
  public static class PhpDocClassReferenceUsage extends InternalNamespaceUsage {
    /**
     * When true, step one leaves this doc reference unchanged.
     */
    private final boolean myIsMoved;

    public PhpDocClassReferenceUsage(@NotNull PsiReference reference, boolean isMoved) {
      super(reference);
      myIsMoved = isMoved;
    }

    @Override
    public void firstStepProcess(@NotNull Project project,
                                 @NotNull String namespaceName,
                                 @NotNull PhpClass clazz) {
      if (myIsMoved) {
        return;
      }

      PsiElement element = getElement();
      if (element == null) {
        return;
      }

      PsiElement reference = PhpPsiUtil.getChildOfType(element, PhpElementTypes.NS_REFERENCE);
      if (reference != null) {
        // The parent step finds the same qualifier child again and passes the reference on to the
        // external-usage replacement.
        super.firstStepProcess(project, namespaceName, clazz);
      }
      else {
        boolean import1 = addImportIfPossible(element, namespaceName, clazz.getName());
        if (!import1) {
          PhpNamespaceReference namespaceReference = constructNamespaceReference(project, element, namespaceName);
          // Unlike the internal usage, the qualifier is inserted into the element's parent, in
          // front of the whole element, not in front of an identifier token.
          element.getParent().addBefore(namespaceReference, element);
        }
      }
    }
  }
}
