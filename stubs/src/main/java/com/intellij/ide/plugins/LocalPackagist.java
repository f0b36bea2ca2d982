// Stand-in for packagist.org, the Composer package repository that Composer's add-dependency dialog asks: a small local
// server answering its two requests from local package folders (each with its composer.json): packages/list.json (the
// names) and packages/<vendor>/<name>.json (the package with each folder's version as one of its versions). Start it with
// "java -cp stubs/target/classes:<class path> com.intellij.ide.plugins.LocalPackagist PORT FOLDER..." and point the host's
// requests at it with -Dpackagist.url=http://localhost:PORT/ (see RequestBuilder).
package com.intellij.ide.plugins;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class LocalPackagist {
  private LocalPackagist() {
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), List.of(args).subList(1, args.length).stream().map(Path::of).toList());
    System.out.println("Serving packages on http://localhost:" + server.getAddress().getPort() + "/");
  }

  /** Serves the packages of the folders on the port (0: a free one) until stopped. */
  public static @NotNull HttpServer start(int port, @NotNull List<Path> folders) throws IOException {
    // Each package by name: its versions, each with the composer.json of its folder.
    Map<String, JsonObject> packages = new TreeMap<>();
    for (Path folder : folders) {
      JsonObject composerJson = JsonParser.parseString(Files.readString(folder.resolve("composer.json"))).getAsJsonObject();
      String name = composerJson.get("name").getAsString().toLowerCase(java.util.Locale.ROOT);
      JsonObject described = packages.computeIfAbsent(name, n -> {
        JsonObject p = new JsonObject();
        p.addProperty("name", n);
        p.add("description", composerJson.get("description"));
        p.add("versions", new JsonObject());
        return p;
      });
      String version = composerJson.has("version") ? composerJson.get("version").getAsString() : "dev-main";
      described.getAsJsonObject("versions").add(version, composerJson);
    }
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/packages/", exchange -> {
      String path = exchange.getRequestURI().getPath().substring("/packages/".length());
      JsonObject answer = new JsonObject();
      if (path.equals("list.json")) {
        JsonArray names = new JsonArray();
        packages.keySet().forEach(names::add);
        answer.add("packageNames", names);
      }
      else if (path.endsWith(".json") && packages.containsKey(path.substring(0, path.length() - ".json".length()))) {
        answer.add("package", packages.get(path.substring(0, path.length() - ".json".length())));
      }
      else {
        answer = null;
      }
      byte[] body = (answer == null ? "{\"status\":\"error\",\"message\":\"Package not found\"}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    return server;
  }
}
