/*
 * Robolectric tests for AlarmService, which is expected to play a reminder sound. The entry sound
 * plays when work starts soon and the worker is out. The exit sound plays when start plus pause
 * plus working time is near and the worker is in, and the end-of-pause sound plays when the pause
 * has run out. Each case installs today's template, starts the service and waits for its checking
 * thread to sleep. Other tests check the foreground notification's channel, that a new start
 * command replaces the checking thread and that destroy ends it, and sumHour's carry.
 */
package com.valnevo.controla2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnevo.backend.BackendServer;
import com.valnevo.dtos.Template;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {
    /**
     * Filled by the media player create listener while the test thread reads it, so the list must
     * be thread-safe.
     */
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

    /** Starts the service as the app does, with today's template, and waits for its first check. */
    private void runWith(String start, String pause, String working) throws Exception {
        // Calendar.DAY_OF_WEEK counts Sunday as 1, so subtracting 1 gives Template's numbering;
        // Monday, 2, becomes "1".
        int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        AppSettings.setTemplates(List.of(new ObjectMapper().readValue(String.format(
                "{\"templateId\":1,\"weekday\":\"%d\",\"startWorking\":\"%s\",\"pauseTime\":\"%s\",\"workingDayTime\":\"%s\",\"partTime\":\"0\"}",
                weekday, start, pause, working), Template.class)));
        // create alone starts no check; startCommand starts the checking thread, as the last test
        // shows.
        Robolectric.buildService(AlarmService.class, new Intent()).create().startCommand(0, 1);
        // TIMED_WAITING is taken as the thread sleeping after its first check.
        TestSupport.await(() -> AlarmService.thread.getState() == Thread.State.TIMED_WAITING);
    }

    private void awaitSounds(int count) throws InterruptedException {
        TestSupport.await(() -> players.size() == count);
    }

    private int lastSound() {
        return players.get(players.size() - 1).getSourceResId();
    }

    @After
    public void stopThread() throws InterruptedException {
        if (AlarmService.thread != null) {
            AlarmService.thread.interrupt();
            AlarmService.thread.join(2000);
        }
        AlarmService.PAUSE_TIME = null;
    }

    @Test
    public void remindsOfEntryExitAndEndOfPause() throws Exception {
        BackendServer server = TestSupport.server();
        BackendServer.User ana = server.user("ana");
        ana.records.clear();
        Context context = RuntimeEnvironment.getApplication();
        AppSettings.setToken(server.login("ana", "ana1234"), context);
        // Every sound reports 400 ms, so playback can finish under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(400, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Calendar now = Calendar.getInstance();
        // Two minutes from now; at 9:58 this is "10:00".
        String inTwoMinutes = AlarmService.sumHour(now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE), "0:02");

        // Start in two minutes and the worker out: the entry sound and vibration.
        runWith(inTwoMinutes, "0:30", "8:00");
        awaitSounds(1);
        assertEquals(R.raw.audio_entrada, lastSound());
        assertTrue(shadowOf(context.getSystemService(Vibrator.class)).isVibrating());
        AlarmService.thread.interrupt();

        // The worker already in: no entry reminder.
        server.addAction(ana, BackendServer.ENTER, "0|0|0", 0);
        runWith(inTwoMinutes, "0:30", "8:00");
        // A fixed wait, because the check is that nothing happens; the count stays at 1.
        TestSupport.idleFor(500);
        assertEquals(1, players.size());
        AlarmService.thread.interrupt();

        // Start + pause + working time ends in two minutes and the worker is still in.
        runWith("0:00", "0:00", inTwoMinutes);
        awaitSounds(2);
        assertEquals(R.raw.audio_salida, lastSound());
        AlarmService.thread.interrupt();

        // Paused since midnight with a one-minute pause: the end-of-pause sound.
        server.addAction(ana, BackendServer.PAUSE, "0|0|0", 0);
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        // The pause start the service compares against; with a one-minute pause, it has already
        // ended.
        AlarmService.PAUSE_TIME = midnight;
        runWith("0:00", "0:01", "0:00");
        awaitSounds(3);
        assertEquals(R.raw.audio_fin_pausa, lastSound());
    }

    @Test
    public void foregroundOnItsChannelAndOneCheckingThread() throws Exception {
        // With no templates, the thread has nothing to remind of.
        AppSettings.setTemplates(new ArrayList<>());
        ServiceController<AlarmService> controller = Robolectric.buildService(AlarmService.class, new Intent()).create();
        // create alone already puts the service in the foreground.
        Notification foreground = shadowOf(controller.get()).getLastForegroundNotification();
        NotificationManager notificationManager = controller.get().getSystemService(NotificationManager.class);
        assertNotNull(notificationManager.getNotificationChannel(foreground.getChannelId()));

        // Started again, the service checks in one thread; destroyed, in none.
        controller.startCommand(0, 1);
        Thread first = AlarmService.thread;
        controller.startCommand(0, 2);
        // Replaced by the second start, the first thread must end.
        first.join(2000);
        assertFalse(first.isAlive());
        Thread second = AlarmService.thread;
        controller.destroy();
        second.join(2000);
        assertFalse(second.isAlive());
    }

    @Test
    public void sumHourCarriesMinutesAndDoesNotWrap() {
        // Minutes are padded to two digits.
        assertEquals("9:05", AlarmService.sumHour("9:5", "0:00"));
        // 40 + 30 = 70 minutes carries one hour: 8 + 8 + 1 = 17, leaving 10.
        assertEquals("17:10", AlarmService.sumHour("8:40", "8:30"));
        // Hours are not taken modulo 24.
        assertEquals("24:10", AlarmService.sumHour("23:50", "0:20"));
    }
}
