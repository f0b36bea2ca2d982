// Stand-in for the IDE platform's AsyncFormattingRequest: one formatting job handed to an outside formatter, answered with text or an error.
package com.intellij.formatting.service;

import com.intellij.formatting.FormattingContext;

public interface AsyncFormattingRequest {
  FormattingContext getContext();

  void onTextReady(String updatedText);

  void onError(String title, String message);
}
