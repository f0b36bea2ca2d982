/*
 * Reports PHP class, PhpDoc type, function-call and constant references that resolve only into
 * stubs of PHP extensions not declared in the project's Composer config. buildVisitor reads the
 * declared extensions once per visitor, maps each non-excluded stub library root to an "ext-" key,
 * and returns a visitor whose four handlers all funnel into inspect. The
 * REQUIRE_BUNDLED_EXTENSIONS field is shared with OptionsPanel: its checkbox writes the field, and
 * buildVisitor reads it each time a visitor is built. When the inspection runs on the fly, each
 * problem carries a quick fix that opens the config file in an editor.
 */
package com.jetbrains.php.lang.inspections.stubs;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.SmartHashSet;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.config.PhpProjectConfigurableForm;
import com.jetbrains.php.config.library.PhpRuntimeLibraryRootsProvider;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.awt.Insets;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpComposerExtensionStubsInspection extends PhpInspection {
  /**
   * When true, only core extensions are left out of the check; when false, bundled extensions are
   * left out as well.
   */
  public boolean REQUIRE_BUNDLED_EXTENSIONS = true;

  public JComponent createOptionsPanel() {
    return new OptionsPanel().getComponent();
  }

  public class OptionsPanel {
    private JBCheckBox myRequireBundledExtensions;
    private JPanel myOptionsPanel;

    public OptionsPanel() {
      // Must run first because it creates the checkbox used below; the setSelected(false) it does
      // is then replaced by the stored setting.
      $$$setupUI$$$();
      myRequireBundledExtensions.setSelected(REQUIRE_BUNDLED_EXTENSIONS);
      // OptionsPanel is an inner class, so the listener writes the enclosing inspection's field
      // directly and the next visitor built sees the new value.
      myRequireBundledExtensions.addChangeListener(e -> REQUIRE_BUNDLED_EXTENSIONS = myRequireBundledExtensions.isSelected());
    }

    public JPanel getComponent() {
      return myOptionsPanel;
    }

    private void $$$setupUI$$$() {
      myOptionsPanel = new JPanel();
      // Two rows in one column: the checkbox on top and a spacer below that grows vertically,
      // keeping the checkbox at the top.
      myOptionsPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
      myRequireBundledExtensions = new JBCheckBox();
      myRequireBundledExtensions.setSelected(false);
      loadButtonText(myRequireBundledExtensions,
                     ResourceBundle.getBundle("messages/PhpBundle").getString("inspection.missing.ext.require.bundled"));
      myOptionsPanel.add(myRequireBundledExtensions,
                         new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                             GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
                                             false));
      final Spacer spacer1 = new Spacer();
      myOptionsPanel.add(spacer1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                                                      1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                      null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
      return myOptionsPanel;
    }

    /**
     * Strips '&' markers from the text and sets a mnemonic from the first one, e.g. "Re&quire"
     * becomes "Require" with mnemonic 'q' at index 2, while "A&&B" becomes "A&B" with no mnemonic.
     */
    private void loadButtonText(AbstractButton button,
                                String text) {
      StringBuffer plainText = new StringBuffer();
      int mnemonicIndex = -1;
      char mnemonicChar = 0;
      boolean mnemonicInfoAvailable = false;

      for (int i = 0; i < text.length(); i++) {
        if (text.charAt(i) == '&') {
          i++;
          // A trailing '&' has no character after it, so it is dropped.
          if (i == text.length()) break;

          // A doubled "&&" keeps one literal '&'; only the first single marker sets the mnemonic,
          // and later markers are just removed.
          if (!mnemonicInfoAvailable && text.charAt(i) != '&') {
            mnemonicInfoAvailable = true;
            mnemonicChar = text.charAt(i);
            mnemonicIndex = plainText.length();
          }
        }
        plainText.append(text.charAt(i));
      }

      button.setText(plainText.toString());
      if (mnemonicInfoAvailable) {
        button.setMnemonic(mnemonicChar);
        button.setDisplayedMnemonicIndex(mnemonicIndex);
      }
    }
  }

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    // CORE is always excluded; BUNDLED is added to the exclusions only when bundled extensions
    // need not be declared.
    Set<PhpProjectConfigurableForm.ExtensionCategory> excludedCategories = REQUIRE_BUNDLED_EXTENSIONS ?
            ContainerUtil.newHashSet(PhpProjectConfigurableForm.ExtensionCategory.CORE) :
            ContainerUtil.newHashSet(PhpProjectConfigurableForm.ExtensionCategory.CORE, PhpProjectConfigurableForm.ExtensionCategory.BUNDLED);

    ComposerDataService composerDataService = ComposerDataService.getInstance(holder.getProject());

    // Any of these early exits returns a visitor that reports nothing, so the inspection is silent
    // without a usable Composer config.
    if (composerDataService == null || !composerDataService.isConfigWellConfigured()) {
      return PsiElementVisitor.EMPTY_VISITOR;
    }

    VirtualFile config = LocalFileSystem.getInstance().refreshAndFindFileByPath(composerDataService.getConfigPath());
    if (config == null) {
      return PsiElementVisitor.EMPTY_VISITOR;
    }

    // Schedule saving of composer.json if it has unsaved changes
    saveLaterIfNeeded(config);

    // If no extension set can be read from the config, nothing is checked.
    final Set<String> composerExtensions = ComposerConfigUtils.getExtensions(config);
    if (composerExtensions == null) {
      return PsiElementVisitor.EMPTY_VISITOR;
    }

    // A stub root whose name has no category maps to null, which is never in the excluded set, so
    // it stays checked; its key is "ext-" plus the lower-cased name, e.g. "Zip" gives "ext-zip",
    // and Collectors.toMap throws IllegalStateException if two roots produce the same key.
    Map<String, PhpProjectConfigurableForm.ExtensionCategory> extensionToCategory = PhpProjectConfigurableForm.getExtensionToCategory();

    // key: extension name prefixed with "ext-"
    // value: root of the extension stubs
    Map<String, VirtualFile> extensionMap = PhpRuntimeLibraryRootsProvider.getLibraryRoots(holder.getProject()).stream()
            .filter(ext -> !excludedCategories.contains(extensionToCategory.get(ext.getName())))
            .collect(Collectors.toMap(ext -> "ext-" + StringUtil.toLowerCase(ext.getName()), Function.identity()));

    PhpElementVisitor elementVisitor = new PhpElementVisitor() {
      @Override
      public void visitPhpClassReference(ClassReference classReference) {
        inspect(classReference);
      }

      @Override
      public void visitPhpDocType(PhpDocType phpDocType) {
        inspect(phpDocType);
      }

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        inspect(reference);
      }

      @Override
      public void visitPhpConstantReference(ConstantReference reference) {
        inspect(reference);
      }

      // Reports only when every resolve target lies inside stubs of some undeclared extension; the
      // differing extensions found across targets are collected and named together.
      private void inspect(@NotNull PhpReference reference) {
        Set<String> missedExtensions = new SmartHashSet<>();
        for (ResolveResult r : reference.multiResolve(false)) {
          PsiElement e = r.getElement();
          // A target without an element ends the check with no report.
          if (e == null) {
            return;
          }

          VirtualFile file = e.getContainingFile().getVirtualFile();
          String missedExtension = ContainerUtil.find(extensionMap.keySet(), ext -> missedExtension(ext, file));
          // A target outside all undeclared extensions' stubs, such as project code or a declared
          // extension, means the reference is satisfied, so nothing is reported.
          if (missedExtension == null) {
            return;
          }
          missedExtensions.add(missedExtension);
        }

        // A reference with no resolve results leaves the set empty and is not reported.
        if (missedExtensions.size() > 0) {
          String description = missedExtensions.size() == 1 ?
                  PhpBundle.message("inspection.missing.ext.composer.json", ContainerUtil.getFirstItem(missedExtensions)) :
                  PhpBundle.message("inspection.multiple.missing.ext.composer.json", StringUtil.join(missedExtensions, ", "));
          // Batch runs get no quick fix, since the fix opens an editor.
          holder.registerProblem(reference, description, isOnTheFly ? OpenComposerJsonQuickFix.INSTANCE : null);
        }
      }

      private boolean missedExtension(String ext, VirtualFile file) {
        // With strict set to false, the stub root itself also counts as its own ancestor.
        return !composerExtensions.contains(ext) && VfsUtilCore.isAncestor(extensionMap.get(ext), file, false);
      }
    };

    return elementVisitor;
  }

  /**
   * The save is posted with invokeLater, so it happens later on the event thread and only when the
   * file has a loaded document with unsaved changes.
   */
  private static void saveLaterIfNeeded(@NotNull VirtualFile config) {
    FileDocumentManager fileDocumentManager = FileDocumentManager.getInstance();
    Document document = fileDocumentManager.getDocument(config);
    if (document != null && fileDocumentManager.isDocumentUnsaved(document)) {
      ApplicationManager.getApplication().invokeLater(() -> fileDocumentManager.saveDocument(document));
    }
  }

  static class OpenComposerJsonQuickFix implements LocalQuickFix {
    /**
     * One stateless instance is shared by every reported problem; the private constructor keeps it
     * the only one.
     */
    private static final OpenComposerJsonQuickFix INSTANCE = new OpenComposerJsonQuickFix();

    private OpenComposerJsonQuickFix() {
    }

    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    @Override
    public String getFamilyName() {
      return PhpBundle.message("open.composer.json.quick.fix");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      ComposerDataService composerDataService = ComposerDataService.getInstance(project);

      String configPath = composerDataService.getConfigPath();
      VirtualFile configFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(configPath);

      // When the config path no longer points to a file, a warning dialog shows the path and
      // nothing is opened.
      if (configFile == null) {
        Messages.showMessageDialog(project, PhpBundle.message("action.detect.composer.json.not.found", configPath),
                PhpBundle.message("action.detect.composer.json.not.found.title"), Messages.getWarningIcon());
        return;
      }

      FileEditorManager fileEditorManager = FileEditorManager.getInstance(project);

      if (fileEditorManager != null) {
        // Passing true focuses the editor that shows the config file.
        fileEditorManager.openFile(configFile, true);
      }
    }
  }
}
