/*
 * Runs WPHooksIndex's indexer directly on a PHP file read from a temp folder, through a small
 * FileContent that wraps its PsiFile. With WordPress support off the indexer returns no keys. With
 * it on, the keys are the registered and fired hooks together with their types.
 */
package com.jetbrains.php.wordpress.hooks;

import com.intellij.ide.plugins.HostProject;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.indexing.FileContent;
import com.jetbrains.php.wordpress.settings.WPDataService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The hook index keeps each hook a file registers or fires, with its kind (also those fired in a function), and nothing while WordPress support is off. */
class WPHooksIndexTest {
  /**
   * Adapts a PsiFile to FileContent by answering each call from the file. User data goes to one
   * static holder shared by every instance.
   */
  private record Content(PsiFile psi) implements FileContent {
    private static final UserDataHolderBase DATA = new UserDataHolderBase();
    public VirtualFile getFile() { return psi.getVirtualFile(); }
    public String getFileName() { return psi.getName(); }
    public FileType getFileType() { return psi.getFileType(); }
    /**
     * The text is encoded with the platform's default charset.
     */
    public byte[] getContent() { return psi.getText().getBytes(); }
    public CharSequence getContentAsText() { return psi.getText(); }
    public Project getProject() { return psi.getProject(); }
    public PsiFile getPsiFile() { return psi; }
    public <T> T getUserData(com.intellij.openapi.util.Key<T> key) { return DATA.getUserData(key); }
    public <T> void putUserData(com.intellij.openapi.util.Key<T> key, T value) { DATA.putUserData(key, value); }
  }

  @Test
  void indexesRegisteredAndFiredHooks(@TempDir Path dir) throws Exception {
    // Registers init, fires the_title and, inside the function boot, fires core_shutdown.
    // my_fn('not_a_hook') is a call to an unknown function.
    Path path = Files.writeString(dir.resolve("hooks.php"), "<?php\nadd_action('init', 'my_init');\n$x = apply_filters('the_title', $x);\nmy_fn('not_a_hook');\n" +
                                                         "function boot() { do_action('core_shutdown'); }\n");
    HostProject project = new HostProject(dir);
    Content content = new Content(PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(path.toString().replace('\\', '/'))));
    WPHooksIndex index = new WPHooksIndex();
    // WordPress support is still off, so nothing is indexed.
    assertEquals(0, index.getIndexer().map(content).size());

    WPDataService.getInstance(project).setState(new WPDataService.State(true, null, true, true));
    Set<String> hooks = new TreeSet<>();
    // A TreeSet of "TYPE name" strings makes the comparison independent of the map's order.
    for (WPHook hook : index.getIndexer().map(content).keySet()) hooks.add(hook.getType() + " " + hook.getName().getPureStringText());
    // Exactly three hooks: not_a_hook is left out, and core_shutdown is found although it is fired
    // inside a function.
    assertEquals(Set.of("ACTION core_shutdown", "ACTION init", "FILTER the_title"), hooks);
  }
}
