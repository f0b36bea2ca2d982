/*
 * Reads a project's Composer files as JSON with Gson. The installed packages come from the
 * composer.lock that sits beside a given composer.json, and the vendor and bin directories come
 * from that composer.json's "config" object. Both paths go through parseJson and then walk the
 * tree with instanceof checks, so a missing or wrongly typed node falls back to an empty list or a
 * default instead of failing. Read errors are logged, and the public methods swallow parse errors.
 */
package com.jetbrains.php.composer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerConfigUtils {
  private static final Logger LOG = Logger.getInstance(ComposerConfigUtils.class);

  @NonNls private static final String VENDOR_DIR_ELEMENT_NAME = "vendor-dir";
  @NonNls private static final String BIN_DIR_ELEMENT_NAME = "bin-dir";
  @NonNls private static final String DEFAULT_BIN_DIR_NAME = "bin";

  private ComposerConfigUtils() {

  }

  /**
   * Loads the whole file text through the VFS and parses it in one go. A read failure raises
   * IOException and malformed text raises JsonParseException; both are left to the caller.
   */
  public static JsonElement parseJson(@NotNull VirtualFile config) throws IOException, JsonParseException {
    String content = VfsUtilCore.loadText(config);
    JsonParser jsonParser = new JsonParser();
    return jsonParser.parse(content);
  }

  @Nullable
  private static VirtualFile findLockFile(@Nullable VirtualFile composerJson) {
    if (composerJson == null) {
      return null;
    }

    VirtualFile directory = composerJson.getParent();
    // Looks only for a sibling named composer.lock in the same directory. It returns null when
    // there is none, and the lock reader turns that into an empty list.
    return directory.findChild("composer.lock");
  }

  @NotNull
  public static List<InstalledPackageData> getInstalledPackagesFromConfig(@NotNull VirtualFile composerJson) {
    VirtualFile lockFile = findLockFile(composerJson);

    List<InstalledPackageData> result;
    try {
      result = getInstalledPackagesFromLock(lockFile);
    }
    catch (JsonParseException ignored) {
      result = new ArrayList<InstalledPackageData>();
    }

    return result;
  }

  @NotNull
  private static List<InstalledPackageData> getInstalledPackagesFromLock(@Nullable VirtualFile lock) throws JsonParseException {
    if (lock == null) {
      return new ArrayList<InstalledPackageData>();
    }

    JsonElement jsonElement = null;
    try {
      jsonElement = parseJson(lock);
    }
    catch (IOException e) {
      // After a read failure jsonElement stays null, fails the instanceof test below and yields an
      // empty list.
      LOG.warn(e);
    }

    if (jsonElement instanceof JsonObject) {
      final JsonElement packages = ((JsonObject) jsonElement).get("packages");
      if (packages instanceof JsonArray) {
        List<InstalledPackageData> result = new ArrayList<InstalledPackageData>();

        for (JsonElement packageElement : ((JsonArray) packages)) {
          if (packageElement instanceof JsonObject) {
            JsonElement nameObject = ((JsonObject) packageElement).get("name");
            JsonElement versionObject = ((JsonObject) packageElement).get("version");

            // Entries that lack either field, or hold an object or array there, are skipped
            // silently. A numeric version such as 2 is still kept, as the string "2".
            if (nameObject instanceof JsonPrimitive && versionObject instanceof JsonPrimitive) {
              result.add(new InstalledPackageData(nameObject.getAsString(), versionObject.getAsString()));
            }
          }
        }

        return result;
      }
    }
    return new ArrayList<InstalledPackageData>();
  }

  @Nullable
  public static Pair<String, String> getVendorAndBinDirs(@NotNull VirtualFile composerJson) {
    JsonElement jsonElement = null;
    try {
      jsonElement = parseJson(composerJson);
    }
    catch (IOException e) {
      LOG.warn(e);
      // Only a read failure returns null. Unparsable text falls through with jsonElement still
      // null and yields the defaults below.
      return null;
    }
    catch (JsonParseException e) {
      // ignore
    }

    String vendorDir = "vendor";
    String binDir = null;
    if (jsonElement instanceof JsonObject) {
      try {
        JsonElement config = ((JsonObject)jsonElement).get("config");
        if (config instanceof JsonObject) {
          JsonElement vendorDirElement = ((JsonObject)config).get(VENDOR_DIR_ELEMENT_NAME);
          if (vendorDirElement instanceof JsonPrimitive) {
            vendorDir = vendorDirElement.getAsString();
          }
          JsonElement binDirElement = ((JsonObject)config).get(BIN_DIR_ELEMENT_NAME);
          if (binDirElement instanceof JsonPrimitive) {
            binDir = binDirElement.getAsString();
          }
        }
      }
      catch (JsonParseException ignored) {
      }
    }

    // The bin dir defaults to a folder under the vendor dir. With config {"vendor-dir": "lib"} the
    // result is ("lib", "lib/bin"); adding "bin-dir": "tools" gives ("lib", "tools"); with no
    // config object it is ("vendor", "vendor/bin").
    return Pair.create(vendorDir, binDir != null ? binDir : vendorDir + "/" + DEFAULT_BIN_DIR_NAME);
  }
}
