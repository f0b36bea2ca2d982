/*
 * Parses a two-message Composer log through a project opened on a temporary folder, then builds
 * its fold regions. Each log line begins with a marker character for its part. The test checks the
 * settings-id text of the first message and that each message's command output becomes one fold
 * region. Only the first region, whose message ends in a success line, is collapsed by default.
 */
package com.jetbrains.php.composer.actions.log.lang;

import com.intellij.ide.plugins.HostProject;
import com.intellij.lang.folding.FoldingDescriptor;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.jetbrains.php.composer.actions.log.lang.psi.ComposerLogMessage;
import com.jetbrains.php.composer.actions.log.lang.psi.ComposerLogPsiFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A Composer log as the console writes it (each line prefixed by its part) parses into messages; the output of a
 * message with a command folds, collapsed when the message succeeded and open when it failed.
 */
class ComposerLogFoldingBuilderTest {
  @Test
  void outputOfCommandsFoldsCollapsedOnlyOnSuccess(@TempDir Path dir) throws Exception {
    // Two messages, each with a settings line, a command line, output and a closing line; the
    // first closes with "Packages installed", the second with "Update failed".
    String log = "\u2000\u2006 \u2006\u2000\n\u2004composer install\n\u2003Loading packages\n\u2003Done\n\u2001Packages installed\n" +
                 "\u2000\u2005\n\u2004composer update\n\u2003Problem 1\n\u2002Update failed\n";
    Path path = Files.writeString(dir.resolve("run.composerLog"), log);
    HostProject project = new HostProject(dir);
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(path.toString().replace('\\', '/')));
    assertInstanceOf(ComposerLogPsiFile.class, file);
    // The messages are copied into a list so they can be taken by index.
    List<ComposerLogMessage> messages = List.copyOf(((ComposerLogPsiFile)file).getMessages());
    assertEquals(2, messages.size());
    assertEquals("\u2000", messages.get(0).getComposerLogSettingsId().getComposerLogText().getText());

    ComposerLogFoldingBuilder builder = new ComposerLogFoldingBuilder();
    // No document is passed; the regions come from the file's syntax tree.
    FoldingDescriptor[] regions = builder.buildFoldRegions(file.getNode(), null);
    assertEquals(2, regions.length);
    // The first region spans both output lines of the install message, markers included, and stops
    // before the newline after "Done".
    assertEquals("\u2003Loading packages\n\u2003Done", regions[0].getRange().substring(log));
    // The collapsed state is decided per region element: the succeeded install folds closed and
    // the failed update stays open.
    assertTrue(builder.isCollapsedByDefault(regions[0].getElement()));
    assertFalse(builder.isCollapsedByDefault(regions[1].getElement()));
  }
}
