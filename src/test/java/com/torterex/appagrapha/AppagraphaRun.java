package com.torterex.appagrapha;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start under Robolectric (left out of the plain test run by its name):
 *   mvn -q test -Dtest=AppagraphaRun -Drun=examples/day.txt
 * Each line of the file is an action and a JSON array of arguments, handed to the plugin; a line
 * "fire_alarm" lets the system fire the next alarm, and "$ALARM" in arguments stands for the
 * TIMESTAMP of the alarm fired last.
 */
@RunWith(RobolectricTestRunner.class)
public class AppagraphaRun {
    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        long alarmTime = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("run", "examples/day.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            String action = space < 0 ? line : line.substring(0, space);
            String args = space < 0 ? "[]" : line.substring(space + 1).replace("$ALARM", String.valueOf(alarmTime));
            System.out.println("> " + action + " " + args);
            if (action.equals("fire_alarm")) {
                Intent alarm = host.fireNextAlarm();
                alarmTime = alarm.getLongExtra("TIMESTAMP", 0);
                System.out.println("  alarm for " + alarm.getStringExtra("MEDICATION_NAME") + " at " + alarmTime);
            } else {
                List<PluginResult> results = host.call(action, args, 5);
                for (PluginResult result : results) {
                    System.out.println("  " + AppHost.describe(result));
                }
            }
            for (String note : host.newNotifications()) {
                System.out.println("  notification: " + note);
            }
            Intent started;
            while ((started = shadowOf(host.activity).getNextStartedActivity()) != null) {
                System.out.println("  activity: " + started);
                Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT);
                if (shared != null && shared.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
                    Uri file = shared.getParcelableExtra(Intent.EXTRA_STREAM);
                    System.out.println("  file " + file.getPath() + ":");
                    for (String row : Files.readAllLines(Paths.get(file.getPath()))) {
                        System.out.println("    " + row);
                    }
                }
            }
        }
    }
}
