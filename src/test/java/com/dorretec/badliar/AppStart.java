/*
 * Hosts the app's services inside a Robolectric test. reset empties the host and registers one
 * receiver for every listed broadcast action; start creates or reuses a ServiceController per
 * class name and sends it a start command; deliver alternates idling the main looper with starting
 * each service the app queued until both are empty. await and the start test both loop over
 * deliver, the first looking for one action and the second printing whatever arrives. All state is
 * static and shared with the tests, so reset must run before the first start.
 */
package com.dorretec.badliar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start. Under Robolectric it does what Android does for "am startservice": it starts the
 * service named by -Dservice (a class of this package, or a full name) with the action -Daction and
 * a string extra for each -Dextra.NAME=VALUE, starts each service that the app itself starts, and
 * prints every local broadcast until none has come for -Dquiet milliseconds (3000). It runs only
 * when named: mvn test -Dtest=AppStart -Dservice=... The tests use its host part too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * The trailing dot lets a bare class name such as AudioCacheService be appended directly to
     * form the full name.
     */
    private static final String PACKAGE = "com.dorretec.badliar.";

    /**
     * Every local broadcast the app sends: a prefix, then the names that follow it.
     */
    private static final String[][] BROADCASTS = {
            {PACKAGE + "AudioCache.broadcast.", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                    "DELETED", "ERROR", "LOADED", "CANCELLED", "SAVED", "STATUS_CHANGE"},
            {PACKAGE + "FileDownloader.broadcast.", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"},
            {PACKAGE + "AudioCacheSaver.broadcast.", "SAVED", "ERROR", "CANCELLED"},
            {PACKAGE + "AudioCacheLoader.broadcast.", "LOADED", "FILE_NOT_FOUND", "ERROR", "CANCELLED"},
            {PACKAGE + "AudioCacheUpdater.broadcast.", "SAVED", "ERROR", "CANCELLED"},
            {PlaylistManager.getActionPrefix() + "broadcast.",
                    "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"},
    };

    /**
     * The local broadcasts received, oldest first.
     */
    static final List<Intent> broadcasts = new ArrayList<>();

    /**
     * Controllers are keyed by full class name, so a second start of the same class reaches the
     * same instance instead of creating another.
     */
    private static final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Start ids keep rising across all services, and reset does not clear them, so each
     * startCommand gets a new id.
     */
    private static int startId;

    /**
     * A new host for this application: no service is running, and every local broadcast is
     * recorded. LocalBroadcastManager keeps one instance for the process, which would still hold
     * an earlier application's receivers, so a new one is made.
     */
    static void reset() throws ReflectiveOperationException {
        services.clear();
        broadcasts.clear();
        // The field is static, so set takes a null target; this depends on the support library
        // keeping this private field name.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String[] group : BROADCASTS) {
            // Index 0 of each group is the prefix, so names run from index 1; for example, the
            // first group yields com.dorretec.badliar.AudioCache.broadcast.DOWNLOADING.
            for (int i = 1; i < group.length; ++i) {
                filter.addAction(group[0] + group[i]);
            }
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents are kept as sent, so await and describe can read their extras later.
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Starts the service that the intent names as Android does: one instance a class, created at
     * its first start.
     */
    @SuppressWarnings("unchecked")
    static <T extends Service> T start(Intent intent) throws ClassNotFoundException {
        // The intent must name a component; an implicit intent has none, and getComponent would
        // then return null here.
        String name = intent.getComponent().getClassName();
        ServiceController<?> controller = services.get(name);
        if (controller == null) {
            // create runs onCreate once, only at the first start of the class, as Android does.
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, controller);
        }
        // withIntent makes this intent, not the one given to buildService, reach onStartCommand,
        // with flags 0 and the next start id.
        return (T) controller.withIntent(intent).startCommand(0, ++startId).get();
    }

    /**
     * Runs the main looper and starts each service that the app asked for, until neither has work.
     */
    static void deliver() throws ClassNotFoundException {
        // Idling first runs work the app has posted, and that work may queue further service
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            start(next);
            // A started service can post to the looper and start other services, so the looper is
            // idled again before the next queued start is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Delivers until a broadcast of the given action comes, and takes it from the list. Fails after
     * ten seconds.
     */
    static Intent await(String action) throws Exception {
        // Sleeping 10 ms between passes gives work that finishes off the main looper time to post
        // its broadcast before the next deliver.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            deliver();
            for (Intent intent : broadcasts) {
                if (action.equals(intent.getAction())) {
                    // The method returns right after the removal, so the loop's iterator is not
                    // used again; broadcasts with other actions stay in the list for later calls.
                    broadcasts.remove(intent);
                    return intent;
                }
            }
        }
        // The message lists every unclaimed broadcast with its extras, to show what came instead.
        throw new AssertionError("no " + action + " among " + describe(broadcasts));
    }

    /**
     * Writes one line per action, followed by an indented key = value line for each extra; every
     * entry begins with a newline, so a non-empty result starts with one.
     */
    static String describe(List<Intent> intents) {
        StringBuilder text = new StringBuilder();
        for (Intent intent : intents) {
            text.append('\n').append(intent.getAction());
            Bundle extras = intent.getExtras();
            // getExtras gives null when no extra was ever put, so no keys are iterated in that
            // case.
            for (String key : extras != null ? extras.keySet() : new ArrayList<String>()) {
                text.append("\n    ").append(key).append(" = ").append(extras.get(key));
            }
        }
        return text.toString();
    }

    @Test
    public void start() throws Exception {
        reset();
        String service = System.getProperty("service", "AudioCacheService");
        Intent intent = new Intent(System.getProperty("action"));
        // A name with no dot gets the package prefixed; for example, FileDownloader becomes
        // com.dorretec.badliar.FileDownloader.
        intent.setClassName(RuntimeEnvironment.getApplication(), service.contains(".") ? service : PACKAGE + service);
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("extra.")) {
                // For example, -Dextra.X=1 puts a string extra named X with the value "1".
                intent.putExtra(name.substring("extra.".length()), System.getProperty(name));
            }
        }
        start(intent);
        // last moves forward with each new batch, so the loop ends only after quiet ms pass with
        // nothing new; with 3000 and broadcasts at 1 s and 2 s, it runs until about 5 s.
        long quiet = Long.getLong("quiet", 3000), last = System.currentTimeMillis();
        for (int printed = 0; System.currentTimeMillis() - last < quiet; Thread.sleep(50)) {
            deliver();
            if (printed < broadcasts.size()) {
                // substring(1) drops describe's leading newline; printed counts what has been
                // shown already, since the list only grows during this loop.
                System.out.println(describe(broadcasts.subList(printed, broadcasts.size())).substring(1));
                printed = broadcasts.size();
                last = System.currentTimeMillis();
            }
        }
    }

}
