// Stand-in for the IDE platform's PatchReader: reads the file patches of a unified diff ("--- a/x", "+++ b/x", then hunks).
package com.intellij.openapi.diff.impl.patch;

import java.util.ArrayList;
import java.util.List;

public class PatchReader {
  private final String[] myLines;
  private final List<FilePatch> myPatches = new ArrayList<>();

  public PatchReader(CharSequence patchContent) {
    myLines = patchContent.toString().split("\n", -1);
  }

  public void parseAllPatches() throws PatchSyntaxException {
    TextFilePatch patch = null;
    for (int i = 0; i < myLines.length; i++) {
      String line = myLines[i];
      if (line.startsWith("--- ") && i + 1 < myLines.length && myLines[i + 1].startsWith("+++ ")) {
        patch = new TextFilePatch();
        patch.setBeforeName(stripPrefix(line.substring(4), "a/"));
        patch.setAfterName(stripPrefix(myLines[++i].substring(4), "b/"));
        myPatches.add(patch);
      }
      else if (patch != null) {
        // This stub keeps each hunk line as raw text without checking it, while the IDE parses
        // each hunk's header and ranges and fails on a malformed hunk.
        if (!line.isEmpty() || i < myLines.length - 1) patch.appendHunkLine(line);
      }
      else if (!line.isBlank()) {
        throw new PatchSyntaxException(i, "no file header before \"" + line + "\"");
      }
    }
  }

  public List<FilePatch> getAllPatches() {
    return myPatches;
  }

  private static String stripPrefix(String name, String prefix) {
    String trimmed = name.split("\t", 2)[0].trim();
    return trimmed.startsWith(prefix) ? trimmed.substring(prefix.length()) : trimmed;
  }
}
