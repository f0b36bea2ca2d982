// Stand-in for the IDE platform's BrowserLauncher: opens a URL as a browser would: prints it and requests it (GET) on a
// thread of its own, printing the server's answer (status and text) once it comes.
package com.intellij.ide.browsers;

import com.intellij.openapi.project.Project;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class BrowserLauncher {
  private static final BrowserLauncher INSTANCE = new BrowserLauncher();
  private final List<CompletableFuture<?>> myPages = new CopyOnWriteArrayList<>();

  public static BrowserLauncher getInstance() {
    return INSTANCE;
  }

  public void browse(String url, WebBrowser browser, Project project) {
    System.out.println("Opening " + url);
    CompletableFuture<HttpResponse<String>> page;
    try {
      page = HttpClient.newHttpClient().sendAsync(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }
    catch (IllegalArgumentException e) {
      page = CompletableFuture.failedFuture(e); // a URL it can't open: shown as a failed page, as a browser shows it
    }
    myPages.add(page.whenComplete((response, error) -> System.out.println(
                    "GET " + url + ": " + (response != null ? response.statusCode() + "\n" + response.body() : error))));
  }

  /** Waits (up to the time given) until the pages opened so far have been answered, as the user waits for them to load. */
  public void awaitPages(long millis) {
    try {
      CompletableFuture.allOf(myPages.toArray(CompletableFuture[]::new)).get(millis, TimeUnit.MILLISECONDS);
    }
    catch (Exception ignored) {
      // an unanswered or failed page was printed as such, or is still loading
    }
  }
}
