// Stand-in for the IDE platform's AttachmentFactory: makes error report attachments.
package com.intellij.openapi.diagnostic;

import org.jetbrains.annotations.NotNull;

public final class AttachmentFactory {
  private AttachmentFactory() {
  }

  public static @NotNull Attachment createContext(@NotNull Object context) {
    return new Attachment("current-context.txt", String.valueOf(context));
  }
}
