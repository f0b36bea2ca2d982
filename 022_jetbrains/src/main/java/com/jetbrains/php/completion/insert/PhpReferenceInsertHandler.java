/*
 * Finishes the completion of a named PHP element by deciding how its fully qualified name appears
 * at the start offset: shortened for the scope, imported with a use statement, or preceded by its
 * namespace qualifier. The reference around the start offset tells whether import is supported and
 * whether the user already typed a qualifier. Functions and constants turn off import and
 * root-namespace qualifiers. The constants true, false and null are recased to match code style,
 * and the document is committed on every path.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.completion.autoImport.PhpAutoImportConfiguration;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.refactoring.PhpAliasImporter;

import org.jetbrains.annotations.NotNull;

public class PhpReferenceInsertHandler implements InsertHandler<LookupElement> {
  private static final PhpReferenceInsertHandler instance = new PhpReferenceInsertHandler();

  /**
   * Reads the auto-import setting that matches the kind of scope, file or namespace; any other
   * scope returns false.
   */
  private static boolean isAutoImportEnabled(@NotNull PhpPsiElement scopeForUseOperator) {
    PhpAutoImportConfiguration.State state = PhpAutoImportConfiguration.getInstance().getState();
    if (scopeForUseOperator instanceof PhpFile) {
      return state.isAutoImportInFileScope();
    }
    else if (scopeForUseOperator instanceof PhpNamespace) {
      return state.isAutoImportInNamespaceScope();
    }
    return false;
  }

  public void handleInsert(@NotNull final InsertionContext context, @NotNull final LookupElement lookupElement) {
    final Object object = lookupElement.getObject();
    try {
      // Use statements, and objects that are not named elements, are left as typed.
      if (!(object instanceof PhpNamedElement) || object instanceof PhpUse) return;

      final PhpNamedElement aClass = (PhpNamedElement)object;
      final String fqn = aClass.getFQN();
      if (fqn == null) {
        // namespace title element has not FQN
        return;
      }

      final PsiElement element = PsiUtilCore.getElementAtOffset(context.getFile(), context.getStartOffset());
      // Null when the start offset is not inside a reference; import is then treated as supported
      // and no qualifier as typed.
      final PhpReference reference = (PhpReference)PhpPsiUtil.getParentByCondition(element, false, PhpReference.INSTANCEOF);
      boolean importSupported;
      boolean hasQualifier;


      if (reference != null) {
        importSupported = PhpCodeInsightUtil.isImportSupported(reference);
        hasQualifier = PhpCodeInsightUtil.hasQualifier(reference);
      }
      else {
        importSupported = true;
        hasQualifier = false;
      }
      boolean insertRootNs = true;
      // short name functions and constants should be inserted as-is
      if (object instanceof Function || object instanceof Constant) {
        importSupported = false;
        insertRootNs = false;
      }

      if (object instanceof Constant) {
        adjustConstFormat(context, (Constant)object);
      }

      String representation = fqn;

      final PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(element);
      if (scopeForUseOperator != null) {
        // The name as written from this scope; an unqualified result that is not a suffix of the
        // fqn is replaced by the full fqn.
        representation = PhpCodeInsightUtil.createQualifiedName(scopeForUseOperator, fqn, reference, false);
        if(!PhpCodeInsightUtil.hasQualifier(representation) && !StringUtil.endsWith(fqn, representation)) {
          representation = fqn;
        }

        // Import happens only when the name is still fully qualified, nothing was typed before it,
        // and its parent namespace is not global: \A\B is imported and inserted as B, while \B is
        // left alone.
        if (PhpLangUtil.isFqn(representation) && !hasQualifier) {
          if (importSupported) {
            boolean insertImport = isAutoImportEnabled(scopeForUseOperator) &&
                                   PhpCodeInsightUtil.canImport(scopeForUseOperator, fqn) &&
                                   !PhpLangUtil.isGlobalNamespaceFQN(PhpLangUtil.getParentNamespaceFQN(fqn));
            if (insertImport) {
              insertImport(context, scopeForUseOperator, fqn);
              representation = PhpLangUtil.toShortName(fqn);
            }
          }
        }
      }

      // A qualifier is added only when the user typed none; for functions and constants a root
      // name such as \strlen stays short.
      if (!hasQualifier && PhpCodeInsightUtil.hasQualifier(representation)) {
        if (insertRootNs || !isRootNamespace(representation)) {
          insertQualifier(context, representation);
        }
      }
    }
    finally {
      // Committing in finally keeps the PSI in step with the document even after an early return.
      PsiDocumentManager.getInstance(context.getProject()).commitDocument(context.getDocument());
    }
  }

  /**
   * Replaces the inserted name, from the start offset for the name's length, with its upper-case
   * form when code style asks for it, so true becomes TRUE.
   */
  private static void adjustConstFormat(@NotNull InsertionContext context, @NotNull Constant constant) {
    PhpCodeStyleSettings phpSettings = CodeStyleSettingsManager.getSettings(context.getProject()).getCustomSettings(PhpCodeStyleSettings.class);
    String name = constant.getName();
    if ((("true".equalsIgnoreCase(name) || "false".equalsIgnoreCase(name)) && phpSettings.UPPER_CASE_BOOLEAN_CONST) ||
        ("null".equalsIgnoreCase(name) && phpSettings.UPPER_CASE_NULL_CONST)) {
      int start = context.getStartOffset();
      int end = context.getStartOffset() + name.length();
      context.getDocument().replaceString(start, end, name.toUpperCase());
    }
  }

  private static boolean isRootNamespace(@NotNull String qualifiedName) {

    // Fully qualified with a single backslash: \strlen gives indexOf and lastIndexOf 0, while \A\B
    // gives 0 and 2.
    return PhpLangUtil.isFqn(qualifiedName) && qualifiedName.lastIndexOf('\\') == qualifiedName.indexOf('\\');

  }

  /**
   * The document is committed before the PSI-based use insertion, then unblocked so it can be
   * edited again.
   */
  private static void insertImport(@NotNull InsertionContext context, @NotNull PhpPsiElement scopeForUseOperator, @NotNull String fqn) {
    Project project = context.getProject();
    PsiDocumentManager.getInstance(project).commitDocument(context.getDocument());
    PhpAliasImporter.insertUseStatement(fqn, scopeForUseOperator);
    PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(context.getDocument());
  }

  /**
   * Inserts the parent part of the qualified name and a backslash at the start offset, in front of
   * the short name already there.
   */
  private static void insertQualifier(@NotNull final InsertionContext context, final @NotNull String qualifier) {
    StringBuilder textToInsertBuilder = new StringBuilder();
    String parentNamespace = PhpLangUtil.getParentQualifiedName(qualifier);
    textToInsertBuilder.append(parentNamespace);
    textToInsertBuilder.append("\\");
    context.getDocument().insertString(context.getStartOffset(), textToInsertBuilder);
  }

    public static PhpReferenceInsertHandler getInstance() {
        return instance;
    }

  protected PhpReferenceInsertHandler() {
  }
}
