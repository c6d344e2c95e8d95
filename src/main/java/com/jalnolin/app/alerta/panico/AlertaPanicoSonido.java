/*
 * Starts and stops a looping alarm tone and a repeating vibration for a panic alert. The player
 * and vibrator are kept in static fields shared by iniciar, detener and the player's prepared
 * callback, all guarded by the class lock. iniciar always calls detener first, so a second start
 * replaces the first one instead of stacking. Every failure is swallowed, so missing audio or
 * vibration never stops the caller.
 */
package com.jalnolin.app.alerta.panico;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import com.jalnolin.app.R;

/**
 * Sonido y vibración continua de pánico.
 */
public final class AlertaPanicoSonido {

    private static MediaPlayer mediaPlayer;
    private static Vibrator vibratorActivo;
    /**
     * Waveform timings alternate off and on, starting with off: 0 off, 900 on, 250 off, 900 on,
     * 250 off, 1200 on, 350 off, which makes a 3850 ms cycle. Repeat index 0 restarts the cycle
     * from the start.
     */
    private static final long[] PATRON_VIBRACION_LARGA = {0L, 900L, 250L, 900L, 250L, 1200L, 350L};

    private AlertaPanicoSonido() {
    }

    public static synchronized void iniciar(Context context) {
        detener();
        if (context == null) {
            return;
        }
        // The application context is used so the player's wake mode and the vibrator lookup do not
        // hold on to a calling activity.
        Context app = context.getApplicationContext();
        iniciarAudio(app);
        iniciarVibracion(app);
    }

    private static void iniciarAudio(Context context) {
        AssetFileDescriptor afd = null;
        try {
            afd = context.getResources().openRawResourceFd(R.raw.tono_panico);
            if (afd == null) {
                return;
            }
            MediaPlayer player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            player.setLooping(true);
            player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
            // Preparation is asynchronous, so the callback starts playback only if this player is
            // still the current one. A player that detener already released or replaced never
            // starts.
            player.setOnPreparedListener(mp -> {
                synchronized (AlertaPanicoSonido.class) {
                    if (mediaPlayer == mp) {
                        try {
                            mp.start();
                        } catch (Throwable ignorada) {
                        }
                    }
                }
            });
            // Stored before prepareAsync so the identity check in the callback matches and detener
            // can release it even while it is still preparing.
            mediaPlayer = player;
            player.prepareAsync();
        } catch (Throwable ignorada) {
        } finally {
            // The descriptor is closed in finally on every path, including early returns and
            // exceptions, once setDataSource has been given its offset and length.
            if (afd != null) {
                try {
                    afd.close();
                } catch (Throwable ignorada) {
                }
            }
        }
    }

    private static void iniciarVibracion(Context context) {
        try {
            Vibrator vibrator = obtenerVibrador(context);
            if (vibrator == null || !vibrator.hasVibrator()) {
                return;
            }
            // Stored before vibrating so detener can cancel it even if a vibrate call below
            // throws.
            vibratorActivo = vibrator;
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // API 33+ uses VibrationAttributes, API 26–32 uses a VibrationEffect with audio
            // attributes, and older versions use the raw pattern. All three mark the vibration as
            // an alarm and repeat from index 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                vibrator.vibrate(
                        VibrationEffect.createWaveform(PATRON_VIBRACION_LARGA, 0),
                        VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(
                        VibrationEffect.createWaveform(PATRON_VIBRACION_LARGA, 0),
                        audioAttributes);
            } else {
                @SuppressWarnings("deprecation")
                Vibrator legacy = vibrator;
                legacy.vibrate(PATRON_VIBRACION_LARGA, 0, audioAttributes);
            }
        } catch (Throwable ignorada) {
        }
    }

    private static Vibrator obtenerVibrador(Context context) {
        // From API 31 the default vibrator comes from VibratorManager. If the manager is null, the
        // older service lookup is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager = (VibratorManager)
                    context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            if (manager != null) {
                return manager.getDefaultVibrator();
            }
        }
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Each step has its own try, so a failing stop does not skip release and a failing player does
     * not skip the vibrator cancel. Fields are set to null so a second call does nothing.
     */
    public static synchronized void detener() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } catch (Throwable ignorada) {
            }
            try {
                mediaPlayer.release();
            } catch (Throwable ignorada) {
            }
            mediaPlayer = null;
        }
        if (vibratorActivo != null) {
            try {
                vibratorActivo.cancel();
            } catch (Throwable ignorada) {
            }
            vibratorActivo = null;
        }
    }
}
