// Stand-in for the IDE platform's VcsUtil: helpers for version control mappings.
package com.intellij.vcsUtil;

import com.intellij.openapi.vcs.VcsDirectoryMapping;

import java.util.ArrayList;
import java.util.List;

public final class VcsUtil {
  private VcsUtil() {
  }

  /** The mappings with the directory mapped to the VCS, replacing an earlier mapping of that directory. */
  public static List<VcsDirectoryMapping> addMapping(List<VcsDirectoryMapping> existingMappings, String path, String vcs) {
    List<VcsDirectoryMapping> result = new ArrayList<>();
    for (VcsDirectoryMapping mapping : existingMappings) {
      if (!mapping.getDirectory().equals(path)) result.add(mapping);
    }
    result.add(new VcsDirectoryMapping(path, vcs));
    return result;
  }
}
