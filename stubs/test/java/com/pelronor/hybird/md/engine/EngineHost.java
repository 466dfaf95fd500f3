/*
 * Stand-in for the hybrid app engine's host process (not to be had), under Robolectric: it opens
 * the engine's page activity and web view, creates a module as the engine does, calls its methods
 * with a JSON text and a callback id, runs the main looper and background work, and keeps every
 * callback the page receives. An activity that a module starts for a result is run through its
 * stand-in (by class name) and the result handed back to the page activity.
 */
package com.pelronor.hybird.md.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.bridge.MDPageActivity;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EngineHost {
    /** Stand-in activities of other apps, by the action or class name a module starts. */
    public static final Map<String, Class<? extends Activity>> APPS = new ConcurrentHashMap<>();

    public final MDPageActivity page;
    public final List<String[]> callbacks = Collections.synchronizedList(new ArrayList<>());
    public final MDWebview webview;
    /** The user's answer when the page asks for permissions. */
    public boolean userGrants = true;
    private int nextId = 1;
    private boolean bluetoothOn = BluetoothAdapter.getDefaultAdapter().isEnabled();

    public EngineHost() {
        page = Robolectric.buildActivity(MDPageActivity.class).setup().get();
        webview = new MDWebview(page) {
            @Override
            public void callback(String callbackId, String data, String error) {
                callbacks.add(new String[]{callbackId, data, error});
                super.callback(callbackId, data, error);
            }
        };
    }

    public <T extends MDModule> T create(Class<T> type) throws Exception {
        return type.getConstructor(Context.class, MDWebview.class).newInstance(page, webview);
    }

    /** Calls module.method(json, "cbN"); returns the callback id. */
    public String call(MDModule module, String method, String json) throws Exception {
        String id = "cb" + nextId++;
        module.getClass().getMethod(method, String.class, String.class).invoke(module, json, id);
        return id;
    }

    /** Runs the main looper and background work until a callback for id arrives or the time is up. */
    public String[] await(String id, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            idle();
            runStartedApps();
            bluetoothBroadcast();
            synchronized (callbacks) {
                for (String[] c : callbacks) {
                    if (c[0].equals(id)) return c;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The user answers the page's permission request; granted ones are granted to the app. The answer comes
     * back as Android delivers it, the result of the request activity, which ends the pending request.
     */
    private void answerPermissions(Intent request) {
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, userGrants ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (userGrants) shadowOf(page.getApplication()).grantPermissions(names);
        shadowOf(page).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle();
    }

    /** The system announces Bluetooth switching on, as a phone does after BluetoothAdapter.enable(). */
    private void bluetoothBroadcast() {
        boolean on = BluetoothAdapter.getDefaultAdapter().isEnabled();
        if (on && !bluetoothOn) {
            page.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            idle();
        }
        bluetoothOn = on;
    }

    /** Runs each activity the page started for a result through its stand-in and hands the result back. */
    public void runStartedApps() {
        ShadowActivity shadow = shadowOf(page);
        ShadowActivity.IntentForResult started;
        while ((started = shadow.getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent;
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                answerPermissions(intent);
                continue;
            }
            if (started.requestCode < 0) continue; // not for a result
            ComponentName component = intent.getComponent();
            Class<? extends Activity> app = APPS.get(component != null ? component.getClassName() : String.valueOf(intent.getAction()));
            if (app == null && component != null && component.getPackageName().equals(page.getPackageName())) {
                try { // the app's own activity
                    app = Class.forName(component.getClassName()).asSubclass(Activity.class);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            if (app == null) {
                System.out.println("[host] nothing answers " + intent);
                continue;
            }
            Activity activity = Robolectric.buildActivity(app, intent).setup().get();
            idle();
            ShadowActivity result = shadowOf(activity);
            System.out.println("[host] " + app.getSimpleName() + " answered resultCode " + result.getResultCode());
            page.onActivityResult(started.requestCode, result.getResultCode(), result.getResultIntent());
            idle();
        }
    }
}
