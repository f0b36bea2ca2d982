// Stand-in for the project that the IDE opens: the example host's project, a folder on disk with its
// project services made through the ServiceManager stand-in, and the platform's PSI and document managers. Its files
// are those under the folders (or files) the host opened in it; the indexes read them. As the IDE opens a project, the
// host opens the folder that holds what it is given (the folder it runs in, where that holds all of it): the project's
// services read their settings from its .idea folder as they are made, and its registered startup activities run.
package com.intellij.ide.plugins;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.nio.file.Path;

public final class HostProject extends UserDataHolderBase implements Project {
  private final Path myBase;
  /** The platform's own project service that plug-ins ask for by its interface. */
  private final com.intellij.psi.impl.PsiManagerImpl myPsiManager = new com.intellij.psi.impl.PsiManagerImpl(this);
  private final com.intellij.psi.PsiFileFactory myFileFactory = new com.intellij.psi.impl.PsiFileFactoryImpl(myPsiManager);
  /** The documents of the project's files: one per file, made from its text when first asked for. As in the IDE, a change of
   * the tree goes through to the document, and an edit of the document reaches the tree when the document is committed. */
  private final com.intellij.psi.PsiDocumentManager myDocuments = new com.intellij.psi.PsiDocumentManager() {
    private final java.util.Map<com.intellij.psi.PsiFile, com.intellij.openapi.editor.Document> myByFile = new java.util.HashMap<>();
    /** The documents edited since their tree was last brought in step with them. */
    private final java.util.Set<com.intellij.openapi.editor.Document> myUncommitted =
      java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private boolean mySyncing;

    @Override
    public synchronized com.intellij.openapi.editor.Document getDocument(com.intellij.psi.PsiFile file) {
      com.intellij.openapi.editor.Document document = myByFile.computeIfAbsent(file, f -> {
        // As in the IDE, a file on disk has the one document the file document manager keeps for it; an injected file a window on it.
        VirtualFile vFile = f.getVirtualFile();
        com.intellij.openapi.editor.Document created = vFile != null && vFile.isInLocalFileSystem() && myPsiManager.findFile(vFile) == f
                                                       ? com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getDocument(vFile)
                                                       : com.intellij.lang.injection.InjectedLanguageManager.getInstance(HostProject.this).isInjectedFragment(f)
                                                         ? com.intellij.lang.injection.InjectedLanguageManager.getInstance(HostProject.this).new Window(f)
                                                         : com.intellij.openapi.editor.EditorFactory.getInstance().createDocument(f.getText());
        created.addDocumentListener(new com.intellij.openapi.editor.event.DocumentListener() {
          @Override
          public void documentChanged(com.intellij.openapi.editor.event.DocumentEvent event) {
            if (!mySyncing) myUncommitted.add(created);
          }
        });
        return created;
      });
      if (!myUncommitted.contains(document)) followTree(file, document);
      return document;
    }

    @Override
    public synchronized com.intellij.psi.PsiFile getPsiFile(com.intellij.openapi.editor.Document document) {
      // A document that the file document manager made for a file on disk belongs to that file's PSI.
      VirtualFile file = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getFile(document);
      if (file != null) return myPsiManager.findFile(file);
      for (java.util.Map.Entry<com.intellij.psi.PsiFile, com.intellij.openapi.editor.Document> entry : myByFile.entrySet()) {
        if (entry.getValue() == document) return entry.getKey();
      }
      return null;
    }

    /** The edited document's text is parsed and, as the IDE's commit does, only what changed is put into the file's tree: the
     * elements outside the changed text stay, and so do the elements around it. */
    @Override
    public synchronized void commitDocument(com.intellij.openapi.editor.Document document) {
      if (!myUncommitted.remove(document)) return;
      com.intellij.psi.PsiFile file = getPsiFile(document);
      if (file == null || file.getText().equals(document.getText())) return;
      merge(file.getNode(), myFileFactory.createFileFromText(file.getName(), file.getLanguage(), document.getText()).getNode());
    }

    /** Keeps the children at the start and at the end that are as in the new tree (same type and text); the one changed child
     * between them that is an inner node of the same type is merged in turn, else the new children take the place of the old. */
    private static void merge(com.intellij.lang.ASTNode old, com.intellij.lang.ASTNode now) {
      com.intellij.lang.ASTNode[] was = old.getChildren(null), is = now.getChildren(null);
      int start = 0, end = 0;
      while (start < was.length && start < is.length && same(was[start], is[start])) start++;
      while (end < was.length - start && end < is.length - start && same(was[was.length - 1 - end], is[is.length - 1 - end])) end++;
      if (was.length - end - start == 1 && is.length - end - start == 1 && was[start].getElementType() == is[start].getElementType() &&
          was[start] instanceof com.intellij.psi.impl.source.tree.CompositeElement) {
        merge(was[start], is[start]);
        return;
      }
      com.intellij.lang.ASTNode anchor = end == 0 ? null : was[was.length - end];
      if (start < was.length - end) old.removeRange(was[start], anchor);
      if (start < is.length - end) old.addChildren(is[start], end == 0 ? null : is[is.length - end], anchor);
    }

    private static boolean same(com.intellij.lang.ASTNode one, com.intellij.lang.ASTNode other) {
      return one.getElementType() == other.getElementType() && one.getText().equals(other.getText());
    }

    @Override
    public synchronized void commitAllDocuments() {
      for (com.intellij.openapi.editor.Document document : new java.util.ArrayList<>(myUncommitted)) commitDocument(document);
    }

    @Override
    public synchronized void doPostponedOperationsAndUnblockDocument(com.intellij.openapi.editor.Document document) {
      com.intellij.psi.PsiFile file = getPsiFile(document);
      if (file != null) com.intellij.psi.impl.source.PostprocessReformattingAspect.getInstance(file.getProject()).doPostponedFormatting(file.getViewProvider());
      if (file != null && !myUncommitted.contains(document)) followTree(file, document);
    }

    @Override
    public synchronized boolean isCommitted(com.intellij.openapi.editor.Document document) {
      return !myUncommitted.contains(document);
    }

    @Override
    public synchronized boolean isUncommited(com.intellij.openapi.editor.Document document) {
      return myUncommitted.contains(document);
    }

    /** Puts the tree's text into the document where the two differ. */
    private void followTree(com.intellij.psi.PsiFile file, com.intellij.openapi.editor.Document document) {
      String tree = file.getText(), text = document.getText();
      if (tree.equals(text)) return;
      int start = 0, end = 0;
      while (start < tree.length() && start < text.length() && tree.charAt(start) == text.charAt(start)) start++;
      while (end < tree.length() - start && end < text.length() - start &&
             tree.charAt(tree.length() - 1 - end) == text.charAt(text.length() - 1 - end)) end++;
      mySyncing = true;
      try {
        document.replaceString(start, text.length() - end, tree.substring(start, tree.length() - end));
      }
      finally {
        mySyncing = false;
      }
    }
  };

  /** What the host opened in the project: folders and files whose files are the project's. */
  private final java.util.Set<Path> myOpened = new java.util.LinkedHashSet<>();

  /** Whether this is the default project: the template that new projects' settings come from. */
  private final boolean myDefault;
  /** Whether the project's startup activities ran. */
  private boolean myStarted;

  public HostProject(@NotNull Path base) {
    this(base, false);
  }

  private HostProject(@NotNull Path base, boolean isDefault) {
    myBase = base.toAbsolutePath().normalize();
    myDefault = isDefault;
  }

  @Override
  public boolean isDefault() {
    return myDefault;
  }

  /** The project that holds the paths, as the IDE opens it: the given one where it is at the folder that holds them (its
   * startup activities run once), else a new one at that folder; the paths are opened in it. */
  public static @NotNull HostProject open(@NotNull HostProject current, @NotNull Path... paths) {
    Path base = folderOf(paths);
    HostProject project = current.myBase.equals(base) ? current : new HostProject(base);
    project.open(paths);
    if (project.myStarted) return project;
    project.myStarted = true;
    com.intellij.openapi.project.ProjectManager manager = com.intellij.openapi.project.ProjectManager.getInstance();
    if (manager.getDefaultProject() == null || !manager.getDefaultProject().isDefault()) {
      manager.setDefaultProject(new HostProject(Path.of(com.intellij.openapi.application.PathManager.getConfigPath(), "default"), true));
    }
    manager.setOpenProject(project);
    HostStartup.run(project);
    return project;
  }

  /** The folder the host runs in where it holds all the paths, else the innermost folder that holds them; as in the IDE, the
   * scratch files (in the IDE's scratch folder) are of the project open here. */
  private static @NotNull Path folderOf(@NotNull Path... paths) {
    Path here = Path.of("").toAbsolutePath().normalize();
    Path scratches = Path.of(com.intellij.openapi.application.PathManager.getScratchPath()).toAbsolutePath().normalize();
    Path common = null;
    for (Path path : paths) {
      Path absolute = path.toAbsolutePath().normalize();
      if (absolute.startsWith(scratches)) continue;
      Path folder = java.nio.file.Files.isDirectory(absolute) || absolute.getParent() == null ? absolute : absolute.getParent();
      if (common == null) common = folder;
      while (!folder.startsWith(common)) common = common.getParent();
    }
    return common == null || common.startsWith(here) ? here : common;
  }

  @Override
  public String getName() {
    Path name = myBase.getFileName();
    return name == null ? myBase.toString() : name.toString();
  }

  @Override
  public String getBasePath() {
    return myBase.toString().replace('\\', '/');
  }

  @Override
  public VirtualFile getBaseDir() {
    return LocalFileSystem.getInstance().findFileByPath(getBasePath());
  }

  /** The project's one message bus, so that what is published on it reaches the listeners subscribed to it. */
  private final com.intellij.util.messages.MessageBus myMessageBus = new com.intellij.util.messages.MessageBus();

  @Override
  public com.intellij.util.messages.MessageBus getMessageBus() {
    return myMessageBus;
  }

  @Override
  public <T> T getService(Class<T> serviceClass) {
    if (serviceClass == com.intellij.psi.PsiManager.class) return serviceClass.cast(myPsiManager);
    if (serviceClass == com.intellij.psi.PsiDocumentManager.class) return serviceClass.cast(myDocuments);
    if (serviceClass == com.intellij.psi.PsiFileFactory.class) return serviceClass.cast(myFileFactory);
    return ServiceManager.getService(this, serviceClass);
  }

  /** Opens folders (or files) in the project in place of what it held: their files become the project's, and the indexes
   * take them in. The project's PSI modification listeners are told, as its PSI is now another. */
  public void open(@NotNull Path... paths) {
    synchronized (this) {
      myOpened.clear();
      for (Path path : paths) myOpened.add(path.toAbsolutePath().normalize());
    }
    myMessageBus.syncPublisher(com.intellij.psi.util.PsiModificationTracker.TOPIC).modificationCountChanged();
  }

  /** The project's files: each file under what was opened and not excluded, once, in path order. */
  public synchronized @NotNull java.util.List<VirtualFile> getFiles() {
    java.util.Set<Path> paths = new java.util.TreeSet<>();
    for (Path opened : myOpened) {
      try (java.util.stream.Stream<Path> walk = java.nio.file.Files.walk(opened)) {
        walk.filter(java.nio.file.Files::isRegularFile).forEach(paths::add);
      }
      catch (java.io.IOException | java.io.UncheckedIOException e) {
        // a folder gone or unreadable holds no files
      }
    }
    java.util.List<VirtualFile> files = new java.util.ArrayList<>();
    com.intellij.openapi.roots.ProjectFileIndex index = com.intellij.openapi.roots.ProjectFileIndex.getInstance(this);
    for (Path path : paths) {
      VirtualFile file = LocalFileSystem.getInstance().findFileByPath(path.toString().replace('\\', '/'));
      // as the IDE's, the folders that the project's modules exclude are left out
      if (file != null && !index.isExcluded(file)) files.add(file);
    }
    return files;
  }
}
