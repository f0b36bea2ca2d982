// Stand-in for the IDE platform's UsageSearchContext: where in files a word search looks.
package com.intellij.psi.search;

public interface UsageSearchContext {
  short IN_CODE = 0x1;
  short IN_COMMENTS = 0x2;
  short IN_STRINGS = 0x4;
  short ANY = 0xFF;
}
