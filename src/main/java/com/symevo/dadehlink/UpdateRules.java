/*
 * Checks and fetches app updates over HTTPS from one fixed host. isAllowed vets a URL against a
 * prefix under that host. fetchManifest reads a size-capped text body and reports "ok", "none" or
 * "failed". download streams a file with a hard byte limit, then verify re-reads it to check its
 * exact size and SHA-256. Both fetches call prepare before getResponseCode, so the connection
 * passed in must not be connected yet, and each is disconnected in its finally block.
 */
package com.symevo.dadehlink;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class UpdateRules {
    static final String HOST = "updates.example";
    static final String ORIGIN_PREFIX = "https://" + HOST + "/";
    /**
     * 200 MiB, i.e. 209,715,200 bytes; isApkSize accepts 1 up to and including this value.
     */
    static final long MAX_APK_BYTES = 200L * 1024L * 1024L;
    /**
     * 16 KiB (16,384 bytes); readAtMost allocates one byte more than this to detect an oversized
     * body.
     */
    static final int MAX_MANIFEST_BYTES = 16 * 1024;

    /**
     * Called from copy with the bytes written so far and the expected total.
     */
    interface Progress {
        void update(long downloadedBytes, long totalBytes);
    }

    /**
     * The body is non-null only when the status is "ok"; "none" and "failed" carry null.
     */
    static final class Fetch {
        final String status;
        final String body;
        Fetch(String status, String body) { this.status = status; this.body = body; }
    }

    enum Download { OK, HTTP_ERROR, IO_ERROR, SIZE_MISMATCH, HASH_MISMATCH }

    private UpdateRules() {}

    static String prefixOf(String url) {
        return url.substring(0, url.lastIndexOf('/') + 1);
    }

    /**
     * Allow-list check: the URL must start with the given origin prefix, which itself
     * must lie under the fixed origin and end with '/'. Rejects oversized URLs,
     * backslashes, fragments, query strings when not allowed, other schemes, hosts,
     * ports, userinfo, paths that change under normalization and encoded
     * '.', '/' or '\' (%2e, %2f, %5c).
     */
    static boolean isAllowed(String url, String originPrefix, boolean allowQuery) {
        if (url == null || originPrefix == null || url.length() > 2048) return false;
        // The cheap string checks run before the URI is parsed; a prefix not ending in '/' could
        // match a longer sibling segment.
        if (!originPrefix.startsWith(ORIGIN_PREFIX) || !originPrefix.endsWith("/")) return false;
        if (!url.startsWith(originPrefix)) return false;
        if (url.indexOf('\\') >= 0 || url.indexOf('#') >= 0) return false;
        if (!allowQuery && url.indexOf('?') >= 0) return false;
        final URI u;
        try {
            u = new URI(url);
        } catch (URISyntaxException e) {
            return false;
        }
        if (!"https".equals(u.getScheme())) return false;
        if (!HOST.equals(u.getHost())) return false;
        if (u.getPort() != -1) return false;
        if (u.getRawUserInfo() != null) return false;
        final String path = u.getRawPath();
        // normalize drops "." and ".." segments, so "/a/../b" becomes "/b", which is unequal and
        // rejected; a dot path therefore cannot climb out of the prefix.
        if (path == null || !path.equals(u.normalize().getRawPath())) return false;
        final String lowerPath = path.toLowerCase(Locale.ROOT);
        // The raw path keeps percent escapes that normalize does not decode; lowercasing also
        // catches "%2E" and "%2F".
        if (lowerPath.contains("%2e") || lowerPath.contains("%2f") || lowerPath.contains("%5c")) return false;
        return true;
    }

    static boolean isSha256(String value) {
        // Only lowercase hex is accepted, which matches the output of hex, so equals in verify can
        // compare the strings directly.
        return value != null && value.matches("[0-9a-f]{64}");
    }

    static boolean isApkSize(long sizeBytes) {
        return sizeBytes > 0L && sizeBytes <= MAX_APK_BYTES;
    }

    /**
     * Fetch a manifest as text. 404 => "none" (no update published, not an error).
     * Never follows redirects (a redirect is an error by design).
     */
    static Fetch fetchManifest(HttpURLConnection connection) {
        try {
            prepare(connection, 15_000);
            connection.setRequestProperty("Accept", "application/json");
            final int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND) return new Fetch("none", null);
            if (code != HttpURLConnection.HTTP_OK) return new Fetch("failed", null);
            // Returns null once more than MAX_MANIFEST_BYTES arrive, which this method reports as
            // "failed".
            final byte[] bytes = readAtMost(connection.getInputStream(), MAX_MANIFEST_BYTES);
            return bytes == null
                    ? new Fetch("failed", null)
                    : new Fetch("ok", new String(bytes, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new Fetch("failed", null);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Stream the APK to destination, enforcing exact size and then exact SHA-256
     * (requires a well-formed expected sha). On any failure the destination file is
     * deleted.
     */
    static Download download(HttpURLConnection connection, File destination,
                             long expectedSize, String expectedSha, Progress progress) {
        // Deleting first means a leftover file from an earlier attempt can never pass verification
        // as if it were this download.
        destination.delete();
        Download result;
        try {
            prepare(connection, 30_000);
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                result = Download.HTTP_ERROR;
            } else {
                final long declared = connection.getContentLengthLong();
                // A length of -1 means the server sent none; in that case only the byte count in
                // copy enforces the size.
                if (declared >= 0 && declared != expectedSize) {
                    result = Download.SIZE_MISMATCH;
                } else {
                    result = copy(connection.getInputStream(), destination, expectedSize, progress);
                }
                // Even after copy counts exactly expectedSize bytes, verify re-reads the file from
                // disk to check its size and hash.
                if (result == Download.OK) result = verify(destination, expectedSize, expectedSha);
            }
        } catch (Exception e) {
            result = Download.IO_ERROR;
        } finally {
            connection.disconnect();
        }
        // Every non-OK outcome, exceptions included, removes the partial or rejected file.
        if (result != Download.OK) destination.delete();
        return result;
    }

    /** Exact size first, then exact lowercase-hex SHA-256. Missing or malformed expected sha fails. */
    static Download verify(File file, long expectedSize, String expectedSha) {
        // A malformed expected hash fails before the file is opened.
        if (!isSha256(expectedSha)) return Download.HASH_MISMATCH;
        if (!file.isFile() || file.length() != expectedSize) return Download.SIZE_MISMATCH;
        try (InputStream in = new FileInputStream(file)) {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
            return hex(digest.digest()).equals(expectedSha) ? Download.OK : Download.HASH_MISMATCH;
        } catch (Exception e) {
            return Download.IO_ERROR;
        }
    }

    private static void prepare(HttpURLConnection connection, int readTimeoutMs) {
        // With redirects off, a 3xx response surfaces as its own status code, which both callers
        // treat as a failure.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(readTimeoutMs);
    }

    private static Download copy(InputStream in, File destination, long expectedSize,
                                 Progress progress) throws IOException {
        try (InputStream input = in; OutputStream output = new FileOutputStream(destination)) {
            final byte[] buffer = new byte[64 * 1024];
            long total = 0L;
            long lastReport = 0L;
            int read;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                // The size check runs before the write, so the file never grows past expectedSize
                // bytes.
                if (total > expectedSize) return Download.SIZE_MISMATCH;
                output.write(buffer, 0, read);
                // Reports about every 5%. With 1,000,000 expected bytes, a report comes roughly
                // every 50,000; below 20 bytes the step is 0, so every chunk reports.
                if (progress != null && total - lastReport >= expectedSize / 20L) {
                    progress.update(total, expectedSize);
                    lastReport = total;
                }
            }
            return total == expectedSize ? Download.OK : Download.SIZE_MISMATCH;
        }
    }

    private static byte[] readAtMost(InputStream in, int max) throws IOException {
        try (InputStream input = in) {
            // The extra slot lets the loop read up to max + 1 bytes. Reaching that count fills the
            // buffer, ends the loop, and marks the body as too large.
            final byte[] buffer = new byte[max + 1];
            int total = 0;
            int read;
            while (total <= max && (read = input.read(buffer, total, buffer.length - total)) != -1) {
                total += read;
            }
            if (total > max) return null;
            final byte[] out = new byte[total];
            System.arraycopy(buffer, 0, out, 0, total);
            return out;
        }
    }

    private static String hex(byte[] digest) {
        final StringBuilder builder = new StringBuilder(digest.length * 2);
        for (byte value : digest) {
            // Masking with 0xff maps the signed byte into 0–255, so -1 formats as "ff" and each
            // byte always yields two digits.
            builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return builder.toString();
    }
}
