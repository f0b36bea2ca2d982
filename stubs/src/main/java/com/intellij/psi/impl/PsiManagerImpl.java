// Stand-in for the IDE platform's PsiManagerImpl: the project's PSI manager. Here only XML files on disk get a tree,
// kept until the file changes on disk; a folder is a PsiDirectory that knows only its virtual file.
package com.intellij.psi.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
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
    if (!file.getName().endsWith(".xml") || !ioFile.isFile()) return null;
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
      }
      Class<?> type = method.getReturnType();
      return type == boolean.class ? false : type == int.class ? 0 : null;
    });
  }
}
