package com.tortemex.pandastory;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.tortemex.pandastory.activity.PlayerActivity;
import com.tortemex.pandastory.download.DownloadService;
import com.tortemex.pandastory.mediaplayer.AudioPlayService;
import com.tortemex.pandastory.mediaplayer.PlaybackController;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import stubserver.ContentServer;

/**
 * The host's part of running the app in Robolectric, for the launcher and the tests: starts the
 * backend stand-in, sets Wi-Fi, mounts external storage, lets the device decode the stream and
 * file paths, starts the activities and services the app asks for, binds AudioPlayService, and
 * ends the process (its statics and threads) after each run.
 */
public class AppHost extends ExternalResource {

    /**
     * Set in before(); null until then.
     */
    public MainApplication app;
    /** Activity intents for other apps (no component), as sent; they are not started. */
    public final List<Intent> external = new ArrayList<Intent>();
    private ContentServer server;
    /**
     * Back stack, bottom first; the last element is the top activity.
     */
    private final List<ActivityController<?>> stack = new ArrayList<ActivityController<?>>();
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<Class<?>, ServiceController<?>>();
    /**
     * Grows by one for each delivered start command, so the first is 1.
     */
    private int startId;

    @Override
    protected void before() throws Throwable {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // The relative path resolves against the working directory, so runs must start from the
        // module root.
        server = new ContentServer(app.getString(R.string.api_base_url), new File("stubs/server/catalog.json"));
        server.start();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The general state and the state for the app's music directory are set separately, so
        // storage checks pass for either.
        ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), Environment.MEDIA_MOUNTED);
        // Frames run only as the clock moves, so the cover's endless rotation cannot run the clock.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        // AsyncTasks run on the calling thread and post their results, so one idle() settles a screen.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every source reports 60 000 ms and prepares in 10 ms; "01:00" and the 61 s advances in
        // the tests rely on this.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        // Created before any activity, so the app's bindService finds the binder that service()
        // registers.
        service(AudioPlayService.class);
    }

    @Override
    protected void after() {
        // Top first, as a back stack unwinds.
        for (int i = stack.size() - 1; i >= 0; i--) {
            destroy(stack.get(i));
        }
        // Download threads are stopped and awaited, so none keeps writing files or statics while
        // the next test runs.
        for (ServiceController<?> controller : services.values()) {
            controller.destroy();
            if (controller.get() instanceof DownloadService) {
                try {
                    // Looked up by the field name "executor"; any failure here is swallowed.
                    ExecutorService downloads = (ExecutorService) field(DownloadService.class, "executor").get(controller.get());
                    downloads.shutdownNow();
                    downloads.awaitTermination(5, TimeUnit.SECONDS);
                } catch (Exception ignored) {
                }
            }
        }
        server.stop();
        // The process ends here: statics start afresh in the next test, as in a new process.
        reset("com.tortemex.pandastory.db.DatabaseManager", "instance", null);
        reset("com.tortemex.pandastory.download.DownloadManager", "instance", null);
        reset("com.tortemex.pandastory.download.DownloadManager", "activeId", -1L);
        reset("com.tortemex.pandastory.download.DownloadService", "downloadEnabled", true);
        reset("com.tortemex.pandastory.download.StorageManager", "currentDir", null);
        reset("com.tortemex.pandastory.mediaplayer.PlayerNotification", "instance", null);
        reset("com.tortemex.pandastory.mediaplayer.PlayerFlags", "mobilePlayConfirmed", false);
        reset("com.tortemex.pandastory.util.DeviceUtils", "lastClickTime", 0L);
        reset("com.squareup.picasso.Picasso", "singleton", null);
    }

    /** Launches the manifest's MAIN/LAUNCHER activity; the app goes on from there by itself. */
    public Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = startActivity(launcher);
        idle();
        return activity;
    }

    /** Launches the app and lets the splash open the player, which loads category 1. */
    public PlayerActivity openPlayer() throws Exception {
        launch();
        // 500 ms of app clock lets the splash's delay run out; the player opens between 400 and
        // 600 ms.
        advance(500);
        waitFor("category 1 loaded", () -> player() != null && player().getPlayList().getPlayAudio() != null);
        return activity(PlayerActivity.class);
    }

    /** The play service's player. */
    public PlaybackController player() {
        return running(AudioPlayService.class).getPlayer();
    }

    /** Runs the main looper and hands on each activity and service intent the app sent. */
    public void idle() {
        // Repeats until a pass finds nothing new, since starting an activity or service can send
        // further intents.
        boolean more = true;
        while (more) {
            // Moves the clock only 1 ms, so each pass runs at most one frame of the paused
            // choreographer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            more = false;
            ShadowApplication shadow = shadowOf(app);
            Intent intent;
            while ((intent = shadow.getNextStartedActivity()) != null) {
                // Intents with no component, such as the market link, are recorded, not started.
                if (intent.getComponent() == null) {
                    external.add(intent);
                    continue;
                }
                startActivity(intent);
                more = true;
            }
            // Stops are handled before starts, so a service stopped and started in one pass ends
            // up freshly created and running.
            while ((intent = shadow.getNextStoppedService()) != null) {
                // A stop for a service that was never created has no effect.
                ServiceController<?> controller = services.remove(component(intent));
                if (controller != null) {
                    controller.destroy();
                }
                more = true;
            }
            while ((intent = shadow.getNextStartedService()) != null) {
                service(component(intent)).withIntent(intent).startCommand(0, ++startId);
                more = true;
            }
            // Scanning from the top, removing index i never shifts an index still to be visited.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    finish(i);
                    more = true;
                }
            }
        }
    }

    /** Lets the app's clock run for the given time, then idles. */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    /**
     * Lets the app's clock run in 10 ms steps until the condition holds, while the app's own threads
     * (network, downloads) work.
     */
    public void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The limit is wall-clock time, because the app's own threads run in real time, not on the
        // app's clock.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            advance(10);
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Gives the background threads real time between clock steps.
            Thread.sleep(10);
        }
    }

    /** The live activity of that class on top of its kind, or null. */
    public <T extends Activity> T activity(Class<T> type) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            // isInstance, so subclasses match too; a match below the top may be paused and
            // stopped.
            if (type.isInstance(stack.get(i).get())) {
                return type.cast(stack.get(i).get());
            }
        }
        return null;
    }

    /** The running service of that class, or null. */
    public <T extends Service> T running(Class<T> type) {
        ServiceController<?> controller = services.get(type);
        return controller == null ? null : type.cast(controller.get());
    }

    /** Makes the given type (or no network, for null) the active one, as the system would. */
    public void setNetwork(Integer type) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Null means no active network; otherwise a connected, available network of the given
        // type.
        shadowOf(manager).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Changes the active network and sends the connectivity broadcast. */
    public void switchNetwork(Integer type) {
        setNetwork(type);
        // setNetwork alone sends no broadcast; this lets the app's receivers react to the change.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    private Activity startActivity(Intent intent) {
        Class<?> type = component(intent);
        int running = -1;
        for (int i = 0; i < stack.size(); i++) {
            // Later matches overwrite earlier ones, so running is the topmost index of exactly
            // this class, or -1.
            if (stack.get(i).get().getClass() == type) {
                running = i;
            }
        }
        // Standard mode is kept when the activity info cannot be read.
        int launchMode = ActivityInfo.LAUNCH_MULTIPLE;
        try {
            launchMode = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        } catch (Exception ignored) {
        }
        // singleTask and CLEAR_TOP reuse any existing instance and clear what is above it;
        // singleTop reuses it only when it is already on top.
        boolean reuse = launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                || (launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && running == stack.size() - 1);
        if (running >= 0 && reuse) {
            while (stack.size() - 1 > running) {
                destroy(stack.remove(stack.size() - 1));
            }
            ActivityController<?> controller = stack.get(running);
            controller.newIntent(intent);
            // An activity that finished itself in onNewIntent is not resumed; the next pass of
            // idle() removes it.
            if (!controller.get().isFinishing()) {
                controller.restart().resume();
            }
            return controller.get();
        }
        if (!stack.isEmpty()) {
            // The old top is paused and stopped before the new one is set up, as on a device.
            stack.get(stack.size() - 1).pause().stop();
        }
        @SuppressWarnings("unchecked")
        ActivityController<?> controller = Robolectric.buildActivity((Class<Activity>) type, intent).setup();
        stack.add(controller);
        return controller.get();
    }

    private void finish(int index) {
        boolean top = index == stack.size() - 1;
        destroy(stack.remove(index));
        // The new top is resumed only when the top was removed; a finishing one below is left to
        // the loop in idle().
        if (top && !stack.isEmpty() && !stack.get(stack.size() - 1).get().isFinishing()) {
            stack.get(stack.size() - 1).restart().resume();
        }
    }

    private static void destroy(ActivityController<?> controller) {
        Activity activity = controller.get();
        // Already destroyed activities are skipped, so unwinding twice does nothing.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** The running service, created (and handed to bindService) when there is none. */
    private ServiceController<?> service(Class<?> type) {
        ServiceController<?> controller = services.get(type);
        if (controller == null) {
            @SuppressWarnings("unchecked")
            ServiceController<?> created = Robolectric.buildService((Class<Service>) type).create();
            controller = created;
            services.put(type, controller);
            // Only AudioPlayService is registered for binding, with the binder from a fresh onBind
            // call.
            if (type == AudioPlayService.class) {
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                        controller.get().onBind(new Intent(app, type)));
            }
        }
        return controller;
    }

    private static Class<?> component(Intent intent) {
        try {
            // Needs an explicit component; idle() sets aside intents without one before they reach
            // here.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void reset(String type, String name, Object value) {
        try {
            // Static field, so no receiver object.
            field(Class.forName(type), name).set(null, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
