// Stand-in for the IDE platform's ZipUtil: unpacks a template archive (no progress is shown).
package com.intellij.platform.templates.github;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ZipUtil {
  /**
   * Unpacks {@code zip} into {@code dir}; entry paths pass through {@code pathConvertor} when given.
   * With {@code unwrapSingleTopLevelFolder}, an archive whose entries all sit in one top-level folder
   * (as repository downloads do) is unpacked without that folder.
   */
  public static void unzipWithProgressSynchronously(@Nullable Project project, @NotNull String progressTitle, @NotNull File zip,
                                                    @NotNull File dir, @Nullable Function<String, String> pathConvertor,
                                                    boolean unwrapSingleTopLevelFolder) throws GeneratorException {
    try (ZipFile zipFile = new ZipFile(zip)) {
      Set<String> tops = new HashSet<>();
      boolean allNested = true;
      for (ZipEntry entry : Collections.list(zipFile.entries())) {
        int slash = entry.getName().indexOf('/');
        if (slash < 0) allNested = false;
        else tops.add(entry.getName().substring(0, slash));
      }
      boolean unwrap = unwrapSingleTopLevelFolder && allNested && tops.size() == 1;
      for (ZipEntry entry : Collections.list(zipFile.entries())) {
        String name = entry.getName();
        if (unwrap) name = name.substring(name.indexOf('/') + 1);
        if (pathConvertor != null) name = pathConvertor.apply(name);
        if (name == null || name.isEmpty()) continue;
        File target = new File(dir, name);
        if (entry.isDirectory()) {
          Files.createDirectories(target.toPath());
        }
        else {
          Files.createDirectories(target.getParentFile().toPath());
          try (InputStream in = zipFile.getInputStream(entry)) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
          }
        }
      }
    }
    catch (IOException e) {
      throw new GeneratorException("Cannot unzip " + zip.getName() + ": " + e.getMessage());
    }
  }
}
