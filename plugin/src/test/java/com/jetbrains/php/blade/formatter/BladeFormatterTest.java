/*
 * Formats temporary Blade files through ExampleHost and compares the whole output text. Directive
 * bodies are indented four spaces per level, closing and else directives go back to their opener's
 * column whatever their input indent, and the PHP inside @php blocks and echoes is reformatted as
 * PHP.
 */
package com.jetbrains.php.blade.formatter;

import com.intellij.ide.plugins.ExampleHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BladeFormatterTest {
  @Test
  void formatIndentsDirectiveBodiesAndPutsTheClosersAtTheirOpeners(@TempDir Path dir) throws Exception {
    // In the input, @endforeach is indented 4 and @endif 2. In the output, both line up with their
    // openers, and the @auth block shows that directives other than control flow also indent their
    // bodies.
    Path file = Files.writeString(dir.resolve("v.blade.php"), "@if($a)\n@foreach($l as $it)\n<li>{{ $it }}</li>\n    @endforeach\n@else\n{!! $n !!}\n<p>none</p>\n  @endif\n@auth\n<p>hi</p>\n@endauth\n");
    assertEquals("@if($a)\n    @foreach($l as $it)\n        <li>{{ $it }}</li>\n    @endforeach\n@else\n    {!! $n !!}\n    <p>none</p>\n@endif\n@auth\n    <p>hi</p>\n@endauth\n",
                 ExampleHost.format(file.toString()));
  }

  @Test
  void formatsThePhpOfPhpBlocksAndEchoesWithThePhpFormatter(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("p.blade.php"), "@php if($a){$b=1;} @endphp\n<p>{{ $x=1 }}</p>\n" +
                                                              "@foreach($l as $it)\n@php\n$c=2;\n@endphp\n@endforeach\n");
    // The one-line @php keeps its delimiters on its first and last lines while its body takes PHP
    // block layout. The multi-line block inside @foreach is indented one level, and its body one
    // more.
    assertEquals("@php if ($a) {\n    $b = 1;\n} @endphp\n<p>{{ $x = 1 }}</p>\n@foreach($l as $it)\n    @php\n        $c = 2;\n    @endphp\n" +
                 "@endforeach\n", ExampleHost.format(file.toString()));
  }

  @Test
  void keepsTheLinesOfPhpBlocksWhole(@TempDir Path dir) throws Exception {
    // The doc comment and the braces keep their lines, nested under div at 4, the @php body at 8
    // and the if body at 12.
    Path file = Files.writeString(dir.resolve("d.blade.php"), "<div>\n@php\nif ($a > 0) {\n/** @var int $n */\n$n = 2;\n}\n@endphp\n</div>\n");
    assertEquals("<div>\n    @php\n        if ($a > 0) {\n            /** @var int $n */\n            $n = 2;\n        }\n    @endphp\n</div>\n",
                 ExampleHost.format(file.toString()));
  }
}
