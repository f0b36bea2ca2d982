package com.jetbrains.php.rector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One entry of the "file_diffs" array that Rector prints with --output-format=json: the file's path
 * relative to the working directory and its unified diff. Other keys of the entry are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RectorFileDiffInfo {
  public String file;
  public String diff;
}
