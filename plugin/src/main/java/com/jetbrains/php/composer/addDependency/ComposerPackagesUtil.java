/*
 * Retrieves the list of Composer package names and the details of a single package. It either runs
 * the project's Composer executable or, when there is no live trusted project with a config file,
 * reads from Packagist. Composer command output is parsed in two ways: package names come back as
 * JSON, and package details come back as "key : value" text lines. Packagist package details
 * arrive as JSON fetched through loadJSON, which must not run on the dispatch thread. Parse
 * failures are logged and turned into localized error results or IOExceptions carrying localized
 * messages.
 */
package com.jetbrains.php.composer.addDependency;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.intellij.execution.process.CapturingProcessAdapter;
import com.intellij.ide.trustedProjects.TrustedProjects;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PathUtil;
import com.intellij.util.ThrowableConvertor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.HttpRequests;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.actions.ComposerCommandRunner;
import com.jetbrains.php.composer.execution.ComposerExecution;
import com.jetbrains.php.composer.json.cache.ComposerPackagesCache;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stateless holder of static helpers; the private constructor prevents instances.
 */
public final class ComposerPackagesUtil {

  private static final Logger LOG = Logger.getInstance(ComposerPackagesUtil.class);
  @NonNls
    public static final String PACKAGIST_URL = "https://packagist.org/";

  @NonNls
  private static final String PATH_OF_PACKAGE_NAMES_LIST = "packages/list.json";

  @NonNls
    public static final String PATH_OF_PACKAGE_DESCRIPTION = "packages/";

  /**
   * Prefix stripped from a version entry in the command's "versions" line, so the entry marked
   * with it yields the bare version.
   */
  public static final String CURRENT_VERSION_INDICATOR = " * ";

  private ComposerPackagesUtil() { /* Not instantiable. */ }

  /**
   * Returns a success result holding the package names, or an error result with a localized
   * message plus optional details. Failures are reported through the result and are never thrown.
   */
  public static @NotNull ShowPackageNamesResult getPackagesNames(@Nullable Project project,
                                                                 @Nullable VirtualFile configFile,
                                                                 @NotNull ProgressIndicator progressIndicator) {
    // Composer is started only for a live, trusted project with a config file. Every other case,
    // including a disposed project, reads the Packagist list instead, and an IOException there
    // becomes an error result without details.
    if (project == null || configFile == null || project.isDisposed() || !TrustedProjects.isProjectTrusted(project)) {
      try {
        return ShowPackageNamesResult.success(ComposerPackagesCache.fetchOrCachePackagistList());
      } catch (IOException e) {
        return ShowPackageNamesResult.error(PhpBundle.message("frameworks.composer.could.not.get.packages.info.0", e.getMessage()), null);
      }
    }
    else {
      // Composer runs in the directory that contains the config file.
      final ComposerCommandRunner runner = new ComposerCommandRunner(ComposerDataService.getInstance(project).getComposerExecution(),
                                                                     project,
                                                                     configFile.getParent().getPath(),
                                                                     progressIndicator);
      final CapturingProcessAdapter outputCapturingAdapter = new CapturingProcessAdapter();
      List<String> showAllPackagesCommand = ComposerUtils.getShowAllPackagesCommand();
      ComposerCommandRunner.ExecutionResult executionResult = runner.runCommand(showAllPackagesCommand, outputCapturingAdapter);
      if (!executionResult.isSuccess()) {
        // An exception raised by the runner takes precedence over the process's stderr. The
        // details then hold the command joined by spaces, a newline and that text.
        String output = executionResult.myException != null ? executionResult.myException.getMessage() : outputCapturingAdapter.getOutput().getStderr();
        return ShowPackageNamesResult.error(PhpBundle.message("framework.composer.failed.to.load.package.names"),
                                            StringUtil.join(showAllPackagesCommand, " ") + "\n" + output);
      }

      return parsePackageNamesFromCommandOutput(outputCapturingAdapter.getOutput().getStdout());
    }
  }

  @Contract("_ -> new")
  public static @NotNull ShowPackageNamesResult parsePackageNamesFromCommandOutput(@NotNull String output) {
    final JsonParser parser = new JsonParser();
    try {
      final JsonArray packageNamesJSON = getArrayElement(parser.parse(output), "available");
      List<String> packageNames = new ArrayList<>();

      if (packageNamesJSON == null) {
        return ShowPackageNamesResult.success(packageNames);
      }

      for (JsonElement obj : packageNamesJSON) {
        if (!(obj instanceof JsonObject)) {
          throw new JsonSyntaxException("Element of `available` is not an object.");
        }

        final JsonElement name = ((JsonObject)obj).get("name");
        packageNames.add(name.getAsString());
      }

      return ShowPackageNamesResult.success(packageNames);
    }
    catch (JsonSyntaxException ex) {
      LOG.warn("Failed to parse package names.\n", ex);
      return ShowPackageNamesResult.error(PhpBundle.message("framework.composer.failed.to.parse.package.names"), output);
    }
  }

  /**
   * Returns null only when the property is absent. A JSON null value is present but not an array,
   * so it throws, as does a root that is not an object.
   */
  @Nullable
  private static JsonArray getArrayElement(@Nullable JsonElement parsedJSON, @NotNull String propertyName) {
    if (parsedJSON instanceof JsonObject rootElement) {
      final JsonElement availablePackagesArray = rootElement.get(propertyName);
      if (availablePackagesArray == null) {
        return null;
      }

      if (availablePackagesArray instanceof JsonArray) {
        return (JsonArray) availablePackagesArray;
      }

      throw new JsonSyntaxException("'" + propertyName + "' is not an array");
    }

    throw new JsonSyntaxException("Parsed element is not an object.");
  }

  /**
   * Downloads Packagist's full name list; it blocks on the network, so callers must be off the
   * dispatch thread.
   */
  public static @NotNull List<String> getPackagistPackageNames() throws IOException {
    return loadJSON(PATH_OF_PACKAGE_NAMES_LIST, reader -> parsePackageNamesFromPackagist(reader));
  }

  /**
   * Unlike the command-output parser, a missing "packageNames" array is an error here. Reader
   * failures (JsonIOException) map to the "failed to load" message and malformed JSON maps to the
   * "failed to parse" message, both thrown as IOException.
   */
  private static @NotNull List<String> parsePackageNamesFromPackagist(final @NotNull Reader reader) throws IOException {
    final JsonParser parser = new JsonParser();
    try {
      final JsonArray packageNamesJSON = getArrayElement(parser.parse(reader), "packageNames");
      if (packageNamesJSON == null) {
        throw new JsonSyntaxException("No 'packageNames' found");
      }

      final List<String> packageNames = new ArrayList<>();
      for (JsonElement packageName : packageNamesJSON) {
        packageNames.add(packageName.getAsString());
      }

      return packageNames;
    }
    catch (JsonIOException e) {
      LOG.warn(e);
      throw new IOException(PhpBundle.message("framework.composer.failed.to.load.package.names"));
    }
    catch (JsonSyntaxException e) {
      LOG.warn("Failed to parse package names.\n", e);
      throw new IOException(PhpBundle.message("framework.composer.failed.to.parse.package.names"));
    }
  }

  private static  <T> T loadJSON(@NonNls String relativePath, final @NotNull ThrowableConvertor<? super Reader, ? extends T, IOException> convertor) throws IOException {
    // A blocking HTTP request is not allowed on the dispatch thread; calling from there trips this
    // assertion.
    ApplicationManager.getApplication().assertIsNonDispatchThread();

    try {
      return HttpRequests.request(PACKAGIST_URL + relativePath).productNameAsUserAgent().connect(new HttpRequests.RequestProcessor<>() {
        @Override
        public T process(@NotNull HttpRequests.Request request) throws IOException {
          return convertor.convert(request.getReader());
        }
      });
    }
    catch (IOException e) {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * The name is lower-cased for the URL, so "Monolog/Monolog" fetches
   * "packages/monolog/monolog.json". The original name is passed on only for logging.
   */
  public static @NotNull ComposerPackage getPackagistPackage(String packageName) throws IOException {
    return loadJSON(PATH_OF_PACKAGE_DESCRIPTION + StringUtil.toLowerCase(packageName) + ".json",
                    reader -> parsePackageDescriptionJSON(packageName, reader));
  }

  /**
   * Returns null only when the Composer run was cancelled through the indicator. Without a trusted
   * project and config path it goes to Packagist; unlike getPackagesNames, disposal is not
   * checked.
   */
  public static @Nullable ComposerPackage getComposerPackage(@NotNull String packageName, @Nullable Project project,
                                                             @Nullable String configFile,
                                                             @NotNull ProgressIndicator indicator) throws IOException {
    if (project == null || configFile == null || !TrustedProjects.isProjectTrusted(project)) {
      // No usable project configuration: fall back to Packagist
      return getPackagistPackage(packageName);
    }
    else {
      final ComposerCommandRunner runner = new ComposerCommandRunner(ComposerDataService.getInstance(project).getComposerExecution(),
                                                                     project,
                                                                     PathUtil.getParentPath(configFile),
                                                                     indicator);
      final CapturingProcessAdapter outputCapturingAdapter = new CapturingProcessAdapter();
      final ComposerCommandRunner.ExecutionResult executionResult = runner.runCommand(
        ComposerUtils.getShowPackageDetailsCommand(packageName), outputCapturingAdapter);

      // Cancellation is checked before success, so a cancelled run yields null instead of an
      // IOException.
      if (executionResult.myProgressIndicatorCancelled) {
        return null;
      }

      if (!executionResult.isSuccess()) {
        throw new IOException(PhpBundle.message("frameworks.composer.could.not.get.package.info"));
      }

      return parsePackageDescriptionCommandOutput(packageName, outputCapturingAdapter.getOutput().getStdout());
    }
  }

  @Contract("_, _ -> new")
  public static @NotNull ComposerPackage parsePackageDescriptionCommandOutput(@NotNull String packageName, @NotNull String output)
    throws IOException {
    String versionsLine = null;
    String descriptionLine = null;

    for (String line : StringUtil.splitByLines(output)) {
      String trimmed = line.trim();
      if (trimmed.startsWith("versions")) {
        versionsLine = trimmed;
      }
      else if (trimmed.startsWith("descrip.")) {
        descriptionLine = trimmed;
      }

      // Breaking here means later lines with the same prefixes cannot replace lines already found
      // once both are present.
      if (descriptionLine != null && versionsLine != null) {
        break;
      }
    }

    List<String> versions = parseVersions(versionsLine);
    if (versions == null) {
      throw new IOException(PhpBundle.message("framework.composer.failed.to.parse.package.description"));
    }

    String description = parseDescription(descriptionLine);
    if (description == null) {
      throw new IOException(PhpBundle.message("framework.composer.failed.to.parse.package.description"));
    }

    return new ComposerPackage(packageName, versions, description);
  }

  /**
   * Because the line was trimmed, a description line with nothing after its colon gives an empty
   * value, which is replaced by the localized "no description" text. A null value passes through
   * as null.
   */
  private static @Nullable String parseDescription(@Nullable String descriptionLine) {
    String description = getPropertyValue(descriptionLine);
    if (description != null && description.isEmpty()) {
      description = PhpBundle.message("framework.composer.no.description.available");
    }
    return description;
  }

  @Contract("null -> null")
  private static @Nullable List<String> parseVersions(@Nullable String versionsLine) {
    String propertyValue = getPropertyValue(versionsLine);
    if (propertyValue == null) {
      return null;
    }

    String[] versions = propertyValue.split(",");
    return ContainerUtil.map(versions, s -> StringUtil.trimStart(s, CURRENT_VERSION_INDICATOR).trim());
  }

  @Contract("null -> null")
  private static @Nullable String getPropertyValue(String line) {
    if (line == null) {
      return null;
    }

    int separator = line.indexOf(":");
    if (separator == -1) {
      return null;
    }

    return line.substring(separator + 1);
  }

  /**
   * Requires a root object with a "package" object that has "name" and "description"; a JSON null
   * description becomes the placeholder. Downloads, stars and repository are optional. "versions"
   * may be absent (empty), an array of strings or an object keyed by version.
   */
  public static @NotNull ComposerPackage parsePackageDescriptionJSON(String packageName, final @NotNull Reader json) throws IOException {
    final JsonParser parser = new JsonParser();
    try {
      final JsonElement parsedJSON = parser.parse(json);
      if (!(parsedJSON instanceof JsonObject)) {
        throw new JsonSyntaxException("Parsed element is not an object.");
      }

      JsonElement packageJSON = ((JsonObject)parsedJSON).get("package");
      if (packageJSON == null) {
        throw new JsonSyntaxException("No package found");
      }

      if (!(packageJSON instanceof JsonObject)) {
        throw new JsonSyntaxException("package is not an object");
      }

      final JsonElement nameJSON = ((JsonObject)packageJSON).get("name");
      if (nameJSON == null) {
        throw new JsonSyntaxException("No name found");
      }
      // The returned package uses the name from the JSON; the packageName argument appears only in
      // the log message.
      final String name = nameJSON.getAsString();

      final JsonElement descriptionJSON = ((JsonObject)packageJSON).get("description");
      if (descriptionJSON == null) {
        throw new JsonSyntaxException("No description found");
      }

      String description;
      if (descriptionJSON instanceof JsonNull) {
        description = PhpBundle.message("framework.composer.no.description.available");
      }
      else {
        description = descriptionJSON.getAsString();
      }


      final JsonObject downloadsJSON = (JsonObject)((JsonObject)packageJSON).get("downloads");
      // Downloads stay 0 when the package has no "downloads" object.
      long downloads = 0;
      if (downloadsJSON != null) {
        downloads = downloadsJSON.get("total").getAsLong();
      }

      long stars = 0;
      JsonElement starsChild = ((JsonObject)packageJSON).get("github_stars");
      // Stars are read only from a primitive value; anything else leaves 0.
      if (starsChild != null && starsChild.isJsonPrimitive()) {
        stars = starsChild.getAsLong();
      }

      String sources = null;
      JsonElement repositoryChild = ((JsonObject)packageJSON).get("repository");
      // The repository is kept only when it is a primitive; otherwise the sources value stays
      // null.
      if (repositoryChild != null && !repositoryChild.isJsonNull() && repositoryChild.isJsonPrimitive()) {
        sources = repositoryChild.getAsString();
      }

      String homePage = null;
      final JsonElement versionsElement = ((JsonObject)packageJSON).get("versions");
      Set<String> versions;
      if (versionsElement == null) {
        versions = Collections.emptySet();
      } else if (versionsElement instanceof JsonArray) {
        // A LinkedHashSet keeps the first-seen order and drops duplicates, such as an alias that
        // equals an existing version key.
        versions = new LinkedHashSet<>();
        for (JsonElement jsonElement : (JsonArray) versionsElement) {
          versions.add(jsonElement.getAsString());
        }
      } else if (versionsElement instanceof JsonObject) {
        versions = new LinkedHashSet<>();
        for (Map.Entry<String, JsonElement> entry : ((JsonObject) versionsElement).entrySet()) {
          versions.add(entry.getKey());
          // The home page comes from the first version object that carries a primitive "homepage";
          // later versions are not consulted once it is set.
          if (homePage == null) {
            final JsonElement value = entry.getValue();
            if (value instanceof JsonObject) {
              final JsonElement homepage = ((JsonObject)value).get("homepage");
              if (homepage != null && !homepage.isJsonNull() && homepage.isJsonPrimitive()) {
                homePage = homepage.getAsString();
              }
            }
          }

          // Each version object's branch aliases are added after its key, so alias targets follow
          // the versions that declare them.
          addAliasesToVersions(entry.getValue(), versions);
        }
      } else {
        throw new JsonSyntaxException("versions is not an object nor array");
      }

      return new ComposerPackage(name, new ArrayList<>(versions), description, downloads, stars, homePage, sources);
    }
    catch (JsonIOException e) {
      LOG.warn(e);
      throw new IOException(PhpBundle.message("framework.composer.failed.to.load.package.names"));
    }
    catch (JsonSyntaxException e) {
      LOG.warn("Failed to parse package description for " + packageName + ". Text:\n" + json);
      LOG.warn(e);
      throw new IOException(PhpBundle.message("framework.composer.failed.to.parse.package.description"));
    }
  }

  /**
   * Follows value.extra["branch-alias"] and adds each primitive alias target. For example,
   * {"extra":{"branch-alias":{"dev-master":"2.x-dev"}}} adds "2.x-dev". Missing or non-object
   * levels return quietly, and non-primitive targets are skipped.
   */
  private static void addAliasesToVersions(JsonElement value, Set<? super String> versions) {
    if (!(value instanceof JsonObject)) {
      return;
    }

    final JsonElement extra = ((JsonObject)value).get("extra");
    if (!(extra instanceof JsonObject)) {
      return;
    }

    final JsonElement branchAlias = ((JsonObject)extra).get("branch-alias");
    if (!(branchAlias instanceof JsonObject)) {
      return;
    }

    for (Map.Entry<String, JsonElement> entry1 : ((JsonObject)branchAlias).entrySet()) {
      final JsonElement entry = entry1.getValue();
      if (!(entry instanceof JsonPrimitive)) {
        continue;
      }

      versions.add(entry.getAsString());
    }
  }
}
