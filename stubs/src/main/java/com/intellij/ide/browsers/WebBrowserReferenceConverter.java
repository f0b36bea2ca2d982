// Stand-in for the IDE platform's WebBrowserReferenceConverter: stores a chosen browser by its name.
package com.intellij.ide.browsers;

import com.intellij.util.xmlb.Converter;

public class WebBrowserReferenceConverter extends Converter<WebBrowser> {
  @Override
  public WebBrowser fromString(String value) {
    return new WebBrowser(value);
  }

  @Override
  public String toString(WebBrowser value) {
    return value.getName();
  }
}
