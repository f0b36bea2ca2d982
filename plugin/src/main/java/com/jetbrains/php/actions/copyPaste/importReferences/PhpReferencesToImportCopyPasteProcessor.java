/*
 * Carries the PHP names that a copied selection depends on through the clipboard, then on paste
 * imports them or rewrites them, so the pasted code still points at the same classes, functions
 * and constants. On copy, collectTransferableData stores a PhpReferenceInfo for each suitable
 * reference or declaration name: the FQN, the use keyword, any alias, and its offset from the
 * selection start. These travel under a private DataFlavor. On paste, processTransferableData
 * reads the import-on-paste setting and filters the infos against the use scope at the paste
 * start. Unless the setting is ALL it lets the user choose in a dialog, then inserts use
 * statements and replaces references in a single write action.
 */
package com.jetbrains.php.actions.copyPaste.importReferences;

import com.intellij.codeInsight.daemon.impl.CollectHighlightsUtil;
import com.intellij.codeInsight.editorActions.CopyPastePostProcessor;
import com.intellij.codeInsight.editorActions.ReferenceCopyPasteProcessor;
import com.intellij.codeInsight.editorActions.TextBlockTransferableData;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpTargetElementEvaluator;
import com.jetbrains.php.completion.autoImport.PhpAutoImportConfiguration;
import com.jetbrains.php.completion.insert.PhpReferenceInsertHandler;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.inspections.quickfix.PhpBaseImportQuickFix;
import com.jetbrains.php.lang.intentions.PhpReplaceWithAliasIntention;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.impl.ClassReferenceImpl;
import com.jetbrains.php.refactoring.PhpAliasImporter;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Transfers references and corresponding PhpUse targets on copy paste, depending on the import-on-paste setting
 */
public final class PhpReferencesToImportCopyPasteProcessor extends CopyPastePostProcessor<PhpReferencesToImportCopyPasteProcessor.PhpReferencesTransferableData>
  implements ReferenceCopyPasteProcessor {
  /**
   * One flavor, tied to this class, is used both to publish the data in getFlavor and to recognise
   * it again in extractTransferableData.
   */
  @SuppressWarnings("resource") private static final DataFlavor PHP_REFERENCES_FLAVOR = new DataFlavor(PhpReferencesToImportCopyPasteProcessor.class, "php references");
  private static final Logger LOG = Logger.getInstance(PhpReferencesToImportCopyPasteProcessor.class);

  @Override
  public @NotNull List<PhpReferencesTransferableData> collectTransferableData(@NotNull final PsiFile file,
                                                                              @NotNull final Editor editor,
                                                                              final int @NotNull [] startOffsets,
                                                                              final int @NotNull [] endOffsets) {
    // Resolution needs indexes, so in dumb mode and for non-PHP files nothing is recorded and no
    // data goes on the clipboard.
    if (DumbService.isDumb(file.getProject()) || !(file instanceof PhpFile)) return Collections.emptyList();
    final List<PhpReferenceInfo> references = new SmartList<>();
    for (int i = 0; i < startOffsets.length; i++) {
      for (final PsiElement element : CollectHighlightsUtil.getElementsInRange(file, startOffsets[i], endOffsets[i])) {
        // References that fail canBeTransferred are not dropped here; they fall through to the
        // declaration check in the else branch, like any other element.
        if (element instanceof final PhpReference reference && canBeTransferred(reference)) {
          final PhpNamedElement target = resolveElementToSuitableTarget(reference);
          if (target != null && PhpReferenceInsertHandler.shouldInsertImport(element, target, target.getFQN())) {
            // When the copied reference reaches its target through an aliased use statement, the
            // alias is kept so the paste can recreate the same alias instead of the short name.
            final PhpUse useWithAlias = PhpTargetElementEvaluator.getElementByReference(reference);
            final String aliasName = useWithAlias != null ? useWithAlias.getAliasName() : null;
            // The offset is relative to its own selection: with a selection starting at 100 and a
            // reference at 112, the stored offset is 12, and paste adds it to the start of the
            // pasted range.
            references
              .add(new PhpReferenceInfo(target.getFQN(), PhpBaseImportQuickFix.getKeyword(reference), aliasName, element.getTextOffset() - startOffsets[i]));
          }
        } else {
          // Covers declarations in the copied text, so pasting a declared class, function or
          // constant name elsewhere can also get an import.
          final PhpNamedElement target = getDeclarationTarget(element);
          if (target != null && PhpReferenceInsertHandler.shouldInsertImport(element, target, target.getFQN())) {
            references
              .add(new PhpReferenceInfo(target.getFQN(), getKeywordForDeclaration(target), null, element.getTextOffset() - startOffsets[i]));
          }
        }
      }
    }
    // One data object is returned even when no reference qualified, and it holds the infos from
    // every selected range together.
    return Collections.singletonList(new PhpReferencesTransferableData(references));
  }

  /**
   * Only class references, non-method function references, constant references and doc types are
   * resolved. A class reference counts only when global resolution gives exactly one class, since
   * getOnlyItem yields null otherwise. A result that is a constructor maps to its class; any other
   * method, or a result that is not a function, constant or class, gives null.
   */
  @Nullable
  private static PhpNamedElement resolveElementToSuitableTarget(@NotNull PhpReference element) {
    PhpNamedElement resolvedElement = null;
    if (element instanceof ClassReference) {
      resolvedElement = ContainerUtil.getOnlyItem(ClassReferenceImpl.resolveGlobal(element, element.getName(), element.getNamespaceName(), true));
    } else if (element instanceof FunctionReference && !(element instanceof MethodReference) || element instanceof ConstantReference || element instanceof PhpDocType) {
      resolvedElement = ObjectUtils.tryCast(element.resolve(), PhpNamedElement.class);
    }
    if (resolvedElement instanceof Method) {
      if (((Method)resolvedElement).getMethodType(false) == Method.MethodType.CONSTRUCTOR) return ((Method)resolvedElement).getContainingClass();
    }
    else if (resolvedElement instanceof Function || resolvedElement instanceof Constant || resolvedElement instanceof PhpClass) {
      return resolvedElement;
    }
    return null;
  }

  /**
   * Skips references written as absolute names, names whose namespace part contains a backslash,
   * and references inside import statements. It also skips class and doc-type names that
   * PhpLangUtil treats as special, because none of these would be helped by a use statement.
   */
  private static boolean canBeTransferred(PhpReference element) {
    return !element.isAbsolute() &&
           !element.getImmediateNamespaceName().contains("\\") &&
           PhpCodeInsightUtil.isNotInImport(element)  &&
           !((element instanceof ClassReference || element instanceof PhpDocType) && PhpLangUtil.isClassNameSpecial(element.getName()));
  }

  /**
   * Accepts an element only when it is the name identifier of a class, a non-method function or a
   * constant, so other children of those declarations give null.
   */
  @Nullable
  private static PhpNamedElement getDeclarationTarget(@NotNull PsiElement element) {
    final PsiElement parent = element.getParent();
    if (parent instanceof PhpNamedElement) {
      PhpNamedElement namedElement = (PhpNamedElement)parent;
      if ((namedElement instanceof PhpClass ||
           namedElement instanceof Function && !(namedElement instanceof  Method) ||
           namedElement instanceof Constant) &&
          element.equals(namedElement.getNameIdentifier())) {
        return namedElement;
      }
    }
    return null;
  }

  /**
   * Anything that is neither a function nor a constant, which in practice means a class here, gets
   * the CLASS keyword.
   */
  private static @NotNull PhpGroupUseElement.PhpUseKeyword getKeywordForDeclaration(@NotNull PhpNamedElement declaration) {
    if (declaration instanceof Function) return PhpGroupUseElement.PhpUseKeyword.FUNCTION;
    if (declaration instanceof Constant) return PhpGroupUseElement.PhpUseKeyword.CONSTANT;
    return PhpGroupUseElement.PhpUseKeyword.CLASS;
  }


  /**
   * Accepts the data either as a single object or as a list. If extraction throws, it logs a
   * warning and falls back to the superclass result.
   */
  @Override
  public @NotNull List<PhpReferencesTransferableData> extractTransferableData(@NotNull Transferable content) {
    if (!content.isDataFlavorSupported(PHP_REFERENCES_FLAVOR)) return ContainerUtil.emptyList();
    try {
      final Object data = content.getTransferData(PHP_REFERENCES_FLAVOR);
      if (data instanceof PhpReferencesTransferableData) return Collections.singletonList((PhpReferencesTransferableData)data);
      if (data instanceof List) return (List<PhpReferencesTransferableData>)data;
    }
    catch (Exception e) {
      LOG.warn("Can't extract references before pasting: " + e.getMessage());
    }
    return super.extractTransferableData(content);
  }


  @Override
  public void processTransferableData(@NotNull Project project,
                                      @NotNull final Editor editor,
                                      @NotNull RangeMarker bounds,
                                      int caretOffset,
                                      @NotNull Ref<? super Boolean> indented,
                                      @NotNull final List<? extends PhpReferencesTransferableData> values) {
    final PhpAutoImportConfiguration.ImportOnPaste paste =
      PhpAutoImportConfiguration.getInstance().getState().getImportOnPaste();
    // A setting of NONE turns the feature off. Dumb mode is skipped because scope lookup and
    // import checks need indexes.
    if (paste == PhpAutoImportConfiguration.ImportOnPaste.NONE || DumbService.isDumb(project)) return;
    final PhpFile file = ObjectUtils.tryCast(PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument()), PhpFile.class);
    if (file == null) return;
    // Committing makes the PSI match the document that now contains the pasted text, so
    // findElementAt at the stored offsets finds the pasted elements.
    PsiDocumentManager.getInstance(project).commitAllDocuments();
    final int offset = bounds.getStartOffset();

    // The dialog fills this map with FQN to replacement name for targets the user chose to reach
    // through a name already imported in the target scope. With the ALL setting no dialog runs and
    // the map stays empty.
    final Map<String, String> aliasesFromTargetScopeReplacements = new HashMap<>();
    final Collection<PhpReferenceInfo> references =
      getReferencesAndCollectAliasReplacements(values, aliasesFromTargetScopeReplacements, file, paste, offset);

    WriteAction.run(() -> {
      // The replacement list is built before any use statement is inserted, holding PSI elements
      // rather than offsets, because insertions shift the text and the stored offsets would then
      // miss.
      final Collection<Pair<PhpReference, String>> referencesToBeReplacedWithFqns =
        getReferencesToBeReplacedWithFqns(file, aliasesFromTargetScopeReplacements, offset, references);
      for (PhpReferenceInfo reference : references) {
        // Targets handled by an alias replacement are rewritten later instead of being imported.
        if (aliasesFromTargetScopeReplacements.containsKey(reference.getFqn())) continue;
        final PhpPsiElement scope = getScope(file, reference, bounds.getStartOffset());
        // An import is inserted only when the scope still lacks the name and canImport allows it;
        // references that cannot be imported were already queued for replacement with their FQN.
        if (scope != null && shouldImport(reference, scope) && canImport(reference, scope)) {
          PhpAliasImporter.insertUseStatementWithKeyword(reference.getKeyword().getValue(), reference.getFqn(), reference.getAliasName(), scope);
        }
      }
      for (Pair<PhpReference, String> pair : referencesToBeReplacedWithFqns) {
        // Earlier edits in this write action can invalidate PSI, so each queued reference is
        // checked before it is rewritten.
        if ((pair.getFirst()).isValid()) {
          PhpReplaceWithAliasIntention.replaceReference(project, pair.getFirst(), pair.getSecond());
        }
      }
    });
  }

  /**
   * Pairs each pasted reference with the text it should become: the existing alias when one was
   * chosen, or its full FQN when it needs an import that canImport refuses. References needing
   * nothing are left out.
   */
  private static @NotNull Collection<Pair<PhpReference, String>> getReferencesToBeReplacedWithFqns(PhpFile file,
                                                                                                   Map<String, String> aliasReplacements,
                                                                                                   int offset,
                                                                                                   Collection<? extends PhpReferenceInfo> references) {
    final Collection<Pair<PhpReference, String>> referencesToBeReplacesWithFqns = new SmartList<>();
    for (PhpReferenceInfo reference : references) {
      final PhpPsiElement scope = getScope(file, reference, offset);
      final PhpReference r = PhpPsiUtil.getParentOfClass(file.findElementAt(reference.getOffset() + offset), false, PhpReference.class);
      if (r != null) {
        if (aliasReplacements.containsKey(reference.getFqn())) {
          referencesToBeReplacesWithFqns.add(Pair.create(r, aliasReplacements.get(reference.getFqn())));
        } else if (scope != null && shouldImport(reference, scope)) {
          if (!canImport(reference, scope)) {
            referencesToBeReplacesWithFqns.add(Pair.create(r, reference.getFqn()));
          }
        }
      }
    }
    return referencesToBeReplacesWithFqns;
  }

  private static @NotNull Collection<PhpReferenceInfo> getReferencesAndCollectAliasReplacements(@NotNull final List<? extends PhpReferencesTransferableData> values,
                                                                                                Map<String, String> aliasesFromTargetScopeReplacements,
                                                                                                @NotNull PhpFile file,
                                                                                                @NotNull PhpAutoImportConfiguration.ImportOnPaste paste,
                                                                                                int caretOffset) {
    // Infos from all data objects are merged, filtered to those the paste location still needs,
    // and deduplicated with equals.
    Collection<PhpReferenceInfo> result = values.stream().flatMap(value -> value.getReferences().stream()).filter(reference -> shouldImport(file, reference, caretOffset))
      .distinct()
      .collect(Collectors.toList());
    final Map<PhpReferenceInfo, Collection<String>> possibleAliases = collectPossibleAliases(result, file, caretOffset);
    // With any setting other than ALL the user picks from a dialog. Cancelling returns an empty
    // list, so nothing is imported or replaced.
    if (!result.isEmpty() && paste != PhpAutoImportConfiguration.ImportOnPaste.ALL) {
      final PhpImportReferencesDialog dialog = new PhpImportReferencesDialog(file.getProject(), result, possibleAliases, aliasesFromTargetScopeReplacements);
      return dialog.showAndGet() ? dialog.getSelectedElements() : Collections.emptyList();
    }
    return result;
  }

  /**
   * For each info whose scope already imports the same FQN under a different name, that name is
   * offered as an alternative. For example, pasting Bar for A\Bar into a scope with use A\Bar as
   * Baz offers Baz.
   */
  private static Map<PhpReferenceInfo, Collection<String>> collectPossibleAliases(Collection<? extends PhpReferenceInfo> result, PhpFile file, int caretOffset) {
    final Map<PhpReferenceInfo, Collection<String>> map = new HashMap<>();
    for (PhpReferenceInfo info : result) {
      final PhpPsiElement scope = getScope(file, info, caretOffset);
      if (scope != null) {
        final String alreadyImportedName = PhpCodeInsightUtil.findImportedName(scope, info.getFqn(), info.getKeyword());
        if (alreadyImportedName != null && !StringUtil.equalsIgnoreCase(info.getAliasName(), alreadyImportedName)) {
          map.put(info, Collections.singletonList(alreadyImportedName));
        }
      }
    }
    return map;
  }

  private static boolean shouldImport(PhpFile file, PhpReferenceInfo reference, int caretOffset) {
    PhpPsiElement scope = getScope(file, reference, caretOffset);
    return shouldImport(reference, scope);
  }

  /**
   * With an alias, importing is needed unless the scope already imports the FQN under that alias,
   * compared ignoring case. Without one, it is needed unless the name the scope would use equals
   * the short name. No scope means no import.
   */
  private static boolean shouldImport(@NotNull PhpReferenceInfo reference, @Nullable PhpPsiElement scope) {
    if (scope == null) return false;
    String aliasName = reference.getAliasName();
    if (aliasName != null) {
      return !StringUtil.equalsIgnoreCase(PhpCodeInsightUtil.findImportedName(scope, reference.getFqn(), reference.getKeyword()), aliasName);
    }
    else {
      String qualifiedName = PhpCodeInsightUtil.createQualifiedName(scope, reference.getFqn());
      return !StringUtil.equalsIgnoreCase(qualifiedName, PhpLangUtil.toShortName(reference.getFqn()));
    }
  }

  /**
   * Picks the alias or plain overload of PhpCodeInsightUtil.canImport, so an aliased import is
   * checked under its alias name.
   */
  private static boolean canImport(@NotNull PhpReferenceInfo reference, @NotNull PhpPsiElement scope) {
    String aliasName = reference.getAliasName();
    if (aliasName != null) {
      return PhpCodeInsightUtil.canImport(scope, reference.getFqn(), aliasName, reference.getKeyword());
    }
    else {
      return PhpCodeInsightUtil.canImport(scope, reference.getFqn(), reference.getKeyword());
    }
  }

  /**
   * Maps the stored relative offset onto the file, using the start offset given by the caller, and
   * finds the element whose use statements govern it. It returns null when no leaf exists there.
   */
  @Nullable
  private static PhpPsiElement getScope(PhpFile file, PhpReferenceInfo reference, int caretOffset) {
    final PsiElement at = file.findElementAt(reference.getOffset() + caretOffset);
    return at != null ? PhpCodeInsightUtil.findScopeForUseOperator(at) : null;
  }

  /**
   * Keeps the given collection as is and exposes it through getReferences. Its flavor ties it to
   * this processor's extraction.
   */
  public static class PhpReferencesTransferableData implements TextBlockTransferableData {
    private final @NotNull Collection<PhpReferenceInfo> myReferences;

    public PhpReferencesTransferableData(@NotNull Collection<PhpReferenceInfo> references) {
      myReferences = references;
    }

    public @NotNull Collection<PhpReferenceInfo> getReferences() {
      return myReferences;
    }


    @Override
    public @Nullable DataFlavor getFlavor() {
      return PHP_REFERENCES_FLAVOR;
    }
  }
}
