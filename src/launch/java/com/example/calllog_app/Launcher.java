package com.example.calllog_app;

import backend.BackendServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric (the Android host) from a script, one step a line,
 * with the backend stand-in on 127.0.0.1 ($BACKEND in the script), and prints the app's debug log.
 * mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dscript=sample.script
 *
 *   grant PERMISSION... | overlay     the phone's owner grants permissions
 *   call METHOD [JSON]                 a channel call as Dart sends it; the reply is printed
 *   phone RINGING|OFFHOOK|IDLE [NUM]   the line changes state
 *   calllog NUMBER TYPE SECONDS [COMPONENT]   the phone writes its call log (TYPE 1 in, 2 out)
 *   assign TOKEN NUMBER                the backend assigns a number to that user
 *   wait MILLIS                        time passes on the main looper
 *   tap Work|Personal                  the prompt that is showing is tapped
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        BackendServer backend = BackendServer.start(0);
        PhoneHost host = new PhoneHost();
        System.out.println("MainActivity started; backend stand-in at " + backend.url());
        for (String line : Files.readAllLines(new File(System.getProperty("script", "sample.script")).toPath())) {
            line = line.replace("$BACKEND", backend.url()).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split("\\s+", 3);
            String rest = words.length > 2 ? words[2] : null;
            System.out.println("> " + line);
            switch (words[0]) {
                case "grant" -> host.grant(line.substring(6).trim().split("\\s+"));
                case "call" -> System.out.println("  reply: " + host.call(words[1], rest == null ? null : toMap(new JSONObject(rest))));
                case "phone" -> host.phone(words[1], rest);
                case "calllog" -> {
                    String[] row = line.split("\\s+");
                    int seconds = Integer.parseInt(row[3]);
                    host.writeCallLog(row[1], Integer.parseInt(row[2]), System.currentTimeMillis() - seconds * 1000L,
                            seconds, row.length > 4 ? row[4] : null);
                }
                case "assign" -> backend.assign(words[1], rest);
                case "wait" -> host.advance(Long.parseLong(words[1]));
                case "tap" -> System.out.println(host.tap(words[1]) ? "  tapped" : "  no prompt is showing");
                default -> System.out.println("  unknown step");
            }
        }
        Thread.sleep(1000);
        for (BackendServer.Received call : backend.calls()) {
            System.out.println("backend received (token " + call.token() + "): " + call.body());
        }
        System.out.println("--- callrec_debug.log ---");
        List<String> log = Files.readAllLines(new File(host.app.getFilesDir(), "callrec_debug.log").toPath());
        log.forEach(System.out::println);
        backend.stop();
    }

    private static Map<String, Object> toMap(JSONObject json) throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.get(key));
        }
        return map;
    }
}
