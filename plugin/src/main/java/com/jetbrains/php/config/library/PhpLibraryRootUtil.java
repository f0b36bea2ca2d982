/*
 * Mirrors PHP library roots into workspace model entities. registerPhpNonRuntimeRoots matches one
 * PhpLibraryRootEntity to each qualifying extension by root list, adds the missing ones and
 * removes the ones left over. registerRuntimeRoots replaces all runtime extension entities with
 * one entity for the given roots, or removes them all. Both methods edit a builder made from a
 * snapshot and pass it to commitBuilder, which applies the diff in a write action on the EDT and
 * then runs an optional callback.
 */
package com.jetbrains.php.config.library;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.backend.workspace.WorkspaceModel;
import com.intellij.platform.workspace.storage.EntitySource;
import com.intellij.platform.workspace.storage.EntityStorage;
import com.intellij.platform.workspace.storage.EntityStorageKt;
import com.intellij.platform.workspace.storage.EntityStorageSnapshot;
import com.intellij.platform.workspace.storage.MutableEntityStorage;
import com.intellij.platform.workspace.storage.url.VirtualFileUrl;
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.workspaceModel.ide.VirtualFileUrlManagerUtil;

import java.util.List;

import kotlin.Unit;
import kotlin.sequences.SequencesKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class PhpLibraryRootUtil {

  /**
   * Source set on every entity created here.
   */
  private static final EntitySource ENTITY_SOURCE = new PhpLibraryRootSource();

  private PhpLibraryRootUtil() {}

  static void registerPhpNonRuntimeRoots(@NotNull Project project) {
    EntityStorage originalStorage = WorkspaceModel.getInstance(project).getEntityStorage().getCurrent();
    MutableEntityStorage builder = EntityStorageKt.toBuilder(originalStorage.toSnapshot());
    // A mutable list, because each matched entity is removed from it; whatever remains after the
    // loop is stale.
    @NotNull List<PhpLibraryRootEntity> oldEntities = SequencesKt.toMutableList(builder.entities(PhpLibraryRootEntity.class));
    boolean changed = false;
    VirtualFileUrlManager manager = VirtualFileUrlManagerUtil.getInstance(VirtualFileUrlManager.Companion, project);
    for (PhpLibraryRoot root : PhpLibraryRoot.EP_NAME.getExtensionList()) {
      // Only extensions that are not runtime and have no implementation class get an entity.
      if (!root.runtime && root.implementationClass == null) {
        List<@NotNull VirtualFileUrl> urls = root.getProvider().getLibraryRoots(project).map(file -> manager.fromUrl(file.getUrl())).toList();
        // Matching needs the same URLs in the same order; if two extensions yield identical roots
        // and one such entity exists, the first takes it and the second gets a new entity.
        PhpLibraryRootEntity oldEntity = ContainerUtil.find(oldEntities, candidate -> candidate.getRoots().equals(urls));
        if (oldEntity == null) {
          final PhpLibraryRootEntityBuilder entity = PhpLibraryRootEntityModifications.createPhpLibraryRootEntity(urls, ENTITY_SOURCE);
          builder.addEntity(entity);
          changed = true;
        }
        else {
          oldEntities.remove(oldEntity);
        }
      }
    }
    for (PhpLibraryRootEntity entity : oldEntities) {
      builder.removeEntity(entity);
      changed = true;
    }
    // Nothing is committed when every extension matched and no entity was left over.
    if (!changed) return;
    commitBuilder(project, builder, null);
  }

  private static void commitBuilder(@NotNull Project project, MutableEntityStorage builder, @Nullable Runnable onCommittingChange) {
    // The caller blocks until the change is committed; the callback runs inside the same write
    // action, after the model update.
    ApplicationManager.getApplication().invokeAndWait(() -> WriteAction.run(()-> {
      WorkspaceModel.getInstance(project).updateProjectModel("PhpLibraryRootUtil", tempBuilder -> {
        tempBuilder.addDiff(builder);
        return Unit.INSTANCE;
      });
      if (onCommittingChange != null) {
        onCommittingChange.run();
      }
    }));
  }

  static void registerRuntimeRoots(@NotNull Project project, @NotNull List<VirtualFile> roots, @Nullable Runnable onCommittingChange) {
    EntityStorageSnapshot originalStorage = WorkspaceModel.getInstance(project).getCurrentSnapshot();
    List<PhpRuntimeExtensionsEntity> oldEntities = SequencesKt.toList(originalStorage.entities(PhpRuntimeExtensionsEntity.class));
    // No roots and no entities: nothing to change.
    if (roots.isEmpty() && oldEntities.isEmpty()) return;
    MutableEntityStorage builder = EntityStorageKt.toBuilder(originalStorage);
    // Empty roots remove every runtime entity.
    if (roots.isEmpty()) {
      for (PhpRuntimeExtensionsEntity entity: oldEntities) builder.removeEntity(entity);
      commitBuilder(project, builder, onCommittingChange);
      return;
    }
    VirtualFileUrlManager manager = VirtualFileUrlManagerUtil.getInstance(VirtualFileUrlManager.Companion, project);
    List<VirtualFileUrl> urls = ContainerUtil.map(roots, file -> manager.fromUrl(file.getUrl()));
    // Skips the commit when exactly one entity already holds these URLs in the same order.
    if (oldEntities.size() == 1 && oldEntities.get(0).getRoots().equals(urls)) return;
    // Otherwise every old entity is replaced by one new entity.
    for (PhpRuntimeExtensionsEntity entity: oldEntities) builder.removeEntity(entity);
    PhpRuntimeExtensionsEntityBuilder entity = PhpRuntimeExtensionsEntityKt.createPhpRuntimeExtensionsEntity(urls, ENTITY_SOURCE);
    builder.addEntity(entity);
    commitBuilder(project, builder, onCommittingChange);
  }
}
