/*
 * Reads Composer settings from composer.json and composer.lock, and classifies JSON PSI nodes
 * inside composer.json. Readers that work from disk load the file with parseJson and then walk
 * Gson objects. An unreadable file is logged and gives null, false or an empty result, while
 * malformed JSON usually means default or absent data. getScripts and customRepos parse the editor
 * Document text instead of the file on disk. The PSI predicates decide what a JsonProperty is by
 * looking at its enclosing property and checking that it sits on the root object.
 * findVendorExecutablePath searches upward for a config, resolves the bin dir through
 * getVendorAndBinDirs, and falls back to a path under the project dir.
 */
package com.jetbrains.php.composer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonProperty;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.composer.configData.ComposerConfigManager;
import com.jetbrains.php.lang.inspections.stubs.PhpComposerExtensionStubsInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.openapi.vfs.LocalFileSystem;

public final class ComposerConfigUtils {

  /**
   * Used only to log IOExceptions from reading files; parse errors are never logged.
   */
  private static final Logger LOG = Logger.getInstance(ComposerConfigUtils.class);

  @NonNls private static final String VENDOR_DIR_ELEMENT_NAME = "vendor-dir";
  @NonNls private static final String BIN_DIR_ELEMENT_NAME = "bin-dir";
  @NonNls private static final String DEFAULT_BIN_DIR_NAME = "bin";

  public static final String REQUIRE_PROPERTY_NAME = "require";
  public static final String REQUIRE_DEV_PROPERTY_NAME = "require-dev";
  /**
   * getPropertyValue tries these keys in this order, so when both spellings are present the value
   * under "php" wins.
   */
  public static final String[] PHP_PROPERTIES_NAMES = {"php", "PHP"};
  public static final String SCRIPTS_PROPERTY_NAME = "scripts";
  public static final String REPO_PROPERTY_NAME = "repositories";
  /**
   * getExtensions matches this prefix case-sensitively before lowercasing, so "EXT-foo" is skipped
   * but "ext-Foo" is kept as "ext-foo".
   */
  public static final String EXT_PREFIX = "ext-";

  /**
   * Starts and ends with a slash so it can be joined straight onto the project dir path on one
   * side and the executable name on the other.
   */
  private static final String VENDOR_BIN = "/vendor/bin/";

  private ComposerConfigUtils() {
  }

  /**
   * Loads the whole file through the VFS. A read failure throws IOException and bad JSON throws
   * JsonParseException. Every caller checks for a JsonObject root before reading fields, so any
   * other root counts as no data.
   */
  public static JsonElement parseJson(@NotNull VirtualFile config) throws IOException, JsonParseException {
    String text = VfsUtilCore.loadText(config);
    final JsonParser parser = new JsonParser();
    return parser.parse(text);
  }

  @Nullable
  public static VirtualFile findLockFile(@Nullable VirtualFile configFile) {
    if (configFile == null) {
      return null;
    }
    // The lock file is looked up as a sibling named composer.lock. The result is null when that
    // file is absent.
    return configFile.getParent().findChild("composer.lock");
  }

  @NotNull
  public static List<InstalledPackageData> getInstalledPackagesFromConfig(@NotNull VirtualFile composerJson) {
    VirtualFile lock = findLockFile(composerJson);
    // getInstalledPackagesFromLock logs IOExceptions itself, so only parse errors reach this
    // catch, and they turn into an empty list.
    try {
      return getInstalledPackagesFromLock(lock);
    }
    catch (JsonParseException ignored) {
    }
    return new ArrayList<>();
  }

  @NotNull
  private static List<InstalledPackageData> getInstalledPackagesFromLock(@Nullable VirtualFile lockFile) throws JsonParseException {
    if (lockFile == null) {
      return new ArrayList<>();
    }
    JsonElement element = null;
    try {
      element = parseJson(lockFile);
    }
    catch (IOException e) {
      // After a read failure, element stays null and the method falls through to return an empty
      // list.
      LOG.warn(e);
    }
    if (element instanceof JsonObject) {
      List<InstalledPackageData> result = new ArrayList<>();
      // Runtime packages come first, then dev packages, all in one list. A section that is missing
      // or is not an array is skipped.
      for (JsonElement packagesElement : new JsonElement[]{((JsonObject)element).get("packages"),
        ((JsonObject)element).get("packages-dev")}) {
        if (packagesElement instanceof JsonArray) {
          for (JsonElement next : (JsonArray)packagesElement) {
            if (next instanceof JsonObject) {
              JsonElement name = ((JsonObject)next).get("name");
              JsonElement version = ((JsonObject)next).get("version");
              // Entries without a primitive name and version are dropped silently. Numeric
              // versions are turned into strings by getAsString.
              if (name instanceof JsonPrimitive && version instanceof JsonPrimitive) {
                result.add(new InstalledPackageData(name.getAsString(), version.getAsString()));
              }
            }
          }
        }
      }
      return result;
    }
    return new ArrayList<>();
  }

  /**
   * Returns the pair (vendorDir, binDir). The result is null only when the file cannot be read;
   * malformed JSON still gives the defaults.
   */
  @Nullable
  public static Pair<String, String> getVendorAndBinDirs(@NotNull VirtualFile config) {
    JsonElement element = null;
    try {
      element = parseJson(config);
    }
    catch (IOException e) {
      LOG.warn(e);
      return null;
    }
    catch (JsonParseException e) {
      // the config file is broken -> use default values
    }

    // These are the defaults when the file has no "config" object or no "vendor-dir" key.
    String vendorDir = "vendor", binDir = null;
    if (element instanceof JsonObject) {
      try {
        JsonElement configElement = ((JsonObject)element).get("config");
        if (configElement instanceof JsonObject) {
          JsonElement vendorDirElement = ((JsonObject)configElement).get(VENDOR_DIR_ELEMENT_NAME);
          if (vendorDirElement instanceof JsonPrimitive) {
            vendorDir = vendorDirElement.getAsString();
          }
          JsonElement binDirElement = ((JsonObject)configElement).get(BIN_DIR_ELEMENT_NAME);
          if (binDirElement instanceof JsonPrimitive) {
            binDir = binDirElement.getAsString();
          }
        }
      }
      catch (JsonParseException e) {
        // the config file is broken -> use default values
      }
    }

    // The bin dir follows the vendor dir when it is not set. For example, vendor-dir "lib" with no
    // bin-dir gives ("lib", "lib/bin"), and an empty config gives ("vendor", "vendor/bin").
    if (binDir == null) {
      binDir = vendorDir + "/" + DEFAULT_BIN_DIR_NAME;
    }

    return Pair.create(vendorDir, binDir);
  }

  /**
   * Returns true only when the root is an object with an "autoload" key, whatever that key's value
   * is. Read errors and parse errors both give false.
   */
  public static boolean containsAutoloadSection(@NotNull VirtualFile config) {
    JsonElement element = null;
    try {
      element = parseJson(config);
    }
    catch (IOException e) {
      LOG.warn(e);
      return false;
    }
    catch (JsonParseException e) {
      // the config file is broken -> treated as having no autoload section
    }

    if (element instanceof JsonObject) {
      try {
        JsonElement configElement = ((JsonObject)element).get("autoload");
        return configElement != null;
      }
      catch (JsonParseException e) {
        return false;
      }
    }

    return false;
  }

  /**
   * Returns null when the file cannot be read or parsed, but an empty set when the root or the
   * chosen section is not an object. Callers can therefore tell a broken file from one without
   * extensions. The section name comes from the given context.
   */
  @Nullable
  public static Set<String> getExtensions(@NotNull VirtualFile config,
                                          PhpComposerExtensionStubsInspection.DependencyContext context) {
    JsonElement element;
    try {
      element = parseJson(config);
    }
    catch (IOException | JsonParseException e) {
      return null;
    }

    HashSet<String> extensions = new HashSet<>();
    if (element instanceof JsonObject) {
      JsonElement requireElement = ((JsonObject)element).get(context.getSectionName());
      if (requireElement instanceof JsonObject) {
        // Keys are filtered, then lowercased, then added to a set. Names that differ only in case
        // after the prefix therefore collapse into one entry.
        requireElement.getAsJsonObject().entrySet().stream()
          .map(Map.Entry::getKey)
          .filter(s -> s.startsWith(EXT_PREFIX))
          .map(StringUtil::toLowerCase)
          .forEach(extensions::add);
      }
    }

    return extensions;
  }

  /**
   * Looks only in "require", because the two-argument overload passes requireDev = false.
   */
  public static boolean requiresPhp(@Nullable VirtualFile config) {
    return findRequiresDirectiveValue(config, ComposerConfigUtils.PHP_PROPERTIES_NAMES) != null;
  }

  @Nullable
  public static String findRequiresPhpDirectiveValue(@Nullable VirtualFile config) {
    return findRequiresDirectiveValue(config, ComposerConfigUtils.PHP_PROPERTIES_NAMES);
  }

  @Nullable
  public static String findRequiresDirectiveValue(@Nullable VirtualFile config, String[] requireNames) {
    return findRequiresDirectiveValue(config, requireNames, false);
  }

  /**
   * Returns null for a null, unreadable or malformed file.
   */
  @Nullable
  public static String findRequiresDirectiveValue(@Nullable VirtualFile config, String[] requireNames, boolean requireDev) {
    if (config == null) {
      return null;
    }
    JsonElement element;
    try {
      element = parseJson(config);
    }
    catch (IOException | JsonParseException e) {
      return null;
    }
    if (element instanceof JsonObject) {
      String value = getPropertyValue(REQUIRE_PROPERTY_NAME, requireNames, element);
      // "require-dev" is consulted only when requireDev is set and "require" gives no value, so a
      // value in "require" always takes precedence.
      return value == null && requireDev ? getPropertyValue(REQUIRE_DEV_PROPERTY_NAME, requireNames, element) : value;
    }
    return null;
  }

  /**
   * The root must already be a JsonObject; callers check this before the cast. For example, a
   * section of {"PHP": ">=7.4"} with names {"php", "PHP"} skips the absent "php" and returns
   * ">=7.4". Object or array values are skipped as well.
   */
  private static String getPropertyValue(String section, String[] propertyNames, JsonElement root) {
    JsonElement configElement = ((JsonObject)root).get(section);
    if (configElement instanceof JsonObject) {
      return Arrays.stream(propertyNames)
        .map(name -> ((JsonObject)configElement).get(name))
        .filter(Objects::nonNull)
        .filter(JsonElement::isJsonPrimitive)
        .map(JsonElement::getAsString)
        .findFirst()
        .orElse(null);
    }
    return null;
  }

  /**
   * Returns the keys of the top-level "scripts" object in their parsed order, without empty keys.
   * It reads the Document for the file, so it gives an empty list when no Document is available.
   */
  @NotNull
  public static List<String> getScripts(@NotNull VirtualFile config) {
    try {
      final Document document = FileDocumentManager.getInstance().getDocument(config);
      if (document == null) return Collections.emptyList();

      final JsonElement element = new JsonParser().parse(document.getText());
      if (!(element instanceof JsonObject)) return Collections.emptyList();

      final JsonElement scriptsElement = ((JsonObject)element).get("scripts");
      if (!(scriptsElement instanceof JsonObject)) return Collections.emptyList();

      return ContainerUtil.mapNotNull(scriptsElement.getAsJsonObject().entrySet(), entry -> {
        if (StringUtil.isEmpty(entry.getKey())) return null;
        return entry.getKey();
      });
    }
    catch (JsonParseException ex) {
      return Collections.emptyList();
    }
  }

  /**
   * Returns true only when "repositories" is a non-empty JSON array. An object-valued
   * "repositories" gives false.
   */
  public static boolean customRepos(@Nullable VirtualFile config) {
    if (config == null) {
      return false;
    }

    try {
      final Document document = FileDocumentManager.getInstance().getDocument(config);
      if (document == null) return false;

      final JsonElement element = new JsonParser().parse(document.getText());
      if (!(element instanceof JsonObject)) return false;

      final JsonElement scriptsElement = ((JsonObject)element).get("repositories");
      if (!(scriptsElement instanceof JsonArray)) return false;

      return scriptsElement.getAsJsonArray().size() != 0;
    }
    catch (JsonParseException ex) {
      return false;
    }
  }

  /**
   * Returns the key of a property that sits directly under the top-level "scripts" object. Any
   * other property, or an empty key, gives null.
   */
  @Contract("null -> null")
  @Nullable
  public static String getScriptName(@Nullable JsonProperty property) {
    if (property == null || !isScriptProperty(property)) return null;

    final String propertyName = property.getName();
    return StringUtil.isEmpty(propertyName) ? null : propertyName;
  }

  public static boolean isScriptProperty(@NotNull JsonProperty property) {
    // The enclosing JsonProperty must be named "scripts" and must itself sit on the root object,
    // so a nested "scripts" key elsewhere does not count.
    final JsonProperty scriptsProperty = PhpPsiUtil.getParentOfClass(property, true, JsonProperty.class);
    return scriptsProperty != null && SCRIPTS_PROPERTY_NAME.equals(scriptsProperty.getName()) && isTopLevelProperty(scriptsProperty);
  }

  /**
   * True when the property's parent, the containing JSON object, is itself a direct child of the
   * JsonFile, meaning the property belongs to the root object.
   */
  public static boolean isTopLevelProperty(@NotNull JsonProperty property) {
    PsiElement parent = property.getParent();
    return parent != null && parent.getParent() instanceof JsonFile;
  }

  /**
   * Only files named exactly "composer.json" qualify. A PSI file with no backing VirtualFile also
   * gives null.
   */
  @Nullable
  public static VirtualFile getContainingComposerJsonFile(@NotNull PsiElement element) {
    final PsiFile file = element.getContainingFile();
    if (file == null || !"composer.json".equals(file.getName())) return null;

    final VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null) return null;

    return virtualFile;
  }

  /**
   * True when the element's parent is the property's name element, that is, when the element lies
   * inside the key rather than the value. The check compares identity.
   */
  @Contract("_, null -> false")
  public static boolean isPropertyKey(@NotNull PsiElement element, @Nullable JsonProperty property) {
    return property != null && property.getNameElement() == element.getParent();
  }

  /**
   * Matches entries whose enclosing property is "require" or "require-dev" on the root object,
   * such as "vendor/pkg" inside "require".
   */
  public static boolean isPackageProperty(@NotNull JsonProperty property) {
    JsonProperty parent = PhpPsiUtil.getParentOfClass(property, true, JsonProperty.class);
    if (parent == null) {
      return false;
    }
    String name = parent.getName();
    return (REQUIRE_PROPERTY_NAME.equals(name) || REQUIRE_DEV_PROPERTY_NAME.equals(name)) && isTopLevelProperty(parent);
  }

  @Contract("null -> null")
  @Nullable
  public static String getPackageName(@Nullable JsonProperty property) {
    if (property == null || !isPackageProperty(property)) return null;

    final String propertyName = property.getName();
    return StringUtil.isEmpty(propertyName) ? null : propertyName;
  }

  /**
   * Compares the composer.json that contains the element with the config path the
   * ComposerConfigManager reports for that element. Returns false when either one is unknown.
   */
  public static boolean belongsToCurrentComposerJson(@NotNull PsiElement element) {
    final Project project = element.getProject();
    final String currentConfigPath = ComposerConfigManager.getInstance(project).getConfigPath(element);
    if (currentConfigPath == null) return false;

    final VirtualFile containingConfigFile = getContainingComposerJsonFile(element);
    if (containingConfigFile == null) return false;

    return VfsUtilCore.pathEqualsTo(containingConfigFile, currentConfigPath);
  }

  /**
   * For example, with a config found at /p/sub/composer.json, bin-dir "tools" and exeName
   * "phpunit", the result is /p/sub/tools/phpunit, but only if that file exists. Otherwise it
   * falls back to <projectDir>/vendor/bin/phpunit without checking that the file exists, or to
   * "/vendor/bin/phpunit" when the project dir is unknown.
   */
  @NotNull
  public static String findVendorExecutablePath(Project project, @Nullable String configPath, @NotNull String exeName) {
    if (StringUtil.isNotEmpty(configPath)) {
      VirtualFile composerConfig = findClosestComposerConfigBottomUp(project, configPath);
      if (composerConfig != null) {
        Pair<String, String> vendorToBin = ComposerConfigUtils.getVendorAndBinDirs(composerConfig);
        if (vendorToBin != null) {
          VirtualFile virtualFile = composerConfig.getParent().findFileByRelativePath(vendorToBin.second + "/" + exeName);
          if (virtualFile != null) {
            return virtualFile.getPath();
          }
        }
      }
    }
    VirtualFile projectDir = ProjectUtil.guessProjectDir(project);
    String VENDOR_BIN_EXE = VENDOR_BIN + exeName;
    return projectDir != null ? projectDir.getPath() + VENDOR_BIN_EXE : VENDOR_BIN_EXE;
  }

  /**
   * Resolves the path on the project dir's file system and starts the search at that path's
   * parent. For a file, that is its directory; for a directory, it is the directory above it.
   * Returns null when the project dir or the path cannot be found.
   */
  @Nullable
  private static VirtualFile findClosestComposerConfigBottomUp(@NotNull Project project, @NotNull String currentPath) {
    VirtualFile projectDir = ProjectUtil.guessProjectDir(project);
    if (projectDir == null) {
      return null;
    }
    VirtualFile currentFile = projectDir.getFileSystem().findFileByPath(currentPath);
    if (currentFile == null) {
      return null;
    }
    VirtualFile composerJson = null;
    for (VirtualFile dir = currentFile.getParent(); dir != null && composerJson == null; dir = dir.getParent()) {
      composerJson = ComposerDetectionManager.findConfig(dir);
      // The project dir is checked before the loop stops, so its config is still found. A path
      // outside the project is searched all the way up to the file-system root.
      if (dir.equals(projectDir)) {
        break;
      }
    }
    return composerJson;
  }

  /**
   * Unlike getInstalledPackagesFromConfig, this reads only the "packages" array of the lock, not
   * "packages-dev". An empty config path gives a null config, then a null lock, then an empty
   * list.
   */
  public static List<InstalledPackageData> getInstalledPackages(@NotNull  Project project) {
    ComposerDataService service = ComposerDataService.getInstance(project);
    String configPath = service.getConfigPath();
    VirtualFile config = null;
    if (!StringUtil.isEmpty(configPath)) {
      // The VFS is refreshed before the lookup, so a config written outside the IDE is still
      // found.
      config = LocalFileSystem.getInstance().refreshAndFindFileByPath(configPath);
    }

    VirtualFile lock = findLockFile(config);
    try {
      return getInstalledPackages(lock);
    } catch (JsonParseException e) {
      return new ArrayList<InstalledPackageData>();
    }
  }

  private static List<InstalledPackageData> getInstalledPackages(@Nullable VirtualFile lockFile) throws JsonParseException {
    if (lockFile == null) {
      return new ArrayList<InstalledPackageData>();
    }
    JsonElement element = null;
    try {
      element = parseJson(lockFile);
    }
    catch (IOException e) {
      // As in the other lock reader, a read failure is logged and leaves element null, which ends
      // in an empty list.
      LOG.warn(e);
    }
    if (element instanceof JsonObject) {
      final JsonElement packagesElement = ((JsonObject)element).get("packages");
      if (packagesElement instanceof JsonArray) {
        List<InstalledPackageData> result = new ArrayList<InstalledPackageData>();
        for (final JsonElement next : ((JsonArray)packagesElement)) {
          if (next instanceof JsonObject) {
            final JsonElement name = ((JsonObject)next).get("name");
            final JsonElement version = ((JsonObject)next).get("version");
            if (name instanceof JsonPrimitive && version instanceof JsonPrimitive) {
              result.add(new InstalledPackageData(name.getAsString(), version.getAsString()));
            }
          }
        }
        return result;
      }
    }
    return new ArrayList<InstalledPackageData>();
  }

  /**
   * Same logic as containsAutoloadSection, but for any top-level key. It gives false on read or
   * parse failure, or when the root is not an object.
   */
  public static boolean containsSection(@NotNull final VirtualFile config, @NotNull final String sectionName) {
    JsonElement rootElement = null;
    try {
      rootElement = parseJson(config);
    }
    catch (IOException e) {
      ComposerConfigUtils.LOG.warn(e);
      return false;
    }
    catch (JsonParseException ignored) {}

    if (rootElement instanceof JsonObject) {
      try {
        final JsonElement configElement = ((JsonObject)rootElement).get(sectionName);
        return configElement != null;
      }
      catch (JsonParseException ignored) {}
    }

    return false;
  }
}
