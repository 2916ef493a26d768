/*
 * Lets a person drive the app by typed commands: run builds MainActivity, then for each line from
 * standard input acts on the screen at the top of a stack of activity controllers and calls
 * report. report runs the main looper, destroys screens that are finishing, prints started and
 * stopped services, the newest toast and implicit intents, and pushes a new screen for each
 * explicit one. The stack is the state both share; the loop ends when standard input ends or the
 * last screen is gone.
 */
package com.evmevio;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone console, not a test: it plays the phone's part for the app under Robolectric, the
 * host here. mvn -q exec:java runs it (after test-compile); it reads one command a line (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private ShadowApplication app;
    /**
     * Toasts already printed, so report shows each toast count change once.
     */
    private int toasts = 0;

    @Test
    public void run() throws Exception {
        // The sdcard property picks the host folder used as external storage, target/sdcard by
        // default, so recorded flights stay there after a run.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("sdcard", "target/sdcard")).toAbsolutePath());
        Application application = RuntimeEnvironment.getApplication();
        app = shadowOf(application);
        LocationManager gps = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        screens.push(Robolectric.buildActivity(MainActivity.class).setup());
        report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; !screens.isEmpty() && (line = in.readLine()) != null; report()) {
            // At most three words, so the text of type keeps its spaces: type username a b gives
            // words[2] = "a b".
            String[] words = line.trim().split(" +", 3);
            Activity screen = screens.peek().get();
            try {
                switch (words[0]) {
                    case "gps":
                        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, words[1].equals("on"));
                        break;
                    case "fix":
                        // Split without a limit, since fix needs three numbers, as in fix 45.5
                        // 9.25 1000 for latitude, longitude and altitude in metres.
                        String[] position = line.trim().split(" +");
                        Location fix = new Location(LocationManager.GPS_PROVIDER);
                        fix.setLatitude(Double.parseDouble(position[1]));
                        fix.setLongitude(Double.parseDouble(position[2]));
                        fix.setAltitude(Double.parseDouble(position[3]));
                        shadowOf(gps).simulateLocation(fix);
                        break;
                    case "wait":
                        // Seconds of real time, during which the app's Timer can fire; report then
                        // runs what it posted.
                        Thread.sleep(Long.parseLong(words[1]) * 1000);
                        break;
                    case "tap":
                        // The view is named by its resource id as show prints it, such as tap
                        // button5.
                        view(screen, words[1]).performClick();
                        break;
                    // With no text after the id the field is cleared.
                    case "type":
                        ((TextView) view(screen, words[1])).setText(words.length > 2 ? words[2] : "");
                        break;
                    case "pick":
                        // Positions are counted from 1, as show numbers them; every ListView on
                        // the screen gets the click.
                        for (View view : views(screen.findViewById(android.R.id.content))) {
                            if (view instanceof ListView) {
                                ((ListView) view).performItemClick(null, Integer.parseInt(words[1]) - 1, 0);
                            }
                        }
                        break;
                    case "back":
                        // Only marks the screen; report destroys it and pops it from the stack.
                        screen.finish();
                        break;
                    case "show":
                        show(screen);
                        break;
                    default:
                        throw new IllegalArgumentException(words[0]);
                }
            } catch (RuntimeException e) {
                // Only unchecked errors, such as an unknown command, a missing word or a bad
                // number, are printed and the loop goes on; checked ones end run.
                System.out.println("error: " + e);
            }
        }
    }

    private View view(Activity screen, String id) {
        return screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName()));
    }

    private List<View> views(View view) {
        List<View> views = new ArrayList<>();
        views.add(view);
        // An AdapterView's rows are not walked; show lists a ListView's items by position instead.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(views(((ViewGroup) view).getChildAt(i)));
            }
        }
        return views;
    }

    private void show(Activity screen) {
        System.out.println(screen.getClass().getSimpleName());
        for (View view : views(screen.findViewById(android.R.id.content))) {
            // Views without an id, and the content frame itself, are left out.
            if (view.getId() != View.NO_ID && view.getId() != android.R.id.content) {
                String text = view instanceof TextView ? ((TextView) view).getText().toString().replace("\n", " ") : "";
                if (view instanceof ListView) {
                    for (int i = 0; i < ((ListView) view).getCount(); i++) {
                        text += "\n  " + (i + 1) + ". " + ((ListView) view).getItemAtPosition(i);
                    }
                }
                System.out.println(screen.getResources().getResourceEntryName(view.getId()) + ": " + text);
            }
        }
    }

    // Runs what the app posted, prints what it showed, started or stopped, and follows its screens.
    private void report() throws Exception {
        // Drained first so what the last command posted has run before screens and queues are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        while (!screens.isEmpty() && screens.peek().get().isFinishing()) {
            // Screens are popped and destroyed before the service queue is read, so a service
            // stopped in onDestroy is printed in the same report.
            screens.pop().pause().stop().destroy();
        }
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            System.out.println("service started: " + intent.getComponent().getShortClassName());
        }
        for (Intent intent; (intent = app.getNextStoppedService()) != null; ) {
            System.out.println("service stopped: " + intent.getComponent().getShortClassName());
        }
        if (ShadowToast.shownToastCount() > toasts) {
            // If several toasts appeared since the last report, only the latest is printed.
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast().replace("\n", " "));
        }
        for (Intent intent; (intent = app.getNextStartedActivity()) != null; ) {
            // No component means an implicit intent, such as a browser or settings request, which
            // is only printed.
            if (intent.getComponent() == null) {
                System.out.println("opens: " + intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData()));
            } else {
                // An explicit intent becomes the new top screen, built with that intent and taken
                // through its lifecycle by setup.
                screens.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
                System.out.println("screen: " + intent.getComponent().getShortClassName());
            }
        }
    }
}
