/*
 * Offers a quick fix for an unresolved PHP class reference: it looks up indexed interfaces,
 * classes and traits with the reference's text as name, drops those in an ignorable namespace, and
 * picks one target. With one candidate it applies directly, with several it shows a chooser popup
 * (or takes the first in unit tests), and with none it does nothing. Applying either rewrites a
 * reference inside a top-level use statement to the fully qualified name, or inserts a use
 * statement into the enclosing scope.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInsight.navigation.NavigationUtil;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.ide.util.PsiElementListCellRenderer;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiUtilBase;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpImportClassQuickFix implements LocalQuickFix {
  /**
   * Shared instance; the fix keeps no per-call state, so one object serves every problem
   * descriptor.
   */
  public static final PhpImportClassQuickFix INSTANCE = new PhpImportClassQuickFix();
  public static final String NAME = PhpBundle.message("quickfix.import.class.name");

  /**
   * Which index lookups getCandidates runs; only IMPORT_BOTH also includes traits.
   */
  private enum Options {
    IMPORT_INTERFACES,

    IMPORT_CLASSES,

    IMPORT_BOTH
  }

  /**
   * Candidates whose namespace name exactly equals one of these strings are never offered.
   */
  public static final String[] IGNORABLE_NAMESPACES = new String[]{
    "\\___PHPSTORM_HELPERS\\"
  };

  @NotNull
  @Override
  public String getName() {
    return NAME;
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return NAME;
  }

  @Override
  public void applyFix(@NotNull final Project project, @NotNull ProblemDescriptor descriptor) {

    final PsiElement element = descriptor.getPsiElement();
    PsiElement parent = element.getParent();

    // The descriptor points at a token inside the reference, so the reference itself is its
    // parent.
    if (!(parent instanceof PhpReference)) {
      return;
    }

    final PhpReference classReference = (PhpReference)parent;

    // Checked before the index lookup so no popup appears when no use statement could be inserted
    // anyway.
    final PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(classReference);
    if (scopeForUseOperator == null) {
      return;
    }

    final List<PhpClass> candidates = getCandidates(project, classReference);
    if (candidates.size() > 1) {
      final Editor editor = PsiUtilBase.findEditor(classReference);
      if (editor == null) {
        return;
      }

      // Tests cannot interact with a popup, so the first candidate is chosen deterministically.
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        applyFix(project, classReference, candidates.get(0));
      }
      else {
        NavigationUtil
          .getPsiElementPopup(candidates.toArray(new PhpClass[candidates.size()]), new PsiElementListCellRenderer<PhpClass>() {
                                public String getElementText(PhpClass element) {
                                  return PhpLangUtil.toPresentableFQN(element.getFQN());
                                }

                                @Nullable
                                protected String getContainerText(PhpClass element, final String name) {
                                  return null;
                                }

                                protected int getIconFlags() {
                                  return 0;
                                }
                              }, PhpBundle.message("quickfix.import.class.popup.title"), new PsiElementProcessor<PhpClass>() {
              public boolean execute(@NotNull final PhpClass phpClass) {

                // The popup callback runs outside any write context, so the PSI change is wrapped
                // in a command (undoable) and a write action.
                CommandProcessor.getInstance().executeCommand(project, new Runnable() {
                  public void run() {
                    ApplicationManager.getApplication().runWriteAction(new Runnable() {
                      @Override
                      public void run() {
                        PhpImportClassQuickFix.applyFix(project, classReference, phpClass);
                      }
                    });
                  }
                }, getClass().getName(), this);
                return false;
              }
            }).showInBestPositionFor(editor);
      }
    }
    else if (candidates.size() == 1) {
      applyFix(project, classReference, candidates.get(0));
    }
  }

  /**
   * Static so callers that already picked a class can apply it; the scope is looked up again
   * because this entry point skips the checks in the other applyFix.
   */
  public static void applyFix(@NotNull Project project, @NotNull PhpReference classReference, @NotNull PhpClass phpClass) {
    String fqn = phpClass.getFQN();
    assert fqn != null;
    // Only fully qualified names can be written into a use statement or reference.
    if (!PhpLangUtil.isFqn(fqn)) {
      return;
    }

    PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(classReference);
    if (scopeForUseOperator == null) {
      return;
    }

    // Inside a use statement the name itself is the import, so it is replaced by the fully
    // qualified form instead of adding another use.
    if (isReferenceInsideUse(classReference)) {
      ClassReference qualifiedClassReference = PhpPsiElementFactory.createClassReference(project, PhpLangUtil.toPresentableFQN(fqn));
      classReference.replace(qualifiedClassReference);
    }
    else {
      String alias = PhpCodeInsightUtil.alreadyImported(scopeForUseOperator, fqn);
      // Example: for fqn \Foo\Bar the short name is Bar; if the scope already imports it as Bar
      // nothing is inserted, otherwise a use statement is added.
      if (!PhpLangUtil.equalsClassNames(alias, PhpLangUtil.toShortName(fqn))) {
        PhpCodeEditUtil.insertUseStatement(fqn, scopeForUseOperator);
      }
    }
  }

  /**
   * True only when the reference sits in a use that has no enclosing class; a use nested in a
   * class body counts as outside.
   */
  private static boolean isReferenceInsideUse(PhpReference classReference) {
    final PsiElement useStatement = PhpPsiUtil.getParentByCondition(classReference, PhpUse.INSTANCEOF);
    if (useStatement == null) {
      return false;
    }

    return PhpPsiUtil.getParentByCondition(useStatement, PhpClass.INSTANCEOF) == null;
  }

  @NotNull
  public static List<PhpClass> getCandidates(@NotNull Project project, @NotNull PhpReference reference) {
    // A plural type such as Foo[] is looked up as Foo.
    String fqn = PhpType.isPluralType(reference.getText())
                 ? StringUtil.trimEnd(reference.getText(), "[]")
                 : reference.getText();

    List<PhpClass> candidates = new ArrayList<PhpClass>();
    final Options options = getImportOptions(reference);
    // Interfaces are added first, then classes, then traits, so this order sets the popup order
    // and which candidate unit tests pick.
    if (options == Options.IMPORT_INTERFACES || options == Options.IMPORT_BOTH) {
      addFilteredClasses(candidates, PhpIndex.getInstance(project).getInterfacesByName(fqn));
    }
    if (options == Options.IMPORT_CLASSES || options == Options.IMPORT_BOTH) {
      addFilteredClasses(candidates, PhpIndex.getInstance(project).getClassesByName(fqn));
    }
    if (options == Options.IMPORT_BOTH) {
      addFilteredClasses(candidates, PhpIndex.getInstance(project).getTraitsByName(fqn));
    }

    return candidates;
  }

  /**
   * Appends every class from the source whose namespace is not in IGNORABLE_NAMESPACES, keeping
   * the source order.
   */
  private static void addFilteredClasses(@NotNull List<PhpClass> targetList, @NotNull Collection<PhpClass> sourceClasses) {
    for (PhpClass phpClass : sourceClasses) {
      String namespace = phpClass.getNamespaceName();
      boolean ignore = false;
      for (String ignorableNamepsace : IGNORABLE_NAMESPACES) {
        if (ignorableNamepsace.equals(namespace)) {
          ignore = true;
          break;
        }
      }
      if (!ignore) {
        targetList.add(phpClass);
      }
    }
  }

  @NotNull
  public static Options getImportOptions(@NotNull PhpReference classReference) {
    // The syntactic parent decides what may legally be referenced: an implements list needs an
    // interface, an extends list or a new expression needs a class.
    PsiElement target = classReference.getParent();
    IElementType targetType = target != null ? target.getNode().getElementType() : null;

    if (targetType == PhpElementTypes.IMPLEMENTS_LIST) {
      return Options.IMPORT_INTERFACES;
    }
    else if (targetType == PhpElementTypes.EXTENDS_LIST || targetType == PhpElementTypes.NEW_EXPRESSION) {
      return Options.IMPORT_CLASSES;
    }

    // Any other position, including a reference with no parent, allows interfaces, classes and
    // traits.
    return Options.IMPORT_BOTH;
  }
}
