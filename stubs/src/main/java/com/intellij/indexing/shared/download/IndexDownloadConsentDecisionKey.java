// Stand-in for the IDE platform's IndexDownloadConsentDecisionKey: names the user's consent to download shared indexes of one kind from one feed.
package com.intellij.indexing.shared.download;

import org.jetbrains.annotations.NotNull;

import java.util.Objects;

public final class IndexDownloadConsentDecisionKey {
  private final String myKind;
  private final String myUrl;

  public IndexDownloadConsentDecisionKey(@NotNull String kind, @NotNull String url) {
    myKind = kind;
    myUrl = url;
  }

  public @NotNull String getKind() {
    return myKind;
  }

  public @NotNull String getUrl() {
    return myUrl;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof IndexDownloadConsentDecisionKey key && myKind.equals(key.myKind) && myUrl.equals(key.myUrl);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myKind, myUrl);
  }
}
