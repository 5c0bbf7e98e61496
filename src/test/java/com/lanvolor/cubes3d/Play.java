package com.lanvolor.cubes3d;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the game on the Robolectric host and plays the input given in -Dplay, a list of commands
 * separated by ';': "online", "offline", "wait MS", "tap X Y", "drag X1 Y1 X2 Y2", "back",
 * "pause" (the activity goes to the background) and "resume". Screen size is 1280x720. Prints each
 * scene shown and each sound played. Run: mvn -q test -Dtest=Play -Dplay="wait 3000; tap 640 162; wait 2000"
 */
@RunWith(RobolectricTestRunner.class)
public class Play {

    @Test
    public void play() {
        String script = System.getProperty("play", "wait 3000");
        // Set before the host is built, so the game starts online.
        if (script.trim().startsWith("online")) {
            Host.setOnline(true);
        }
        Host host = new Host(true);
        for (String command : script.split(";")) {
            // Splits on any whitespace. An empty command (a trailing ";") gives "" and is reported
            // as unknown; a missing or non-numeric argument throws.
            String[] a = command.trim().split("\\s+");
            System.out.println("> " + command.trim());
            switch (a[0]) {
                case "online": Host.setOnline(true); break;
                case "offline": Host.setOnline(false); break;
                case "wait": host.run(Long.parseLong(a[1])); break;
                case "tap": host.tap(Float.parseFloat(a[1]), Float.parseFloat(a[2])); break;
                case "drag": host.drag(Float.parseFloat(a[1]), Float.parseFloat(a[2]), Float.parseFloat(a[3]), Float.parseFloat(a[4])); break;
                case "back": host.back(); break;
                case "pause": host.pause(); break;
                case "resume": host.resume(); break;
                default: System.out.println("unknown command: " + command);
            }
        }
        // Runs the last command's frames before stopping.
        host.run(100);
        host.stop();
    }
}
