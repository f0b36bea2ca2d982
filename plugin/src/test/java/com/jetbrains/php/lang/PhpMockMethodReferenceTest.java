/*
 * Checks go-to-declaration on the string method names of PHP mocks. The name given to method() on
 * a createMock result and the name given to shouldReceive() on a Mockery mock both lead to
 * Mailer::send, and a name the mocked class lacks leads nowhere.
 */
package com.jetbrains.php.lang;

import com.intellij.ide.plugins.ExampleHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The method name set up on a PHPUnit or Mockery mock leads to that method of the mocked class. */
class PhpMockMethodReferenceTest {
  @Test
  void mockedMethodNamesLeadToTheMockedClassMethods(@TempDir Path dir) throws Exception {
    String text = "<?php\nclass Mailer {\n  public function send() {}\n}\nclass MailerTest {\n  function testA() {\n" +
                  "    $mock = $this->createMock(Mailer::class);\n    $mock->expects($this->once())->method('send');\n" +
                  "    \\Mockery::mock(Mailer::class)->shouldReceive('send');\n    $mock->method('missing');\n  }\n}\n";
    Path file = Files.writeString(dir.resolve("MailerTest.php"), text);
    String send = file.toString().replace('\\', '/') + ":3:3";
    // indexOf finds the method('send') call and lastIndexOf finds the shouldReceive('send') call;
    // adding 2 steps past the quote into the name.
    assertEquals(List.of(send), ExampleHost.gotoTargets(file.toString(), text.indexOf("'send'") + 2));
    assertEquals(List.of(send), ExampleHost.gotoTargets(file.toString(), text.lastIndexOf("'send'") + 2));
    assertEquals(List.of(), ExampleHost.gotoTargets(file.toString(), text.indexOf("missing") + 1));
  }
}
