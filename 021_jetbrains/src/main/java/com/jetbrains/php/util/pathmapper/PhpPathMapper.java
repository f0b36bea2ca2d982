/*
 * Abstract base for translating file paths between the local machine and a PHP server, with
 * factory methods that pick a project-based, server-based or shared empty mapper. The static
 * helpers split a path or file URL into segments with getPath, keeping a Windows drive such as
 * "C:" as its own first segment, and rejoin them with createFilePath. The separator is chosen from
 * that first segment; the URL conversions and subclass mappers all go through this split and join.
 * detectLocalPath finds project files that share the remote file's name, picks one, and
 * updateMappingConfiguration appends a parent-directory mapping to the server.
 */
package com.jetbrains.php.util.pathmapper;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ArrayUtil;
import com.intellij.util.PathUtil;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.debug.ui.PhpMappingSimpleResolveDialog;
import com.jetbrains.php.ui.PhpUiUtil;
import com.jetbrains.php.util.PhpStringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpPathMapper {
  /**
   * Group 1 captures the drive (for example "C:") and group 2 the rest after the first separator;
   * a drive must be followed by a separator to match.
   */
  public static final Pattern WINDOWS_VOLUME_NAME = Pattern.compile("([A-Za-z]:)[/\\\\](.*)");
  /**
   * Matches a bare drive segment; createFilePath uses it to decide between '\' and '/'.
   */
  public static final Pattern WINDOWS_VOLUME = Pattern.compile("([A-Za-z]:)");

  @NotNull
  public final static PhpEmptyPathMapper EMPTY_PATH_MAPPER = new PhpEmptyPathMapper();

  public static PhpPathMapper create(@NotNull Project project) {
    return new PhpLocalPathMapper(project);
  }

  public static PhpPathMapper create(@NotNull PhpServer server) {
    return new PhpRemotePathMapper(server);
  }

  public static PhpPathMapper create() {
    return EMPTY_PATH_MAPPER;
  }

  @Nullable
  public abstract String getRemoteFilePath(@NotNull String localFileUrl);

  @Nullable
  public final String getRemoteFileUrl(@NotNull String localFileUrl) {
    // Returns null whenever the subclass finds no mapping for the local URL.
    final String remoteFilePath = getRemoteFilePath(localFileUrl);
    if (remoteFilePath != null) {
      return pathToUrl(remoteFilePath);
    }
    return null;
  }

  @Nullable
  public final String getRemoteFilePath(@NotNull VirtualFile localFile) {
    return getRemoteFilePath(localFile.getUrl());
  }

  @Nullable
  public abstract String getLocalPath(@NotNull String remoteFileUrlOrPath);

  @Nullable
  public abstract VirtualFile getLocalFile(@NotNull String remoteFileUrlOrPath);

  @NotNull
  public static String extractPath(@NotNull String fileUriOrPath) {
    return createFilePath(getPath(VirtualFileManager.extractPath(fileUriOrPath)));
  }

  @NotNull
  public static String pathToUrl(@NotNull String path) {
    String result = "file://" + path;
    if (!path.startsWith("/")) {
      result = "file:///" + path;
    }
    // Only changes anything when the host separator is '\'; on a '/' host, backslashes in the path
    // are left as they are.
    result = result.replace(File.separator, "/");

    result = StringUtil.replace(result, "%", "%25");
    result = StringUtil.replace(result, " ", "%20");

    return result;
  }

  @NotNull
  public static String urlToPath(@NotNull String url) {
    return createFilePath(getPath(url));
  }

  @NotNull
  public static String createFilePath(@NotNull String[] localSegmentedPath) {
    return createFilePath(localSegmentedPath, localSegmentedPath.length);
  }

  @NotNull
  public static String createFilePath(@NotNull String[] localSegmentedPath, int length) {
    final StringBuilder result = new StringBuilder();
    // Windows style applies only when the first segment is a bare drive: ["C:","www","a.php"]
    // gives "C:\www\a.php", while ["var","www"] gives "/var/www". A length of 0 yields "/". A
    // length smaller than the array joins just the first length segments.
    final boolean isWindows = (length > 0) ? WINDOWS_VOLUME.matcher(localSegmentedPath[0]).matches() : false;
    final char fileSeparatorChar = isWindows ? '\\' : '/';
    if (!isWindows) {
      result.append(fileSeparatorChar);
    }
    for (int i = 0; i < length - 1; i++) {
      String dir = localSegmentedPath[i];
      result.append(dir);
      result.append(fileSeparatorChar);
    }
    if (length > 0) {
      result.append(localSegmentedPath[length - 1]);
    }
    return result.toString();
  }

  @NotNull
  public static List<String> generateParentPaths(@NotNull String filePath) {
    final List<String> parentPaths = new ArrayList<String>();
    final String[] path = getPath(filePath);
    for (int i = path.length - 1; i > 0; i--) {
      parentPaths.add(createFilePath(path, i));
    }
    return parentPaths;
  }

  @NotNull
  public static String[] getPath(@NotNull String path) {
    final ArrayList<String> pathList = new ArrayList<String>();
    Matcher volumeMatcher = WINDOWS_VOLUME_NAME.matcher(path);
    // The drive is split off before tokenizing so it stays a segment of its own; "C:\www\a.php"
    // yields ["C:", "www", "a.php"], and an empty string yields an empty array.
    if (volumeMatcher.matches()) {
      pathList.add(volumeMatcher.group(1));
      path = volumeMatcher.group(2);
    }

    StringTokenizer st = new StringTokenizer(path, "/\\");

    while (st.hasMoreTokens()) {
      final String segment = st.nextToken();
      if (segment.length() > 0) {
        pathList.add(segment);
      }
    }

    return ArrayUtil.toStringArray(pathList);
  }

  @Nullable
  public static VirtualFile suggestLocalFile(@NotNull String remoteFilePath) {
    // Treats the remote path as if it were a local path and returns the file only if it exists
    // locally.
    VirtualFile localFile = LocalFileSystem.getInstance().findFileByPath(remoteFilePath);
    if (localFile != null) {
      return localFile;
    }
    return null;
  }

  @NotNull
  public static String[] intersectFromEnd(@NotNull String firstPath, @NotNull String secondPath, boolean isCaseSensitive) {
    return PhpStringUtil.intersectFromEnd(getPath(firstPath), getPath(secondPath), isCaseSensitive);
  }

  public static boolean detectLocalPath(@NotNull final Project project, @NotNull final String remoteFilePath,
                                        @NotNull final PhpServer mappingConfiguration) {
    // The file-name index is read inside a read action; candidates match by file name only, across
    // the whole project scope including libraries.
    final Collection<VirtualFile> foundFiles = ApplicationManager.getApplication().runReadAction(new Computable<Collection<VirtualFile>>() {
      @Override
      public Collection<VirtualFile> compute() {
        return FilenameIndex.getVirtualFilesByName(project, PathUtil.getFileName(remoteFilePath),
                                                   GlobalSearchScope.allScope(project));
      }
    });
    if (foundFiles.size() == 1) {
      // Trivial case - just one candidate found, so add mapping to configuration
      updateMappingConfiguration(foundFiles.iterator().next(), remoteFilePath, mappingConfiguration);
      return true;
    }
    else if (foundFiles.size() > 1) {
      for (VirtualFile file : foundFiles) {
        // When there are several candidates, a full-path match that ignores case wins before the
        // user is asked.
        if (remoteFilePath.equalsIgnoreCase(file.getPath())) {
          // Exact path match - add mapping to configuration
          updateMappingConfiguration(file, remoteFilePath, mappingConfiguration);
          return true;
        }
      }
      PhpMappingSimpleResolveDialog dialog = new PhpMappingSimpleResolveDialog(project, remoteFilePath, foundFiles);
      PhpUiUtil.show(dialog);
      // The only false result, so that callers can stop when the user chooses to stop the debugger
      // in the dialog.
      if (dialog.isStopDebugger()) {
        return false;
      }
      else if (dialog.isOK()) {
        VirtualFile selectedFile = dialog.getSelectedFile();
        updateMappingConfiguration(selectedFile, remoteFilePath, mappingConfiguration);
        return true;
      }
    }
    // We can end up here with zero files or not a single chosen file in the dialog
    return true;
  }

  /**
   * Builds a mapping between the parent directories of the two files, passing the local file's
   * parent first and the remote path's parent second. For example, /home/u/proj/a.php and
   * /var/www/a.php give Mapping("/home/u/proj", "/var/www").
   */
  public static void updateMappingConfiguration(VirtualFile virtualFile, String remoteFilePath, PhpServer mappingConfiguration) {
    final List<PhpServer.Mapping> mappings = new ArrayList<PhpServer.Mapping>();
    // Copies the existing mappings and replaces the whole list with the new one appended; earlier
    // entries are kept and duplicates are not checked.
    mappings.addAll(mappingConfiguration.getMappings());
    String remotePath = PathUtil.getParentPath(virtualFile.getPath());
    String localPath = PathUtil.getParentPath(remoteFilePath);
    mappings.add(new PhpServer.Mapping(remotePath, localPath));
    ApplicationManager.getApplication().runReadAction(new Runnable() {
      @Override
      public void run() {
        mappingConfiguration.setMappings(mappings);
      }
    });
  }

  @NotNull
  public static String normalizePath(@NotNull String filePathOrUri) {
    // Accepts either a URL or a plain path and returns it in the same normalized form that
    // createFilePath produces.
    final String path = extractPath(filePathOrUri);
    return createFilePath(getPath(path));
  }
}
