package com.jalnolin.app.logica;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lectura tolerante de JSON a Map/List de Java, sin tipos de Android.
 * Los objetos quedan como {@code Map}, las listas como {@code List}, el null de JSON como
 * {@code null}; los accesores devuelven {@code null} cuando el valor falta o es de otro tipo.
 */
public final class JsonSimple {
    private JsonSimple() { }

    /** El objeto JSON de {@code json}, o null si está vacío, es inválido o no es un objeto. */
    public static Map<String, Object> parseObjetoSeguro(String json) {
        if (json == null || json.trim().isEmpty()) return null;
        String t = json.trim();
        // Only an object is accepted; arrays and bare values give null.
        if (!t.startsWith("{")) return null;
        try {
            return aMapa(new JSONObject(t));
        } catch (JSONException | RuntimeException e) {
            return null;
        }
    }

    private static Map<String, Object> aMapa(JSONObject o) {
        Map<String, Object> out = new LinkedHashMap<>();
        Iterator<String> claves = o.keys();
        while (claves.hasNext()) {
            String k = claves.next();
            out.put(k, convertir(o.opt(k)));
        }
        return out;
    }

    private static List<Object> aLista(JSONArray a) {
        List<Object> out = new ArrayList<>(a.length());
        for (int i = 0; i < a.length(); i++) out.add(convertir(a.opt(i)));
        return out;
    }

    private static Object convertir(Object v) {
        if (v == null || v == JSONObject.NULL) return null;
        if (v instanceof JSONObject) return aMapa((JSONObject) v);
        if (v instanceof JSONArray) return aLista((JSONArray) v);
        return v;
    }

    public static String comoTexto(Object v) {
        return v instanceof String ? (String) v : null;
    }

    public static Long comoLong(Object v) {
        return v instanceof Number ? ((Number) v).longValue() : null;
    }

    public static Integer comoInt(Object v) {
        return v instanceof Number ? ((Number) v).intValue() : null;
    }

    public static Double comoDouble(Object v) {
        return v instanceof Number ? ((Number) v).doubleValue() : null;
    }

    public static Boolean comoBooleano(Object v) {
        return v instanceof Boolean ? (Boolean) v : null;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> comoMapa(Object v) {
        return v instanceof Map ? (Map<String, Object>) v : null;
    }

    @SuppressWarnings("unchecked")
    public static List<Object> comoLista(Object v) {
        return v instanceof List ? (List<Object>) v : null;
    }
}
