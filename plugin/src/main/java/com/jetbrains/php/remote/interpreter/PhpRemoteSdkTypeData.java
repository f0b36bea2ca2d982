package com.jetbrains.php.remote.interpreter;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * Extra settings that one kind of remote interpreter keeps beside its credentials (e.g. how Docker
 * Compose starts the service). Saved under the interpreter's "type_data" element.
 */
public interface PhpRemoteSdkTypeData {
  @NotNull
  Element save(@NotNull Element rootElement);
}
