/*
 * Checks that a Blade and a Twig template, once their file types are registered by extension, each
 * open through a view provider of its own class with the expected set of languages. The test
 * registers both types, writes one small template of each into a temporary directory, and resolves
 * each file through the local file system and a PsiManager built on a TestProject. It then
 * inspects the provider that the file's type selected.
 */
package com.jetbrains.php.blade;

import com.intellij.lang.html.HTMLLanguage;
import com.intellij.openapi.fileTypes.ExtensionFileNameMatcher;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiManager;
import com.jetbrains.php.blade.html.BladeHTMLLanguage;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.phing.TestProject;
import com.jetbrains.twig.TwigFileType;
import com.jetbrains.twig.TwigFileViewProvider;
import com.jetbrains.twig.TwigLanguage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class TemplateViewProviderFactoryTest {
  @Test
  void bladeAndTwigFilesOpenThroughTheirRegisteredFactories(@TempDir Path dir) throws Exception {
    // The file types as plugin.xml declares them.
    FileTypeRegistry.getInstance().registerFileType(BladeFileType.INSTANCE, new ExtensionFileNameMatcher("blade.php"));
    FileTypeRegistry.getInstance().registerFileType(TwigFileType.INSTANCE, new ExtensionFileNameMatcher("twig"));
    // One manager serves both files, so the Blade and Twig lookups share the same project and
    // registry state.
    PsiManager manager = PsiManager.getInstance(new TestProject());
    FileViewProvider blade = open(manager, Files.writeString(dir.resolve("page.blade.php"), "<p>{{ $x }}</p>"));
    assertInstanceOf(BladeFileViewProvider.class, blade);
    // A Blade file's view holds three languages: Blade itself, its own HTML variant and PHP, so
    // changing the provider's language set makes this assertion fail.
    assertEquals(Set.of(BladeLanguage.INSTANCE, BladeHTMLLanguage.INSTANCE, PhpLanguage.INSTANCE), blade.getLanguages());
    FileViewProvider twig = open(manager, Files.writeString(dir.resolve("page.twig"), "<p>{{ x }}</p>"));
    assertInstanceOf(TwigFileViewProvider.class, twig);
    // Twig pairs with the platform's plain HTMLLanguage, not with the Blade HTML variant.
    assertEquals(Set.of(TwigLanguage.INSTANCE, HTMLLanguage.INSTANCE), twig.getLanguages());
  }

  /**
   * Turns a path on disk into a VirtualFile, then into PSI, and returns that file's view provider.
   */
  private static FileViewProvider open(PsiManager manager, Path path) {
    return manager.findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile())).getViewProvider();
  }
}
