/*
 * Lists the installed Composer packages by reading composer.lock from the directory of the
 * project's configured config file. getInstalledPackages(Project) takes the config path from
 * ComposerDataService, finds the lock file beside it, parses it with Gson and collects the name
 * and version of each entry under "packages". An empty path, a missing file, an I/O error, invalid
 * JSON or an unexpected JSON shape each produce an empty list rather than an exception.
 */
package com.jetbrains.php.composer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.sun.istack.internal.NotNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class ComposerConfigUtils {
  private final static Logger LOG = Logger.getInstance("#" + ComposerConfigUtils.class.getName());

  private ComposerConfigUtils() {
  }

  /**
   * Loads the file's text through the virtual file system and parses it as JSON. Both read and
   * parse errors are passed to the caller.
   */
  public static JsonElement parseJson(@NotNull VirtualFile config) throws IOException, JsonParseException {
    final String text = VfsUtilCore.loadText(config);
    final JsonParser parser = new JsonParser();
    return parser.parse(text);
  }

  @Nullable
  private static VirtualFile findLockFile(@Nullable VirtualFile configFile) {
    // The lock file is looked up as a sibling of the config file; a null config gives null.
    return configFile == null ? null : configFile.getParent().findChild("composer.lock");
  }

  public static List<InstalledPackageData> getInstalledPackages(@NotNull  Project project) {
    ComposerDataService service = ComposerDataService.getInstance(project);
    String configPath = service.getConfigPath();
    VirtualFile config = null;
    if (!StringUtil.isEmpty(configPath)) {
      // The refreshing lookup makes sure a config file created outside the IDE is still found.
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
            // Entries without a primitive name and version are skipped. For example,
            // {"name":"a/b"} with no "version" key adds nothing.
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
}
