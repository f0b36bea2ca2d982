// Stand-in for the IDE platform's ContentEntry: a module content root with its source and excluded folders.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;

import java.util.ArrayList;
import java.util.List;

public class ContentEntry {
  private final String myUrl;
  private final List<SourceFolder> mySourceFolders = new ArrayList<>();
  private final List<ExcludeFolder> myExcludeFolders = new ArrayList<>();

  public ContentEntry(String url) {
    myUrl = url;
  }

  /** A copy to edit: the same root with lists of its own that hold the same folders. */
  ContentEntry copy() {
    ContentEntry copy = new ContentEntry(myUrl);
    copy.mySourceFolders.addAll(mySourceFolders);
    copy.myExcludeFolders.addAll(myExcludeFolders);
    return copy;
  }

  public String getUrl() {
    return myUrl;
  }

  /** The content root, or null where nothing stands at the URL. */
  public VirtualFile getFile() {
    return VirtualFileManager.getInstance().findFileByUrl(myUrl);
  }

  public SourceFolder[] getSourceFolders() {
    return mySourceFolders.toArray(new SourceFolder[0]);
  }

  /** Adds a source root of the given type; the properties give its package prefix where they have one. */
  public <P> SourceFolder addSourceFolder(String url, org.jetbrains.jps.model.module.JpsModuleSourceRootType<P> type, P properties) {
    String prefix = properties instanceof org.jetbrains.jps.model.java.JavaSourceRootProperties java ? java.getPackagePrefix() : "";
    SourceFolder folder = new SourceFolder(url, prefix, new org.jetbrains.jps.model.module.JpsModuleSourceRoot(type, properties));
    mySourceFolders.add(folder);
    return folder;
  }

  public void removeSourceFolder(SourceFolder folder) {
    mySourceFolders.remove(folder);
  }

  public void clearSourceFolders() {
    mySourceFolders.clear();
  }

  public ExcludeFolder[] getExcludeFolders() {
    return myExcludeFolders.toArray(new ExcludeFolder[0]);
  }

  public List<String> getExcludeFolderUrls() {
    List<String> urls = new ArrayList<>();
    for (ExcludeFolder folder : myExcludeFolders) urls.add(folder.getUrl());
    return urls;
  }

  /** The excluded folders that exist; URLs with nothing behind them are skipped. */
  public VirtualFile[] getExcludeFolderFiles() {
    List<VirtualFile> files = new ArrayList<>();
    for (ExcludeFolder folder : myExcludeFolders) {
      VirtualFile file = folder.getFile();
      if (file != null) files.add(file);
    }
    return files.toArray(new VirtualFile[0]);
  }

  public ExcludeFolder addExcludeFolder(String url) {
    ExcludeFolder folder = new ExcludeFolder(url);
    myExcludeFolders.add(folder);
    return folder;
  }

  /** Same as {@link #addExcludeFolder(String)}; the stand-in keeps no use for the flag. */
  public ExcludeFolder addExcludeFolder(String url, boolean flag) {
    return addExcludeFolder(url);
  }

  public void removeExcludeFolder(ExcludeFolder folder) {
    myExcludeFolders.remove(folder);
  }

  /** Removes the excluded folder with that URL; true when there was one. */
  public boolean removeExcludeFolder(String url) {
    for (ExcludeFolder folder : myExcludeFolders) {
      if (folder.getUrl().equals(url)) {
        myExcludeFolders.remove(folder);
        return true;
      }
    }
    return false;
  }
}
