package com.jalnolin.app.logica;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * La ficha que publica el servidor en {@code /app/version.json}:
 * {@code {"versionCode":12,"versionName":"1.2.0","url":"/app/android","size":123456,
 * "sha256":"<64 hex>","mandatory":false}}, y las reglas para decidir y verificar la descarga.
 */
public final class FichaActualizacion {

    public final int versionCode;
    public final String versionName;
    public final String url;
    public final long size;
    public final String sha256;
    public final boolean mandatory;

    private FichaActualizacion(int versionCode, String versionName, String url, long size,
                               String sha256, boolean mandatory) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.url = url;
        this.size = size;
        this.sha256 = sha256;
        this.mandatory = mandatory;
    }

    /** Lee la ficha; lanza IllegalArgumentException si falta un campo o es de otro tipo. */
    public static FichaActualizacion parse(String json) {
        Map<String, Object> raiz = JsonSimple.parseObjetoSeguro(json);
        if (raiz == null) throw new IllegalArgumentException("Ficha inválida");
        Integer code = JsonSimple.comoInt(raiz.get("versionCode"));
        String name = JsonSimple.comoTexto(raiz.get("versionName"));
        String url = JsonSimple.comoTexto(raiz.get("url"));
        Long size = JsonSimple.comoLong(raiz.get("size"));
        String sha = JsonSimple.comoTexto(raiz.get("sha256"));
        Object obligatoria = raiz.get("mandatory");
        if (code == null || name == null || url == null || size == null || sha == null
                || (obligatoria != null && !(obligatoria instanceof Boolean))) {
            throw new IllegalArgumentException("Ficha incompleta");
        }
        return new FichaActualizacion(code, name, url, size, sha, Boolean.TRUE.equals(obligatoria));
    }

    /** Resultado de comparar la versión instalada con la publicada. */
    public static final class Decision {
        public final int instaladaVersionCode;
        public final String instaladaVersionName;
        public final boolean publicada;
        public final boolean hay;
        public final boolean obligatoria;
        /** The ficha when a newer version exists, else null. */
        public final FichaActualizacion nueva;

        Decision(int instaladaVersionCode, String instaladaVersionName, boolean publicada,
                 boolean hay, boolean obligatoria, FichaActualizacion nueva) {
            this.instaladaVersionCode = instaladaVersionCode;
            this.instaladaVersionName = instaladaVersionName;
            this.publicada = publicada;
            this.hay = hay;
            this.obligatoria = obligatoria;
            this.nueva = nueva;
        }
    }

    public static Decision evaluar(int instaladaCode, String instaladaName, FichaActualizacion ficha) {
        boolean hay = ficha != null && ficha.versionCode > instaladaCode;
        return new Decision(instaladaCode, instaladaName, ficha != null, hay,
                hay && ficha.mandatory, hay ? ficha : null);
    }

    /** Solo una ruta del origen de la API: una "/" inicial y sin esquema. */
    public static boolean esUrlDescargaValida(String url) {
        return url != null && url.startsWith("/") && !url.startsWith("//") && !url.contains("://");
    }

    /** El porcentaje entero 0–100 si supera a {@code ultimo}; si no, -1. */
    public static int siguientePorcentajeProgreso(long bajados, long total, int ultimo) {
        if (total <= 0) return -1;
        long pct = Math.max(0L, Math.min(100L, bajados * 100L / total));
        return pct > ultimo ? (int) pct : -1;
    }

    public static String bytesAHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    public static String sha256Hex(byte[] bytes) {
        try {
            return bytesAHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Tamaño y SHA-256 de la ficha, y la misma firma en el archivo y en la app instalada. */
    public boolean verificarDescarga(long tamanoReal, String shaCalculado,
                                     String firmaDescargado, String firmaInstalada) {
        return tamanoReal == size
                && shaCalculado != null && shaCalculado.equalsIgnoreCase(sha256)
                && firmaDescargado != null && firmaInstalada != null
                && firmaDescargado.equals(firmaInstalada);
    }
}
