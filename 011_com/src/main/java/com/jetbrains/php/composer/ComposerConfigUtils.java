/*
 * Static helpers that read a Composer config and its lock file as Gson trees and answer questions
 * about them: installed packages, vendor and bin directories, required PHP or extension
 * constraints, script names and custom repositories. Most readers go through parseJson on the
 * saved file, while getScripts and customRepos parse the editor Document, so unsaved edits count
 * there. The PSI helpers classify a JsonProperty by its nearest enclosing property, which must be
 * a top-level "scripts", "require" or "require-dev" entry. findVendorExecutablePath combines the
 * upward config search with getVendorAndBinDirs, and the readers turn read or parse failures into
 * null, empty or false results.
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

public final class ComposerConfigUtils {
  private static final Logger LOG = Logger.getInstance(ComposerConfigUtils.class);

  @NonNls private static final String VENDOR_DIR_ELEMENT_NAME = "vendor-dir";
  @NonNls private static final String BIN_DIR_ELEMENT_NAME = "bin-dir";
  @NonNls private static final String DEFAULT_BIN_DIR_NAME = "bin";

  public static final String REQUIRE_PROPERTY_NAME = "require";
  public static final String REQUIRE_DEV_PROPERTY_NAME = "require-dev";

  /**
   * Order matters: getPropertyValue returns the first name that yields a primitive, so "php" wins
   * over "PHP" when both are present.
   */
  public static final String[] PHP_PROPERTIES_NAMES = {"php", "PHP"};

  public static final String SCRIPTS_PROPERTY_NAME = "scripts";
  public static final String LICENSE_PROPERTY_NAME = "license";
  public static final String REPO_PROPERTY_NAME = "repositories";

  /**
   * getExtensions matches this prefix case-sensitively and keeps it in the returned names, so
   * "ext-MBString" becomes "ext-mbstring" while "EXT-foo" is left out.
   */
  public static final String EXT_PREFIX = "ext-";

  /**
   * Fallback used by findVendorExecutablePath; it begins with a slash so it can be appended
   * directly to a directory path, or returned alone when no project directory is known.
   */
  private static final String VENDOR_BIN = "/vendor/bin/";

  /**
   * Only static members are used; the private constructor keeps the class from being instantiated.
   */
  private ComposerConfigUtils() { }

  /**
   * Loads the whole file through the VFS and parses it in one go; IOException comes from loading,
   * JsonParseException from malformed text. The result may be any JSON element, so callers check
   * for JsonObject before reading keys.
   */
  public static JsonElement parseJson(@NotNull final VirtualFile config) throws IOException, JsonParseException {
    String text = VfsUtilCore.loadText(config);

    final JsonParser parser = new JsonParser();
    return parser.parse(text);
  }

  /**
   * Find the composer.lock. Composer plugin uses the same directory with composer.json as a source of lock file.
   */
  @Nullable
  public static VirtualFile findLockFile(@Nullable VirtualFile configFile) {
    if (configFile == null) return null;
    // The lock file is looked up as a sibling of the given config, so the config is assumed to
    // have a parent directory.
    return configFile.getParent().findChild("composer.lock");
  }

  @NotNull
  public static List<InstalledPackageData> getInstalledPackagesFromConfig(@NotNull VirtualFile composerJson) {
    // A missing lock gives null here, which getInstalledPackagesFromLock turns into an empty list.
    VirtualFile lock = findLockFile(composerJson);
    try {
      return getInstalledPackagesFromLock(lock);
    }
    catch (JsonParseException e) {
      // Malformed lock text yields an empty list; read errors are logged inside
      // getInstalledPackagesFromLock and also end in an empty list.
      return new ArrayList<InstalledPackageData>();
    }
  }

  @NotNull
  private static List<InstalledPackageData> getInstalledPackagesFromLock(@Nullable final VirtualFile lockFile) throws JsonParseException {
    if (lockFile == null) {
      return new ArrayList<InstalledPackageData>();
    }

    // Stays null when reading fails, so the instanceof check below falls through to the empty list
    // at the end.
    JsonElement rootElement = null;
    try {
      rootElement = parseJson(lockFile);
    }
    catch (IOException e) {
      ComposerConfigUtils.LOG.warn(e);
    }

    if (rootElement instanceof JsonObject) {
      List<InstalledPackageData> result = new ArrayList<InstalledPackageData>();

      // Runtime packages are scanned before dev packages, so the result lists them in that order;
      // a missing section gives null and is skipped by the JsonArray check.
      for (JsonElement packagesElement : new JsonElement[]{((JsonObject)rootElement).get("packages"), ((JsonObject)rootElement).get("packages-dev")}) {
        if (packagesElement instanceof JsonArray) {
          for (JsonElement packageElement : (JsonArray)packagesElement) {
            if (packageElement instanceof JsonObject) {
              JsonElement nameElement = ((JsonObject)packageElement).get("name");
              JsonElement versionElement = ((JsonObject)packageElement).get("version");
              // Entries without a primitive name and version are skipped;
              // {"name":"a/b","version":"1.0.0"} becomes InstalledPackageData("a/b", "1.0.0").
              if (nameElement instanceof JsonPrimitive && versionElement instanceof JsonPrimitive) {
                result.add(new InstalledPackageData(nameElement.getAsString(), versionElement.getAsString()));
              }
            }
          }
        }
      }

      return result;
    }

    return new ArrayList<InstalledPackageData>();
  }

  @Nullable
  public static Pair<String /* vendor */, String /* bin */> getVendorAndBinDirs(@NotNull final VirtualFile config) {
    // An unreadable file returns null, but malformed JSON leaves this null and falls through to
    // the defaults, giving ("vendor", "vendor/bin").
    JsonElement rootElement = null;
    try {
      rootElement = parseJson(config);
    }
    catch (IOException e) {
      ComposerConfigUtils.LOG.warn(e);
      return null;
    }
    catch (JsonParseException ignored) {}

    String defaultVendorDir = "vendor";
    String binDir = null;

    if (rootElement instanceof JsonObject) {
      try {
        JsonElement configElement = ((JsonObject)rootElement).get("config");
        if (configElement instanceof JsonObject) {
          JsonElement vendorDirElement = ((JsonObject)configElement).get(ComposerConfigUtils.VENDOR_DIR_ELEMENT_NAME);
          if (vendorDirElement instanceof JsonPrimitive) {
            // Only primitives are read, as getAsString throws for null, objects or arrays, which the
            // JsonParseException catch below does not cover; a non-string scalar is taken as its text.
            defaultVendorDir = vendorDirElement.getAsString();
          }

          JsonElement binDirElement = ((JsonObject)configElement).get(ComposerConfigUtils.BIN_DIR_ELEMENT_NAME);
          // bin-dir is taken verbatim and is not combined with vendor-dir.
          if (binDirElement instanceof JsonPrimitive) {
            binDir = binDirElement.getAsString();
          }
        }
      }
      catch (JsonParseException ignored) {}
    }

    final String defaultBinDir;
    // Without bin-dir the bin directory is derived from the vendor directory: vendor-dir
    // "lib/deps" gives ("lib/deps", "lib/deps/bin"). Both values are relative as written in the
    // config.
    if (binDir != null) {
      defaultBinDir = binDir;
    }
    else {
      defaultBinDir = defaultVendorDir + "/" + ComposerConfigUtils.DEFAULT_BIN_DIR_NAME;
    }

    return Pair.create(defaultVendorDir, defaultBinDir);
  }

  /**
   * True when the root object has the key at all; Gson keeps an explicit null value as JsonNull,
   * so "key": null still counts.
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

  /**
   * Gets all declared extensions names.
   *
   * @return Extension names in lowercase.
   */
  @Nullable
  public static Set<String> getExtensions(@NotNull VirtualFile config, PhpComposerExtensionStubsInspection.DependencyContext context) {
    // Returns null when the file cannot be read or parsed, but an empty set when the chosen
    // section is absent or not an object, so callers can tell the two apart.
    JsonElement rootElement;
    try {
      rootElement = parseJson(config);
    }
    catch (IOException | JsonParseException e) {
      return null;
    }
    Set<String> extensions = new HashSet<String>();
    if (rootElement instanceof JsonObject) {
      JsonElement requireElement = ((JsonObject)rootElement).get(context.getSectionName());
      if (requireElement instanceof JsonObject) {
        requireElement.getAsJsonObject().entrySet().stream()
          .map(Map.Entry::getKey)
          .filter(value -> value.startsWith(EXT_PREFIX))
          .map(StringUtil::toLowerCase)
          .forEach(extensions::add);
      }
    }
    return extensions;
  }

  /**
   * True when require holds "php" or "PHP" with a primitive value; require-dev is not consulted.
   */
  public static boolean requiresPhp(@Nullable VirtualFile config) {
    return findRequiresDirectiveValue(config, PHP_PROPERTIES_NAMES) != null;
  }

  @Nullable
  public static String findRequiresPhpDirectiveValue(@Nullable VirtualFile config) {
    return findRequiresDirectiveValue(config, PHP_PROPERTIES_NAMES);
  }

  @Nullable
  public static String findRequiresDirectiveValue(@Nullable VirtualFile config, String[] requireNames) {
    return findRequiresDirectiveValue(config, requireNames, false);
  }


  /**
   * require-dev is consulted only when requireDev is set and require gives no value. With require
   * {"php":">=8.1"} the result is ">=8.1" even if require-dev also lists php.
   */
  @Nullable
  public static String findRequiresDirectiveValue(@Nullable VirtualFile config, String[] requireNames, boolean requireDev) {
    if (config == null) return null;
    JsonElement rootElement;
    try {
      rootElement = parseJson(config);
    }
    catch (IOException | JsonParseException e) {
      return null;
    }

    if (rootElement instanceof JsonObject) {
      String value = getPropertyValue(REQUIRE_PROPERTY_NAME, requireNames, rootElement);
      if (value == null && requireDev) {
        return getPropertyValue(REQUIRE_DEV_PROPERTY_NAME, requireNames, rootElement);
      }
      return value;

    }
    return null;
  }

  /**
   * The caller must pass a JsonObject root. Names are tried in array order, and a name mapped to
   * an object, array or null is skipped so the next name can match.
   */
  private static String getPropertyValue(String requirePropertyName, String[] requireNames, JsonElement rootElement) {
    JsonElement requireElement = ((JsonObject)rootElement).get(requirePropertyName);
    if (requireElement instanceof JsonObject) {
      return Arrays.stream(requireNames)
        .map(propName -> ((JsonObject)requireElement).get(propName))
        .filter(Objects::nonNull)
        .filter(JsonElement::isJsonPrimitive)
        .map(JsonElement::getAsString)
        .findFirst()
        .orElse(null);
    }
    return null;
  }

  /**
   * Reads the Document rather than the saved file. Keys keep the order Gson parsed them in and
   * empty keys are dropped; a missing Document, non-object root or missing scripts object all
   * yield an empty list.
   */
  @NotNull
  public static List<String> getScripts(@NotNull VirtualFile config) {
    List<String> scripts;

    try {
      Document document = FileDocumentManager.getInstance().getDocument(config);
      if (document == null) {
        return Collections.emptyList();
      }

      JsonElement element = new JsonParser().parse(document.getText());
      if (!(element instanceof JsonObject)) {
        return Collections.emptyList();
      }

      JsonElement scriptsElement = ((JsonObject)element).get(SCRIPTS_PROPERTY_NAME);
      if (!(scriptsElement instanceof JsonObject)) {
        return Collections.emptyList();
      }

      scripts = ContainerUtil.mapNotNull(
        scriptsElement.getAsJsonObject().entrySet(),
        entry -> StringUtil.isEmpty(entry.getKey()) ? null : entry.getKey()
      );
    } catch (JsonParseException e) {
      return Collections.emptyList();
    }

    return scripts;
  }

  /**
   * True only when "repositories" is a non-empty array; an object-form repositories section
   * returns false.
   */
  public static boolean customRepos(@Nullable VirtualFile config) {
    if (config == null) return false;

    try {
      Document document = FileDocumentManager.getInstance().getDocument(config);
      if (document == null) {
        return false;
      }

      JsonElement element = new JsonParser().parse(document.getText());
      if (!(element instanceof JsonObject)) {
        return false;
      }

      JsonElement repositoriesElement = ((JsonObject)element).get(REPO_PROPERTY_NAME);
      if (!(repositoriesElement instanceof JsonArray)) {
        return false;
      }

      return !repositoriesElement.getAsJsonArray().isEmpty();

    } catch (JsonParseException e) {
      return false;
    }
  }

  @Contract("null -> null")
  @Nullable
  public static String getScriptName(@Nullable JsonProperty property) {
    // Returns the key of an entry directly inside the top-level scripts object, or null for any
    // other property or an empty name.
    if (property == null || !isScriptProperty(property)) return null;

    String propertyName = property.getName();
    return StringUtil.isEmpty(propertyName) ? null : propertyName;
  }

  public static boolean isScriptProperty(@NotNull JsonProperty property) {
    // The nearest enclosing JsonProperty, excluding the property itself, must be a top-level
    // "scripts" entry; for {"scripts":{"test":"phpunit"}} the property "test" qualifies.
    JsonProperty scriptsProperty = PhpPsiUtil.getParentOfClass(property, true, JsonProperty.class);
    return scriptsProperty != null && SCRIPTS_PROPERTY_NAME.equals(scriptsProperty.getName()) && isTopLevelProperty(scriptsProperty);
  }

  public static boolean isTopLevelProperty(@NotNull JsonProperty property) {
    // A top-level property sits in the root object, whose parent is the file; a property in a
    // nested object has a JsonProperty as grandparent instead.
    PsiElement parent = property.getParent();
    PsiElement parentOfParent = parent != null ? parent.getParent() : null;
    return parentOfParent instanceof JsonFile;
  }

  @Nullable
  public static VirtualFile getContainingComposerJsonFile(@NotNull PsiElement element) {
    PsiFile file = element.getContainingFile();
    // Matches the exact name "composer.json" only; the result can still be null when the PSI file
    // has no backing virtual file.
    if (file == null || !"composer.json".equals(file.getName())) return null;

    return file.getVirtualFile();
  }

  @Contract("_, null -> false")
  public static boolean isPropertyKey(@NotNull PsiElement element, @Nullable JsonProperty property) {
    // Compares by identity: the element must be a direct child of the property's name element,
    // such as the token inside the key literal.
    return property != null && property.getNameElement() == element.getParent();
  }

  public static boolean isPackageProperty(@NotNull JsonProperty property) {
    // Same nesting rule as isScriptProperty but for require and require-dev, so "monolog/monolog"
    // inside top-level require is a package property.
    JsonProperty requireProperty = PhpPsiUtil.getParentOfClass(property, true, JsonProperty.class);
    if (requireProperty == null) return false;

    String propertyName = requireProperty.getName();
    if (!REQUIRE_PROPERTY_NAME.equals(propertyName) && !REQUIRE_DEV_PROPERTY_NAME.equals(propertyName)) return false;

    return isTopLevelProperty(requireProperty);
  }

  @Contract("null -> null")
  @Nullable
  public static String getPackageName(@Nullable JsonProperty property) {
    if (property == null || !isPackageProperty(property)) return null;

    String propertyName = property.getName();
    return StringUtil.isEmpty(propertyName) ? null : propertyName;
  }

  public static boolean belongsToCurrentComposerJson(@NotNull PsiElement element) {
    Project project = element.getProject();
    // False when no config path is set for the element or the element is not in a composer.json;
    // otherwise the two paths must name the same file.
    String currentConfigPath = ComposerConfigManager.getInstance(project).getConfigPath(element);
    if (currentConfigPath == null) return false;

    VirtualFile containingConfigFile = getContainingComposerJsonFile(element);
    if (containingConfigFile == null) return false;

    return VfsUtilCore.pathEqualsTo(containingConfigFile, currentConfigPath);
  }

  @NotNull
  public static String findVendorExecutablePath(Project project, @Nullable final String configPath, @NotNull final String exeName) {
    // With config /p/sub/composer.json and default dirs, "phpunit" resolves to
    // /p/sub/vendor/bin/phpunit when that file exists; otherwise the project-directory fallback
    // below is used.
    if (StringUtil.isNotEmpty(configPath)) {
      final VirtualFile composerConfig = findClosestComposerConfigBottomUp(project, configPath);
      if (composerConfig != null) {
        final Pair<String, String> vendorToBin = getVendorAndBinDirs(composerConfig);
        if (vendorToBin != null) {
          // The bin directory from the config is resolved relative to the config's own directory.
          final VirtualFile file = composerConfig.getParent().findFileByRelativePath(vendorToBin.second + "/" + exeName);
          if (file != null) {
            return file.getPath();
          }
        }
      }
    }

    // The fallback path is built without checking that the executable exists.
    final VirtualFile projectDir = ProjectUtil.guessProjectDir(project);
    final String VENDOR_BIN_EXE = VENDOR_BIN + exeName;
    return projectDir != null ? projectDir.getPath() + VENDOR_BIN_EXE : VENDOR_BIN_EXE;
  }

  @Nullable
  private static VirtualFile findClosestComposerConfigBottomUp(@NotNull Project project, @NotNull String currentPath) {
    VirtualFile projectDir = ProjectUtil.guessProjectDir(project);
    if (projectDir == null) return null;

    // The path is resolved on the project directory's file system; an unknown path ends the search
    // with null.
    VirtualFile currentFile = projectDir.getFileSystem().findFileByPath(currentPath);
    if (currentFile == null) return null;

    VirtualFile composerJson = null;
    // The search starts at the parent of the given path and goes upward until a config is found or
    // the root is reached.
    VirtualFile dir = currentFile.getParent();
    while (dir != null && composerJson == null) {
      composerJson = ComposerDetectionManager.findConfig(dir);
      // The project directory itself is checked before stopping, so the walk never goes above it
      // when it passes through it.
      if (dir.equals(projectDir)) break;

      dir = dir.getParent();
    }

    return composerJson;
  }
}
