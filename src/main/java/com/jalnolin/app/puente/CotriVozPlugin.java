package com.jalnolin.app.puente;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

@CapacitorPlugin(name = "CotriVoz")
public class CotriVozPlugin extends Plugin {

    private static final String MOTOR_GOOGLE = "com.google.android.tts";
    private static final int MAX_INTENTOS = 3;

    private TextToSpeech voz;
    private AudioManager audio;
    private AudioFocusRequest foco;

    private volatile boolean lista = false;
    private volatile boolean iniciando = false;
    // Valores propios: sin_motor | sin_espanol.
    private volatile String problema = null;
    private int intentos = 0;
    private String pendiente = null;

    private final AtomicInteger contador = new AtomicInteger();

    // La voz sale como guía de navegación y con contenido de habla.
    private static AudioAttributes atributos() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
    }

    @Override
    public void load() {
        audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        iniciarVoz(null);
    }

    // Arranca el motor con su ruta normal (motor por defecto) o, como último
    // recurso, forzando com.google.android.tts.
    private synchronized void iniciarVoz(final String forzarMotor) {
        // At most one start runs at a time, and none runs once the engine is ready. Only
        // MAX_INTENTOS (3) starts are allowed until abrirAjustes or a failed speak resets the
        // counter.
        if (iniciando || lista || intentos >= MAX_INTENTOS) return;
        iniciando = true;
        intentos++;

        // La referencia objetivo permite a cada callback <init> reconocerse;
        // así el callback de una instancia ya sustituida no hace nada.
        final TextToSpeech[] instanciaObjetivo = new TextToSpeech[1];

        final TextToSpeech.OnInitListener alTerminar = new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(final int codigo) {
                // Mensaje a la cola principal: el callback <init> puede llegar
                // antes de que la instancia quede asignada.
                new Handler(Looper.getMainLooper()).post(() ->
                        alTerminarInicio(instanciaObjetivo[0], codigo, forzarMotor));
            }
        };

        try {
            TextToSpeech creada;
            if (forzarMotor == null) {
                creada = new TextToSpeech(getContext(), alTerminar);
            } else {
                creada = new TextToSpeech(getContext(), alTerminar, forzarMotor);
            }
            instanciaObjetivo[0] = creada;
            voz = creada;
        } catch (Throwable e) {
            iniciando = false;
            problema = "sin_motor";
        }
    }

    private void alTerminarInicio(TextToSpeech instancia, int estado, String forzarMotor) {
        // This is cleared before the stale check, so even a callback for a replaced instance lets
        // a new start through.
        synchronized (this) { iniciando = false; }
        // Referencia periclitada (apagada o sustituida): este callback ya no
        // manda en nada.
        if (instancia == null || instancia != voz) return;

        if (estado != TextToSpeech.SUCCESS) {
            problema = "sin_motor";
            apagarVoz();
            // Si falló el motor por defecto, se reintenta forzando el de Google.
            if (forzarMotor == null) iniciarVoz(MOTOR_GOOGLE);
            return;
        }

        // Missing Spanish still marks the engine ready; it only sets problema to sin_espanol.
        problema = elegirIdioma() ? null : "sin_espanol";
        voz.setAudioAttributes(atributos());
        voz.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) { }
            @Override public void onDone(String id) { soltarFocoSiTermino(); }
            @Override public void onError(String id) { soltarFocoSiTermino(); }
            @Override public void onStop(String id, boolean interrumpido) { soltarFocoSiTermino(); }
        });
        lista = true;
        String aDecir;
        synchronized (this) {
            aDecir = pendiente;
            pendiente = null;
        }
        if (aDecir != null) decir(aDecir);
    }

    // Variantes de español por orden de preferencia; un "es" suelto también sirve.
    private boolean elegirIdioma() {
        Locale[] orden = {
                new Locale("es", "EC"), new Locale("es", "US"),
                new Locale("es", "MX"), new Locale("es")
        };
        for (Locale candidato : orden) {
            // isLanguageAvailable returns 0 for a language-only match, 1 or more for a country or
            // variant match, and a negative code for missing data or no support. A regional
            // candidate needs its country, so es-EC wins over es-US, then es-MX, then plain es.
            int minimo = candidato.getCountry().isEmpty()
                    ? TextToSpeech.LANG_AVAILABLE : TextToSpeech.LANG_COUNTRY_AVAILABLE;
            if (voz.isLanguageAvailable(candidato) >= minimo) {
                voz.setLanguage(candidato);
                return true;
            }
        }
        return false;
    }

    @PluginMethod
    public void hablar(PluginCall call) {
        String texto = call.getString("texto", "");
        if (texto == null || texto.trim().isEmpty()) { call.resolve(); return; }
        if (!lista) {
            // Only the latest text waits; an earlier pending one is overwritten.
            synchronized (this) { pendiente = texto; }
            // El primer intento usa el motor por defecto; los siguientes
            // fuerzan el de Google.
            iniciarVoz(intentos == 0 ? null : MOTOR_GOOGLE);
        } else {
            decir(texto);
        }
        call.resolve();
    }

    @PluginMethod
    public void callar(PluginCall call) {
        TextToSpeech v = voz;
        if (v != null) v.stop();
        soltarFoco();
        call.resolve();
    }

    @PluginMethod
    public void estado(PluginCall call) {
        JSObject r = new JSObject();
        r.put("lista", lista);
        r.put("problema", problema);
        // This reports the system default engine package, and is read only once the engine is
        // ready.
        if (voz != null && lista) r.put("motor", voz.getDefaultEngine());
        if (audio != null) {
            r.put("volumen", audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            r.put("volumenMax", audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        }
        call.resolve(r);
    }

    // Abre los ajustes de voz. Si falta el español, primero se intenta
    // abrir la instalación de datos del motor.
    @PluginMethod
    public void abrirAjustes(PluginCall call) {
        Context ctx = getContext();
        // Both actions are tried in order, and the first that starts an activity resolves the
        // call.
        String[] acciones = "sin_espanol".equals(problema)
                ? new String[] { TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA,
                        "com.android.settings.TTS_SETTINGS" }
                : new String[] { "com.android.settings.TTS_SETTINGS",
                        TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA };
        for (String accion : acciones) {
            try {
                Intent i = new Intent(accion);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
                // Si aún no hay voz, se permite volver a intentar el arranque.
                synchronized (this) { if (!lista) intentos = 0; }
                call.resolve();
                return;
            } catch (Throwable e) {
                // Siguiente opción.
            }
        }
        // Reached only when neither action could start an activity.
        call.reject("SIN_AJUSTES", "SIN_AJUSTES");
    }

    @PluginMethod
    public void mantenerPantalla(PluginCall call) {
        // A missing flag counts as false.
        boolean encender = Boolean.TRUE.equals(call.getBoolean("encendida", false));
        Activity actividad = getActivity();
        if (actividad == null) { call.resolve(); return; }
        actividad.runOnUiThread(() -> {
            if (encender) {
                actividad.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                actividad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
        call.resolve();
    }

    private void decir(String texto) {
        // El foco se pide solo cuando de verdad se va a sonar y se suelta al
        // terminar.
        pedirFoco();
        // Volumen explícito en la petición.
        Bundle parametros = new Bundle();
        // 1.0 is the top of the 0.0 to 1.0 volume range.
        parametros.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f);
        // Ids run cotri-1, cotri-2 and so on, and are unique within this plugin instance.
        String id = "cotri-" + contador.incrementAndGet();
        // QUEUE_FLUSH drops whatever is playing or queued, so the newest text always wins.
        int r = voz.speak(texto, TextToSpeech.QUEUE_FLUSH, parametros, id);
        if (r != TextToSpeech.SUCCESS) {
            // Se trata como un fallo de <init>: la instancia se descarta,
            // vuelve a montarse y la frase queda pendiente para la nueva.
            soltarFoco();
            synchronized (this) {
                lista = false;
                pendiente = texto;
                intentos = 0;
            }
            apagarVoz();
            iniciarVoz(null);
        }
    }

    private void soltarFocoSiTermino() {
        TextToSpeech v = voz;
        // Focus is kept while another utterance is still speaking.
        if (v != null && v.isSpeaking()) return;
        soltarFoco();
    }

    private synchronized void pedirFoco() {
        if (audio == null) return;
        if (Build.VERSION.SDK_INT >= 26) {
            if (foco == null) {
                // The request is built once and reused, so the same object reaches
                // abandonAudioFocusRequest.
                foco = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                        .setAudioAttributes(atributos())
                        .setOnAudioFocusChangeListener(alCambiarFoco)
                        .build();
            }
            audio.requestAudioFocus(foco);
        } else {
            audio.requestAudioFocus(alCambiarFoco, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }
    }

    private synchronized void soltarFoco() {
        if (audio == null) return;
        if (Build.VERSION.SDK_INT >= 26) {
            if (foco != null) audio.abandonAudioFocusRequest(foco);
        } else {
            audio.abandonAudioFocus(alCambiarFoco);
        }
    }

    private void apagarVoz() {
        TextToSpeech v = voz;
        // voz is cleared before shutdown so that callbacks for the old instance fail the identity
        // check.
        voz = null;
        if (v != null) {
            try { v.stop(); v.shutdown(); } catch (Throwable ignored) { }
        }
    }

    @Override
    protected void handleOnDestroy() {
        soltarFoco();
        apagarVoz();
        lista = false;
        super.handleOnDestroy();
    }

    private final AudioManager.OnAudioFocusChangeListener alCambiarFoco =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override public void onAudioFocusChange(int estado) { }
            };
}
