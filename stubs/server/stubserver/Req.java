package stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request to the stand-in server ({@link StubServer}): its parameters as PHP's $_REQUEST sees
 * them (the query string, then a form-urlencoded or multipart/form-data body over it), and the
 * uploaded files apart.
 */
public class Req {

    public static class Upload {
        public final String filename, type;
        public final byte[] bytes;

        Upload(String filename, String type, byte[] bytes) {
            this.filename = filename;
            this.type = type;
            this.bytes = bytes;
        }
    }

    /** The path after the server's root, e.g. "app/follow.php" or "web/privacy". */
    public final String path;
    public final Map<String, String> params = new LinkedHashMap<>();
    public final Map<String, Upload> files = new LinkedHashMap<>();

    Req(String path, String rawQuery, String contentType, byte[] body) {
        this.path = path;
        parseForm(rawQuery);
        String ct = contentType == null ? "" : contentType;
        if (ct.toLowerCase().startsWith("multipart/form-data")) parseMultipart(ct, body);
        else if (body.length > 0) parseForm(new String(body, StandardCharsets.UTF_8));
    }

    /** The parameter, or "" when it was not sent. */
    public String s(String key) {
        String v = params.get(key);
        return v == null ? "" : v;
    }

    /** A parameter the app sends with spaces written as a literal "%20" before form encoding. */
    public String q(String key) {
        return s(key).replace("%20", " ").trim();
    }

    /** The member the app says is asking (PhotoFragment.MYMEMBERID). */
    public String me() {
        return s(PhotoKeys.MYMEMBERID);
    }

    public boolean has(String key) {
        return params.containsKey(key);
    }

    public int i(String key, int def) {
        try {
            return Integer.parseInt(s(key).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public double d(String key) {
        try {
            return Double.parseDouble(s(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void parseForm(String raw) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            // Names are kept as decoded. PHP's own $_REQUEST differs: it turns dots and spaces in
            // parameter names into underscores, and it builds an array from names that end in
            // "[]". This stub does neither of these, so a key such as "a.b" or "x[]" arrives here
            // exactly as the client sent it.
            params.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private void parseMultipart(String ct, byte[] body) {
        int b = ct.indexOf("boundary=");
        if (b < 0) return;
        String boundary = ct.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            String name = attr(head, "name"), filename = attr(head, "filename"), type = "application/octet-stream";
            for (String line : head.split("\r\n"))
                if (line.toLowerCase().startsWith("content-type:")) type = line.substring(13).trim();
            if (filename != null) files.put(name, new Upload(filename, type, content));
            else if (name != null) params.put(name, new String(content, StandardCharsets.UTF_8));
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (data[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }
}
