/*
 * Offers PHP classes that match an unresolved class reference and imports the chosen one, and logs
 * usage statistics whenever the fix is applied directly, a chooser popup is shown, cancelled or
 * used. Any logging step reached from a preview element is skipped, except the popup-selection
 * log. getCandidates strips a trailing "[]" from the reference text. It then asks getImportOptions
 * which index lookup fits the reference's syntactic parent, drops classes in ignored namespaces
 * and removes duplicates by FQN. replaceReference swaps the reference for a new class reference
 * built from the chosen FQN.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInsight.intention.preview.IntentionPreviewUtils;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.ide.util.PsiElementListCellRenderer;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.IPopupChooserBuilder;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpAttributesFQNsIndex;
import com.jetbrains.php.statistics.PhpImportClassUsagesCollector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpImportClassQuickFix extends PhpBaseImportQuickFix<PhpClass> {
  /**
   * Shared instance; this class declares no instance fields of its own.
   */
  public static final PhpImportClassQuickFix INSTANCE = new PhpImportClassQuickFix();
  /**
   * Compared by exact string equality with PhpClass.getNamespaceName() in addFilteredClasses, so
   * the leading and trailing backslashes must match that format for a class to be skipped.
   */
  public static final String[] IGNORABLE_NAMESPACES = new String[]{"\\___PHPSTORM_HELPERS\\"};

  @Override
  public @NotNull String getFamilyName() {
    // The family name and the command name come from the same bundle message.
    return getNameText();
  }

  @Override
  protected void applyDirectly(@NotNull Project project,
                               PhpReference classReference,
                               PhpNamedElement element) {
    // Logs after the base class has applied the fix; a candidate count of 0 marks the direct,
    // popup-free path.
    super.applyDirectly(project, classReference, element);
    if (!IntentionPreviewUtils.isPreviewElement(classReference)) {
      PhpImportClassUsagesCollector.IMPORT_CLASS_INVOKED.log(0, PhpImportClassUsagesCollector.getPlace(classReference));
    }
  }

  @Override
  protected void showPopup(@NotNull Project project,
                           PhpReference classReference,
                           List<PhpNamedElement> allCandidates,
                           Editor editor) {
    // Logs the number of candidates that were offered in the popup.
    super.showPopup(project, classReference, allCandidates, editor);
    if (!IntentionPreviewUtils.isPreviewElement(classReference)) {
      PhpImportClassUsagesCollector.IMPORT_CLASS_INVOKED.log(allCandidates.size(), PhpImportClassUsagesCollector.getPlace(classReference));
    }
  }

  @Override
  protected IPopupChooserBuilder<PhpNamedElement> createClassChooserPopup(@NotNull Project project,
                                                                          PhpReference classReference,
                                                                          List<PhpNamedElement> allCandidates,
                                                                          PsiElementListCellRenderer<PhpNamedElement> listCellRenderer) {
    // Wraps the base builder so that closing the popup without a choice is logged; both branches
    // return true, so the callback's result does not depend on the preview check.
    return super.createClassChooserPopup(project, classReference, allCandidates, listCellRenderer).setCancelCallback(() -> {
        if (!IntentionPreviewUtils.isPreviewElement(classReference)) {
          PhpImportClassUsagesCollector.IMPORT_CLASS_POPUP_CLOSED.log(allCandidates.size(), PhpImportClassUsagesCollector.getPlace(classReference));
          return true;
        }
        return true;
      }
    );
  }

  @Override
  protected void applyFixFromPopup(@NotNull Project project, PhpReference classReference, @NotNull PhpNamedElement element, List<PhpNamedElement> allCandidates) {
    super.applyFixFromPopup(project, classReference, element, allCandidates);
    // Also logs where the picked element sat in the list; indexOf gives -1 if it is not found by
    // equals.
    PhpImportClassUsagesCollector.IMPORT_CLASS_INVOKED_FROM_POPUP
      .log(allCandidates.size(), PhpImportClassUsagesCollector.getPlace(classReference), allCandidates.indexOf(element));
  }

  @Override
  protected @NotNull @NlsContexts.Command String getCommandName() {
    return getNameText();
  }

  @Override
  protected @NotNull String getImportPopupTitle() {
    return PhpBundle.message("quickfix.import.class.popup.title");
  }

  @Override
  protected @Nullable String getImportKeyword() {
    return null;
  }

  @Override
  protected void replaceReference(@NotNull Project project,
                                  @NotNull PhpReference reference,
                                  @NotNull String fqn) {
    // Builds a fresh reference from the FQN in presentable form and puts it in place of the
    // original node in the tree.
    final ClassReference qualifiedClassReference =
      PhpPsiElementFactory.createClassReference(project, PhpLangUtil.toPresentableFQN(fqn));
    reference.replace(qualifiedClassReference);
  }

  @Override
  public @NotNull Collection<PhpClass> getCandidates(@NotNull Project project, @NotNull PhpReference reference) {
    // Plural type text such as "Foo[]" becomes "Foo", so the index is queried with the bare class
    // name.
    String name = PhpType.isPluralType(reference.getText()) ? StringUtil.trimEnd(reference.getText(), "[]") : reference.getText();
    // Keyed by FQN: a repeated FQN keeps its first position but the later PhpClass replaces the
    // value, and the returned values follow first-insertion order.
    Map<String, PhpClass> result = new LinkedHashMap<>();
    addFilteredClasses(result, getImportOptions(reference).getClasses(project, name));
    return result.values();
  }

  /**
   * Copies the source classes into the map unless their namespace is listed in
   * IGNORABLE_NAMESPACES.
   */
  private static void addFilteredClasses(final @NotNull Map<String, PhpClass> targetList, @NotNull Collection<PhpClass> sourceClasses) {
    for (PhpClass phpClass : sourceClasses) {
      final String namespace = phpClass.getNamespaceName();

      boolean ignore = false;
      for (String ignorableNamepsace : IGNORABLE_NAMESPACES) {
        if (ignorableNamepsace.equals(namespace)) {
          ignore = true;
          break;
        }
      }
      if (!ignore) {
        targetList.put(phpClass.getFQN(), phpClass);
      }
    }
  }

  /**
   * Each constant looks up PhpIndex by short name for one kind of class-like declaration, or
   * combines or filters those lookups.
   */
  private enum Options {
    IMPORT_INTERFACES {
      @Override
      public Collection<PhpClass> getClasses(Project project, String name) {
        return PhpIndex.getInstance(project).getInterfacesByName(name);
      }
    },
    IMPORT_CLASSES {
      @Override
      public Collection<PhpClass> getClasses(Project project, String name) {
        return PhpIndex.getInstance(project).getClassesByName(name);
      }
    },
    IMPORT_TRAITS {
      @Override
      public Collection<PhpClass> getClasses(Project project, String name) {
        return PhpIndex.getInstance(project).getTraitsByName(name);
      }
    },
    /**
     * Concatenates classes, then interfaces, then traits; this order carries through to the
     * candidate order after deduplication.
     */
    IMPORT_ALL {
      @Override
      public Collection<PhpClass> getClasses(Project project, String name) {
        final Collection<PhpClass> res = new ArrayList<>();
        res.addAll(Options.IMPORT_CLASSES.getClasses(project, name));
        res.addAll(Options.IMPORT_INTERFACES.getClasses(project, name));
        res.addAll(Options.IMPORT_TRAITS.getClasses(project, name));
        return res;
      }
    },
    IMPORT_ATTRIBUTES {
      @Override
      public Collection<PhpClass> getClasses(Project project, String name) {
        // Keeps only those candidates of any kind for which
        // PhpAttributesFQNsIndex.hasRootAttribute is true.
        return ContainerUtil.filter(IMPORT_ALL.getClasses(project, name), candidate -> PhpAttributesFQNsIndex.hasRootAttribute(candidate));
      }
    };

    public abstract Collection<PhpClass> getClasses(Project project, String name);
  }

  /**
   * Chooses by the element type of the reference's direct parent. For example, "class A extends
   * Foo" has an EXTENDS_LIST parent and gives IMPORT_CLASSES. A USE node counts as a trait use
   * only inside a class, so a USE outside any class falls through to IMPORT_ALL.
   */
  public static @NotNull Options getImportOptions(@NotNull PhpReference classReference) {
    final PsiElement target = classReference.getParent();
    final IElementType targetType = PsiUtilCore.getElementType(target);

    if (targetType == PhpStubElementTypes.ATTRIBUTE) {
      return Options.IMPORT_ATTRIBUTES;
    }
    else if (targetType == PhpElementTypes.USE && PhpPsiUtil.getParentOfClass(target, PhpClass.class) != null) {
      return Options.IMPORT_TRAITS;
    }
    else if (targetType == PhpElementTypes.IMPLEMENTS_LIST) {
      return Options.IMPORT_INTERFACES;
    }
    else if (targetType == PhpElementTypes.EXTENDS_LIST || targetType == PhpElementTypes.NEW_EXPRESSION) {
      return Options.IMPORT_CLASSES;
    }
    else {
      return Options.IMPORT_ALL;
    }
  }

  @IntentionFamilyName
  public static String getNameText() {
    return PhpBundle.message("quickfix.import.class.name");
  }
}
