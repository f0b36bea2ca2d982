/*
 * Checks that messages, fix texts, templates and completion variants come from the plugin's
 * resources when the host runs inspections, quick fixes and completion on temporary files. The
 * last test reads each default live template file named by a registered provider and requires
 * every context it uses to be registered as a liveTemplateContext.
 */
package com.jetbrains.php.host;

import com.intellij.codeInsight.template.impl.DefaultLiveTemplatesProvider;
import com.intellij.ide.plugins.ExampleHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ResourcesHostTest {
  @Test
  void namesTheMethodsAClassMustImplementFromTheBundle(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\ninterface R { function run(); }\nclass C implements R {}\n");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Output is written and read as UTF-8, so the message text compares exactly.
    ExampleHost.inspect(List.of(file.toString()), getClass().getClassLoader(), new PrintStream(bytes, true, StandardCharsets.UTF_8));
    String out = bytes.toString(StandardCharsets.UTF_8);
    // The message has the method name filled in, and 3:1 is the start of the class line.
    assertTrue(out.contains("a.php:3:1: PhpHierarchyChecksInspection: Class must be declared abstract or implement method 'run'"), out);
  }

  @Test
  void tellsThatACaughtClassIsNoException(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\nclass Foo {}\ntry { echo 1; } catch (Foo $e) {}\n");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ExampleHost.inspect(List.of(file.toString()), getClass().getClassLoader(), new PrintStream(bytes, true, StandardCharsets.UTF_8));
    String out = bytes.toString(StandardCharsets.UTF_8);
    assertTrue(out.contains("a.php:3:24: PhpAnnotator: Only exceptions (Throwable classes) can be caught"), out);
  }

  @Test
  void generatesAPhpDocCommentFromTheFunctionDocTemplate(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\nfunction add(int $a, string $b): int { return $a; }\n");
    String text = ExampleHost.fix(file.toString(), "2:10", "Generate PHPDoc Comment", getClass().getClassLoader());
    // The pattern allows any whitespace between lines and requires both param tags in order, then
    // the return tag, directly before the function.
    assertTrue(text.matches("(?s).*/\\*\\*\\s*\\* @param int \\$a\\s*\\* @param string \\$b\\s*\\* @return int\\s*\\*/\\s*function add.*"), text);
  }

  @Test
  void addsMethodStubsWithTheImplementedMethodBodyTemplate(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\ninterface R { function run($n); }\nclass C implements R {}\n");
    String text = ExampleHost.fix(file.toString(), "3:1", "Add method stubs", getClass().getClassLoader());
    assertTrue(text.matches("(?s).*class C implements R \\{\\s*(public )?function run\\(\\$n\\)\\s*\\{\\s*// TODO: Implement run\\(\\) method\\.\\s*}\\s*}.*"), text);
  }

  @Test
  void offersPhpFunctionsAfterASmartyModifierBar(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("t.tpl"), "{$name|str_re}");
    // Offset 13 is right after str_re and before the closing brace; both expected variants start
    // with that prefix.
    List<String> variants = ExampleHost.complete(file.toString(), 13, getClass().getClassLoader());
    assertTrue(variants.contains("str_replace") && variants.contains("str_repeat"), variants.toString());
  }

  @Test
  void theLiveTemplatesOfTheProviderUseRegisteredContexts() throws Exception {
    ClassLoader loader = getClass().getClassLoader();
    Set<String> contexts = ExampleHost.descriptorEntries(loader, "liveTemplateContext").stream()
      .map(e -> e.getAttribute("contextId")).collect(Collectors.toSet());
    for (Element entry : ExampleHost.descriptorEntries(loader, "defaultLiveTemplatesProvider")) {
      Object provider = ExampleHost.create("defaultLiveTemplatesProvider", entry.getAttribute("implementation"), "", loader).instanceOrFail();
      for (String path : ((DefaultLiveTemplatesProvider)provider).getDefaultLiveTemplateFiles()) {
        // Template paths start with a slash and have no extension, so the slash is dropped for the
        // class loader and .xml is appended.
        try (InputStream in = loader.getResourceAsStream(path.substring(1) + ".xml")) {
          assertTrue(in != null, path);
          NodeList options = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("option");
          // A file with no options would pass the loop without checking anything, so at least one
          // context is required.
          assertTrue(options.getLength() > 0, path);
          for (int i = 0; i < options.getLength(); i++) {
            String context = ((Element)options.item(i)).getAttribute("name");
            // The failing context name is used as the assertion message.
            assertTrue(contexts.contains(context), context);
          }
        }
      }
    }
  }
}
