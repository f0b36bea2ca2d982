// Stand-in for the IDE platform's ScratchFileService: the languages of scratch files.
package com.intellij.ide.scratch;

import com.intellij.lang.Language;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScratchFileService {
  private static final ScratchFileService INSTANCE = new ScratchFileService();
  private final Mapping myMapping = new Mapping();

  /** The language chosen for each scratch file. */
  public static final class Mapping {
    private final Map<VirtualFile, Language> myLanguages = new ConcurrentHashMap<>();

    public void setMapping(VirtualFile file, Language language) {
      myLanguages.put(file, language);
    }

    public Language getMapping(VirtualFile file) {
      return myLanguages.get(file);
    }
  }

  public static ScratchFileService getInstance() {
    return INSTANCE;
  }

  public Mapping getScratchesMapping() {
    return myMapping;
  }
}
