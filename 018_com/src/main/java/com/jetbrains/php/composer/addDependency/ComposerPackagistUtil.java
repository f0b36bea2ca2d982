/*
 * Downloads package data from Packagist over HTTP and turns its JSON into package names or
 * ComposerPackage objects. getPackageNames and getPackage both fetch through loadJSON, which
 * blocks on the network, and then hand the text to a parser. For any unexpected shape the parsers
 * throw JsonSyntaxException internally, so a single catch logs the raw text and rethrows it as an
 * ExecutionException with a localized message. A package's versions are gathered from the version
 * keys together with their branch aliases.
 */
package com.jetbrains.php.composer.addDependency;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.intellij.execution.ExecutionException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.HashSet;
import com.intellij.util.net.HttpConfigurable;
import com.intellij.util.net.NetUtils;
import com.jetbrains.php.PhpBundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"UnusedDeclaration"})
public class ComposerPackagistUtil {

  private static final Logger LOG = Logger.getInstance("#" + ComposerPackagistUtil.class.getName());

  @NonNls private static final String PACKAGIST_URL = "https://packagist.org/"; //$NON-NLS-1$
  // Used for both the connect timeout and the read timeout, in milliseconds.
  private static final int TIMEOUT_MS = 5000;
  @NonNls private static final String PATH_OF_PACKAGE_NAMES_LIST = "packages/list.json"; //$NON-NLS-1$
  @NonNls private static final String PATH_OF_PACKAGE_DESCRIPTION = "packages/"; //$NON-NLS-1$

  // The class offers only static methods and is never instantiated.
  private ComposerPackagistUtil() {
  }

  // Fetches the full list of package names in one request and returns them in the order the server
  // lists them.
  public static List<String> getPackageNames() throws ExecutionException {
    final String urlsJSON = loadJSON(PATH_OF_PACKAGE_NAMES_LIST);
    return parsePackageNames(urlsJSON);
  }

  // Expects a top-level object whose packageNames member is an array; for example,
  // {"packageNames":["a/b","c/d"]} gives [a/b, c/d].
  private static List<String> parsePackageNames(final String json) throws ExecutionException {
    final JsonParser parser = new JsonParser();
    try {
      final JsonElement element = parser.parse(json);
      if (!(element instanceof JsonObject)) {
        throw new JsonSyntaxException("Parsed element is not an object.");
      }
      final JsonObject object = (JsonObject)element;
      final JsonElement packageNames = object.get("packageNames");
      if (packageNames == null) {
        throw new JsonSyntaxException("No packageNames found");
      }
      if (!(packageNames instanceof JsonArray)) {
        throw new JsonSyntaxException("packageNames is not an array");
      }
      final JsonArray packageNamesArray = (JsonArray)packageNames;
      final List<String> result = new ArrayList<String>();
      for (final JsonElement jsonElement : packageNamesArray) {
        result.add(jsonElement.getAsString());
      }
      return result;
    }
    catch (JsonSyntaxException e) {
      LOG.warn("Failed to parse package names. Text:\n" + json);
      LOG.warn(e);
      throw new ExecutionException(PhpBundle.message("framework.composer.failed.to.parse.package.names"));
    }
  }

  private static String loadJSON(final @NonNls String path) throws ExecutionException {
    // This only logs an error; the request still proceeds and blocks the calling thread for up to
    // the timeouts.
    if (ApplicationManager.getApplication().isDispatchThread()) {
      LOG.error("Do not use network from AWT thread.");
    }

    final String location = PACKAGIST_URL + path;
    final HttpURLConnection urlConnection;
    try {
      // Opening the connection through HttpConfigurable applies the IDE's proxy settings.
      urlConnection = HttpConfigurable.getInstance().openHttpConnection(location);
    }
    catch (IOException e) {
      throw new ExecutionException(PhpBundle.message("framework.composer.failed.to.connect.to.0.1.please.check.your.internet.connection",
                                                     location, e.getMessage()));
    }
    try {
      urlConnection.setConnectTimeout(TIMEOUT_MS);
      urlConnection.setReadTimeout(TIMEOUT_MS);
      urlConnection.connect();
      final InputStream in = urlConnection.getInputStream();

      final int contentLength = urlConnection.getContentLength();
      final ByteArrayOutputStream output = new ByteArrayOutputStream();
      // Buffers the whole response body in memory before decoding it.
      NetUtils.copyStreamContent(null, in, output, contentLength);

      String result;
      try {
        result = output.toString("UTF-8");
      }
      catch (UnsupportedEncodingException e) {
        LOG.warn("Unsupported encoding: UTF8");
        // Falls back to the platform default charset.
        result = output.toString();
      }
      return result;
    }
    catch (IOException e) {
      LOG.warn(e);
      throw new ExecutionException(PhpBundle.message("framework.composer.failed.to.download.from.0", location));
    } finally {
      // Disconnect runs on both success and failure. Its own failures are only logged, so they
      // never replace the result or the original exception.
      try {
        urlConnection.disconnect();
      }
      catch (Exception e) {
        LOG.warn("Exception at disconnect()", e);
      }
    }
  }

  @NotNull
  public static ComposerPackage getPackage(final String name) throws ExecutionException {
    // The name is lowercased, so "Vendor/Pkg" is fetched from packages/vendor/pkg.json under the
    // Packagist base URL.
    final @NonNls String path = PATH_OF_PACKAGE_DESCRIPTION + StringUtil.toLowerCase(name) + ".json";
    final String json = loadJSON(path);
    return parsePackageDescriptionJSON(name, json);
  }

  @NotNull
  public static ComposerPackage parsePackageDescriptionJSON(final String name, final String json) throws ExecutionException {
    final JsonParser parser = new JsonParser();
    try {
      final JsonElement element = parser.parse(json);
      if (!(element instanceof JsonObject)) {
        throw new JsonSyntaxException("Parsed element is not an object.");
      }
      final JsonObject object = (JsonObject)element;
      final JsonElement aPackage = object.get("package");
      if (aPackage == null) {
        throw new JsonSyntaxException("No package found");
      }
      if (!(aPackage instanceof JsonObject)) {
        throw new JsonSyntaxException("package is not an object");
      }
      final JsonObject packageObject = (JsonObject)aPackage;

      final JsonElement nameElement = packageObject.get("name");
      if (nameElement == null) {
        throw new JsonSyntaxException("No name found");
      }
      final String nameText = nameElement.getAsString();

      final JsonElement descriptionElement = packageObject.get("description");
      if (descriptionElement == null) {
        throw new JsonSyntaxException("No description found");
      }
      final String descriptionText;
      // An explicit JSON null description is allowed and replaced by a localized placeholder,
      // while a missing description key is an error.
      if (descriptionElement instanceof JsonNull) {
        descriptionText = PhpBundle.message("framework.composer.no.description.available");
      } else {
        descriptionText = descriptionElement.getAsString();
      }

      final JsonElement versionsElement = packageObject.get("versions");
      final Set<String> versions;
      // A missing versions member yields a package with no versions rather than an error.
      if (versionsElement == null) {
        versions = Collections.emptySet();
      } else if (versionsElement instanceof JsonArray) {
        final JsonArray versionsArray = (JsonArray) versionsElement;
        // The set drops duplicates, such as an alias equal to an existing version key, but it
        // loses the server's order.
        versions = new HashSet<String>();
        for (JsonElement jsonElement : versionsArray) {
          versions.add(jsonElement.getAsString());
        }
      } else if (versionsElement instanceof JsonObject) {
        final JsonObject versionsObject = (JsonObject) versionsElement;
        versions = new HashSet<String>();
        // In object form each key is a version, and its value describes that version, which may
        // declare branch aliases.
        for (Map.Entry<String, JsonElement> entry : versionsObject.entrySet()) {
          versions.add(entry.getKey());
          addAliasesToVersions(entry.getValue(), versions);
        }
      } else {
        throw new JsonSyntaxException("versions is not an object nor array");
      }

      // Copying into a new ArrayList gives a mutable list, which ComposerPackage.addVersions needs
      // even when versions is the immutable empty set.
      return new ComposerPackage(nameText, new ArrayList<String>(versions), descriptionText);
    }
    catch (JsonSyntaxException e) {
      LOG.warn("Failed to parse package description for " + name + ". Text:\n" + json);
      LOG.warn(e);
      throw new ExecutionException(PhpBundle.message("framework.composer.failed.to.parse.package.description"));
    }
  }

  // Reads value.extra.branch-alias and adds each primitive alias target. For example,
  // {"extra":{"branch-alias":{"dev-master":"1.0.x-dev"}}} adds "1.0.x-dev". Any level that is
  // missing or of another type is skipped silently.
  private static void addAliasesToVersions(final JsonElement value, final Set<String> versions) {
    if (!(value instanceof JsonObject)) {
      return;
    }

    final JsonElement extraElement = ((JsonObject) value).get("extra");
    if (!(extraElement instanceof JsonObject)) {
      return;
    }
    final JsonElement branchAliasElement = ((JsonObject) extraElement).get("branch-alias");
    if (!(branchAliasElement instanceof JsonObject)) {
      return;
    }
    for (Map.Entry<String, JsonElement> entry : ((JsonObject) branchAliasElement).entrySet()) {
      final JsonElement aliasElement = entry.getValue();
      if (!(aliasElement instanceof JsonPrimitive)) {
        continue;
      }
      versions.add(aliasElement.getAsString());
    }
  }
}
