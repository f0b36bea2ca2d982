// The example host's rename job, as the IDE's rename refactoring runs it: the element at an offset (or the one the reference
// there resolves to) takes the new name, together with the elements that the registered rename processors and automatic
// renamers add; each gets its references renamed. Prints every file that changed (a renamed one at its new path), or that
// none did; a rename that the processors find conflicts for is refused with them.
package com.intellij.ide.plugins;

import com.intellij.codeInsight.TargetElementUtilBase;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.rename.RenameInputValidator;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.intellij.refactoring.rename.UnresolvableCollisionUsageInfo;
import com.intellij.refactoring.rename.naming.AutomaticRenamer;
import com.intellij.refactoring.rename.naming.AutomaticRenamerFactory;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.MultiMap;
import org.jetbrains.annotations.NotNull;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HostRename {
  private static final ExtensionPointName<Condition<PsiElement>> VETO = ExtensionPointName.create("com.intellij.vetoRenameCondition");
  private static final ExtensionPointName<RenameInputValidator> VALIDATORS = ExtensionPointName.create("com.intellij.renameInputValidator");
  private static final ExtensionPointName<AutomaticRenamerFactory> RENAMERS = ExtensionPointName.create("com.intellij.automaticRenamerFactory");

  private HostRename() {
  }

  /** The changed files, each as "--- path" and its new text. */
  public static @NotNull String rename(@NotNull String path, int offset, @NotNull String newName) throws Exception {
    Path file = Path.of(path).toAbsolutePath();
    ExampleHost.openFolderOf(file);
    PsiFile psiFile = ExampleHost.psiFile(file);
    if (psiFile == null) throw new IllegalArgumentException("No file of a known language: " + path);
    Map<PsiFile, String> before = new LinkedHashMap<>();
    for (VirtualFile each : ExampleHost.project().getFiles()) {
      PsiFile other = PsiManager.getInstance(ExampleHost.project()).findFile(each);
      if (other != null) before.put(other, pathAndText(other));
    }
    // Where the offset is in injected text, the element is the injected file's, as goto finds it.
    HostInjections.At at = HostInjections.at(psiFile, offset);
    PsiElement element = target(at.file(), at.offset());
    if (element == null) throw new IllegalArgumentException("Nothing to rename at " + path + ":" + offset);
    // As the IDE, an element of a library (e.g. the bundled declarations of PHP's functions) is not renamed.
    if (!PsiManager.getInstance(ExampleHost.project()).isInProject(element)) {
      throw new IllegalArgumentException(RefactoringBundle.message("error.out.of.project.element", UsageViewUtil.getType(element)));
    }
    for (Condition<PsiElement> veto : VETO.getExtensionList()) {
      if (veto.value(element)) throw new IllegalArgumentException("This element cannot be renamed: " + element);
    }
    element = RenamePsiElementProcessor.forElement(element).substituteElementToRename(element, null);
    // The registered validators whose pattern takes the element judge the new name, as the rename dialog asks them.
    for (RenameInputValidator validator : VALIDATORS.getExtensionList()) {
      ProcessingContext context = new ProcessingContext();
      if (validator.getPattern().accepts(element, context) && !validator.isInputValid(newName, element, context)) {
        throw new IllegalArgumentException("'" + newName + "' is not a valid name for the " + UsageViewUtil.getType(element));
      }
    }
    Map<PsiElement, String> allRenames = new LinkedHashMap<>();
    allRenames.put(element, newName);
    RenamePsiElementProcessor.forElement(element).prepareRenaming(element, newName, allRenames);
    for (AutomaticRenamerFactory factory : RENAMERS.getExtensionList()) {
      if (!factory.isApplicable(element) || !factory.isEnabled()) continue;
      AutomaticRenamer renamer = factory.createRenamer(element, newName, List.of());
      for (PsiNamedElement related : renamer.getElements()) {
        String name = renamer.getNewName(related);
        if (name != null) allRenames.putIfAbsent(related, name);
      }
    }
    // The usages are found for every element before any is renamed, as the refactoring does.
    Map<PsiElement, UsageInfo[]> usages = new LinkedHashMap<>();
    for (PsiElement each : allRenames.keySet()) {
      List<UsageInfo> found = new ArrayList<>();
      for (PsiReference reference : RenamePsiElementProcessor.forElement(each).findReferences(each)) found.add(new UsageInfo(reference));
      // A usage whose element holds another one (an include and the __DIR__ path in it) goes first: the inner one is then found
      // again in what replaced it, rather than the outer one keeping a range that the inner rename made stale.
      found.sort(Comparator.comparingInt(usage -> -usage.getElement().getTextLength()));
      usages.put(each, found.toArray(UsageInfo.EMPTY_ARRAY));
    }
    // As the IDE before it renames, the processors name the conflicts: a name already taken, a usage that would clash.
    MultiMap<PsiElement, String> conflicts = new MultiMap<>();
    for (Map.Entry<PsiElement, String> entry : allRenames.entrySet()) {
      RenamePsiElementProcessor processor = RenamePsiElementProcessor.forElement(entry.getKey());
      processor.findExistingNameConflicts(entry.getKey(), entry.getValue(), conflicts);
      List<UsageInfo> found = new ArrayList<>(List.of(usages.get(entry.getKey())));
      processor.findCollisions(entry.getKey(), entry.getValue(), allRenames, found);
      for (UsageInfo usage : found) {
        if (usage instanceof UnresolvableCollisionUsageInfo collision) conflicts.putValue(usage.getElement(), collision.getDescription());
      }
    }
    if (!conflicts.isEmpty()) throw new IllegalArgumentException("Conflicts: " + String.join("; ", conflicts.values()));
    for (Map.Entry<PsiElement, String> entry : allRenames.entrySet()) {
      RenamePsiElementProcessor.forElement(entry.getKey()).renameElement(entry.getKey(), entry.getValue(), usages.get(entry.getKey()), null);
    }
    StringBuilder out = new StringBuilder();
    for (Map.Entry<PsiFile, String> entry : before.entrySet()) {
      String now = pathAndText(entry.getKey());
      if (!now.equals(entry.getValue())) out.append("--- ").append(now);
    }
    // A rename that found nothing to change says so, rather than printing nothing.
    return out.isEmpty() ? "Nothing was renamed: no file changed\n" : out.toString();
  }

  /** The file's path (a renamed file's new one) and its text, as the host prints a changed file. */
  private static String pathAndText(PsiFile file) {
    return file.getVirtualFile().getPath() + '\n' + file.getText();
  }

  /** What the reference at the caret stands for, else the named element whose name the caret touches, as the IDE's target element. */
  private static PsiElement target(@NotNull PsiFile file, int offset) {
    Editor editor = EditorFactory.getInstance().createEditor(PsiDocumentManager.getInstance(file.getProject()).getDocument(file), file.getProject(), null);
    try {
      editor.getCaretModel().moveToOffset(offset);
      return TargetElementUtilBase.findTargetElement(editor, TargetElementUtilBase.REFERENCED_ELEMENT_ACCEPTED |
                                                             TargetElementUtilBase.ELEMENT_NAME_ACCEPTED);
    }
    finally {
      EditorFactory.getInstance().releaseEditor(editor);
    }
  }
}
