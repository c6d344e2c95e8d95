package com.jalnolin.app.red;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

// CookieJar de OkHttp que comparte las cookies con el CookieManager de la WebView:
// lo que recibe OkHttp se escribe en WebKit y cada peticion nativa lleva las
// cookies que WebKit tiene para su url.
public final class GalletasWebkit implements CookieJar {

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        if (cookies == null || cookies.isEmpty()) return;
        try {
            CookieManager mgr = CookieManager.getInstance();
            if (mgr == null) return;
            String u = url.toString();
            for (Cookie c : cookies) {
                // Each cookie is written as its Set-Cookie form, and flush persists the store so
                // the WebView sees it.
                mgr.setCookie(u, c.toString());
            }
            mgr.flush();
        } catch (Throwable ignored) {
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        try {
            CookieManager mgr = CookieManager.getInstance();
            if (mgr == null) return Collections.emptyList();
            String u = url.toString();
            // WebKit returns only "name=value" pairs with attributes dropped. For example, "a=1;
            // b=2" is parsed into two cookies scoped to this url.
            String raw = mgr.getCookie(u);
            if (raw == null || raw.trim().isEmpty()) {
                return Collections.emptyList();
            }
            String[] parts = raw.split(";");
            List<Cookie> out = new ArrayList<>(parts.length);
            for (String part : parts) {
                String p = part.trim();
                if (p.isEmpty()) continue;
                Cookie c = Cookie.parse(url, p);
                // Pairs that Cookie.parse cannot read are skipped.
                if (c != null) out.add(c);
            }
            return out;
        } catch (Throwable ig) {
            return Collections.emptyList();
        }
    }

    // Indica si WebKit guarda una cookie de sesion para el origen dado (se prueba
    // tambien con '/' final).
    public static boolean tieneSesion(String origen) {
        try {
            CookieManager mgr = CookieManager.getInstance();
            if (mgr == null) return false;
            String raw = mgr.getCookie(origen);
            if (raw == null || raw.trim().isEmpty()) {
                raw = mgr.getCookie(origen + "/");
            }
            if (raw == null) return false;
            // Substring match on either cookie name, so a session exists if either name is
            // present.
            return raw.contains("__Host-cotri=") || raw.contains("cotri_sid=");
        } catch (Throwable ig) {
            return false;
        }
    }
}
