/*
 * Base for archive handlers that differ only in how they index and slice entries. Subclasses build
 * the entry map and implement readContentsFromStream. contentsToByteArray hands that method a
 * stream over the decoded archive. For GZ and BZ2 archives it first inflates the whole file into a
 * temp file under the system path and reuses that file while its timestamp matches the archive;
 * dispose deletes it.
 */
package com.jetbrains.php.phar;

import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.impl.ArchiveHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

abstract class PharHandlerBase extends ArchiveHandler {
  private static final String TEMP_DIR = "phar";

  protected final PharCompression myCompression;

  protected PharHandlerBase(@NotNull final String path, @NotNull final PharCompression compression) {
    super(path);
    myCompression = compression;
  }

  @NotNull
  @Override
  public byte[] contentsToByteArray(@NotNull String relativePath) throws IOException {
    File source = getFile();
    PharCompression algorithm = myCompression;

    // These two formats compress the whole archive, so the data is decoded once into a temp file
    // and later reads use NONE on that copy instead of decoding again on each call.
    if (algorithm == PharCompression.GZ || algorithm == PharCompression.BZ2) {
      final File temp = getTempFile(source);
      if (!temp.exists() || temp.lastModified() != source.lastModified()) {
        // unpack into a cached temp file, refreshed when the archive changes
        FileUtil.createParentDirs(temp);
        try (final InputStream in = algorithm.wrapStream(new FileInputStream(source));
             final OutputStream out = new FileOutputStream(temp)) {
          FileUtil.copy(in, out);
        }
        // Copying the source timestamp onto the temp file is what lets the equality check above
        // reuse it until the archive changes.
        FileUtil.setLastModified(temp, source.lastModified());
      }
      source = temp;
      algorithm = PharCompression.NONE;
    }

    try (final InputStream in = algorithm.wrapStream(new FileInputStream(source))) {
      return readContentsFromStream(relativePath, in);
    }
  }

  @NotNull
  protected abstract byte[] readContentsFromStream(@NotNull String relativePath, @NotNull InputStream inputStream) throws IOException;

  @Override
  public void dispose() {
    super.dispose();
    final File temp = getTempFile(getFile());
    FileUtil.delete(temp);
  }

  private static File getTempFile(final File source) {
    // The hex hash of the full path separates archives with the same name in different folders,
    // e.g. "lib.phar.gz_" followed by the hash.
    final String pathHash = Integer.toHexString(source.getPath().hashCode());
    return new File(PathManager.getSystemPath() + '/' + TEMP_DIR + '/' + source.getName() + '_' + pathHash);
  }
}
