/*
 * Feeds a small PHP file straight to the Drupal hook index's indexer and checks the names of the
 * keys that it maps. The file holds two Drupal calls and one call to an unrelated function. The
 * nested Content record adapts a parsed PsiFile to the FileContent interface that the indexer's
 * map takes, so the file never passes through an indexing run.
 */
package com.jetbrains.php.drupal.hooks;

import com.intellij.ide.plugins.HostProject;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.indexing.FileContent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The hook index keeps each hook that a file invokes, by the Drupal call that invokes it, and nothing for other calls. */
class DrupalHooksIndexTest {
  /**
   * Every getter answers from the wrapped PsiFile, and getContent encodes the text in the
   * platform's default charset. User data goes to one static holder that all Content instances
   * share, so data stored during one map call stays visible to later instances.
   */
  private record Content(PsiFile psi) implements FileContent {
    private static final UserDataHolderBase DATA = new UserDataHolderBase();
    public VirtualFile getFile() { return psi.getVirtualFile(); }
    public String getFileName() { return psi.getName(); }
    public FileType getFileType() { return psi.getFileType(); }
    public byte[] getContent() { return psi.getText().getBytes(); }
    public CharSequence getContentAsText() { return psi.getText(); }
    public Project getProject() { return psi.getProject(); }
    public PsiFile getPsiFile() { return psi; }
    public <T> T getUserData(com.intellij.openapi.util.Key<T> key) { return DATA.getUserData(key); }
    public <T> void putUserData(com.intellij.openapi.util.Key<T> key, T value) { DATA.putUserData(key, value); }
  }

  @Test
  void indexesTheHooksThatTheFileInvokes(@TempDir Path dir) throws Exception {
    Path path = Files.writeString(dir.resolve("mymod.php"), "<?php\nmodule_invoke_all('cron');\ndrupal_alter('form');\nmy_fn('not_a_hook');\n");
    // Backslashes become forward slashes because the local file system is searched with a
    // slash-separated path, and Windows temporary paths contain backslashes.
    PsiFile file = PsiManager.getInstance(new HostProject(dir)).findFile(LocalFileSystem.getInstance().findFileByPath(path.toString().replace('\\', '/')));
    Set<String> hooks = new TreeSet<>();
    // Only the key names are collected and the mapped values are ignored. The TreeSet merges
    // duplicate names: module_invoke_all('cron') gives "cron", drupal_alter('form') gives
    // "form_alter", and my_fn adds nothing.
    for (DrupalHookIndexDescription hook : new DrupalHooksIndex().getIndexer().map(new Content(file)).keySet()) hooks.add(hook.getName());
    assertEquals(Set.of("cron", "form_alter"), hooks);
  }
}
