/*
 * Keeps a library with a fixed name in every module in step with the roots a subclass supplies. On
 * project open it subscribes to root changes and runs one update; later root changes each schedule
 * another update on the UI thread unless muted. An update drops roots that contain a content root
 * and folds nested roots together. For each module it then keeps only roots outside that module's
 * content and creates, rewrites or removes the library in the module's table. All changed models
 * are committed in one write action while myMuted is set, so the root-change event raised by the
 * commit itself does not start another update.
 */
package com.jetbrains.php.config.library;

import com.intellij.ProjectTopics;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleFileIndex;
import com.intellij.openapi.roots.ModuleRootEvent;
import com.intellij.openapi.roots.ModuleRootListener;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.roots.libraries.LibraryTable;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.Trinity;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.DistinctRootsCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractPhpLibraryManager implements ProjectComponent, ModuleRootListener {
  @NotNull
  private final Project myProject;

  /**
   * True only while the write action commits; rootsChanged ignores events in that span, so
   * committing library changes does not loop back into another update.
   */
  private boolean myMuted;

  public AbstractPhpLibraryManager(@NotNull Project project) {
    myProject = project;
  }

  /**
   * An empty result on a root-change update leaves every module as it is; on the opening update it
   * removes the library from each module that has one.
   */
  @NotNull
  protected abstract Collection<VirtualFile> getLibraryRoots();

  /**
   * Existing libraries are matched against this name exactly, and new libraries are created with
   * it.
   */
  @NotNull
  protected abstract String getLibraryName();

  @NotNull
  public Project getProject() {
    return myProject;
  }

  @Override
  public void projectOpened() {
    // The initial update passes false so that, with no roots, stale libraries are still removed.
    myProject.getMessageBus().connect(myProject).subscribe(ProjectTopics.PROJECT_ROOTS, this);
    updateProjectLibrary(false);
  }

  @Override
  public void rootsChanged(ModuleRootEvent event) {
    if (myMuted) {
      return;
    }
    // Deferred to a non-modal moment and dropped once the project is disposed.
    ApplicationManager.getApplication().invokeLater(() -> updateProjectLibrary(true), ModalityState.NON_MODAL, myProject.getDisposed());
  }

  /**
   * Adds roots that are not within project
   */
  public void updateProjectLibrary(boolean rootsChangedEvent) {
    // Needed because the call may run later, after the project is gone.
    if (myProject.isDisposed()) {
      return;
    }
    ApplicationManager.getApplication().assertReadAccessAllowed();

    final Collection<VirtualFile> roots = getLibraryRoots();
    // On root-change events an empty root set is skipped, so only the opening update ever removes
    // libraries for lack of roots.
    if (rootsChangedEvent && roots.isEmpty()) {
      return;
    }

    // Keeps only outermost roots: adding /a/b after /a, or /a after /a/b, leaves just /a, and the
    // non-strict test also drops duplicates.
    final Collection<VirtualFile> includeRoots = new DistinctRootsCollection<VirtualFile>() {
      @Override
      protected boolean isAncestor(@NotNull VirtualFile ancestor, @NotNull VirtualFile child) {
        return VfsUtilCore.isAncestor(ancestor, child, false);
      }
    };

    VirtualFile[] contentRoots = ProjectRootManager.getInstance(myProject).getContentRoots();

    // A root that strictly contains a content root is skipped, e.g. root /p with content root
    // /p/app; a root equal to a content root goes on and is filtered per module below.
    nextRoot:
    for (VirtualFile root : roots) {
      for (VirtualFile contentRoot : contentRoots) {
        if (VfsUtilCore.isAncestor(root, contentRoot, true)) {
          continue nextRoot;
        }
      }
      includeRoots.add(root);
    }

    // Each entry holds the library model (null when the library was removed), the table model and
    // the module model, committed together later.
    final Collection<Trinity<Library.ModifiableModel, LibraryTable.ModifiableModel, ModifiableRootModel>> librariesToCommit = new SmartList<>();

    for (Module module : ModuleManager.getInstance(myProject).getModules()) {
      // Every modifiable model taken here must end up either committed below or disposed in the
      // else branch.
      final ModifiableRootModel model = ModuleRootManager.getInstance(module).getModifiableModel();
      final ModuleFileIndex index = ModuleRootManager.getInstance(module).getFileIndex();
      LibraryTable.ModifiableModel libraryTableModel = model.getModuleLibraryTable().getModifiableModel();

      // Only roots outside the module content belong to the library
      Ref<Library.ModifiableModel> result = updateModuleLibrary(libraryTableModel, ContainerUtil.filter(includeRoots, virtualFile -> !index.isInContent(virtualFile)));
      // A null result means nothing changed; a Ref holding null means the library was removed, so
      // only the table and module models need committing.
      if (result != null) {
        librariesToCommit.add(Trinity.create(result.get(), libraryTableModel, model));
      } else {
        model.dispose();
      }
    }
    if (!librariesToCommit.isEmpty()) {
      ApplicationManager.getApplication().runWriteAction(() -> {
        try {
          myMuted = true;
          for (Trinity<Library.ModifiableModel, LibraryTable.ModifiableModel, ModifiableRootModel> e: librariesToCommit) {
            if (e.first != null) {
              // Order matters: library first, then the table holding it, then the module model
              // holding the table.
              e.first.commit();
            }
            e.second.commit();
            e.third.commit();
          }
        } finally {
          myMuted = false;
        }
      });
    }

  }

  @Nullable
  private Ref<Library.ModifiableModel> updateModuleLibrary(@NotNull LibraryTable.ModifiableModel libraryTableModel,
                                                           @NotNull Collection<VirtualFile> includeRoots) {
    final Library[] moduleLibs = libraryTableModel.getLibraries();
    Library phpLibrary = null;
    for (Library library: moduleLibs) {
      // Unnamed libraries are skipped and the first name match wins.
      if (library.getName() != null && library.getName().equals(getLibraryName())) {
        phpLibrary = library;
        break;
      }
    }
    if (!includeRoots.isEmpty()) {
      if (phpLibrary == null) {
        String libraryName = getLibraryName();
        phpLibrary = libraryTableModel.createLibrary(libraryName, PhpLibraryType.LIBRARY_KIND);
      }
      Set<String> classesUrls = new HashSet<>(Arrays.asList(phpLibrary.getUrls(OrderRootType.CLASSES)));
      Set<String> sourcesUrls = new HashSet<>(Arrays.asList(phpLibrary.getUrls(OrderRootType.SOURCES)));

      final HashSet<String> allUrls = new HashSet<>();
      allUrls.addAll(classesUrls);
      allUrls.addAll(sourcesUrls);

      Set<String> newUrls = ContainerUtil.map2Set(includeRoots, virtualFile -> virtualFile.getUrl());

      // The union of classes and sources is compared, so a library whose roots already match is
      // left untouched and null is returned.
      if (!allUrls.equals(newUrls)) {
        Library.ModifiableModel libraryModel = phpLibrary.getModifiableModel();
        for (String url : classesUrls) {
          libraryModel.removeRoot(url, OrderRootType.CLASSES);
        }

        for (String url : sourcesUrls) {
          libraryModel.removeRoot(url, OrderRootType.SOURCES);
        }

        final List<String> orderedNewUrls = new ArrayList<>(newUrls);
        Collections.sort(orderedNewUrls);

        for (String url : orderedNewUrls) {
          // Every URL goes in as both a classes and a sources root, which keeps the union check
          // above consistent on the next update.
          libraryModel.addRoot(url, OrderRootType.CLASSES);
          libraryModel.addRoot(url, OrderRootType.SOURCES);
        }
        return Ref.create(libraryModel);

      }
    }
    else if (phpLibrary != null) {
      // No roots left for this module, so an existing library is removed from its table.
      libraryTableModel.removeLibrary(phpLibrary);
      return Ref.create(null);
    }
    return null;
  }
}
