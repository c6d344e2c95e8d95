package com.jalnolin.app.alerta;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import com.jalnolin.app.R;

/**
 * Sonido y vibración continuos de la alerta de carrera. Reproduce el tono en
 * bucle y vibra con un patrón repetido hasta que se llame a detener().
 */
public final class AlertaSonido {

    private static MediaPlayer mediaPlayer;
    private static Vibrator vibratorActivo;

    /**
     * Patrón repetido: 0.6s on, 0.2s off, 0.6s on, 0.2s off, 0.8s on, 0.4s off.
     * Termina en off para que la repetición quede separada.
     */
    private static final long[] PATRON_VIBRACION = new long[] {
        0, 600, 200, 600, 200, 800, 400
    };

    private AlertaSonido() {}

    /** Arranca sonido y vibración continua. Reemplaza cualquiera que ya esté sonando. */
    public static synchronized void iniciar(Context context) {
        // Stopping first means a second call never leaves an earlier player or vibration running.
        // The two static fields hold only one instance each.
        detener();
        if (context == null) return;
        Context appContext = context.getApplicationContext();
        iniciarAudio(appContext);
        iniciarVibracion(appContext);
    }

    private static void iniciarAudio(final Context context) {
        /* El descriptor se cierra en cualquier camino. Este método nunca debe
         * tirar: sin audio sigue la vibración. */
        final AssetFileDescriptor afd;
        try {
            afd = context.getResources().openRawResourceFd(R.raw.tono_carrera);
        } catch (Throwable t) {
            return;
        }
        try {
            if (afd == null) return;
            MediaPlayer player = new MediaPlayer();
            // Canal de audio de alarma.
            player.setAudioAttributes(
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            player.setLooping(true);
            player.setOnPreparedListener(mp -> {
                // The player may have been stopped by detener() before it finished
                // preparing. The identity check and start() share the same lock as
                // detener(), so a released player is never started.
                synchronized (AlertaSonido.class) {
                    // detener() sets the field to null, and a newer iniciar() replaces it. Either
                    // way, a player whose preparation finishes late is never started.
                    if (mediaPlayer == mp) {
                        try {
                            mp.start();
                        } catch (Throwable error) {
                            // NO_CRASH.
                        }
                    }
                }
            });
            // La preparación es asíncrona; el listener de arriba arranca el tono
            // solo si este player sigue siendo el activo.
            mediaPlayer = player;
            // The field is set before prepareAsync(), so if it throws, detener() still finds and
            // releases this player.
            player.prepareAsync();
        } catch (Throwable t) {
            // NO_CRASH: sin audio seguimos con vibración, nada puede tirar acá.
        } finally {
            // The descriptor is closed on every path, including success, before preparation has
            // finished.
            if (afd != null) {
                try {
                    afd.close();
                } catch (Throwable t) {
                    // NO_CRASH.
                }
            }
        }
    }

    private static void iniciarVibracion(Context context) {
        try {
            Vibrator vibrator = obtenerVibrador(context);
            if (vibrator == null || !vibrator.hasVibrator()) return;
            // The field is stored before vibrate(), so detener() cancels even if a vibrate
            // overload throws.
            vibratorActivo = vibrator;
            AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
            // Repeat index 0 loops the whole pattern until cancel(). One cycle is
            // 0+600+200+600+200+800+400 = 2800 ms. API 33+ takes VibrationAttributes, 26–32 takes
            // AudioAttributes, and older versions use the long[] overload.
            if (Build.VERSION.SDK_INT >= 33) {
                vibrator.vibrate(
                    VibrationEffect.createWaveform(PATRON_VIBRACION, 0),
                    VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM));
            } else if (Build.VERSION.SDK_INT >= 26) {
                vibrator.vibrate(VibrationEffect.createWaveform(PATRON_VIBRACION, 0), attrs);
            } else {
                vibrator.vibrate(PATRON_VIBRACION, 0, attrs);
            }
        } catch (Throwable t) {
            // NO_CRASH: sin vibración seguimos con audio, nada puede tirar acá.
        }
    }

    private static Vibrator obtenerVibrador(Context context) {
        // VibratorManager exists from API 31. When it is null, or on older versions, this falls
        // back to VIBRATOR_SERVICE, which may also be null.
        if (Build.VERSION.SDK_INT >= 31) {
            VibratorManager vibratorManager =
                (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            if (vibratorManager != null) return vibratorManager.getDefaultVibrator();
        }
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /** Detiene sonido y vibración. Seguro de llamar aunque ya esté detenido. */
    public static synchronized void detener() {
        if (mediaPlayer != null) {
            try {
                // stop() is called only while playing, because a player that is still preparing or
                // was never started is in the wrong state for it. release() runs regardless.
                if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            } catch (Throwable t) {
                // NO_CRASH: igual lo soltamos.
            }
            try {
                mediaPlayer.release();
            } catch (Throwable t) {
                // NO_CRASH.
            }
            mediaPlayer = null;
        }
        if (vibratorActivo != null) {
            try {
                vibratorActivo.cancel();
            } catch (Throwable t) {
                // NO_CRASH.
            }
            vibratorActivo = null;
        }
    }
}
