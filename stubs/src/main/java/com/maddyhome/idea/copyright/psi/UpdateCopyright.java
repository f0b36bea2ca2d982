// Stand-in for the copyright plugin's UpdateCopyright: puts or refreshes the copyright comment of one file.
package com.maddyhome.idea.copyright.psi;

public interface UpdateCopyright {
  void prepare();

  void complete() throws Exception;
}
