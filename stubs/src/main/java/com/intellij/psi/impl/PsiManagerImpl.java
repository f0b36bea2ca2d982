// Stand-in for the IDE platform's PsiManagerImpl: the project's PSI manager. Here XML files on disk and files of a
// language with a registered parser definition get a tree,
// kept until the file changes on disk; a folder is a PsiDirectory over its virtual file, valid while that is. A file whose
// language has a <lang.fileViewProviderFactory> in a plugin.xml is seen through the view provider that factory makes.
package com.intellij.psi.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.FileViewProviderFactory;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SingleRootFileViewProvider;
import com.intellij.psi.xml.XmlPsiParser;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class PsiManagerImpl extends PsiManager {
  private final Project myProject;
  private final Map<VirtualFile, Object[]> myFiles = new HashMap<>();

  public PsiManagerImpl(Project project) {
    myProject = project;
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  @Override
  public synchronized PsiFile findFile(VirtualFile file) {
    File ioFile = new File(file.getPath());
    if (!isXml(file)) return findFileOfLanguage(file);
    if (!ioFile.isFile()) return null;
    Object[] cached = myFiles.get(file);
    if (cached != null && (Long)cached[0] == ioFile.lastModified()) return (PsiFile)cached[1];
    try {
      PsiFile psiFile = XmlPsiParser.parse(Files.readString(ioFile.toPath()), myProject, file);
      myFiles.put(file, new Object[]{ioFile.lastModified(), psiFile});
      return psiFile;
    }
    catch (IOException e) {
      return null;
    }
  }

  /** The files whose trees are kept. */
  public synchronized java.util.List<PsiFile> getLoadedFiles() {
    return myFiles.values().stream().map(cached -> (PsiFile)cached[1]).toList();
  }

  /** Whether the file is XML: by its name's extension, or by the file type its name maps to (phpunit.xml.dist). */
  private static boolean isXml(VirtualFile file) {
    return file.getName().endsWith(".xml") ||
           com.intellij.openapi.fileTypes.FileTypeRegistry.getInstance().getFileTypeByFileName(file.getName()) instanceof com.intellij.ide.highlighter.XmlFileType;
  }

  /**
   * A file of a language that has a parser definition (as registered in LanguageParserDefinitions) gets
   * that language's PSI, kept until the file's modification stamp changes.
   */
  private PsiFile findFileOfLanguage(VirtualFile file) {
    Object[] cached = myFiles.get(file);
    if (cached != null && (Long)cached[0] == file.getModificationStamp()) return (PsiFile)cached[1];
    PsiFile psiFile = createFile(file);
    if (psiFile != null) myFiles.put(file, new Object[]{file.getModificationStamp(), psiFile});
    return psiFile;
  }

  /** A new tree of the file, of the language its name gives, through the view provider its language registers. */
  PsiFile createFile(VirtualFile file) {
    com.intellij.lang.Language language = languageOf(file);
    FileViewProviderFactory factory = ourFactories.forLanguage(language);
    FileViewProvider provider = factory == null ? new SingleRootFileViewProvider(this, file, true, language) : factory.createFileViewProvider(file, language, this, true);
    return provider.getPsi(factory == null ? language : provider.getBaseLanguage());
  }

  /** The language of the file's type; plain text for a text file of no registered language, as in the IDE. */
  static com.intellij.lang.Language languageOf(VirtualFile file) {
    com.intellij.openapi.fileTypes.FileType type = com.intellij.openapi.fileTypes.FileTypeRegistry.getInstance().getFileTypeByFileName(file.getName());
    if (type instanceof com.intellij.openapi.fileTypes.LanguageFileType) return ((com.intellij.openapi.fileTypes.LanguageFileType)type).getLanguage();
    if (file.isDirectory() || type != com.intellij.openapi.fileTypes.UnknownFileType.INSTANCE && type.isBinary()) return null;
    return isText(file) ? com.intellij.openapi.fileTypes.PlainTextLanguage.INSTANCE : null;
  }

  /** Whether the file's start holds no NUL byte, as text has none. */
  private static boolean isText(VirtualFile file) {
    try {
      byte[] bytes = file.contentsToByteArray();
      for (int i = 0; i < Math.min(bytes.length, 1024); i++) if (bytes[i] == 0) return false;
      return true;
    }
    catch (IOException e) {
      return false;
    }
  }

  /** The factories registered under lang.fileViewProviderFactory in a META-INF/plugin.xml, by language. */
  private static final com.intellij.lang.LanguageExtension<FileViewProviderFactory> ourFactories =
    new com.intellij.lang.LanguageExtension<>("lang.fileViewProviderFactory");

  @Override
  public PsiDirectory findDirectory(VirtualFile file) {
    if (!file.isDirectory()) return null;
    return (PsiDirectory)Proxy.newProxyInstance(PsiDirectory.class.getClassLoader(), new Class<?>[]{PsiDirectory.class}, (proxy, method, args) -> {
      switch (method.getName()) {
        case "getVirtualFile": return file;
        case "getProject": return myProject;
        case "getManager": return this;
        case "equals": return args[0] instanceof PsiDirectory && file.equals(((PsiDirectory)args[0]).getVirtualFile());
        case "hashCode": return file.hashCode();
        case "toString": return "PsiDirectory:" + file.getPath();
        case "getName": return file.getName();
        case "isDirectory": return true;
        case "isValid": return file.isValid();
        case "getParent", "getParentDirectory": return file.getParent() == null ? null : findDirectory(file.getParent());
        case "getSubdirectories": return java.util.Arrays.stream(file.getChildren()).filter(VirtualFile::isDirectory).map(this::findDirectory)
          .toArray(PsiDirectory[]::new);
        case "getFiles": return java.util.Arrays.stream(file.getChildren()).filter(child -> !child.isDirectory()).map(this::findFile)
          .filter(java.util.Objects::nonNull).toArray(com.intellij.psi.PsiFile[]::new);
        case "add": {
          // A file added to the folder is written there under its name; the folder's PSI file for it is returned.
          com.intellij.psi.PsiFile added = (com.intellij.psi.PsiFile)args[0];
          VirtualFile child = file.findOrCreateChildData(this, added.getName());
          com.intellij.openapi.vfs.VfsUtil.saveText(child, added.getText());
          return findFile(child);
        }
        case "createSubdirectory": return findDirectory(file.createChildDirectory(this, (String)args[0]));
        case "findSubdirectory", "findFile": {
          VirtualFile child = file.findChild((String)args[0]);
          if (child == null || child.isDirectory() != method.getName().equals("findSubdirectory")) return null;
          return child.isDirectory() ? findDirectory(child) : findFile(child);
        }
      }
      Class<?> type = method.getReturnType();
      return type == boolean.class ? false : type == int.class ? 0 : null;
    });
  }
}
