package be.valrania.mymove.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import be.valrania.mymove.application.NotificationService;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @Test
    public void bootStartsTheReminderServiceAndSchedulesItsNextPolls() {
        Application app = RuntimeEnvironment.getApplication();

        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());
        assertEquals(NotificationService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
