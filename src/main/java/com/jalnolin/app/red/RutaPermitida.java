package com.jalnolin.app.red;

// Filtra paths de entrada para evitar path traversal y open-redirect; el plugin
// rechaza con BAD_PATH si la validacion falla.
public final class RutaPermitida {

    private RutaPermitida() {
    }

    // Solo paths relativos del contrato (/api/*, /media/*, /app/version.json,
    // /app/android), sin secuencias de escape ni saltos de linea ni '@'.
    public static boolean esValida(String path) {
        if (path == null || path.isEmpty()) return false;
        // Paths longer than 512 characters are rejected.
        if (path.length() > 512) return false;
        // These two entries must match exactly; only /api/ and /media/ accept suffixes.
        boolean antiguaFija = "/app/version.json".equals(path) || "/app/android".equals(path);
        if (!path.startsWith("/api/") && !path.startsWith("/media/") && !antiguaFija) return false;
        if (path.contains("..")) return false;
        // "//" inside the path is rejected, as is '@', which could be read as user info.
        if (path.contains("//")) return false;
        if (path.contains("\\")) return false;
        if (path.contains("\n")) return false;
        if (path.contains("\r")) return false;
        if (path.contains("@")) return false;
        return true;
    }

    // Ruta relativa a la raiz del origen que se abre en el navegador externo
    // (openExternal). Exige '/' inicial y rechaza traversal ('..'), '//', '\',
    // saltos de linea y '@'.
    public static boolean esExternaValida(String path) {
        if (path == null || path.isEmpty()) return false;
        if (path.length() > 512) return false;
        // The leading '/' keeps the appended path from extending the origin's host name.
        if (!path.startsWith("/")) return false;
        if (path.startsWith("//")) return false;
        if (path.contains("..")) return false;
        if (path.contains("//")) return false;
        if (path.contains("\\")) return false;
        if (path.contains("\n")) return false;
        if (path.contains("\r")) return false;
        if (path.contains("@")) return false;
        return true;
    }
}
