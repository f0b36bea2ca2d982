/*
 * Reports PHP class references, PHPDoc types, function calls and constants when every declaration
 * they resolve to lies under the stub root of an extension that composer.json does not require,
 * and offers a quick fix that adds that extension. buildVisitor reads the Composer config once and
 * maps "ext-..." keys to stub roots; the returned visitor then checks each reference against that
 * map and the two requirement sets. Code in test sources is satisfied by either "require" or
 * "require-dev", while other code needs "require". The quick fix edits the JSON tree, creating
 * whatever objects and properties are absent, and its instances are shared through a static cache.
 */
package com.jetbrains.php.lang.inspections.stubs;

import com.intellij.DynamicBundle;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.json.psi.JsonElementGenerator;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.ResolveResult;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.SmartHashSet;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.config.PhpExtensionsManager;
import com.jetbrains.php.config.PhpLanguageLevel;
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
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpComposerExtensionStubsInspection extends PhpInspection {

  /**
   * Read by buildVisitor to pick the excluded categories and written by the options checkbox; true
   * excludes only core extensions so bundled ones are reported too, false excludes both.
   */
  public boolean REQUIRE_BUNDLED_EXTENSIONS = true;

  /**
   * Inner class, so the checkbox listener writes straight into the enclosing inspection's
   * REQUIRE_BUNDLED_EXTENSIONS field.
   */
  public class OptionsPanel {
    private JBCheckBox myRequireBundledExtensions;

    private JPanel myOptionsPanel;

    public OptionsPanel() {
      // setupUI must run first because it creates the checkbox, leaving it unselected; the current
      // option value is copied in only afterwards.
      setupUI();

      myRequireBundledExtensions.setSelected(REQUIRE_BUNDLED_EXTENSIONS);
      // Any change event just re-reads the selected state, so repeated events for one click leave
      // the field the same.
      myRequireBundledExtensions.addChangeListener(e -> REQUIRE_BUNDLED_EXTENSIONS = myRequireBundledExtensions.isSelected());
    }

    public JPanel getComponent() {
      return myOptionsPanel;
    }

    private void setupUI() {
      JPanel panel1 = new JPanel();
      myOptionsPanel = panel1;
      // Two rows in one column: the checkbox on top and, below it, a spacer that grows vertically
      // to keep the checkbox at the top-left.
      panel1.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
      final JBCheckBox checkBox1 = new JBCheckBox();
      myRequireBundledExtensions = checkBox1;
      checkBox1.setSelected(false);
      // The bundle text may carry '&' mnemonic markers, which loadButtonText strips before setting
      // the label.
      loadButtonText(checkBox1, DynamicBundle.getBundle("messages/PhpBundle", OptionsPanel.class)
        .getString("inspection.missing.ext.require.bundled"));
      panel1.add(checkBox1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
      final Spacer spacer1 = new Spacer();
      panel1.add(spacer1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                                              1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                              null, null, null));
    }

    public JComponent $$$getRootComponent$$$() {
      return myOptionsPanel;
    }

    /**
     * Only the first '&' followed by another character sets the mnemonic, with its index taken in
     * the stripped text; "&&" yields a literal '&' and a trailing lone '&' is dropped. Example:
     * "&Require" gives text "Require" with mnemonic 'R' at index 0, and "A&&B" gives "A&B" with no
     * mnemonic.
     */
    private void loadButtonText(AbstractButton button, String text) {
      StringBuffer result = new StringBuffer();
      boolean haveMnemonic = false;
      char mnemonic = '\0';
      int mnemonicIndex = -1;
      for (int i = 0; i < text.length(); i++) {
        if (text.charAt(i) == '&') {
          i++;
          if (i == text.length()) break;
          // Later single markers are removed without changing the mnemonic already chosen.
          if (!haveMnemonic && text.charAt(i) != '&') {
            haveMnemonic = true;
            mnemonic = text.charAt(i);
            mnemonicIndex = result.length();
          }
        }
        result.append(text.charAt(i));
      }
      button.setText(result.toString());
      if (haveMnemonic) {
        button.setMnemonic(mnemonic);
        button.setDisplayedMnemonicIndex(mnemonicIndex);
      }
    }

  }

  @Override
  public JComponent createOptionsPanel() {
    return new OptionsPanel().getComponent();
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    // Extensions in these categories never enter extensionMap, so they are never reported.
    Set<PhpExtensionsManager.ExtensionCategory> excludeCategory = REQUIRE_BUNDLED_EXTENSIONS
                                                                  ? ContainerUtil.newHashSet(PhpExtensionsManager.ExtensionCategory.CORE)
                                                                  : ContainerUtil.newHashSet(PhpExtensionsManager.ExtensionCategory.CORE,
                                                                                             PhpExtensionsManager.ExtensionCategory.BUNDLED);

    final ComposerDataService composerDataService = ComposerDataService.getInstance(holder.getProject());
    if (composerDataService == null) {
      // With no Composer service, config path or file on disk there is nothing to compare against,
      // so no problems are produced.
      return PsiElementVisitor.EMPTY_VISITOR;
    }
    final String configPath = composerDataService.getConfigPath();
    if (configPath == null) {
      return PsiElementVisitor.EMPTY_VISITOR;
    }
    final VirtualFile composerConfig = LocalFileSystem.getInstance().refreshAndFindFileByPath(configPath);
    if (composerConfig == null) {
      return PsiElementVisitor.EMPTY_VISITOR;
    }

    // The save is queued rather than done here, so building the visitor does not wait for it.
    saveLaterIfNeeded(composerConfig);
    Set<String> composerExtensions = ComposerConfigUtils.getExtensions(composerConfig);
    Set<String> composerDevExtensions = ComposerConfigUtils.getExtensions(composerConfig, true);
    // Either set being null means the requirements could not be read, so the inspection stays
    // silent rather than reporting every extension.
    if (composerExtensions == null || composerDevExtensions == null) {
      return PsiElementVisitor.EMPTY_VISITOR;
    }

    final Map<String, PhpExtensionsManager.ExtensionCategory> extensionToCategory = PhpProjectConfigurableForm.getExtensionToCategory();
    // Keys are "ext-" plus the lowercased root name with spaces turned into hyphens, e.g. "Foo
    // Bar" becomes "ext-foo-bar". A name missing from extensionToCategory gets a null category,
    // which the excluded set does not contain, so that root is kept.
    final Map<String, VirtualFile> extensionMap = PhpRuntimeLibraryRootsProvider
      .getLibraryRoots(holder.getProject()).stream()
      .filter(ext -> !excludeCategory.contains(extensionToCategory.get(ext.getName())))
      .collect(Collectors.toMap(ext -> "ext-" + StringUtil.toLowerCase(ext.getName()).replace(' ', '-'), Function.identity()));

    return new PhpElementVisitor() {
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

      private void inspect(@NotNull PhpReference reference) {
        Set<String> missedExtensions = new SmartHashSet<>();
        // Whether the file lies in test sources decides both which sections count as requiring the
        // extension and which section the quick fix writes to.
        final boolean dev = ProjectRootManager.getInstance(reference.getProject()).getFileIndex()
                                              .isInTestSourceContent(reference.getContainingFile().getVirtualFile());

        // Any unresolved target, or one not inside a missing extension's root, ends the check, so
        // a problem is raised only when every target is covered; zero results leave the set empty
        // and nothing is reported.
        for (ResolveResult result : reference.multiResolve(false)) {
          final PsiElement resolved = result.getElement();
          if (resolved == null) {
            return;
          }
          final VirtualFile targetFile = resolved.getContainingFile().getVirtualFile();
          // The first matching key in the map's key-set order is taken.
          final String missedExtension = ContainerUtil.find(extensionMap.keySet(), ext -> missedExtension(ext, targetFile, dev));
          if (missedExtension == null) {
            return;
          }
          missedExtensions.add(missedExtension);
        }

        if (missedExtensions.size() == 0) {
          return;
        }
        assert missedExtensions.size() == 1;

        // The single collected extension names both the message and the fix.
        final String missedExtension = ContainerUtil.getFirstItem(missedExtensions);
        String message = PhpBundle.message("inspection.missing.ext.composer.json", missedExtension);
        LocalQuickFix fix = AddToComposerJsonQuickFix.getInstance(missedExtension, isOnTheFly, dev);
        holder.registerProblem(reference, reference.getRangeInElement(), message, fix);
      }

      // An extension counts as missed only if it is not required for this kind of source and the
      // target file lies under that extension's stub root.
      private boolean missedExtension(String ext, VirtualFile targetFile, boolean inTests) {
        // Since PHP 8.0 json is always available, so `ext-json` is never reported.
        if ("ext-json".equals(ext) && PhpLanguageLevel.current(holder.getProject()).isAtLeast(PhpLanguageLevel.PHP800)) {
          return false;
        }

        // Example: with "ext-foo" only in require-dev, a test file using a foo function is fine,
        // while the same call in main sources is reported.
        return (inTests
                ? !composerDevExtensions.contains(ext) && !composerExtensions.contains(ext)
                : !composerExtensions.contains(ext))
               && VfsUtilCore.isAncestor(extensionMap.get(ext), targetFile, false);
      }
    };
  }

  /**
   * Queues a save on the application thread for unsaved editor changes to composer.json, so the
   * file on disk catches up with what the user typed.
   */
  private static void saveLaterIfNeeded(final @NotNull VirtualFile composerConfig) {
    FileDocumentManager fileDocumentManager = FileDocumentManager.getInstance();
    Document configDoc = fileDocumentManager.getDocument(composerConfig);
    if (configDoc != null && fileDocumentManager.isDocumentUnsaved(configDoc)) {
      ApplicationManager.getApplication().invokeLater(() -> fileDocumentManager.saveDocument(configDoc));
    }
  }

  private static final class AddToComposerJsonQuickFix implements LocalQuickFix {
    /**
     * Concurrent set because visitors may be built on several threads; one fix exists per
     * extension, dev and on-the-fly combination.
     */
    private static final Set<AddToComposerJsonQuickFix> fixCache = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private final String myExtension;
    private final boolean myOnTheFly;
    private final boolean myDev;

    private AddToComposerJsonQuickFix(@NotNull String extension, boolean onTheFly, boolean dev) {
      myExtension = extension;
      myOnTheFly = onTheFly;
      myDev = dev;
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      // The extension name is part of the family name, so fixes for different extensions stay
      // distinct.
      return PhpBundle.message("add.to.composer.json.quick.fix", myExtension);
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The path is looked up again at apply time instead of reusing the one from buildVisitor, so
      // the dialog below covers a file that was removed since.
      final String configPath = ComposerDataService.getInstance(project).getConfigPath();
      VirtualFile composerConfig = LocalFileSystem.getInstance().refreshAndFindFileByPath(configPath);
      if (composerConfig == null) {
        Messages.showMessageDialog(project,
                                   PhpBundle.message("action.detect.composer.json.not.found", configPath),
                                   PhpBundle.message("action.detect.composer.json.not.found.title"),
                                   Messages.getWarningIcon());
        return;
      }
      PsiFile psiFile = PsiManager.getInstance(project).findFile(composerConfig);
      if (psiFile == null) {
        return;
      }
      JsonFile jsonFile = ObjectUtils.tryCast(psiFile, JsonFile.class);
      if (jsonFile == null) {
        return;
      }
      JsonValue topLevelValue = jsonFile.getTopLevelValue();
      if (topLevelValue == null) {
        jsonFile.add(new JsonElementGenerator(project).createValue("{}"));
      }
      // Re-read so topLevelValue refers to the object just inserted when the file was empty.
      topLevelValue = jsonFile.getTopLevelValue();
      JsonObject topJsonObject = ObjectUtils.tryCast(topLevelValue, JsonObject.class);
      if (topJsonObject == null) {
        // A top-level value that is not an object, such as an array, leaves the file untouched.
        return;
      }
      JsonProperty jsonProperty = findOrCreateProperty(project, topJsonObject, myDev ? "require-dev" : "require", "{}");

      // An existing "require" whose value is not an object is left untouched.
      JsonObject requireValue = ObjectUtils.tryCast(jsonProperty.getValue(), JsonObject.class);
      if (requireValue == null) {
        return;
      }
      // The value "*" places no version constraint; an entry that already exists is returned
      // unchanged.
      jsonProperty = findOrCreateProperty(project, requireValue, myExtension, "\"*\"");

      // Only interactive runs open composer.json and put the caret right after the property, e.g.
      // after "ext-foo": "*".
      if (myOnTheFly) {
        FileEditorManager editorManager = FileEditorManager.getInstance(project);
        if (editorManager != null) {
          editorManager.openFile(composerConfig, true);
          Editor composerEditor = editorManager.getSelectedTextEditor();
          if (composerEditor != null) {
            composerEditor.getCaretModel().moveToOffset(jsonProperty.getTextRange().getEndOffset());
          }
        }
      }
    }

    /**
     * Returns the named property, adding it with the given raw JSON value when absent.
     */
    private static JsonProperty findOrCreateProperty(@NotNull Project project,
                                                     @NotNull JsonObject parent,
                                                     @NotNull String propertyName,
                                                     @NotNull String propertyValue) {
      JsonProperty property = parent.findProperty(propertyName);
      if (property != null) {
        return property;
      }

      JsonElementGenerator generator = new JsonElementGenerator(project);
      property = generator.createProperty(propertyName, propertyValue);

      final List<JsonProperty> properties = parent.getPropertyList();
      if (properties.isEmpty()) {
        // An empty object has no property to put a comma after, so it is replaced by a generated
        // object holding just the new property, which is then looked up in the replacement.
        parent = (JsonObject)parent.replace(generator.createObject(property.getText()));
        return parent.findProperty(propertyName);
      }
      // Otherwise a comma and the property go after the last one, e.g. {"a": 1} becomes {"a": 1,
      // "ext-foo": "*"}.
      PsiElement comma = parent.addAfter(generator.createComma(), ContainerUtil.getLastItem(properties));
      return (JsonProperty)parent.addAfter(property, comma);
    }

    /**
     * Looks for a cached fix matching all three values, creating and caching one on a miss, so
     * repeated reports share one instance.
     */
    public static LocalQuickFix getInstance(@NotNull String extension, boolean onTheFly, boolean dev) {
      AddToComposerJsonQuickFix fix = ContainerUtil.find(fixCache,
                                                         f -> f.myExtension.equals(extension) &&
                                                              f.myDev == dev &&
                                                              f.myOnTheFly == onTheFly);
      if (fix == null) {
        fix = new AddToComposerJsonQuickFix(extension, onTheFly, dev);
        fixCache.add(fix);
      }
      return fix;
    }
  }

}
