/*
 * Runs a service that checks the work schedule once a minute and, at entry, exit or end-of-pause
 * times, plays a sound and vibrates. onStartCommand replaces the static worker thread. Each pass
 * reads today's template from AppSettings and turns clock times into hhmm integers with sumHour.
 * Near an entry or exit time it asks the server for the last recorded action, and the response
 * listener picks the sound. State is shared through statics: CONTADOR_ITEMS (loop counter, also
 * used in the channel name and notification id), thread, and PAUSE_TIME, which this class only
 * reads.
 */
package com.valnevo.controla2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.valnevo.dtos.Template;
import com.valnevo.helpers.HTTPRequest;
import com.valnevo.helpers.OnHTTPRequestDoneListener;

import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmService extends Service {

    private Vibrator vibrator;
    /**
     * Starts at 1 and grows by one each minute pass; the worker loop runs while it is positive,
     * and its current value also goes into the channel name and the notification id.
     */
    public static int CONTADOR_ITEMS = 1;
    /**
     * Static so that a later onStartCommand, or onDestroy, can reach and interrupt the thread
     * started by an earlier call.
     */
    public static Thread thread;
    /**
     * Null means no pause is running; only its hour and minute are read, to find when the pause
     * ends.
     */
    public static Calendar PAUSE_TIME;//cuando el trabajador sale en pausa.

    @Override
    public void onCreate() {
        super.onCreate();
        // The value comes from the clock, so it lies between 0 and 9999 and differs from one
        // service creation to the next.
        int NOTIFICATION_ID = (int) (System.currentTimeMillis() % 10000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must be registered before the notification that names
            // "alarmServiceChannel" is built and passed to startForeground; below Android O
            // neither step runs and the service is not put in the foreground.
            createNotificationChannel();
            Notification notification = new Notification.Builder(this, "alarmServiceChannel").build();
            startForeground(NOTIFICATION_ID, notification);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String input = intent.getStringExtra("inputExtra");

        Intent notificationIntent = new Intent(this, MainActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // If the old thread is sleeping, the interrupt throws InterruptedException inside it and
        // ends its loop; if it is mid-pass, the flag stays set and its next sleep throws at once.
        if (thread != null) {
            thread.interrupt();
        }
        thread = new Thread() {
            @Override
            public void run() {
                try {
                    while (CONTADOR_ITEMS > 0) {
                        // Templates are re-read on every pass, so a setTemplates call takes effect
                        // within a minute.
                        List<Template> templates = AppSettings.getTemplates();

                        Calendar c = Calendar.getInstance();
                        // Calendar.SUNDAY retorna 1, lunes retorna 2, 3, 4 hasta 7.
                        int weekday = c.get(Calendar.DAY_OF_WEEK) - 1;//retorna de 0=domingo hasta 6=sabado

                        for (Template t : templates) {
                            // A weekday that is not numeric throws NumberFormatException, which
                            // the catch below does not handle, and the thread ends.
                            if (Integer.parseInt(t.getWeekday()) != weekday) {
                                continue;
                            }
                            //aquí recupero sólo los datos del día corriente
                            String horaActual = String.valueOf(c.get(Calendar.HOUR_OF_DAY)) + ":" + String.valueOf(c.get(Calendar.MINUTE));
                            // horaActual has no minute padding ("9:5"); adding "0:00" pads it to
                            // "9:05", which gives 905 after the colon is removed.
                            String horaActual1 = sumHour(horaActual, "0:00");
                            // Five minutes ahead: "9:5" becomes "9:10" and gives 910, so the
                            // window is 905 inclusive to 910 exclusive.
                            String horaActual2 = sumHour(horaActual, "0:05");
                            int tEnter = Integer.parseInt(horaActual1.replaceAll(":", ""));
                            int tActual = Integer.parseInt(horaActual2.replaceAll(":", ""));
                            // "09:07" gives 907. Because passes are one minute apart, that start
                            // time falls in the window on the passes at 9:03 through 9:07, so the
                            // server is asked up to five times.
                            int tItem = Integer.parseInt(t.getStartWorking().replaceAll(":", ""));
                            //compruebo si es hora de enviar notificación de entrada
                            if (tEnter <= tItem && tItem < tActual) {
                                //enviar notificación de entrada
                                getLastActionFromServer(ActionEnum.Enter);
                            } else {//compruebo si es hora de enviar notificación de salida
                                // Exit time is start plus pause plus working-day length: 8:00 +
                                // 0:30 = 8:30, + 8:00 = 16:30, giving 1630. It is checked only
                                // when the entry window did not match.
                                tItem = Integer.parseInt(sumHour(sumHour(t.getStartWorking(), t.getPauseTime()), t.getWorkingDayTime()).replaceAll(":", ""));
                                if (tEnter <= tItem && tItem < tActual) {
                                    getLastActionFromServer(ActionEnum.Exit);
                                }
                            }
                            if (AlarmService.PAUSE_TIME != null) {
                                // A pause of "0:00" gives 0 and skips the end-of-pause check.
                                if (Integer.parseInt(t.getPauseTime().replaceAll(":", "")) > 0) {
                                    Log.d("PAUSA", "Estamos en tiempo de pausa......................." + t.getPauseTime() + ".......................");
                                    // PAUSE_TIME at 12:10 with a 0:30 pause gives 1240; from 12:40
                                    // on, every pass plays sound 2 for as long as PAUSE_TIME stays
                                    // set.
                                    tItem = Integer.parseInt(sumHour(AlarmService.PAUSE_TIME.get(Calendar.HOUR_OF_DAY) + ":" + AlarmService.PAUSE_TIME.get(Calendar.MINUTE), t.getPauseTime()).replaceAll(":", ""));
                                    if (tEnter >= tItem) {
                                        sendNotification(2);
                                    }
                                }
                            }
                            // Only the first template for today's weekday is checked on each pass.
                            break;
                        }
                        CONTADOR_ITEMS++;
                        // The interrupt from onStartCommand or onDestroy takes effect here.
                        sleep(1000 * 60); //espera un minuto
                    }
                    this.interrupt();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
        // START_NOT_STICKY: the system does not restart the service after killing it. Each
        // onStartCommand interrupts the previous thread and starts a new one in its place.
        return START_NOT_STICKY;
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it only runs through start commands.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (thread != null) {
            thread.interrupt();
        }

    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is fixed, so registering it again only updates its name and
            // description, which here include the current counter.
            String nombre = "name_chanel" + CONTADOR_ITEMS;
            String descripcion = "description_chanel" + CONTADOR_ITEMS;
            int importancia = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel canal = new NotificationChannel("alarmServiceChannel", nombre, importancia);
            canal.setDescription(descripcion);

            //register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(canal);
        }
    }

    public void notifyThis(String title, String message) {
        //Usar este metodo para no configurar por separado el builder.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, "alarmServiceChannel")
                .setSmallIcon(R.drawable.ic_controla2logo)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // The id is 100 times the counter, so a post made after the counter has moved adds a new
        // notification instead of replacing the earlier one.
        notificationManager.notify(100 * CONTADOR_ITEMS, b.build());
    }

    /**
     * eventSound is the moment the schedule says has arrived; the last action recorded on the
     * server decides whether a sound is played at all.
     */
    private void getLastActionFromServer(final ActionEnum eventSound) {
        OnHTTPRequestDoneListener listener = new OnHTTPRequestDoneListener() {
            @Override
            public void onTaskDone(JSONObject result) {
                try {
                    if (result.getBoolean("success")) {
                        JSONObject objLastAction = result.getJSONObject("lastAction");
                        // A missing "Action" value, or the text "null", maps to Exit; any other
                        // value must parse as an int.
                        ActionEnum lastAction = ActionEnum.fromInt(objLastAction.getString("Action") == null || objLastAction.getString("Action").equals("null") ? ActionEnum.Exit.getValue() : objLastAction.getInt("Action"));
                        // An Exit moment plays sound 3 when the last action was Enter, Pause or
                        // Resume. An Enter moment plays sound 1 only when the last action was
                        // Exit, so no sound is repeated once the server has the action.
                        switch (lastAction) {
                            case Enter:
                                //aqui ha entrado el trabajador
                                if (eventSound == ActionEnum.Exit) {
                                    sendNotification(3);//salida (fin Trabajo)
                                }
                                break;
                            case Pause:
                                //aqui ha salido en pausa el trabajador
                                if (eventSound == ActionEnum.Exit) {
                                    sendNotification(3);
                                }
                                if (eventSound == ActionEnum.Resume) {
                                    sendNotification(2);
                                }
                                break;
                            case Resume:
                                //aqui se incorpora al trabajo
                                if (eventSound == ActionEnum.Exit) {
                                    sendNotification(3);//salida (fin Trabajo)
                                }
                                break;
                            case Exit:
                                //aqui ha salido el trabajador
                                if (eventSound == ActionEnum.Enter) {
                                    sendNotification(1);
                                }
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError() {

            }
        };

        HashMap<String, Object> params = new HashMap<>();
        params.put("token", AppSettings.token);

        // The device token is added only to the first request made after it becomes known. The
        // flag is set before any response arrives, so a failed request does not send it again.
        if (MainActivity.TOKEN_IS_SAVED == false && MainActivity.TOKEN != null) {
            params.put("deviceToken", MainActivity.TOKEN);
            MainActivity.TOKEN_IS_SAVED = true;
        }
        HTTPRequest req;
        try {
            req = new HTTPRequest(Controla2Services.mobileGetLastActionURL, HTTPRequest.MethodEnum.POST, params, listener);
            req.execute();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Types 1, 2 and 3 each play their raw audio resource; any other value plays no sound but
     * still vibrates.
     */
    public void sendNotification(int type) {
        switch (type) {
            case 1:
                MediaPlayer.create(this, R.raw.audio_entrada).start();
                break;
            case 2:
                MediaPlayer.create(this, R.raw.audio_fin_pausa).start();
                break;
            case 3:
                MediaPlayer.create(this, R.raw.audio_salida).start();
                break;
        }

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Durations in milliseconds alternate off and on, starting with off: 0 wait, 400
                // on, 800 off, 600 on and so on, 5200 ms in all; -1 plays it once without
                // repeating.
                long[] pattern = {0, 400, 800, 600, 800, 800, 800, 1000};
                // Each amplitude matches the duration at the same index: 0 for the off steps and
                // 255, the maximum, for the on steps.
                int[] amplitudes = {0, 255, 0, 255, 0, 255, 0, 255};
                VibrationEffect vibe = VibrationEffect.createWaveform(pattern, amplitudes, -1);
                vibrator.vibrate(vibe);
            } else {
                //Esta línea está reemplazada por el if de arriba. Es para android menor al 0
                long[] pattern = {0, 400, 800, 600, 800, 800, 800, 1000};
                vibrator.vibrate(pattern, -1);
            }
        }
    }

    /**
     * Adds two "h:mm" strings. Both must contain a colon and numeric parts, or parseInt or the
     * array index throws.
     */
    public static String sumHour(String s1, String s2) {
        String respuesta = "";
        String[] ts1 = s1.split(":");//hh:mm
        String[] ts2 = s2.split(":");//hh:mm
        int hh1 = Integer.parseInt(ts1[0]);
        int hh2 = Integer.parseInt(ts2[0]);
        int mm1 = Integer.parseInt(ts1[1]);
        int mm2 = Integer.parseInt(ts2[1]);
        int hh = hh1 + hh2;
        int mm = mm1 + mm2;
        int x = 0;
        // One carry is enough while both minute parts are below 60, since their sum is then at
        // most 118.
        if (mm >= 60) {
            x = 1;
            mm -= 60;
        }
        hh += x;
        // "8:45" + "0:30" gives mm 75, which becomes 15 with one hour carried, so the result is
        // "9:15". Hours are not wrapped, so "23:58" + "0:05" gives "24:03", and minutes are padded
        // to two digits while hours are not.
        respuesta = hh + ":" + (mm < 10 ? "0" : "") + mm;
        return respuesta;
    }
}
