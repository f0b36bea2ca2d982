/*
 * Keeps, for one level, a list of command-line tool descriptions read from the *.xml files of a
 * directory that subclasses locate. load rebuilds that list from disk on initialize, after
 * loadChanged and on saveEditedDescriptions. Callers edit the entries returned by cloneData and
 * pass the edited list to loadChanged, which writes, deletes and re-reads files. The lookups for
 * commands, aliases, help and errors all read the same in-memory list.
 */
package com.jetbrains.php.framework.data;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.FrameworkBundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;

/**
 * The command-line tool descriptions of one level (project or application): one XML file per tool
 * in a descriptions directory, read on initialize and written back on loadChanged.
 */
abstract class FrameworkDataServiceBase {
  /**
   * One entry per description file, in file name order; a file that failed to read has a null
   * framework and an error message.
   */
  private final List<FrameworkDataService.FrameworkFileData> myData = new ArrayList<>();

  /**
   * Returns null when the directory is absent and createIfNotFound is false, or when it cannot be
   * made; load then leaves the list empty.
   */
  @Nullable
  protected abstract VirtualFile getDescriptionsDir(boolean createIfNotFound);

  protected abstract boolean isProjectLevel();

  protected void initialize() {
    load();
  }

  /**
   * Finds the directory at path (under parent when one is given), making it first when asked.
   */
  @Nullable
  protected static VirtualFile getOrCreateChildDir(@Nullable VirtualFile parent, @NotNull String path, boolean createIfNotFound) {
    // For example parent /a with path b/c gives /a/b/c; without a parent the path is used as
    // given.
    final String fullPath = parent == null ? path : parent.getPath() + "/" + path;
    if (createIfNotFound) {
      try {
        // Missing parents are created too, and an existing directory is left alone; a failure
        // yields null rather than an exception.
        Files.createDirectories(Path.of(fullPath));
      }
      catch (IOException e) {
        return null;
      }
    }
    // The refresh lets the virtual file system see a directory just made on disk; a path that
    // exists as a plain file yields null.
    final VirtualFile dir = LocalFileSystem.getInstance().refreshAndFindFileByPath(fullPath);
    return dir != null && dir.isDirectory() ? dir : null;
  }

  private void load() {
    myData.clear();
    final VirtualFile dir = getDescriptionsDir(false);
    if (dir == null) return;
    final List<Path> files = new ArrayList<>();
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(Path.of(dir.getPath()), "*.xml")) {
      stream.forEach(files::add);
    }
    catch (IOException e) {
      return;
    }
    // Paths of one directory sort by file name, which sets the order of the entries and of
    // getCommands.
    files.sort(null);
    for (Path file : files) {
      final String fileName = file.getFileName().toString();
      FrameworkConfigurationDescription framework = null;
      String error = null;
      final SAXBuilder builder = new SAXBuilder();
      // External entities and external DTDs named in a description file are not loaded while
      // parsing.
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      try (InputStream in = Files.newInputStream(file)) {
        framework = readFromDocument(builder.build(in), fileName);
      }
      catch (IOException | JDOMException | SAXException e) {
        // A file that fails to read still gets an entry, so getErrorMessages can report it.
        error = FrameworkBundle.message("framework.data.failed.to.read.0.1", fileName, e.getMessage());
      }
      myData.add(new FrameworkDataService.FrameworkFileData(framework, error, fileName, isProjectLevel()));
    }
  }

  static FrameworkConfigurationDescription readFromDocument(final Document document, final String filename) throws SAXException {
    // Both readers take the same root element; a SAXException from either reaches load, which
    // records it as that file's error.
    final FrameworkDescription framework = FrameworkDescription.readFromElement(document.getRootElement(), filename);
    final List<FrameworkCommand> commands = FrameworkDescription.readCommandsFromElement(document.getRootElement(), filename);
    return new FrameworkConfigurationDescription(framework, commands);
  }

  List<FrameworkDataService.FrameworkFileData> cloneData() {
    final List<FrameworkDataService.FrameworkFileData> result = new ArrayList<>(myData.size());
    for (FrameworkDataService.FrameworkFileData data : myData) {
      final FrameworkConfigurationDescription framework = data.getFramework();
      // Failed entries keep their null framework and message; the level flag comes from this
      // service, not from the item.
      result.add(new FrameworkDataService.FrameworkFileData(framework == null ? null : framework.cloneFramework(),
                                                           data.getErrorMessage(), data.getFileName(), isProjectLevel()));
    }
    return result;
  }

  /**
   * Makes this level hold exactly the given items: files of entries no longer listed are deleted,
   * new or changed descriptions are written, and everything is read again.
   */
  void loadChanged(final List<FrameworkDataService.FrameworkFileData> items) {
    // Maps each old file name to the framework as last read, to skip unchanged descriptions and to
    // find files to delete.
    final Map<String, FrameworkConfigurationDescription> stored = new HashMap<>();
    for (FrameworkDataService.FrameworkFileData data : myData) {
      stored.put(data.getFileName(), data.getFramework());
    }
    final Set<String> kept = new HashSet<>();
    // The directory is created only when there is an item; with an empty list and no directory,
    // nothing is deleted or re-read.
    final VirtualFile dir = getDescriptionsDir(!items.isEmpty());
    if (dir == null) return;
    final Path dirPath = Path.of(dir.getPath());
    for (FrameworkDataService.FrameworkFileData item : items) {
      final FrameworkConfigurationDescription framework = item.getFramework();
      // An entry without a framework is one whose file failed to read, so its file is kept
      // untouched.
      if (framework == null) {
        kept.add(item.getFileName());
        continue;
      }
      // The file name follows the tool name, so a renamed tool goes to a new file and its old
      // file, not in kept, is deleted below.
      final String fileName = FrameworkDataService.getFileName(framework.getName());
      kept.add(fileName);
      // An unchanged description is not rewritten; a new file name has no stored value, so its
      // description is written.
      if (framework.equals(stored.get(fileName))) continue;
      try {
        write(dirPath.resolve(fileName), framework);
      }
      catch (UncheckedIOException e) {
        Logger.getInstance(FrameworkDataServiceBase.class).warn(e);
        // On a failed write the item's old file is kept, so a failed rename does not lose the
        // description.
        kept.add(item.getFileName());
      }
    }
    for (String fileName : stored.keySet()) {
      if (!kept.contains(fileName)) {
        try {
          Files.deleteIfExists(dirPath.resolve(fileName));
        }
        catch (IOException ignored) {
        }
      }
    }
    // Re-reading makes the list match the disk after the writes and deletions above.
    load();
  }

  private static void write(Path file, FrameworkConfigurationDescription framework) {
    final FrameworkDescription description = framework.getFramework();
    final List<FrameworkCommand> commands = new ArrayList<>(framework.getCommands().size());
    for (FrameworkCommand command : framework.getCommands()) {
      commands.add(command.copyFor(description));
    }
    try (OutputStream out = Files.newOutputStream(file)) {
      // Any existing file content is replaced; an IOException is rethrown unchecked for
      // loadChanged to catch and log.
      new XMLOutputter(Format.getPrettyFormat()).output(description.writeToDocument(commands), out);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Descriptions may also be edited as files; this takes in what the files now hold.
   */
  void saveEditedDescriptions() {
    load();
  }

  List<FrameworkCommand> getCommands() {
    final List<FrameworkCommand> result = new ArrayList<>();
    for (FrameworkConfigurationDescription framework : getEnabledFrameworks()) {
      result.addAll(framework.getCommands());
    }
    return result;
  }

  Map<String, String> getAliasesAndInvokeTexts() {
    final Map<String, String> result = new HashMap<>();
    for (FrameworkConfigurationDescription framework : getEnabledFrameworks()) {
      // With a duplicate alias, the later file in name order replaces the earlier one's value; the
      // same holds for help below.
      result.put(framework.getAlias(), framework.getInvokeText());
    }
    return result;
  }

  Map<String, String> getAliasesAndHelp() {
    final Map<String, String> result = new HashMap<>();
    for (FrameworkConfigurationDescription framework : getEnabledFrameworks()) {
      result.put(framework.getAlias(), framework.getHelp());
    }
    return result;
  }

  List<Pair<String, VirtualFile>> getErrorMessages() {
    final List<Pair<String, VirtualFile>> result = new ArrayList<>();
    final VirtualFile dir = getDescriptionsDir(false);
    for (FrameworkDataService.FrameworkFileData data : myData) {
      if (data.getErrorMessage() != null) {
        // The file is null when the directory is gone or the virtual file system does not find the
        // child.
        result.add(Pair.create(data.getErrorMessage(), dir == null ? null : dir.findChild(data.getFileName())));
      }
    }
    return result;
  }

  private List<FrameworkConfigurationDescription> getEnabledFrameworks() {
    final List<FrameworkConfigurationDescription> result = new ArrayList<>();
    for (FrameworkDataService.FrameworkFileData data : myData) {
      // Entries that failed to read or whose tool is disabled are left out of every lookup built
      // on this list.
      if (data.getFramework() != null && data.getFramework().isEnabled()) {
        result.add(data.getFramework());
      }
    }
    return result;
  }
}
