/*
 * Models each place where a PHP class being moved to another namespace is used, and rewrites that
 * place. createReferenceUsageInfo sorts a reference by kind. A class reference in a different
 * scope, or in a scope spanning several files, becomes an internal or external namespace usage,
 * depending on whether its scope's namespace matches the declaration's. Callback strings and
 * PhpDoc types get their own subclasses. Each usage edits the PSI in firstStepProcess, before the
 * declaration moves; secondStepProcess is empty and no subclass here overrides it. Static helpers
 * find namespace-reference, identifier and keyword children and build PSI from text.
 */
package com.jetbrains.php.refactoring.move;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.impl.source.PostprocessReformattingAspect;
import com.intellij.usageView.UsageInfo;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.PhpCallbackReferenceBase;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Basic PHP class usage.
 * Provides utility methods for move class refactoring.
 * <p/>
 * Move is done in two steps processing:
 * <ul>
 * <li>First we replace usages, change content of files with it.</li>
 * <li>Second we process the remaining usages.</li>
 * </ul>
 */
public abstract class PhpMoveClassUsageInfo extends UsageInfo {

  protected PhpMoveClassUsageInfo(@NotNull PsiElement element) {
    super(element);
  }

  protected PhpMoveClassUsageInfo(@NotNull PsiReference reference) {
    super(reference);
  }

  /**
   * Runs after the declaration has moved; does nothing by default, so for every subclass in this
   * class the second step is a no-op.
   */
  protected void secondStepProcess(@NotNull Project project, @NotNull String namespaceName, @NotNull PhpClass clazz) {

  }

  /**
   * Process usage at the first time before declaration moved.
   *
   * @param project       project
   * @param namespaceName target namespace name
   * @param clazz         class declaration
   */
  protected void firstStepProcess(@NotNull Project project, @NotNull String namespaceName, @NotNull PhpClass clazz) {
  }

  @NotNull
  public static PhpMoveClassUsageInfo createDeclarationUsageInfo(@Nullable PhpPsiElement scopeHolder, @NotNull PhpMoveClassSettings settings) {
    return PhpMoveClassDeclarationInfo.createUsageInfo(scopeHolder, settings);
  }

  @Nullable
  public static PhpMoveClassUsageInfo createReferenceUsageInfo(@Nullable PhpPsiElement scopeHolder, @NotNull PhpMoveClassSettings settings, @NotNull PsiReference reference) {
    // Namespace of the declaration's scope, or "" when that scope is not a PhpNamespace.
    String scopeNamespaceName = getScopeNamespaceName(scopeHolder);

    if (reference instanceof ClassReference) {
      // Scope where a use statement for this reference would be inserted; compared by identity
      // with the declaration's scope below.
      PhpPsiElement referenceScope = PhpCodeInsightUtil.findScopeForUseOperator(reference.getElement());
      // contained in other scope or the scope spans multiple files
      if (referenceScope != scopeHolder || settings.isScopeContainsMultipleFiles()) {
        String referenceScopeNamespaceName = getScopeNamespaceName(referenceScope);
        // For example, a declaration in namespace App and a reference in another App block give
        // InternalNamespaceUsage, while a reference in a global scope ("" against "App") gives
        // ExternalNamespaceUsage. A ClassReference in the declaration's own single-file scope
        // falls through to return null.
        if (equalsNamespaces(referenceScopeNamespaceName, scopeNamespaceName)) {
          return new InternalNamespaceUsage(reference);
        }
        return new ExternalNamespaceUsage(reference);
      }
    }
    else if (reference instanceof PhpCallbackReferenceBase) {
      return new CallbackClassUsage(reference.getElement());
    }
    else if (reference instanceof PhpDocType) {
      return new PhpDocClassReferenceUsage(reference);
    }
    // null tells the caller that this reference gets no usage entry.
    return null;
  }

  private static boolean equalsNamespaces(@NotNull String namespace1, @NotNull String namespace2) {
    // The extra global check makes "" and "\" equal, since both count as the global namespace
    // while equalsClassNames alone might not match them.
    return PhpLangUtil.equalsClassNames(namespace1, namespace2) || isGlobalNamespace(namespace1) && isGlobalNamespace(namespace2);
  }

  private static boolean isGlobalNamespace(@NotNull String ns) {
    // Only trailing backslashes are trimmed, so "\" and "" are global but "\A" is not.
    return StringUtil.equals(StringUtil.trimEnd(ns, "\\"), "");
  }

  @NotNull
  protected static String getScopeNamespaceName(@Nullable PhpPsiElement scopeHolder) {
    // A null holder or a non-namespace scope such as a plain file is treated as the global
    // namespace "".
    return scopeHolder instanceof PhpNamespace ? StringUtil.notNullize(scopeHolder.getName()) : "";
  }

  @Nullable
  protected static PsiElement getNamespaceReference(@Nullable PsiElement parent) {
    return parent == null ? null : PhpPsiUtil.getChildOfType(parent, PhpElementTypes.NS_REFERENCE);
  }

  @Nullable
  protected static PsiElement getElementIdentifier(@Nullable PsiElement parent) {
    return parent == null ? null : PhpPsiUtil.getChildOfType(parent, PhpTokenTypes.IDENTIFIER);
  }

  @Nullable
  protected static PsiElement getNamespaceKeywordElement(@Nullable PsiElement element) {
    return element == null ? null : PhpPsiUtil.getChildOfType(element, PhpTokenTypes.kwNAMESPACE);
  }

  protected static void reformatFile(@NotNull Project project, @NotNull PsiFile file) {
    // Postponed formatting on the file's view provider is applied first, so the full reformat
    // below works on the file's current PSI.
    PostprocessReformattingAspect reformattingAspect = PostprocessReformattingAspect.getInstance(project);
    reformattingAspect.doPostponedFormatting(file.getViewProvider());
    CodeStyleManager.getInstance(project).reformat(file);
  }

  @NotNull
  protected static PhpNamespace constructNamespaceByContent(@NotNull Project project,
                                                            @NotNull String namespaceName,
                                                            @NotNull String listText,
                                                            boolean bracedNamespace) {
    // With name Foo\Bar, listText "use A;\n" and braces, this builds "namespace Foo\Bar {\nuse
    // A;\n}"; without braces it builds "namespace Foo\Bar;\nuse A;\n".
    StringBuilder namespaceContent = new StringBuilder("namespace");
    namespaceContent
      .append(" ").append(namespaceName).append(bracedNamespace ? " {" : ";").append("\n")
      .append(listText)
      .append(bracedNamespace ? "}" : "");
    return PhpPsiElementFactory.createPhpPsiFromText(project, PhpNamespace.class, namespaceContent.toString());
  }

  @Nullable
  protected static PsiElement getFirstContentElementInNamespace(@NotNull PhpPsiElement namespace) {
    // A named namespace starts its search at the name identifier; an unnamed one has none, so the
    // search falls back to the namespace keyword, and one of the two must exist.
    PsiElement keywordElement = getElementIdentifier(namespace);
    if (keywordElement == null) {
      keywordElement = getNamespaceKeywordElement(namespace);
    }
    assert keywordElement != null;
    // The first "{" or ";" after the name or keyword ends the namespace header; its next sibling
    // is where content begins.
    PsiElement endOfNamespaceDeclaration = PhpPsiUtil
      .findNextSiblingOfAnyType(keywordElement, PhpTokenTypes.chLBRACE, PhpTokenTypes.opSEMICOLON);
    PsiElement firstContentElement = endOfNamespaceDeclaration == null ? null : endOfNamespaceDeclaration.getNextSibling();
    // Only a single leading whitespace sibling is skipped; the result can be null when nothing
    // follows the header.
    if (firstContentElement instanceof PsiWhiteSpace) {
      firstContentElement = firstContentElement.getNextSibling();
    }
    return firstContentElement;
  }

  @Nullable
  protected static String prepareFqnToNamespaceCreation(@Nullable String fqn) {
    // Trailing backslashes are removed before the presentable conversion; null input stays null.
    return fqn == null ? null : PhpLangUtil.toPresentableFQN(StringUtil.trimEnd(fqn, "\\"));
  }

  /**
   * Class reference whose scope is in a different namespace than the declaration; it is rewritten
   * with an explicit qualifier for the target namespace.
   */
  private static class ExternalNamespaceUsage extends PhpMoveClassUsageInfo {
    public ExternalNamespaceUsage(@NotNull PsiReference reference) {
      super(reference);
    }

    @Override
    public void firstStepProcess(@NotNull Project project,
                                 @NotNull String targetNamespaceName,
                                 @NotNull PhpClass clazz) {
      PsiElement element = getElement();
      // If the reference already has a namespace qualifier, that whole qualifier is replaced with
      // one pointing at the target namespace.
      PsiElement namespaceReference = getNamespaceReference(element);
      if (namespaceReference != null) {
        // replace namespace reference
        PhpNamespaceReference newNamespaceReference = constructNamespaceReference(project, element, targetNamespaceName, clazz.getName());
        namespaceReference.replace(newNamespaceReference);
      }
      else if (element != null && PhpPsiUtil.getParentByCondition(element, true, PhpUse.INSTANCEOF) != null) {
        // reference inside a use statement
        PsiElement keywordElement = getElementIdentifier(element);
        // Inside a use statement the new qualifier is inserted before the class-name identifier;
        // without an identifier nothing is changed.
        if (keywordElement != null) {
          PhpNamespaceReference newNamespaceReference = constructNamespaceReference(project, element, targetNamespaceName, clazz.getName());
          element.addBefore(newNamespaceReference, keywordElement);
        }
      }
    }

    @Nullable
    protected PsiElement getElementNamespaceReference() {
      PsiElement element = getElement();
      return getNamespaceReference(element);
    }

    /**
     * Builds the qualifier by parsing "new <namespace>\<class>" and taking the
     * PhpNamespaceReference out of the parsed expression.
     */
    protected static PhpNamespaceReference constructNamespaceReference(@NotNull Project project,
                                                                       @Nullable PsiElement context,
                                                                       @NotNull String namespaceName,
                                                                       @NotNull String className) {
      PhpPsiElement scopeHolder = context == null ? null : PhpCodeInsightUtil.findScopeForUseOperator(context);
      namespaceName = PhpLangUtil.toFQN(namespaceName);
      // For a ClassReference the namespace is re-expressed through createQualifiedName relative to
      // the reference's scope, which can differ from the fully qualified form.
      if (scopeHolder != null && context instanceof ClassReference) {
        namespaceName = PhpCodeInsightUtil.createQualifiedName(scopeHolder, namespaceName, (ClassReference)context, true);
      }
      return PhpPsiElementFactory.createPhpPsiFromText(project, PhpNamespaceReference.class, "new " + namespaceName + "\\" + className);
    }
  }

  private static class CallbackClassUsage extends PhpMoveClassUsageInfo {

    private CallbackClassUsage(@NotNull PsiElement element) {
      super(element);
    }

    @Override
    protected void firstStepProcess(@NotNull Project project, @NotNull String namespaceName, @NotNull PhpClass clazz) {
      // Callback usages are always built from a string literal element, which the assertion
      // enforces.
      PsiElement reference = getElement();
      assert reference instanceof StringLiteralExpression;
      String oldValue = reference.getText();
      boolean stringLiteral = StringUtil.isQuotedString(oldValue);
      StringBuilder fqn = new StringBuilder();

      // i points past the opening quote when the text is quoted, so the leading-backslash check
      // looks at the first character of the class name.
      int i = stringLiteral ? 1 : 0;
      // The leading backslash is kept only if it is there and followed by at least one more
      // character; for example "'\Old\Foo'" gives i=1 and a leading "\".
      if (oldValue.length() > i + 1
          && "\\".equals(String.valueOf(oldValue.charAt(i)))) {
        fqn.append("\\");
      }

      // Continuing that example with target "App\" and class Foo: the trimmed "App" is appended,
      // then "\", then Foo, giving "\App\Foo"; a global target skips the separator and gives
      // "\Foo".
      fqn.append(StringUtil.trimEnd(namespaceName, "\\"));
      if (!isGlobalNamespace(namespaceName)) {
        fqn.append("\\");
      }
      fqn.append(clazz.getNameCS());
      if (stringLiteral) {
        // Re-quotes with the original quote character so the replacement literal keeps its quote
        // style.
        StringUtil.quote(fqn, oldValue.charAt(0));
      }
      StringLiteralExpression updatedReference = PhpPsiElementFactory.createPhpPsiFromText(project, StringLiteralExpression.class, fqn.toString());
      reference.replace(updatedReference);
    }
  }

  /**
   * Class reference inside a PhpDoc type.
   */
  private static class PhpDocClassReferenceUsage extends PhpMoveClassUsageInfo.InternalNamespaceUsage {
    private PhpDocClassReferenceUsage(@NotNull PsiReference reference) {
      super(reference);
    }

    @Override
    public void firstStepProcess(@NotNull Project project,
                                 @NotNull String targetNamespaceName,
                                 @NotNull PhpClass clazz) {
      // With an existing qualifier this goes through InternalNamespaceUsage and on to
      // ExternalNamespaceUsage, which replaces the qualifier.
      PsiElement namespaceReference = getElementNamespaceReference();
      if (namespaceReference != null) {
        // replace ns reference
        super.firstStepProcess(project, targetNamespaceName, clazz);
      }
      else {
        PsiElement element = getElement();
        if (element != null) {
          boolean importAdded = addImportIfPossible(element, targetNamespaceName, clazz.getName());
          if (!importAdded) {
            // add reference to namespaced class
            PhpNamespaceReference newNamespaceReference = constructNamespaceReference(project, element, targetNamespaceName, clazz.getName());
            // Unlike InternalNamespaceUsage, the qualifier is inserted into the parent, before the
            // doc type element itself.
            element.getParent().addBefore(newNamespaceReference, element);
          }
        }
      }
    }
  }

  /**
   * Class reference from another scope within the same namespace.
   */
  private static class InternalNamespaceUsage extends ExternalNamespaceUsage {

    public InternalNamespaceUsage(@NotNull PsiReference reference) {
      super(reference);
    }

    @Override
    public void firstStepProcess(@NotNull Project project, @NotNull String targetNamespaceName, @NotNull PhpClass clazz) {
      // If a qualifier already exists, the external replacement is used instead of adding an
      // import.
      PsiElement namespaceReference = getElementNamespaceReference();
      if (namespaceReference != null) {
        // replace ns reference instead of adding import or FQN reference
        super.firstStepProcess(project, targetNamespaceName, clazz);
      }
      else {
        PsiElement element = getElement();
        if (element != null) {
          boolean importAdded = addImportIfPossible(element, targetNamespaceName, clazz.getName());
          if (!importAdded) {
            // add reference to namespaced class
            PsiElement elementIdentifier = getElementIdentifier(element);
            if (elementIdentifier != null) {
              PhpNamespaceReference newNamespaceReference = constructNamespaceReference(project, element, targetNamespaceName, clazz.getName());
              element.addBefore(newNamespaceReference, elementIdentifier);
            }
          }
        }
      }
    }

    /**
     * Returns true when the class is already reachable through the scope's namespace or imports,
     * or when a new use statement was inserted; false when there is no scope or canImport refuses.
     * For "App\Model" and User the name checked is toFQN("App\Model\User").
     */
    protected static boolean addImportIfPossible(@NotNull PsiElement element, @NotNull String targetNamespaceName, String className) {
      PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(element);
      if (scopeHolder != null) {
        String fqn = PhpLangUtil.toFQN(targetNamespaceName + "\\" + className);
        if (alreadyImported(scopeHolder, fqn)) {
          return true;
        }
        if (PhpCodeInsightUtil.canImport(scopeHolder, fqn)) {
          PhpCodeEditUtil.insertUseStatement(fqn, scopeHolder);
          return true;
        }
      }
      return false;
    }

    /**
     * A class in the scope's own namespace needs no import, so it counts as already imported.
     */
    public static boolean alreadyImported(@NotNull PhpPsiElement scopeHolder, @NotNull String fqn) {
      if (PhpCodeInsightUtil.isSameNamespace(scopeHolder, fqn)) {
        return true;
      }
      List<PhpUseList> useLists = PhpCodeInsightUtil.collectImports(scopeHolder);
      for (PhpUseList list : useLists) {
        PhpUse[] declarations = list.getDeclarations();
        if (declarations == null) {
          return false;
        }
        for (PhpUse declaration : declarations) {
          ClassReference classReference = declaration.getClassReference();
          // Each use declaration's class FQN is compared with the class-name equality rules of
          // PhpLangUtil.
          if (classReference != null && PhpLangUtil.equalsClassNames(classReference.getFQN(), fqn)) {
            return true;
          }
        }
      }
      return false;
    }
  }
}
