/*
 * Parses a temporary Blade file into PSI, hands every injection host in it to BladeInjector, and
 * records the PHP that would be injected by joining each place's prefix, host text range and
 * suffix. A stub PsiManager whose methods all return null is enough, because the tree comes from a
 * SingleRootFileViewProvider built directly for the Blade language. The tests compare these
 * strings for a loop with an echo and for a @props directive.
 */
package com.jetbrains.php.blade.injection;

import com.intellij.lang.Language;
import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SingleRootFileViewProvider;
import com.jetbrains.php.blade.BladeLanguage;
import com.jetbrains.php.blade.psi.BladePsiLanguageInjectionHost;
import com.jetbrains.php.lang.PhpLanguage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BladeInjectorTest {
  /** The injected PHP of each host of the template: prefix, host text of the place, suffix. */
  private static List<String> injectedPhp(Path dir, String text) throws Exception {
    Path path = Files.writeString(dir.resolve("view.blade.php"), text);
    VirtualFile file = LocalFileSystem.getInstance().findFileByIoFile(path.toFile());
    PsiManager manager = new PsiManager() {
      @Override
      public Project getProject() {
        return null;
      }

      @Override
      public PsiFile findFile(VirtualFile file) {
        return null;
      }

      @Override
      public PsiDirectory findDirectory(VirtualFile file) {
        return null;
      }
    };
    PsiFile bladeFile = new SingleRootFileViewProvider(manager, file, true, BladeLanguage.INSTANCE).getPsi(BladeLanguage.INSTANCE);
    List<String> result = new ArrayList<>();
    List<PsiElement> hosts = new ArrayList<>();
    collectHosts(bladeFile, hosts);
    for (PsiElement host : hosts) {
      StringBuilder php = new StringBuilder();
      // The registrar records places instead of injecting them. startInjecting marks a non-PHP
      // language with a text prefix, so a wrong language shows up in the compared string.
      new BladeInjector().getLanguagesToInject(new MultiHostRegistrar() {
        @Override
        public MultiHostRegistrar startInjecting(Language language) {
          php.append(language == PhpLanguage.INSTANCE ? "" : "not PHP: ");
          return this;
        }

        @Override
        public MultiHostRegistrar addPlace(String prefix, String suffix, PsiLanguageInjectionHost placeHost, TextRange range) {
          // The range is relative to the host's own text, so substring takes just the piece inside
          // the host.
          php.append(prefix).append(range.substring(placeHost.getText())).append(suffix);
          return this;
        }

        @Override
        public void doneInjecting() {
        }
      }, host);
      // One string per host: all places registered for that host are joined in order.
      result.add(php.toString());
    }
    return result;
  }

  private static void collectHosts(PsiElement element, List<PsiElement> hosts) {
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      // The walk goes on into a host's children, so hosts nested inside hosts are collected too.
      if (child instanceof BladePsiLanguageInjectionHost) hosts.add(child);
      collectHosts(child, hosts);
    }
  }

  @Test
  void directiveParametersAndEchoBlocksBecomePhp(@TempDir Path dir) throws Exception {
    // The whole template is one host with three places: the foreach parameter, the echo wrapped in
    // e(...) with its spaces kept, and endforeach.
    assertEquals(List.of("<?php\nforeach($items as $item): ?><?php\necho e( $item->name ); ?><?php\nendforeach; ?>"),
                 injectedPhp(dir, "@foreach($items as $item)<li>{{ $item->name }}</li>@endforeach"));
  }

  @Test
  void propsKeysBecomeDeclaredVariables(@TempDir Path dir) throws Exception {
    // The array expression is assigned to a variable, then each key, whether written as 'type' =>
    // 'info' or as a bare 'message', becomes a @var doc comment of type mixed.
    assertEquals(List.of("<?php\n$__props_exp = ['type' => 'info', 'message']?><?php /** @var $type mixed **//** @var $message mixed **/ ?>"),
                 injectedPhp(dir, "@props(['type' => 'info', 'message'])"));
  }
}
