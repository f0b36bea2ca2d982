/*
 * Runs PHP injectors over a parsed PHP sample and compares what they register as flat text, or
 * checks injections through the host's navigation and the injected-language manager. The inject
 * helper writes the sample, indexes it, then hands every string literal to one injector together
 * with a registrar that records each call.
 */
package com.jetbrains.php.injection;

import com.intellij.ide.plugins.ExampleHost;
import com.intellij.ide.plugins.HostProject;
import com.intellij.lang.Language;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.injection.MultiHostInjector;
import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.PsiManager;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The registered PHP injectors on a parsed PHP sample: the injected language and its places (prefix[text]suffix). */
class PhpInjectorsTest {
  /**
   * The registrar writes "LANG:" on startInjecting and "prefix[text]suffix;" on each addPlace, and
   * doneInjecting adds nothing. So several injections run together in the output and are told
   * apart only by the next language ID.
   */
  private static String inject(Path dir, String text, MultiHostInjector injector) throws Exception {
    HostProject project = new HostProject(dir);
    Path path = Files.writeString(dir.resolve("a.php"), text);
    // The path is looked up with forward slashes, the separator the virtual file system uses, so
    // the lookup works on Windows paths too.
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(path.toString().replace('\\', '/')));
    StubIndex.getInstance().indexFile(file);
    StringBuilder out = new StringBuilder();
    // Literals are visited in tree order, one injector call each. A literal the injector declines
    // adds nothing to the output.
    for (StringLiteralExpression literal : PsiTreeUtil.findChildrenOfType(file, StringLiteralExpression.class)) {
      injector.getLanguagesToInject(new MultiHostRegistrar() {
        @Override
        public MultiHostRegistrar startInjecting(Language language) {
          out.append(language.getID()).append(':');
          return this;
        }

        @Override
        public MultiHostRegistrar addPlace(String prefix, String suffix, PsiLanguageInjectionHost host, TextRange range) {
          // The range is relative to the host literal's own text, so substring of host.getText()
          // gives exactly the injected slice, without the quotes.
          out.append(prefix).append('[').append(range.substring(host.getText())).append(']').append(suffix).append(';');
          return this;
        }

        @Override
        public void doneInjecting() {
        }
      }, literal);
    }
    return out.toString();
  }

  @Test
  void langTagInjectsAroundAnInterpolatedVariable(@TempDir Path dir) throws Exception {
    // The interpolated $x splits the double-quoted literal into two places, "echo " and ";", with
    // the fragment marker as the first place's suffix. The untagged 'not me' contributes nothing.
    assertEquals("InjectablePHP:[echo ]EXTERNAL_FRAGMENT;[;];",
                 inject(dir, "<?php\nfoo(/** @lang PHP */ \"echo $x;\");\nfoo('not me');\n", new PhpCommentInjector()));
  }

  @Test
  void languageAttributeOnTheParameterInjects(@TempDir Path dir) throws Exception {
    // Only the argument bound to the attributed $s is injected: the literal 'echo ' ends in the
    // marker for the concatenated $x. 'plain', passed to $t, is skipped.
    assertEquals("InjectablePHP:[echo ]EXTERNAL_FRAGMENT;",
                 inject(dir, "<?php\nfunction q(#[\\JetBrains\\PhpStorm\\Language(\"PHP\")] $s, $t) {}\nq('echo ' . $x, 'plain');\n",
                        new PhpLanguageAttributeInjector()));
  }

  @Test
  void bracketDelimitersEncloseThePregPattern(@TempDir Path dir) throws Exception {
    // With brace delimiters in '{a{2}}i', the outer braces and the trailing modifier are cut off,
    // which leaves a{2}, inner braces included.
    assertEquals("PhpRegExp:[a{2}];", inject(dir, "<?php\npreg_match('{a{2}}i', $s);\n", new PhpRegExpInjector()));
  }

  @Test
  void gotoInsideAnInjectedSingleQuotedStringMapsItsOffsets(@TempDir Path dir) throws Exception {
    String text = "<?php\n$sql = /** @lang SQL */ 'SELECT id FROM users';\n";
    Path file = Files.writeString(dir.resolve("b.php"), text);
    // The offset is a host-file offset inside the injected SQL. No declaration exists for it, so
    // the expected result is an empty list rather than a failure.
    assertEquals(List.of(), ExampleHost.gotoTargets(file.toString(), text.indexOf("FROM")));
  }

  @Test
  void languageCommentBeforeTheStatementInjects(@TempDir Path dir) throws Exception {
    String text = "<?php\n// language=SQL\n$sql = 'SELECT id FROM users';\n";
    PsiFile file = ExampleHost.openFile(Files.writeString(dir.resolve("c.php"), text));
    // The caret offset is given in host coordinates. The injected element's containing file holds
    // only the literal's content without quotes, as the expected "SELECT id FROM users" shows.
    PsiFile sql = InjectedLanguageManager.getInstance(file.getProject()).findInjectedElementAt(file, text.indexOf("id FROM")).getContainingFile();
    assertEquals("SQL:SELECT id FROM users", sql.getLanguage().getID() + ":" + sql.getText());
  }
}
