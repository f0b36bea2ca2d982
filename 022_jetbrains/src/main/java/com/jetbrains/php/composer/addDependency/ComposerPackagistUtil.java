/*
 * Fetches package data from the public Packagist service over HTTP and parses the JSON with Gson.
 * Both public fetches go through loadJSON, which builds the URL, opens the request and hands the
 * response reader to a converter. The list endpoint yields plain package names. The per-package
 * endpoint yields a ComposerPackage whose version list combines version keys and branch aliases.
 * Every failure reaches callers as an IOException with a localized message, after the cause is
 * logged.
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
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ThrowableConvertor;
import com.intellij.util.containers.HashSet;
import com.intellij.util.io.HttpRequests;
import com.jetbrains.php.PhpBundle;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class ComposerPackagistUtil {
  private static final Logger LOG = Logger.getInstance("#" + ComposerPackagistUtil.class.getName());

  @NonNls private static final String PACKAGIST_URL = "https://packagist.org/";
  @NonNls private static final String PATH_OF_PACKAGE_NAMES_LIST = "packages/list.json";
  @NonNls private static final String PATH_OF_PACKAGE_DESCRIPTION = "packages/";// followed by the package name and ".json"

  private ComposerPackagistUtil() {
  }

  /**
   * Downloads the full name list, parsing inside the request while the response stream is still
   * open.
   */
  public static List<String> getPackageNames() throws IOException {
    return loadJSON(PATH_OF_PACKAGE_NAMES_LIST, new ThrowableConvertor<Reader, List<String>, IOException>() {
      @Override
      public List<String> convert(Reader reader) throws IOException {
        return parsePackageNames(reader);
      }
    });
  }

  private static List<String> parsePackageNames(@NotNull final Reader reader) throws IOException {
    JsonParser parser = new JsonParser();
    try {
      JsonElement element = parser.parse(reader);
      // The response must be an object whose 'packageNames' member is an array, and each element
      // is read with getAsString.
      if (!(element instanceof JsonObject)) {
        throw new JsonSyntaxException("Parsed element is not an object.");
      }
      JsonObject object = (JsonObject)element;
      JsonElement stringListElement = object.get("packageNames");
      if (stringListElement == null) {
        throw new JsonSyntaxException("No packageNames found");
      }
      if (!(stringListElement instanceof JsonArray)) {
        throw new JsonSyntaxException("packageNames is not an array");
      }
      final JsonArray stringList = (JsonArray)stringListElement;
      List<String> result = new ArrayList<String>();
      for (JsonElement jsonElement : stringList) {
        result.add(jsonElement.getAsString());
      }
      return result;
    }
    catch (JsonIOException e) {
      throw new IOException(e.getMessage(), e);
    }
    catch (JsonSyntaxException e) {
      LOG.warn("Failed to parse package names.\n", e);
      throw new IOException(PhpBundle.message("framework.composer.failed.to.parse.package.names"));
    }
  }

  private static <T> T loadJSON(@NonNls String path, @NotNull final ThrowableConvertor<Reader, T, IOException> convertor)
    throws IOException {
    // A call from the event dispatch thread only logs an error, and the request still proceeds.
    if (ApplicationManager.getApplication().isDispatchThread()) {
      LOG.error("Do not use network from AWT thread.");
    }

    final String location = PACKAGIST_URL + path;
    // IOExceptions thrown by the converter, including the parse failures above, are caught here
    // too. Callers therefore see the connection message naming the URL, with the inner message
    // appended.
    try {
      return HttpRequests
        .request(PACKAGIST_URL + path)
        .connect(new HttpRequests.RequestProcessor<T>() {
          @Override
          public T process(@NotNull HttpRequests.Request request) throws IOException {
            return convertor.convert(request.getReader());
          }
        });
    }
    catch (IOException e) {
      LOG.warn(e);
      throw new IOException(PhpBundle
                              .message("framework.composer.failed.to.connect.to.0.1.please.check.your.internet.connection", location,
                                       e.getMessage()));
    }
  }

  @NotNull
  public static ComposerPackage getPackage(final String name) throws IOException {
    // The name is lowercased for the URL, so 'Monolog/Monolog' requests
    // packages/monolog/monolog.json.
    final ComposerPackage cp =
      loadJSON(PATH_OF_PACKAGE_DESCRIPTION + StringUtil.toLowerCase(name) + ".json",
               new ThrowableConvertor<Reader, ComposerPackage, IOException>() {
                 @Override
                 public ComposerPackage convert(Reader reader) throws IOException {
                   return parsePackageDescriptionJSON(name, reader);
                 }
               });

    return cp;
  }

  @NotNull
  public static ComposerPackage parsePackageDescriptionJSON(String name, @NotNull Reader json) throws IOException {
    JsonParser parser = new JsonParser();
    ComposerPackage cp;
    try {
      JsonElement element = parser.parse(json);
      if (!(element instanceof JsonObject)) {
        throw new JsonSyntaxException("Parsed element is not an object.");
      }
      JsonObject object = (JsonObject)element;
      JsonElement packageListElement = object.get("package");
      if (packageListElement == null) {
        throw new JsonSyntaxException("No package found");
      }
      if (!(packageListElement instanceof JsonObject)) {
        throw new JsonSyntaxException("package is not an object");
      }
      final JsonObject packageList = (JsonObject)packageListElement;

      final JsonElement nameElement = packageList.get("name");
      if (nameElement == null) {
        throw new JsonSyntaxException("No name found");
      }
      final String nameText = nameElement.getAsString();

      final JsonElement descriptionElement = packageList.get("description");
      if (descriptionElement == null) {
        throw new JsonSyntaxException("No description found");
      }
      final String descriptionText;
      // An explicit JSON null description becomes a localized placeholder, whereas a missing key
      // is a syntax error.
      if (descriptionElement instanceof JsonNull) {
        descriptionText = PhpBundle.message("framework.composer.no.description.available");
      }
      else {
        descriptionText = descriptionElement.getAsString();
      }

      final JsonElement versionsElement = packageList.get("versions");
      final Set<String> versions;
      // versions may be absent, an array of strings, or an object keyed by version string. Any
      // other shape is a syntax error.
      if (versionsElement == null) {
        versions = Collections.emptySet();
      }
      else if (versionsElement instanceof JsonArray) {
        final JsonArray versionsArray = (JsonArray)versionsElement;
        // A set removes duplicates between keys and aliases, so the final list follows the set's
        // iteration order rather than the JSON order.
        versions = new HashSet<String>();
        for (JsonElement jsonElement : versionsArray) {
          versions.add(jsonElement.getAsString());
        }
      }
      else {
        if (!(versionsElement instanceof JsonObject)) {
          throw new JsonSyntaxException("versions is not an object nor array");
        }
        final JsonObject versionsObject = (JsonObject)versionsElement;
        versions = new HashSet<String>();
        for (Map.Entry<String, JsonElement> entry : versionsObject.entrySet()) {
          versions.add(entry.getKey());
          // Each version's value may add branch aliases as extra version strings.
          addAliasesToVersions(entry.getValue(), versions);
        }
      }
      // Copied into a new ArrayList, even when the set is empty, so the list stays mutable for
      // later addVersions calls.
      cp = new ComposerPackage(nameText, new ArrayList<String>(versions), descriptionText);
    }
    catch (JsonSyntaxException e) {
      LOG.warn("Failed to parse package description for " + name + ". Text:\n" + json);
      LOG.warn(e);
      throw new IOException(PhpBundle.message("framework.composer.failed.to.parse.package.description"));
    }

    return cp;
  }

  /**
   * Walks value.extra.branch-alias and adds each primitive alias. For {'extra': {'branch-alias':
   * {'dev-master': '2.0.x-dev'}}} it adds '2.0.x-dev'. A missing or non-object level returns early
   * and leaves the set unchanged.
   */
  private static void addAliasesToVersions(final JsonElement value, final Set<String> versions) {
    if (!(value instanceof JsonObject)) return;
    final JsonObject valueObject = (JsonObject)value;
    final JsonElement extraElement = valueObject.get("extra");
    if (!(extraElement instanceof JsonObject)) return;
    final JsonObject extraObject = (JsonObject)extraElement;
    final JsonElement branchAliasElement = extraObject.get("branch-alias");
    if (!(branchAliasElement instanceof JsonObject)) return;
    final JsonObject branchAliasObject = (JsonObject)branchAliasElement;
    for (Map.Entry<String, JsonElement> entry : branchAliasObject.entrySet()) {
      final JsonElement aliasElement = entry.getValue();
      if (!(aliasElement instanceof JsonPrimitive)) continue;
      versions.add(aliasElement.getAsString());
    }
  }
}
