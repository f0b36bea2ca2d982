// The example host's rename job, as the IDE's rename refactoring runs it: the element at an offset (or the one the reference
// there resolves to) takes the new name, together with the elements that the registered rename processors and automatic
// renamers add; each gets its references renamed. Prints every file that changed.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.intellij.refactoring.rename.naming.AutomaticRenamer;
import com.intellij.refactoring.rename.naming.AutomaticRenamerFactory;
import com.intellij.usageView.UsageInfo;
import org.jetbrains.annotations.NotNull;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HostRename {
  private static final ExtensionPointName<Condition<PsiElement>> VETO = ExtensionPointName.create("com.intellij.vetoRenameCondition");
  private static final ExtensionPointName<AutomaticRenamerFactory> RENAMERS = ExtensionPointName.create("com.intellij.automaticRenamerFactory");

  private HostRename() {
  }

  /** The changed files, each as "--- path" and its new text. */
  public static @NotNull String rename(@NotNull String path, int offset, @NotNull String newName) throws Exception {
    Path file = Path.of(path).toAbsolutePath();
    List<Path> files = ExampleHost.open(List.of(file.getParent().toString()));
    PsiFile psiFile = ExampleHost.psiFile(file);
    if (psiFile == null) throw new IllegalArgumentException("No file of a known language: " + path);
    Map<PsiFile, String> before = new LinkedHashMap<>();
    for (Path each : files) {
      PsiFile other = ExampleHost.psiFile(each);
      if (other != null) before.put(other, other.getText());
    }
    PsiElement element = target(psiFile, offset);
    if (element == null) throw new IllegalArgumentException("Nothing to rename at " + path + ":" + offset);
    for (Condition<PsiElement> veto : VETO.getExtensionList()) {
      if (veto.value(element)) throw new IllegalArgumentException("This element cannot be renamed: " + element);
    }
    element = RenamePsiElementProcessor.forElement(element).substituteElementToRename(element, null);
    Map<PsiElement, String> allRenames = new LinkedHashMap<>();
    allRenames.put(element, newName);
    RenamePsiElementProcessor.forElement(element).prepareRenaming(element, newName, allRenames);
    for (AutomaticRenamerFactory factory : RENAMERS.getExtensionList()) {
      if (!factory.isApplicable(element) || !factory.isEnabled()) continue;
      AutomaticRenamer renamer = factory.createRenamer(element, newName, List.of());
      for (PsiNamedElement related : renamer.getElements()) {
        String name = renamer.getNewName(related);
        if (name != null && !(related instanceof PsiFileSystemItem)) allRenames.putIfAbsent(related, name);
      }
    }
    // The usages are found for every element before any is renamed, as the refactoring does.
    Map<PsiElement, UsageInfo[]> usages = new LinkedHashMap<>();
    for (PsiElement each : allRenames.keySet()) {
      List<UsageInfo> found = new ArrayList<>();
      for (PsiReference reference : RenamePsiElementProcessor.forElement(each).findReferences(each)) found.add(new UsageInfo(reference));
      usages.put(each, found.toArray(UsageInfo.EMPTY_ARRAY));
    }
    for (Map.Entry<PsiElement, String> entry : allRenames.entrySet()) {
      RenamePsiElementProcessor.forElement(entry.getKey()).renameElement(entry.getKey(), entry.getValue(), usages.get(entry.getKey()), null);
    }
    StringBuilder out = new StringBuilder();
    for (Map.Entry<PsiFile, String> entry : before.entrySet()) {
      String text = entry.getKey().getText();
      if (!text.equals(entry.getValue())) out.append("--- ").append(entry.getKey().getVirtualFile().getPath()).append('\n').append(text);
    }
    return out.toString();
  }

  /** What a reference at the offset resolves to, else the named element whose name is there. */
  private static PsiElement target(@NotNull PsiFile file, int offset) {
    PsiReference reference = file.findReferenceAt(offset);
    PsiElement resolved = reference == null ? null : reference.resolve();
    if (resolved != null) return resolved;
    PsiNamedElement named = PsiTreeUtil.getParentOfType(file.findElementAt(offset), PsiNamedElement.class, false);
    return named instanceof PsiFile ? null : named;
  }
}
