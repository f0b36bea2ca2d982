/*
 * Tests how the 3v4l version page is parsed into groups of interpreter versions. The page helper
 * wraps a body fragment in a minimal HTML page and returns it as a UTF-8 stream. The parser reads
 * the JSON object in the data-values attribute of the select whose id is "version".
 */
package com.jetbrains.php.eval;

import com.intellij.openapi.util.InvalidDataException;
import com.jetbrains.php.eval.Php3v4lInterpretersService.Php3v4lInterpreterVersion;
import com.jetbrains.php.eval.Php3v4lInterpretersService.Php3v4lInterpretersGroup;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class Php3v4lInterpretersServiceTest {
  private static InputStream page(String body) {
    return new ByteArrayInputStream(("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
  }

  @Test
  void versionPageGivesBranchesThenNewestReleasesFirst() {
    // Worked example: the list [1,10] under "8.2." gives 8.2.10 then 8.2.1, newest first. The bare
    // number 2 under "8.3." gives every patch level from 2 down to 0. The "git." entries form the
    // "branches" group, placed first and ordered master before master_jit, the reverse of their
    // input order. Release groups then run from the newest minor version down.
    String values = "{\"8.2.\":[1,10],\"git.\":[\"master_jit\",\"master\"],\"8.3.\":2}";
    List<Php3v4lInterpretersGroup> groups =
      Php3v4lInterpretersService.Companion.parse$plugin(page("<select id=\"version\" data-values='" + values + "'></select>"));

    assertEquals(List.of("branches", "8.3", "8.2"), groups.stream().map(Php3v4lInterpretersGroup::getPrefix).toList());
    assertEquals(List.of("git.master", "git.master_jit"), ids(groups.get(0)));
    assertTrue(groups.get(0).getMembers().get(0).isBranch());
    assertEquals(List.of("8.3.2", "8.3.1", "8.3.0"), ids(groups.get(1)));
    assertEquals(List.of("8.2.10", "8.2.1"), ids(groups.get(2)));
  }

  @Test
  void pageWithoutVersionDataIsAnError() {
    // A select without data-values and a page without the select both throw InvalidDataException
    // instead of giving an empty list of groups.
    assertThrows(InvalidDataException.class, () -> Php3v4lInterpretersService.Companion.parse$plugin(page("<select id=\"version\"></select>")));
    assertThrows(InvalidDataException.class, () -> Php3v4lInterpretersService.Companion.parse$plugin(page("<p>down</p>")));
  }

  private static List<String> ids(Php3v4lInterpretersGroup group) {
    return group.getMembers().stream().map(Php3v4lInterpreterVersion::getId).toList();
  }
}
