/*
 * Loads the bundled JSON settings from the app assets, parses them with a small flat-object
 * reader, and checks that apiOrigin is a bare https origin before building an immutable config.
 * fromContext reads every byte as UTF-8 and passes the text to parse. parse calls
 * parseFlatJsonObject, which walks the text with skipWhitespace and readString, each returning the
 * next index so the scan resumes where the last token ended. Optional fields fall back to defaults
 * when they are absent or of another JSON type, and any malformed input ends in
 * IllegalArgumentException.
 */
package com.jalnolin.app.red;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Lee y valida {@code app-config.json} empaquetado en los assets.
 * El campo {@code apiOrigin} es la base HTTPS única para REST y WebSocket.
 */
public final class CotriConfig {

    public final String apiOrigin;
    public final String version;
    public final int build;
    public final String variante;

    /**
     * Stores values unchecked; only parse enforces the apiOrigin rules.
     */
    public CotriConfig(String apiOrigin, String version, int build, String variante) {
        this.apiOrigin = apiOrigin;
        this.version = version;
        this.build = build;
        this.variante = variante;
    }

    /**
     * Lee {@code public/app-config.json} de los assets.
     */
    public static CotriConfig fromContext(Context context) throws IOException {
        AssetManager assets = context.getAssets();
        // try-with-resources closes both the asset stream and the buffer, even when parse throws.
        try (InputStream in = assets.open("public/app-config.json");
             ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
            // Copies in 4096-byte chunks until read returns -1, so a file of any size is read
            // whole.
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            return parse(new String(buf.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    public static CotriConfig parse(String json) {
        if (json == null) {
            throw new IllegalArgumentException("Configuración vacía");
        }
        // Duplicate keys are allowed, and HashMap.put keeps the last value.
        Map<String, Object> root = parseFlatJsonObject(json);
        Object apiOriginRaw = root.get("apiOrigin");
        // A missing key, a JSON null, a number or a boolean all fail this check.
        if (!(apiOriginRaw instanceof String)) {
            throw new IllegalArgumentException("Falta apiOrigin");
        }
        String raw = ((String) apiOriginRaw).trim();
        while (raw.endsWith("/")) {
            raw = raw.substring(0, raw.length() - 1);
        }
        if (!raw.startsWith("https://") || raw.length() <= "https://".length()) {
            throw new IllegalArgumentException("apiOrigin debe empezar por https://");
        }
        String rest = raw.substring("https://".length());
        // Rejects any path, space or "@" part, so request paths can be appended to the origin
        // directly.
        if (rest.contains("/") || rest.contains(" ") || rest.contains("@")) {
            throw new IllegalArgumentException("apiOrigin inválido");
        }
        String version = root.get("version") instanceof String ? (String) root.get("version") : "0.1.0";
        // The parser stores only Integer numbers, so intValue just unboxes; a missing build
        // becomes 1.
        int build = root.get("build") instanceof Number ? ((Number) root.get("build")).intValue() : 1;
        String variante = root.get("variante") instanceof String ? (String) root.get("variante") : "produccion";
        return new CotriConfig(raw, version, build, variante);
    }

    /** JSON plano: solo cadenas, enteros, booleanos y null. */
    private static Map<String, Object> parseFlatJsonObject(String s) {
        String t = s.trim();
        // Only a top-level object is accepted; the scan then runs from just after '{' up to, but
        // excluding, the final '}'.
        if (t.length() < 2 || t.charAt(0) != '{' || t.charAt(t.length() - 1) != '}') {
            throw new IllegalArgumentException("JSON inválido");
        }
        Map<String, Object> out = new HashMap<>();
        int i = 1;
        int end = t.length() - 1;
        // The first pair needs no comma; every later pair must start with one, and a comma
        // followed only by whitespace is rejected.
        boolean first = true;
        while (i < end) {
            i = skipWhitespace(t, i, end);
            if (i >= end) {
                break;
            }
            if (!first) {
                if (t.charAt(i) != ',') {
                    throw new IllegalArgumentException("Se esperaba coma en JSON");
                }
                i++;
                i = skipWhitespace(t, i, end);
                if (i >= end) {
                    throw new IllegalArgumentException("Coma final inválida en JSON");
                }
            }
            first = false;
            if (t.charAt(i) != '"') {
                throw new IllegalArgumentException("Se esperaba clave entre comillas");
            }
            StringResult keyRes = readString(t, i, end);
            // readString returns the index just past the closing quote, so the scan resumes after
            // the key.
            i = skipWhitespace(t, keyRes.nextIndex, end);
            if (i >= end || t.charAt(i) != ':') {
                throw new IllegalArgumentException("Se esperaba ':' después de la clave");
            }
            i++;
            i = skipWhitespace(t, i, end);
            if (i >= end) {
                throw new IllegalArgumentException("Falta valor en JSON");
            }
            char c = t.charAt(i);
            if (c == '"') {
                StringResult valRes = readString(t, i, end);
                out.put(keyRes.value, valRes.value);
                i = valRes.nextIndex;
            } else if (c == '-' || (c >= '0' && c <= '9')) {
                int start = i;
                if (c == '-') {
                    i++;
                }
                if (i >= end || t.charAt(i) < '0' || t.charAt(i) > '9') {
                    throw new IllegalArgumentException("Número inválido en JSON");
                }
                while (i < end && t.charAt(i) >= '0' && t.charAt(i) <= '9') {
                    i++;
                }
                try {
                    // Values beyond int range, such as 3000000000, make parseInt fail, and that
                    // failure is rethrown as IllegalArgumentException.
                    out.put(keyRes.value, Integer.parseInt(t.substring(start, i)));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Número inválido en JSON", e);
                }
            } else if (t.startsWith("true", i)) {
                out.put(keyRes.value, Boolean.TRUE);
                i += 4;
            } else if (t.startsWith("false", i)) {
                out.put(keyRes.value, Boolean.FALSE);
                i += 5;
            } else if (t.startsWith("null", i)) {
                // A JSON null is stored under its key; get then returns null, just as for a
                // missing key.
                out.put(keyRes.value, null);
                i += 4;
            } else {
                throw new IllegalArgumentException("Valor no soportado en JSON");
            }
        }
        return out;
    }

    /**
     * Treats only space, tab, newline and carriage return as whitespace, and never moves past end.
     */
    private static int skipWhitespace(String t, int i, int end) {
        while (i < end) {
            char c = t.charAt(i);
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                break;
            }
            i++;
        }
        return i;
    }

    private static StringResult readString(String t, int quoteStart, int end) {
        StringBuilder sb = new StringBuilder();
        int i = quoteStart + 1;
        while (i < end) {
            char c = t.charAt(i++);
            if (c == '"') {
                return new StringResult(sb.toString(), i);
            }
            // A backslash right before end has no character to escape, so it throws.
            if (c == '\\') {
                if (i >= end) {
                    throw new IllegalArgumentException("Escape incompleto en JSON");
                }
                char e = t.charAt(i++);
                switch (e) {
                    case '"':
                        sb.append('"');
                        break;
                    case '\\':
                        sb.append('\\');
                        break;
                    case '/':
                        sb.append('/');
                        break;
                    case 'n':
                        sb.append('\n');
                        break;
                    case 'r':
                        sb.append('\r');
                        break;
                    case 't':
                        sb.append('\t');
                        break;
                    default:
                        throw new IllegalArgumentException("Escape inválido en JSON");
                }
            } else {
                sb.append(c);
            }
        }
        // Because end excludes the final '}', a string still open at that point is reported as
        // unclosed.
        throw new IllegalArgumentException("Cadena sin cerrar en JSON");
    }

    private static final class StringResult {
        final String value;
        final int nextIndex;

        StringResult(String value, int nextIndex) {
            this.value = value;
            this.nextIndex = nextIndex;
        }
    }
}
