/*
 * Runs when the reminder alarm fires. It posts a notification that opens the activity in a fresh
 * task, then sets the same alarm again two days later, so reminders repeat until the activity's
 * cancelReminder cancels the matching PendingIntent. The two stages sit in separate try blocks, so
 * a failure while notifying still lets the reschedule run.
 */
package com.lanvolor.cubes3d;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;
import java.util.Locale;

public class Cubes3dBroadcastReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        //NOTIFIICATION
        try{
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.reminder);
        mBuilder.setContentTitle("Cubes Scud 3D");
        String text="One level a day keeps your mind fresh!!";
        String lang = Locale.getDefault().getLanguage();
        // The text is chosen by the default locale's language code. German, French and Spanish
        // have their own strings, and every other language gets English.
        if("de".equals(lang)) text="Ein Level am Tag hält dein Geist frisch!!";
        else if("fr".equals(lang)) text="Un level par jour maintient ton esprit frais!!";
        else if("es".equals(lang)) text="Un level al día mantiene su mente fresca!!";
        mBuilder.setContentText(text);
        mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        mBuilder.setCategory(NotificationCompat.CATEGORY_ALARM);
        mBuilder.setAutoCancel(true);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(alarmSound);

        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(context, Cubes3DActivity.class);

        // NEW_TASK is needed to start an activity from a receiver's context. Combined with
        // CLEAR_TASK, it replaces any existing task of the app.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // mId allows you to update the notification later on.
        int notificationId = ("Cubes Scud Play Again 3D").hashCode();
        // The fixed hash id makes a new reminder replace one that is still showing instead of
        // stacking.
        mNotificationManager.notify(notificationId, mBuilder.build());
        }catch(Throwable e){}

        //RE_SCHEDULE
        try{
        Intent notificationIntent = new Intent(context, Cubes3dBroadcastReceiver.class);
        PendingIntent broadcast = PendingIntent.getBroadcast(context, "Cubes Scud 3D".hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar cal = Calendar.getInstance();
        // 1000*60*60*24*2 is 172,800,000 ms, which fits in an int before being added to the long
        // current time.
        cal.setTimeInMillis(System.currentTimeMillis()+(1000*60*60*24*2));
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), broadcast);
        }catch(Throwable e){}
    }
}
