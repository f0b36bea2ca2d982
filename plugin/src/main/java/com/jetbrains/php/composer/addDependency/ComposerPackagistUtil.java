/*
 * Downloads Composer package metadata from Packagist over HTTP and parses it with Gson. loadJSON
 * builds the full URL, opens the request and hands its Reader to a converter. The converter is
 * either parsePackageNames, for the list of all package names, or parsePackageDescriptionJSON, for
 * one package's name, description and versions. Every failure reaches callers as an IOException
 * with a localized message: parse errors become IOExceptions inside the converter, and loadJSON's
 * catch then wraps those, together with network errors, into a message naming the URL.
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
import com.intellij.util.io.HttpRequests;
import com.jetbrains.php.PhpBundle;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class ComposerPackagistUtil {
  private static final Logger LOG = Logger.getInstance(ComposerPackagistUtil.class);

  /**
   * Base URL that both relative paths below are appended to.
   */
  @NonNls private static final String PACKAGIST_URL = "https://packagist.org/";
  @NonNls private static final String PATH_OF_PACKAGE_NAMES_LIST = "packages/list.json";
  @NonNls private static final String PATH_OF_PACKAGE_DESCRIPTION = "packages/";

  private ComposerPackagistUtil() {
  }

  /**
   * Expects a body shaped like {"packageNames": ["vendor/a", ...]} and returns the names in array
   * order.
   */
  public static List<String> getPackageNames() throws IOException {
    return loadJSON(PATH_OF_PACKAGE_NAMES_LIST, (Reader reader) -> {
      return parsePackageNames(reader);
    });
  }

  private static List<String> parsePackageNames(@NotNull Reader reader) throws IOException {
    JsonParser parser = new JsonParser();
    try {
      JsonElement element = parser.parse(reader);
      if (element instanceof JsonObject) {
        JsonObject object = (JsonObject)element;
        JsonElement packageNamesElement = object.get("packageNames");
        if (packageNamesElement == null) {
          throw new JsonSyntaxException("No packageNames found");
        }
        if (packageNamesElement instanceof JsonArray) {
          JsonArray array = (JsonArray)packageNamesElement;
          List<String> result = new ArrayList<>();
          for (JsonElement item : array) {
            result.add(item.getAsString());
          }
          return result;
        }

        throw new JsonSyntaxException("packageNames is not an array");
      }
      else {
        throw new JsonSyntaxException("Parsed element is not an object.");
      }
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

  /**
   * Shared fetch helper. It only logs an error when called on the event dispatch thread and still
   * carries on with the blocking request.
   */
  private static <T> T loadJSON(@NonNls String relativeUrl, @NotNull ThrowableConvertor<? super Reader, ? extends T, IOException> converter) throws IOException {
    if (ApplicationManager.getApplication().isDispatchThread()) {
      LOG.error("Do not use network from AWT thread.");
    }

    String fullUrl = PACKAGIST_URL + relativeUrl;
    try {
      return HttpRequests.request(PACKAGIST_URL + relativeUrl).connect(new HttpRequests.RequestProcessor<T>() {
        @Override
        public T process(@NotNull HttpRequests.Request request) throws IOException {
          return converter.convert(request.getReader());
        }
      });
    }
    catch (IOException e) {
      LOG.warn(e);
      throw new IOException(PhpBundle.message("framework.composer.failed.to.connect.to.0.1.please.check.your.internet.connection", fullUrl, e.getMessage()));
    }
  }

  @NotNull
  public static ComposerPackage getPackage(String name) throws IOException {
    return loadJSON(PATH_OF_PACKAGE_DESCRIPTION + StringUtil.toLowerCase(name) + ".json", (Reader reader) -> {
      return parsePackageDescriptionJSON(name, reader);
    });
  }

  /**
   * Needs a top-level "package" object that has both "name" and "description". A JSON null
   * description is replaced by a localized placeholder. "versions" is optional.
   */
  @NotNull
  public static ComposerPackage parsePackageDescriptionJSON(String name, @NotNull Reader reader) throws IOException {
    JsonParser parser = new JsonParser();
    try {
      JsonElement element = parser.parse(reader);
      if (element instanceof JsonObject) {
        JsonObject object = (JsonObject)element;
        JsonElement packageElement = object.get("package");
        if (packageElement == null) {
          throw new JsonSyntaxException("No package found");
        }
        if (packageElement instanceof JsonObject) {
          JsonObject packageObject = (JsonObject)packageElement;
          JsonElement packageNameElement = packageObject.get("name");
          if (packageNameElement == null) {
            throw new JsonSyntaxException("No name found");
          }
          String packageName = packageNameElement.getAsString();
          JsonElement descriptionElement = packageObject.get("description");
          if (descriptionElement == null) {
            throw new JsonSyntaxException("No description found");
          }
          String description = descriptionElement instanceof JsonNull
                               ? PhpBundle.message("framework.composer.no.description.available")
                               : descriptionElement.getAsString();
          JsonElement versionElement = packageObject.get("versions");

          Set<String> versionsSet;
          // A missing "versions" key gives an empty version list rather than an error.
          if (versionElement == null) {
            versionsSet = Collections.emptySet();
          }
          else if (versionElement instanceof JsonArray) {
            JsonArray versionsArray = (JsonArray)versionElement;
            versionsSet = new HashSet<>();
            for (JsonElement item : versionsArray) {
              versionsSet.add(item.getAsString());
            }
          }
          else if (versionElement instanceof JsonObject) {
            JsonObject versionsObject = (JsonObject)versionElement;
            versionsSet = new HashSet<>();
            for (Map.Entry<String, JsonElement> entry : versionsObject.entrySet()) {
              versionsSet.add(entry.getKey());
              addAliasesToVersions(entry.getValue(), versionsSet);
            }
          }
          else {
            throw new JsonSyntaxException("versions is not an object nor array");
          }

          return new ComposerPackage(packageName, new ArrayList<>(versionsSet), description);
        }

        throw new JsonSyntaxException("package is not an object");
      }
      else {
        throw new JsonSyntaxException("Parsed element is not an object.");
      }
    }
    catch (JsonIOException e) {
      LOG.warn(e);
      throw new IOException(PhpBundle.message("framework.composer.failed.to.load.package.names"));
    }
    catch (JsonSyntaxException e) {
      LOG.warn("Failed to parse package description for " + name + ". Text:\n" + reader);
      LOG.warn(e);
      throw new IOException(PhpBundle.message("framework.composer.failed.to.parse.package.description"));
    }
  }

  /**
   * Adds the values of element.extra["branch-alias"] to the set. For example,
   * {"extra":{"branch-alias":{"dev-master":"2.0.x-dev"}}} adds "2.0.x-dev". Any level that is
   * missing or not an object is skipped silently.
   */
  private static void addAliasesToVersions(JsonElement element, Set<? super String> versionSet) {
    if (!(element instanceof JsonObject)) {
      return;
    }
    JsonElement extraElement = ((JsonObject)element).get("extra");
    if (!(extraElement instanceof JsonObject)) {
      return;
    }
    JsonElement branchAliasElement = ((JsonObject)extraElement).get("branch-alias");
    if (!(branchAliasElement instanceof JsonObject)) {
      return;
    }
    for (Map.Entry<String, JsonElement> aliasEntry : ((JsonObject)branchAliasElement).entrySet()) {
      JsonElement value = aliasEntry.getValue();
      // Values that are not primitives, such as nested objects, are ignored rather than rejected.
      if (!(value instanceof JsonPrimitive)) {
        continue;
      }
      versionSet.add(value.getAsString());
    }
  }
}
