// Stand-in for a DBGp proxy (the debugger proxy that IDEs register with under an IDE key, so that a debugger engine's
// connection for that key is passed to the registered IDE), for the example host: "java ... com.intellij.ide.plugins.HostDbgpProxy
// [PORT]" listens on PORT (default 9001) for the IDE commands "proxyinit -p IDEPORT -k KEY -m 1" and "proxystop -k KEY",
// each NUL-terminated, and answers each in a DBGp packet (length, NUL, XML, NUL): <proxyinit success="1" idekey=".."
// address=".." port=".."/> and <proxystop success="1" idekey=".."/>, or success="0" with <error><message>, e.g. for the
// stop of a key never registered. It keeps the registered keys with the address and port of their IDE.
package com.intellij.ide.plugins;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HostDbgpProxy {
  /** The registered IDE keys with the address:port of their IDE. */
  private final Map<String, String> myIdes = new ConcurrentHashMap<>();

  public static void main(String[] args) throws IOException {
    HostDbgpProxy proxy = new HostDbgpProxy();
    try (ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 9001)) {
      System.out.println("DBGp proxy: IDE commands on port " + server.getLocalPort());
      while (true) {
        try (Socket socket = server.accept()) {
          String answer = proxy.answer(readCommand(socket.getInputStream()), socket.getInetAddress().getHostAddress());
          byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + answer).getBytes(StandardCharsets.UTF_8);
          socket.getOutputStream().write((xml.length + "\0").getBytes(StandardCharsets.UTF_8));
          socket.getOutputStream().write(xml);
          socket.getOutputStream().write(0);
          socket.getOutputStream().flush();
        }
      }
    }
  }

  /** The command up to its NUL (or the end of the stream). */
  private static String readCommand(InputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for (int c = in.read(); c > 0; c = in.read()) bytes.write(c);
    return bytes.toString(StandardCharsets.UTF_8).trim();
  }

  /** The answer to one IDE command from that address. */
  String answer(String command, String address) {
    String[] words = command.split("\\s+");
    String name = words[0], key = option(words, "-k"), port = option(words, "-p");
    if (!name.equals("proxyinit") && !name.equals("proxystop")) return error(name, 1, "unknown command " + name);
    if (key == null) return error(name, 3, "no IDE key given (-k)");
    if (name.equals("proxyinit")) {
      if (port == null) return error(name, 3, "no IDE port given (-p)");
      myIdes.put(key, address + ":" + port);
      return "<proxyinit success=\"1\" idekey=\"" + escape(key) + "\" address=\"" + address + "\" port=\"" + escape(port) + "\"/>";
    }
    if (myIdes.remove(key) == null) return error(name, 4, "no IDE is registered under the key " + key);
    return "<proxystop success=\"1\" idekey=\"" + escape(key) + "\"/>";
  }

  private static String option(String[] words, String option) {
    for (int i = 1; i + 1 < words.length; i++) {
      if (words[i].equals(option)) return words[i + 1];
    }
    return null;
  }

  private static String error(String name, int id, String message) {
    return "<" + name + " success=\"0\"><error id=\"" + id + "\"><message>" + escape(message) + "</message></error></" + name + ">";
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
  }
}
