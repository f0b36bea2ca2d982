/*
 * Reports PHP references (classes, PhpDoc types, function calls, callables, constants) that
 * resolve only into a PHP extension stub library whose "ext-" package is not declared in the
 * governing composer.json, and offers quick fixes that edit that JSON file. buildVisitor reads the
 * composer config once per call, building per-section sets of declared extensions and a map from
 * "ext-" names to stub library roots; the returned visitor checks each resolve target against
 * both. Data-flow checks (a guarded definition, or an extension_loaded call) suppress a report.
 * Both quick fix classes share the static helpers in AddToComposerJsonQuickFix for locating
 * composer.json, finding or creating sections and properties, and moving the caret, and their
 * previews replay the same edits on a copy of the PSI file.
 */
package com.jetbrains.php.lang.inspections.stubs;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.json.JsonFileType;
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
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpDFAUtil;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.configData.ComposerConfigManager;
import com.jetbrains.php.config.PhpExtensionsManager;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurableForm;
import com.jetbrains.php.config.library.PhpRuntimeLibraryRootsProvider;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.PhpSimpleFunctionDefinedDFAnalyzer;
import com.jetbrains.php.lang.inspections.PhpUndefinedClassInspection;
import com.jetbrains.php.lang.inspections.PhpUndefinedConstantInspection;
import com.jetbrains.php.lang.inspections.PhpUndefinedFunctionInspection;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpCallableFunction;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Inspection detects missing in composer.json declaration of extension stubs included as a library, which is used in code.
 * Suggests multiple fixes: add stub to composer.json; move stub from require-dev to require; move stub from suggest to require; move stub from suggest to require-dev (for tests/development)
 */
public class PhpComposerExtensionStubsInspection extends PhpInspection {
  /**
   * Bound by name to the checkbox below; when true only CORE extensions are exempt, so bundled
   * extensions must be required too, and when false BUNDLED ones are exempt as well.
   */
  public boolean REQUIRE_BUNDLED_EXTENSIONS = true;

  @Override
  public @NotNull OptPane getOptionsPane() {
    return OptPane.pane(
      OptPane.checkbox("REQUIRE_BUNDLED_EXTENSIONS", PhpBundle.message("inspection.missing.ext.require.bundled"))
    );
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    // Libraries in these categories get no entry in extensionMap, so references into them are
    // never reported.
    Set<PhpExtensionsManager.ExtensionCategory> excludedCategories = REQUIRE_BUNDLED_EXTENSIONS
                                                ? ContainerUtil.newHashSet(PhpExtensionsManager.ExtensionCategory.CORE)
                                                : ContainerUtil.newHashSet(PhpExtensionsManager.ExtensionCategory.CORE,
                                                                           PhpExtensionsManager.ExtensionCategory.BUNDLED);

    ComposerDataService dataService = ComposerDataService.getInstance(holder.getProject());
    if (dataService == null) return PsiElementVisitor.EMPTY_VISITOR;

    // No visitor work is done unless a composer.json governs the inspected file.
    VirtualFile config = ComposerConfigManager.getInstance(holder.getProject()).getConfig(holder.getFile());
    if (config == null) return PsiElementVisitor.EMPTY_VISITOR;
    // Unsaved edits to composer.json are only queued for saving here, not written before the
    // sections are read on the next line.
    saveLaterIfNeeded(config);
    // A null from any section disables the inspection for this file.
    EnumMap<DependencyContext, Set<String>> extensions = getExtensions(config);
    if (extensions == null) {
      return PsiElementVisitor.EMPTY_VISITOR;
    }

    Map<String, PhpExtensionsManager.ExtensionCategory> extensionToCategory = PhpProjectConfigurableForm.getExtensionToCategory();
    // Keys follow the composer package form: lower case, spaces turned into hyphens, "ext-"
    // prefixed, so a library named "Foo Bar" maps to "ext-foo-bar". A name absent from
    // extensionToCategory yields a null category, which is not excluded, so that library is kept.
    Map<String, VirtualFile> extensionMap =
      PhpRuntimeLibraryRootsProvider.getLibraryRoots(holder.getProject()).stream()
        .filter(ext -> !excludedCategories.contains(extensionToCategory.get(ext.getName())))
        .collect(Collectors.toMap(ext -> "ext-" + StringUtil.toLowerCase(ext.getName()).replace(' ', '-'),
                                  Function.identity()));

    //noinspection UnstableApiUsage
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
      public void visitPhpCallableFunction(PhpCallableFunction reference) {
        inspect(reference);
      }

      @Override
      public void visitPhpConstantReference(ConstantReference reference) {
        inspect(reference);
      }

      // Reports only when every resolve target lies under the root of one extension stub that is
      // undeclared for this context; any target outside such a root, or a null target, abandons
      // the reference silently.
      private void inspect(@NotNull PhpReference reference) {
        // Skips references that the undefined-class/function/constant data-flow analysis shows to
        // be defined on every path.
        if (PhpComposerExtensionStubsInspection.isDfaReachable(reference)) return;

        MultiMap<String, VirtualFile> missedExtensions = MultiMap.create();
        // In test sources require-dev also counts as a declaration, so the search below uses the
        // DEV context instead of ALL.
        boolean dev = ProjectRootManager.getInstance(reference.getProject()).getFileIndex()
          .isInTestSourceContent(reference.getContainingFile().getVirtualFile());
        for (var result : reference.multiResolve(false)) {
          PsiElement element = result.getElement();
          if (element == null) {
            return;
          }
          VirtualFile file = element.getContainingFile().getVirtualFile();
          // resolved elements from not the same extension
          String missedExtension = ContainerUtil.find(
            extensionMap.keySet(),
            ext -> missedExtension(
              ext,
              file,
              dev ? DependencyContext.DEV : DependencyContext.ALL));
          // One target outside any missing extension means the symbol may also come from
          // elsewhere, so nothing is reported.
          if (missedExtension == null) {
            return;
          }
          missedExtensions.putValue(missedExtension, file);
        }
        if (missedExtensions.size() == 0) {
          return;
        }
        // Each loop pass either returns or adds under a found key, so targets that matched
        // different extensions leave several keys, and such a reference is skipped as ambiguous;
        // ContainerUtil.find returns the first matching key, which keeps this stable for a given
        // map.
        if (missedExtensions.size() != 1) {
          return;
        }
        String missedExtension = ContainerUtil.getFirstItem(missedExtensions.keySet());
        // Several resolve results under the same extension are skipped as ambiguous too.
        if (missedExtensions.get(missedExtension).size() != 1) {
          return;
        }
        // A surrounding extension_loaded check for this extension suppresses the report.
        if (isExtensionDfaReachable(missedExtension, reference)) {
          return;
        }
        VirtualFile missedExtensionFile = ContainerUtil.getFirstItem(missedExtensions.get(missedExtension));
        // The target is known to be under the root and absent from require, so false here means
        // the extension sits in require-dev. In test code the search above already used DEV, so
        // this branch only fires for code outside tests.
        if (!missedExtension(missedExtension, missedExtensionFile, DependencyContext.DEV)) {
          String message = PhpBundle.message("inspection.ext.is.specified.in.require.dev.but.used.outside.tests", missedExtension);
          LocalQuickFix moveToRequireFix = MoveFromDevToRequireQuickFix.getInstance(missedExtension,
                                                                                    DependencyContext.DEV, DependencyContext.ALL,
                                                                                    isOnTheFly);
          holder.registerProblem(reference, message, ProblemHighlightType.WEAK_WARNING, reference.getRangeInElement(), moveToRequireFix);
        }
        else if (!missedExtension(missedExtension, missedExtensionFile, DependencyContext.SUGGEST)) {
          String message = PhpBundle.message("inspection.ext.is.specified.in.suggest", missedExtension);
          LocalQuickFix moveToRequireFix = MoveFromDevToRequireQuickFix.getInstance(missedExtension,
                                                                                    DependencyContext.SUGGEST, DependencyContext.ALL,
                                                                                    isOnTheFly);
          LocalQuickFix moveToDevFix = MoveFromDevToRequireQuickFix.getInstance(missedExtension,
                                                                                DependencyContext.SUGGEST, DependencyContext.DEV,
                                                                                isOnTheFly);
          LocalQuickFix[] fixes = dev ? new LocalQuickFix[]{moveToRequireFix, moveToDevFix} : new LocalQuickFix[]{moveToRequireFix};
          holder.registerProblem(reference, message, ProblemHighlightType.WEAK_WARNING, reference.getRangeInElement(), fixes);
        }
        else {
          // Declared nowhere relevant: the add fix targets require-dev from test code and require
          // otherwise.
          String message = PhpBundle.message("inspection.missing.ext.composer.json", missedExtension);
          holder.registerProblem(reference, reference.getRangeInElement(), message,
                                 AddToComposerJsonQuickFix.getInstance(missedExtension, isOnTheFly, dev));
        }
      }

      // True when the extension is in neither require nor the given section and the file lies
      // under its stub root (non-strict, so the root itself matches). ext-json is treated as never
      // missing from PHP 8.0 on, when json became part of the core.
      private boolean missedExtension(String ext, VirtualFile file, DependencyContext context) {
        if ("ext-json".equals(ext) && PhpLanguageLevel.current(holder.getProject()).isAtLeast(PhpLanguageLevel.PHP800)) {
          return false;
        }
        return !extensions.get(DependencyContext.ALL).contains(ext) &&
               !extensions.get(context).contains(ext) &&
               VfsUtilCore.isAncestor(extensionMap.get(ext), file, false);
      }
    };
  }


  /**
   * Moves an extension property between any two sections, despite the name; it serves dev to
   * require, suggest to require and suggest to dev. Unlike AddToComposerJsonQuickFix, instances
   * are not cached.
   */
  private static final class MoveFromDevToRequireQuickFix implements LocalQuickFix {
    private final String myExtension;

    private final DependencyContext myFrom;
    private final DependencyContext myTo;
    private final boolean myIsOnTheFly;

    private MoveFromDevToRequireQuickFix(String extension, DependencyContext from, DependencyContext to, boolean isOnTheFly) {
      myExtension = extension;
      myFrom = from;
      myTo = to;
      myIsOnTheFly = isOnTheFly;
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.move.from.to.composer.json.section",
                               myExtension, myFrom.getSectionName(), myTo.getSectionName());
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The file is found again from the problem element at apply time, so the fix edits whichever
      // composer.json governs that element.
      VirtualFile file = AddToComposerJsonQuickFix.getComposerJsonFile(descriptor.getPsiElement());
      if (file == null) return;

      PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
      JsonProperty extensionFrom = findExtensionToMoveFrom(project, psiFile);
      if (extensionFrom == null) return;

      // The value is taken before removal so its text, whether a version constraint or a suggest
      // description, is copied verbatim into the target section.
      JsonValue extensionInDevValue = extensionFrom.getValue();
      if (extensionInDevValue == null) return;
      // The comma token set lets the property be removed along with a neighbouring comma, keeping
      // the object's separators consistent.
      PhpCodeEditUtil.removeStatementWithDelivery(
        extensionFrom, TokenSet.create(PsiUtilCore.getElementType(new JsonElementGenerator(project).createComma())),
        false);

      // If the target already holds the extension, that property is returned unchanged and its
      // value is not replaced.
      JsonProperty property = moveExtensionTo(project, psiFile, extensionFrom, extensionInDevValue);
      // Caret movement needs an editor, so it happens only for on-the-fly runs.
      if (property != null && myIsOnTheFly) {
        AddToComposerJsonQuickFix.navigateToProperty(project, file, property);
      }
    }

    private @Nullable JsonProperty moveExtensionTo(@NotNull Project project,
                                                   @SuppressWarnings("NullableProblems") @Nullable PsiFile file,
                                                   JsonProperty extensionInDev,
                                                   JsonValue extensionInDevValue) {
      if (file == null) return null;

      // findRequireSectionValue creates the target section as an empty object when it is missing.
      JsonObject requireSection = AddToComposerJsonQuickFix.findRequireSectionValue(project, file, myTo);
      return requireSection != null
             ? AddToComposerJsonQuickFix.findOrCreateProperty(project, requireSection, extensionInDev.getName(), extensionInDevValue.getText())
             : null;
    }

    /**
     * Looks up the property named by the extension inside the source section; null when the file,
     * the section or the property is absent.
     */
    private @Nullable JsonProperty findExtensionToMoveFrom(@NotNull Project project,
                                                           @SuppressWarnings("NullableProblems") @Nullable PsiFile file) {
      if (file == null) return null;
      JsonObject requireDevSection = AddToComposerJsonQuickFix.findRequireSectionValue(project, file, myFrom);
      return requireDevSection != null ? requireDevSection.findProperty(myExtension) : null;
    }

    @Override
    public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
      VirtualFile file = AddToComposerJsonQuickFix.getComposerJsonFile(previewDescriptor.getPsiElement());
      if (file == null) return IntentionPreviewInfo.EMPTY;

      // The edit runs on a copy, so the real composer.json stays untouched while the preview is
      // shown.
      PsiFile psiFile = (PsiFile)PsiManager.getInstance(project).findFile(file).copy();
      JsonProperty extensionFrom = findExtensionToMoveFrom(project, psiFile);
      if (extensionFrom == null) return IntentionPreviewInfo.EMPTY;

      JsonValue extensionInDevValue = extensionFrom.getValue();
      if (extensionInDevValue == null) return IntentionPreviewInfo.EMPTY;

      // Captured after the lookup above, because the helper may already have added a missing
      // source section to the copy.
      String oldText = psiFile.getText();

      PhpCodeEditUtil.removeStatementWithDelivery(
        extensionFrom, TokenSet.create(PsiUtilCore.getElementType(new JsonElementGenerator(project).createComma())),
        false);

      JsonProperty property = moveExtensionTo(project, psiFile, extensionFrom, extensionInDevValue);
      if (property == null) return IntentionPreviewInfo.EMPTY;

      PsiFile containingFile = property.getContainingFile();
      // The diff compares the copy's text before and after the removal and insertion.
      return new IntentionPreviewInfo.CustomDiff(JsonFileType.INSTANCE, containingFile.getName(), oldText, containingFile.getText());
    }

    private static LocalQuickFix getInstance(String extension, DependencyContext from, DependencyContext to, boolean isOnTheFly) {
      return new MoveFromDevToRequireQuickFix(extension, from, to, isOnTheFly);
    }
  }

  /**
   * Adds "ext-…": "*" to require, or to require-dev when the reference is in test code.
   */
  private static final class AddToComposerJsonQuickFix implements LocalQuickFix {
    /**
     * Shared by every inspection run; getInstance reuses a fix whose extension and both flags
     * match, found by a linear scan, since the class keeps identity equality.
     */
    private static final Set<AddToComposerJsonQuickFix> fixCache = ContainerUtil.newConcurrentSet();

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
      return PhpBundle.message("add.to.composer.json.quick.fix", myExtension);
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      VirtualFile file = getComposerJsonFile(descriptor.getPsiElement());
      if (file == null) return;

      // A missing PSI file makes findRequireSectionValue show a warning dialog and return null.
      JsonObject requireSection = findRequireSectionValue(project, PsiManager.getInstance(project).findFile(file),
                                                          myDev ? DependencyContext.DEV : DependencyContext.ALL);
      if (requireSection == null) {
        return;
      }
      // "*" accepts any version of the extension.
      JsonProperty property = findOrCreateProperty(project, requireSection, myExtension, "\"*\"");

      if (myOnTheFly) {
        navigateToProperty(project, file, property);
      }
    }

    /**
     * Opens composer.json with focus and places the caret right after the property, so the user
     * can edit its value at once.
     */
    private static void navigateToProperty(@NotNull Project project, VirtualFile file, JsonProperty property) {
      FileEditorManager fileManager = FileEditorManager.getInstance(project);
      if (fileManager == null) return;

      fileManager.openFile(file, true);
      Editor editor = fileManager.getSelectedTextEditor();
      if (editor != null) {
        editor.getCaretModel().moveToOffset(property.getTextRange().getEndOffset());
      }
    }

    static @Nullable VirtualFile getComposerJsonFile(@NotNull PsiElement context) {
      final String path = ComposerConfigManager.getInstance(context.getProject()).getConfigPath(context);
      // refreshAndFindFileByPath refreshes the virtual file system first, so a composer.json that
      // exists on disk but is not yet known to it is still found.
      return path != null ? LocalFileSystem.getInstance().refreshAndFindFileByPath(path) : null;
    }

    /**
     * Walks down to the object for the given section: a non-JSON file yields null, an empty file
     * gets a top-level "{}" first, a top-level value that is not an object yields null, and a
     * missing section is created as "{}".
     */
    private static @Nullable JsonObject findRequireSectionValue(@NotNull Project project,
                                                                @SuppressWarnings("NullableProblems") PsiFile psiFile,
                                                                DependencyContext context) {
      final String path = ComposerDataService.getInstance(project).getConfigPath();
      if (psiFile == null) {
        // The dialog names the project-level config path, which can differ from the file the fix
        // resolved.
        Messages.showMessageDialog(project, PhpBundle.message("action.detect.composer.json.not.found", path),
                                   PhpBundle.message("action.detect.composer.json.not.found.title"),
                                   Messages.getWarningIcon());
        return null;
      }
      JsonFile jsonFile = ObjectUtils.tryCast(psiFile, JsonFile.class);
      if (jsonFile == null) return null;

      JsonValue value = jsonFile.getTopLevelValue();
      if (value == null) {
        jsonFile.add(new JsonElementGenerator(project).createValue("{}"));
      }

      JsonObject topObject = ObjectUtils.tryCast(jsonFile.getTopLevelValue(), JsonObject.class);
      if (topObject == null) return null;

      JsonProperty requireSection = findOrCreateProperty(project, topObject, context.getSectionName(), "{}");
      // An existing section whose value is not an object is left untouched.
      return ObjectUtils.tryCast(requireSection.getValue(), JsonObject.class);
    }

    /**
     * Returns an existing property as is; otherwise appends a new one. For {"a":"1"} and "ext-x"
     * the result is {"a":"1","ext-x":"*"}, with a comma inserted after the last property first.
     */
    private static JsonProperty findOrCreateProperty(@NotNull Project project, @NotNull JsonObject parent,
                                                     @NotNull String propertyName, @NotNull String propertyValue) {
      JsonProperty property = parent.findProperty(propertyName);
      if (property != null) return property;

      JsonElementGenerator generator = new JsonElementGenerator(project);
      property = generator.createProperty(propertyName, propertyValue);

      List<JsonProperty> list = parent.getPropertyList();
      // An empty object has no property to anchor a comma to, so the whole object is replaced by a
      // generated one holding just this property; replace returns the new element, so the property
      // is looked up again there.
      if (list.isEmpty()) {
        parent = (JsonObject)parent.replace(generator.createObject(property.getText()));
        return parent.findProperty(propertyName);
      }

      PsiElement comma = parent.addAfter(generator.createComma(), ContainerUtil.getLastItem(list));
      return (JsonProperty)parent.addAfter(property, comma);
    }

    @Override
    public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
      VirtualFile file = getComposerJsonFile(previewDescriptor.getPsiElement());
      if (file == null) return IntentionPreviewInfo.EMPTY;

      // As in the move fix, changes go to a copy so the preview cannot alter the project file.
      PsiFile copy = (PsiFile)PsiManager.getInstance(project).findFile(file).copy();
      String oldText = copy.getText();

      JsonObject requireSection = findRequireSectionValue(project, copy, myDev ? DependencyContext.DEV : DependencyContext.ALL);
      if (requireSection == null) return IntentionPreviewInfo.EMPTY;

      JsonProperty property = findOrCreateProperty(project, requireSection, myExtension, "\"*\"");

      PsiFile containingFile = property.getContainingFile();
      return new IntentionPreviewInfo.CustomDiff(JsonFileType.INSTANCE, containingFile.getName(), oldText, containingFile.getText());
    }

    /**
     * Cached fixes are keyed by extension, dev and on-the-fly together; a fix created for test
     * code never serves production code.
     */
    public static LocalQuickFix getInstance(@NotNull String extension, boolean onTheFly, boolean dev) {
      AddToComposerJsonQuickFix fix = ContainerUtil
        .find(fixCache, i -> i.myExtension.equals(extension) && i.myDev == dev && i.myOnTheFly == onTheFly);
      if (fix == null) {
        fix = new AddToComposerJsonQuickFix(extension, onTheFly, dev);
        fixCache.add(fix);
      }
      return fix;
    }
  }

  /**
   * Maps each context to its composer.json section; ALL is the plain "require" section, which
   * declares an extension for every context.
   */
  public enum DependencyContext {
    ALL {
      @Override
      public String getSectionName() {
        return "require";
      }
    },
    DEV {
      @Override
      public String getSectionName() {
        return "require-dev";
      }
    },
    SUGGEST {
      @Override
      public String getSectionName() {
        return "suggest";
      }
    };

    public abstract String getSectionName();
  }

  /**
   * Collects the declared extension names of all three sections; if any section yields null the
   * whole result is null and the inspection is skipped.
   */
  private static @Nullable EnumMap<DependencyContext, Set<String>> getExtensions(VirtualFile config) {
    EnumMap<DependencyContext, Set<String>> res = new EnumMap<>(DependencyContext.class);
    for (DependencyContext context : DependencyContext.values()) {
      Set<String> extensions = ComposerConfigUtils.getExtensions(config, context);
      if (extensions == null) return null;
      res.put(context, extensions);
    }

    return res;
  }

  /**
   * Strips the package prefix ("ext-curl" becomes "curl") and runs reaching-definitions from the
   * nearest control-flow instruction, treating extension_loaded calls as definitions. True only if
   * the extension can be defined and cannot be undefined there; with no instruction both flags
   * stay false, so the result is false.
   */
  private static boolean isExtensionDfaReachable(String extensionName, PhpReference reference) {
    PhpInstruction instruction = PhpUndefinedClassInspection.findNearestInstruction(reference);
    Ref<Boolean> canBeDefined = Ref.create(false);
    Ref<Boolean> canBeUndefined = Ref.create(false);
    if (instruction != null) {
      PhpDFAUtil.performReachingDefinitions(instruction, canBeDefined, canBeUndefined, StringUtil.trimStart(extensionName, "ext-"),
                                            new PhpSimpleFunctionDefinedDFAnalyzer("extension_loaded"));
    }
    return canBeDefined.get() && !canBeUndefined.get();
  }

  /**
   * Delegates to the matching undefined-symbol inspection; PhpDocType and other references fall
   * through to false and are always checked. The function and constant helpers return Boolean, so
   * a null result counts as not reachable.
   */
  private static boolean isDfaReachable(PsiElement reference) {
    if (reference instanceof ClassReference) {
      Ref<Boolean> canBeDefined = Ref.create(false);
      Ref<Boolean> canBeUndefined = Ref.create(false);
      PhpUndefinedClassInspection.processDfaReachability((ClassReference)reference, canBeDefined, canBeUndefined);
      return canBeDefined.get() && !canBeUndefined.get();
    }
    else if (reference instanceof FunctionReference || reference instanceof PhpCallableFunction) {
      return PhpUndefinedFunctionInspection.isDfaReachable((PhpReference)reference) == Boolean.TRUE;
    }
    else if (reference instanceof ConstantReference) {
      return PhpUndefinedConstantInspection.isDfaReachable((ConstantReference)reference) == Boolean.TRUE;
    }
    return false;
  }

  /**
   * The save is queued with invokeLater because it must run on the event dispatch thread, not
   * inside the inspection pass.
   */
  private static void saveLaterIfNeeded(@NotNull VirtualFile config) {
    final FileDocumentManager documentManager = FileDocumentManager.getInstance();
    final Document document = documentManager.getDocument(config);
    if (document != null && documentManager.isDocumentUnsaved(document)) {
      ApplicationManager.getApplication().invokeLater(() -> documentManager.saveDocument(document));
    }
  }
}
