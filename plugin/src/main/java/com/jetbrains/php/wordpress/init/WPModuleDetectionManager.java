/*
 * Detects whether a project contains WordPress plugin or theme code, and then either turns
 * WordPress support on or opens its settings panel. offerIntegrationSetup schedules
 * searchForWPModule as a non-blocking read action in smart mode on a background executor. The
 * search first looks for a PHP file whose leading comment holds the plugin header labels, found
 * through the text index, and falls back to composer.json. A module that is found is passed to
 * enableWPSupport, which walks up from it to a WordPress root. If no root is found, the last
 * remembered path is used, and without that the configuration panel is shown on the UI thread.
 */
package com.jetbrains.php.wordpress.init;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.psi.search.UsageSearchContext;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.Processor;
import com.intellij.util.concurrency.NonUrgentExecutor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.composer.actions.update.ComposerInstalledPackagesService;
import com.jetbrains.php.composer.configData.ComposerConfigManager;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.ui.PhpUiUtil;
import com.jetbrains.php.wordpress.WPUtil;
import com.jetbrains.php.wordpress.settings.WPConfigurable;
import com.jetbrains.php.wordpress.settings.WPDataService;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WPModuleDetectionManager {
  private static final @NonNls String[] HEADER_ELEMENTS = {
    "Plugin Name:",
    "Plugin URI:",
    "Description:",
    "Author:",
    "Version:"
  };

  public static final @NonNls String HEADER_COMMENT_ELEMENTS_TEXT;

  static {
    final Set<String> words = new HashSet<>();
    for (String element : HEADER_ELEMENTS) {
      words.addAll(StringUtil.getWordsIn(element));
    }
    HEADER_COMMENT_ELEMENTS_TEXT = StringUtil.join(words, " ");
  }

  private static final @NonNls String PLUGINS_DIRECTORY_NAME = "plugins";

  private static final String[] COMPOSER_TYPES = {"wordpress-plugin", "wordpress-theme"};

  private static final String[] COMPOSER_KEYWORDS = new String[]{"wordpress", "wp"};

  private static final String[] COMPOSER_LIB_NAMES = new String[]{""};

  private WPModuleDetectionManager() {
  }

  public static void offerIntegrationSetup(Project project) {
    if (project == null || project.isDefault()) {
      return;
    }

    WPDataService dataService = WPDataService.getInstance(project);

    // Exits before scheduling anything if support is already on or the user opted out.
    if (dataService.isEnabled() || dataService.doNotAskAgain()) {
      return;
    }

    // The task expires with the data service, so it is dropped when that service is disposed;
    // smart mode is required because the search relies on indexes.
    ReadAction.nonBlocking(() -> searchForWPModule(project))
      .expireWith(WPDataService.getInstance(project))
      .inSmartMode(project)
      .submit(NonUrgentExecutor.getInstance());
  }

  private static void searchForWPModule(Project project) {
    WPDataService dataService = WPDataService.getInstance(project);

    // additional check
    if (dataService.isEnabled() || dataService.doNotAskAgain()) {
      return;
    }

    VirtualFile wpModule = getWPModule(project);
    // The composer fallback also runs when the header search was skipped because the index gave no
    // FEW_OCCURRENCES result.
    if (wpModule == null) {
      wpModule = getWpModuleByComposerJson(project);
    }
    if (wpModule == null) {
      return;
    }

    enableWPSupport(project, wpModule);
  }

  private static void enableWPSupport(Project project, @NotNull VirtualFile wpModule) {
    VirtualFile root = getWPRoot(wpModule);
    // A detected root is stored with system-dependent separators; otherwise the last remembered
    // WordPress path is reused.
    String path = root != null ? FileUtil.toSystemDependentName(root.getPath()) : WPDataService.getLastWPPath();

    if (path == null) {
      // a WP plugin was found, but its WordPress root folder is unknown
      showWPConfigurationPanel(project);
    }
    else {
      WPDataService dataService = WPDataService.getInstance(project);
      // The state is read, changed and written back through setState, so that the service receives
      // the new enabled flag and path.
      WPDataService.State state = dataService.getState();
      state.setEnabled(true);
      state.setWPPath(path);
      dataService.setState(state);
    }
  }

  private static void showWPConfigurationPanel(Project project) {
    // Deferred to the UI thread because this runs inside a background read action. The anonymous
    // subclass overrides reset, so the panel opens with the enable box ticked and its dependent
    // controls updated.
    ApplicationManager.getApplication().invokeLater(() -> 
                                                      PhpUiUtil.editConfigurable(project, new WPConfigurable(project) {
                                                        @Override
                                                        public void reset() {
            myEnabledCheckBox.setSelected(true);
            updateSettingsPanelEnabled();

        }}));
  }

  /**
   * Accepts a module lying directly in "plugins" or one level below it, then goes two levels above
   * "plugins". For example, /site/wp-content/plugins/foo/foo.php gives plugins, then wp-content,
   * then /site, which is returned only if WPUtil.validateWPFolder gives null for it.
   */
  private static @Nullable VirtualFile getWPRoot(@NotNull VirtualFile module) {
    VirtualFile parent = module.getParent();
    if (parent == null) {
      return null;
    }

    final VirtualFile plugins;
    if (PLUGINS_DIRECTORY_NAME.equals(parent.getName())) {
      plugins = parent;
    }
    else {
      VirtualFile grandparent = parent.getParent();
      if (grandparent != null && PLUGINS_DIRECTORY_NAME.equals(grandparent.getName())) {
        plugins = grandparent;
      }
      else {
        return null;
      }
    }

    VirtualFile pluginsParent = plugins.getParent();
    if (pluginsParent == null) {
      return null;
    }

    final VirtualFile pluginGrandparent = pluginsParent.getParent();
    if (pluginGrandparent != null && WPUtil.validateWPFolder(pluginGrandparent.getPath()) == null) {
      return pluginGrandparent;
    }
    return null;
  }

  /**
   * Returns the composer.json file itself as the module when any one of three checks matches, and
   * enableWPSupport then resolves the root from that file's location.
   */
  private static @Nullable VirtualFile getWpModuleByComposerJson(@NotNull Project project) {
    VirtualFile composer = ComposerConfigManager.getInstance(project).getMainConfig();
    if (composer == null) return null;
    try {
      String text = VirtualFileUtil.readText(composer);
      JsonObject json = JsonParser.parseString(text).getAsJsonObject();

      // A missing "type" is skipped. Any other missing key or wrong shape throws, and the catch
      // below turns it into "not found".
      JsonElement typeElement = json.get("type");
      String type = typeElement != null ? typeElement.getAsString() : null;
      // The type must equal "wordpress-plugin" or "wordpress-theme" exactly.
      if (ContainerUtil.exists(COMPOSER_TYPES, t -> t.equals(type))) return composer;

      // Keywords are compared case-sensitively against "wordpress" and "wp"; a non-string keyword
      // throws and ends the search as not found.
      JsonArray keywords = json.get("keywords").getAsJsonArray();
      for (JsonElement keyword : keywords) {
        if (ContainerUtil.exists(COMPOSER_KEYWORDS, k -> k.equals(keyword.getAsString())))
          return composer;
      }

      // Installed package names are compared against COMPOSER_LIB_NAMES.
      var libs = ComposerInstalledPackagesService.getAllInstalledPackages(project);
      for (ComposerInstalledPackagesService.InstalledPackage lib : libs) {
        if (ContainerUtil.exists(COMPOSER_LIB_NAMES, l -> l.equals(lib.name())))
          return composer;
      }
    }
    catch (Exception e) {
      return null;
    }

    return null;
  }

  /**
   * The index is asked for the cost first; a result of zero or too many occurrences returns null
   * without scanning any files. Otherwise the candidate files that contain the header words in
   * comments are processed until the first module file is found.
   */
  public static @Nullable VirtualFile getWPModule(@NotNull Project project) {
    PsiSearchHelper searchHelper = PsiSearchHelper.getInstance(project);
    GlobalSearchScope searchScope = GlobalSearchScope
      .getScopeRestrictedByFileTypes(GlobalSearchScope.projectScope(project), PhpFileType.INSTANCE);
    PsiSearchHelper.SearchCostResult result = searchHelper.isCheapEnoughToSearch(HEADER_COMMENT_ELEMENTS_TEXT, searchScope, null);
    if (result != PsiSearchHelper.SearchCostResult.FEW_OCCURRENCES) {
      return null;
    }
    WPSearchProcessor processor = new WPSearchProcessor(project);
    searchHelper.processCandidateFilesForText(searchScope, UsageSearchContext.IN_COMMENTS, true, HEADER_COMMENT_ELEMENTS_TEXT, processor);
    return processor.result;
  }

  /**
   * The file's first PSI child must begin with "<?php", carry a header comment, and not look like
   * a Joomla extension.
   */
  private static boolean isModuleFile(@Nullable PsiFile file) {
    if (file instanceof PhpFile phpFile) {
      PsiElement element = phpFile.getFirstPsiChild();
      if (element == null) return false;
      String text = element.getText();
      if (text == null || !text.startsWith("<?php")) return false;
      return hasProperHeader(element)
             && !isProbablyJoomlaPlugin(phpFile);
    }
    return false;
  }

  private static boolean hasProperHeader(PsiElement element) {
    PsiElement elementChild = element.getFirstChild();
    Ref<Boolean> isCCommentShown = new Ref<>(false);
    Ref<Boolean> isPhpDocShown = new Ref<>(false);
    if (elementChild != null) {
      elementChild = PhpPsiUtil.getNextSiblingIgnoreWhitespace(elementChild, true);
      while (elementChild != null) {
        final Boolean checkResult = checkElement(elementChild, isPhpDocShown, isCCommentShown);
        if (checkResult != null) return checkResult;
        elementChild = PhpPsiUtil.getNextSiblingIgnoreWhitespace(elementChild, true);
      }
    }
    // Once one PhpDoc and one C-style comment have both been seen without a header, no other
    // comment could qualify, so the sibling scan is skipped.
    if (isCCommentShown.get() && isPhpDocShown.get()) {
      return false;
    }
    element = PhpPsiUtil.getNextSiblingIgnoreWhitespace(element, true);
    while (element != null) {
      final Boolean checkResult = checkElement(element, isPhpDocShown, isCCommentShown);
      if (checkResult != null) return checkResult;
      element = PhpPsiUtil.getNextSiblingIgnoreWhitespace(element, true);
    }
    return false;
  }

  /**
   * For example, foo.php next to a foo.xml whose root tag is "extension" is treated as Joomla and
   * rejected.
   */
  private static boolean isProbablyJoomlaPlugin(PhpFile phpFile) {
    final PsiDirectory parent = phpFile.getParent();
    if (parent == null) return false;
    final String nameWithoutExtension = phpFile.getVirtualFile().getNameWithoutExtension();
    final PsiFile xmlSibling = parent.findFile(nameWithoutExtension + ".xml");
    if (!(xmlSibling instanceof XmlFile)) return false;
    final XmlTag tag = ((XmlFile)xmlSibling).getRootTag();
    return tag != null && "extension".equals(tag.getName());
  }

  /**
   * Returns true when a header is found, false to stop searching, or null to keep going; comments
   * other than PhpDoc or C-style, such as line comments, return null and are passed over.
   */
  private static @Nullable Boolean checkElement(PsiElement sibling, Ref<Boolean> isPhpDocShown, Ref<Boolean> isCCommentShown) {
    if ((sibling instanceof PsiComment)) {
      if ((sibling instanceof PhpDocComment)) {
        if (isPhpDocShown.get()) return false;
        isPhpDocShown.set(true);
        if (isHeaderComment(sibling)) return true;
      }
      else {
        IElementType elementType = sibling.getNode().getElementType();
        if (PhpTokenTypes.C_STYLE_COMMENT == elementType) {
          if (isCCommentShown.get()) return false;
          isCCommentShown.set(true);
          if (isHeaderComment(sibling)) return true;
        }
      }
    }
    else return false;
    return null;
  }

  /**
   * All five labels must appear as case-sensitive substrings somewhere in the comment text, in any
   * order.
   */
  private static boolean isHeaderComment(PsiElement element) {
    String text = element.getText();
    for (String keyElement : HEADER_ELEMENTS) {
      if (!text.contains(keyElement)) return false;
    }
    return true;
  }

  /**
   * Returning false from process stops the search at the first match. The result field is
   * volatile, so the match it stores is visible to the thread that reads it in getWPModule.
   */
  private static final class WPSearchProcessor implements Processor<VirtualFile> {
    private final PsiManager psiManager;
    private volatile VirtualFile result;

    private WPSearchProcessor(Project project) {
      psiManager = PsiManager.getInstance(project);
    }

    @Override
    public boolean process(VirtualFile file) {
      PsiFile psiFile = psiManager.findFile(file);
      if (isModuleFile(psiFile)) {
        result = file;
        return false;
      }
      return true;
    }
  }
}
