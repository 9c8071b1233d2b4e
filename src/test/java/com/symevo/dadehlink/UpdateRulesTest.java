/*
 * Tests UpdateRules against a local HTTP server: manifest fetching, verified APK download with the
 * file removed on failure, and the URL filter for update links. Every connection goes to the
 * server's loopback port, so no test leaves the machine.
 */
package com.symevo.dadehlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateRulesTest {
  /**
   * 100,000 bytes, filled with 7 before each test, served at /app.apk and hashed for the expected
   * digest.
   */
  private static final byte[] APK = new byte[100_000];
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private HttpServer server;

  @Before public void serve() throws Exception {
    Arrays.fill(APK, (byte) 7);
    // Port 0 picks a free port on loopback; open() reads the chosen port back.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      byte[] body = path.equals("/manifest") ? "{\"version\":2}".getBytes()
          : path.equals("/big") ? new byte[UpdateRules.MAX_MANIFEST_BYTES + 1]
          : path.equals("/app.apk") ? APK : new byte[0];
      if (path.equals("/moved")) exchange.getResponseHeaders().add("Location", "/manifest");
      // Any non-empty body is a 200; /moved is an empty 302 pointing at /manifest; every other
      // empty path is a 404, sent with length -1, meaning no body.
      int code = body.length > 0 ? 200 : path.equals("/moved") ? 302 : 404;
      exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
      try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    });
    server.start();
  }

  @After public void stop() { server.stop(0); }

  private HttpURLConnection open(String path) throws Exception {
    return (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + path).openConnection();
  }

  /**
   * Lowercase hex SHA-256, 64 characters, the form download is given as the expected hash.
   */
  private static String sha(byte[] bytes) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
    return hex.toString();
  }

  @Test public void fetchManifestTellsBodyNoneAndFailure() throws Exception {
    UpdateRules.Fetch ok = UpdateRules.fetchManifest(open("/manifest"));
    assertEquals("ok", ok.status);
    assertEquals("{\"version\":2}", ok.body);
    assertEquals("none", UpdateRules.fetchManifest(open("/missing")).status);
    // The 302 is expected to count as a failure, not to be followed to the manifest.
    assertEquals("failed", UpdateRules.fetchManifest(open("/moved")).status);
    // One byte over MAX_MANIFEST_BYTES must fail and return no body.
    UpdateRules.Fetch big = UpdateRules.fetchManifest(open("/big"));
    assertEquals("failed", big.status);
    assertNull(big.body);
  }

  @Test public void downloadWritesAVerifiedFileAndReportsProgress() throws Exception {
    File apk = folder.newFile();
    List<Long> progress = new ArrayList<>();
    assertEquals(UpdateRules.Download.OK,
        UpdateRules.download(open("/app.apk"), apk, APK.length, sha(APK), (done, total) -> progress.add(done)));
    assertTrue(Arrays.equals(APK, Files.readAllBytes(apk.toPath())));
    // The callback gets the bytes done so far; its last call must report the full 100,000.
    assertEquals(Long.valueOf(APK.length), progress.get(progress.size() - 1));
  }

  @Test public void downloadFailuresRemoveTheFile() throws Exception {
    File apk = folder.newFile();
    // The expected size is one short of what the server sends.
    assertEquals(UpdateRules.Download.SIZE_MISMATCH, UpdateRules.download(open("/app.apk"), apk, APK.length - 1, sha(APK), null));
    assertFalse(apk.exists());
    // A digest of other content makes the hash check fail.
    assertEquals(UpdateRules.Download.HASH_MISMATCH, UpdateRules.download(open("/app.apk"), apk, APK.length, sha(new byte[1]), null));
    assertFalse(apk.exists());
    // The file is filled first, so the 404 case shows that a file which already existed is deleted
    // too.
    Files.write(apk.toPath(), APK);
    assertEquals(UpdateRules.Download.HTTP_ERROR, UpdateRules.download(open("/missing"), apk, APK.length, sha(APK), null));
    assertFalse(apk.exists());
  }

  @Test public void isAllowedAcceptsOnlyPlainUrlsUnderThePrefix() {
    String prefix = UpdateRules.ORIGIN_PREFIX + "apk/";
    assertTrue(UpdateRules.isAllowed(prefix + "app-2.apk", prefix, false));
    // The third argument permits a query string; the same URL is rejected below when it is false.
    assertTrue(UpdateRules.isAllowed(prefix + "app.apk?v=2", prefix, true));
    // Rejected: a different path, backslashes, a fragment, a query without permission, plain http,
    // a look-alike host, an explicit port, user info, dot segments, their percent-encoded forms,
    // encoded slashes and backslashes, and an overlong URL.
    for (String url : new String[]{
        "https://updates.example/other/app.apk", prefix + "a\\b.apk", prefix + "app.apk#x", prefix + "app.apk?v=2",
        "http://updates.example/apk/app.apk", "https://updates.example.evil/apk/app.apk", "https://updates.example:8443/apk/app.apk",
        "https://user@updates.example/apk/app.apk", prefix + "../secret.apk", prefix + "./app.apk",
        prefix + "%2E%2E/app.apk", prefix + "a%2fb.apk", prefix + "a%5Cb.apk", prefix + "x".repeat(2048)}) {
      assertFalse(url, UpdateRules.isAllowed(url, prefix, false));
    }
    // The prefix argument is what counts: a URL accepted above fails against a different prefix.
    assertFalse(UpdateRules.isAllowed(prefix + "app.apk", "https://elsewhere.example/", false));
  }
}
