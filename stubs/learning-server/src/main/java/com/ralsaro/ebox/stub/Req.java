/*
 * Stand-in for the learning server (not the real server).
 * One request: its parameters (query string, url-encoded form or multipart/form-data), cookie and
 * caller address, plus the helpers that send the answer.
 */
package com.ralsaro.ebox.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;

import java.io.*;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.*;

final class Req {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final int MAX_BODY = 32 * 1024 * 1024;
    private static final Pattern CHARSET = Pattern.compile("(?i)charset=\"?([^\";\\s]+)");
    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=(\"([^\"]+)\"|[^;\\s]+)");
    private static final Pattern PART_NAME = Pattern.compile("(?i)(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern PART_FILENAME = Pattern.compile("(?i);\\s*filename=\"([^\"]*)\"");

    final HttpExchange ex;
    final String method, path;
    final Map<String, String> params = new LinkedHashMap<>();
    /** Path parts matched by the route's "*" segments. */
    List<String> args = List.of();
    /** The first part named "file" of a multipart request. */
    byte[] file;
    LearningServer.Login login;
    /** True for routes that answer with bytes (zip, PDF) rather than JSON or HTML. */
    boolean bytes;
    int status;

    private Req(HttpExchange ex) {
        this.ex = ex;
        this.method = ex.getRequestMethod().toUpperCase();
        this.path = ex.getRequestURI().getPath();
    }

    static Req read(HttpExchange ex) throws IOException {
        Req r = new Req(ex);
        parseUrlEncoded(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, r.params);
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readNBytes(MAX_BODY + 1);
        }
        if (body.length > MAX_BODY) throw new IOException("request body larger than " + MAX_BODY + " bytes");
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && body.length > 0) {
            String lower = type.toLowerCase();
            if (lower.startsWith("application/x-www-form-urlencoded")) {
                parseUrlEncoded(new String(body, StandardCharsets.ISO_8859_1), charset(type), r.params);
            } else if (lower.startsWith("multipart/form-data")) {
                Matcher m = BOUNDARY.matcher(type);
                if (!m.find()) throw new IOException("multipart request without boundary");
                r.parseMultipart(body, m.group(2) != null ? m.group(2) : m.group(1));
            }
        }
        return r;
    }

    private static Charset charset(String contentType) {
        Matcher m = CHARSET.matcher(contentType == null ? "" : contentType);
        try {
            return m.find() ? Charset.forName(m.group(1)) : StandardCharsets.UTF_8;
        } catch (RuntimeException e) {
            return StandardCharsets.UTF_8;
        }
    }

    /** Parses a=1&b=2; a key without "=" gets "". The first value of a repeated key wins. */
    private static void parseUrlEncoded(String s, Charset cs, Map<String, String> out) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), cs);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), cs);
            out.putIfAbsent(k, v);
        }
    }

    private void parseMultipart(byte[] body, String boundary) throws IOException {
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, first, 0);
        if (pos < 0) throw new IOException("multipart body without its boundary");
        pos += first.length;
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int hStart = pos + 2; // the CRLF after the boundary line
            int hEnd = indexOf(body, headerEnd, hStart);
            if (hEnd < 0) throw new IOException("multipart part without a header end");
            int next = indexOf(body, delim, hEnd + 4);
            if (next < 0) throw new IOException("multipart part without a closing boundary");
            String headers = new String(body, hStart, hEnd - hStart, StandardCharsets.ISO_8859_1);
            String disposition = null, partType = null;
            for (String line : headers.split("\r\n")) {
                int c = line.indexOf(':');
                if (c < 0) continue;
                String name = line.substring(0, c).trim();
                if (name.equalsIgnoreCase("Content-Disposition")) disposition = line.substring(c + 1).trim();
                if (name.equalsIgnoreCase("Content-Type")) partType = line.substring(c + 1).trim();
            }
            byte[] data = Arrays.copyOfRange(body, hEnd + 4, next);
            Matcher nm = PART_NAME.matcher(disposition == null ? "" : disposition);
            if (nm.find()) {
                String name = nm.group(1);
                boolean isFile = PART_FILENAME.matcher(disposition).find() || name.equals("file");
                if (isFile) {
                    if (name.equals("file") && file == null) file = data;
                } else {
                    params.putIfAbsent(name, new String(data, charset(partType)));
                }
            }
            pos = next + delim.length;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** A parameter value, or null when it was not sent or is blank. */
    String p(String name) {
        String v = params.get(name);
        return v == null || v.isBlank() ? null : v.trim();
    }

    /** The value of a cookie from the Cookie header(s), e.g. "JSESSIONID=abc;AWSELB=null". */
    String cookie(String name) {
        List<String> headers = ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>());
        for (String h : headers) {
            for (String part : h.split("[;,]")) {
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).trim().equals(name)) return part.substring(eq + 1).trim();
            }
        }
        return null;
    }

    /** The caller's address as this server sees it. */
    String remoteIp() {
        return ex.getRemoteAddress().getAddress().getHostAddress();
    }

    void json(int code, Object body) throws IOException {
        send(code, "application/json;charset=UTF-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    void json(Object body) throws IOException {
        json(200, body);
    }

    void html(String body) throws IOException {
        send(200, "text/html;charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    void send(int code, String contentType, byte[] body) throws IOException {
        status = code;
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A JSON object from alternating keys and values; null values are left out. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = obj("result", "success");
        m.putAll(obj(kv));
        return m;
    }

    /** Thrown by a handler to answer {"result":"error","message":...} with the given HTTP status. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message, null, false, false);
            this.code = code;
        }
    }

    /** The value, or a Fail (HTTP 200, JSON error) with the message when it is null. */
    static <T> T need(T value, String message) {
        if (value == null) throw new Fail(200, message);
        return value;
    }

    static Map<String, Object> error(String message, Object... kv) {
        Map<String, Object> m = obj("result", "error", "message", message);
        m.putAll(obj(kv));
        return m;
    }
}
