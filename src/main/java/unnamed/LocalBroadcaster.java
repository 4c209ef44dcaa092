/*
 * Keeps one receiver-to-filter registry per application context, changed under the instance lock.
 * sendBroadcast only posts a task, so matching and delivery both happen later on the main looper,
 * against the registry as it is at that moment. Delivery works from a snapshot of the matching
 * receivers and checks each one again just before calling it.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-process broadcasts: delivered on the main thread to the registered receivers whose filter
 * matches, whatever thread sends them.
 */
public class LocalBroadcaster {

    private static LocalBroadcaster instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Linked, so receivers are called in the order first registered. Registering the same receiver
     * again replaces its filter but keeps its place.
     */
    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();

    private LocalBroadcaster(Context context) {
        this.context = context;
    }

    /**
     * A new instance is built whenever the application context differs from the one held, which
     * drops every receiver registered on the old instance.
     */
    public static synchronized LocalBroadcaster getInstance(Context context) {
        // one per application
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new LocalBroadcaster(context.getApplicationContext());
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.put(receiver, filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    public void sendBroadcast(final Intent intent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<BroadcastReceiver> targets = new ArrayList<>();
                synchronized (LocalBroadcaster.this) {
                    // match is negative when the filter rejects the intent. false means the type
                    // is not resolved through the content resolver, and the last argument is only
                    // a log tag.
                    for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet())
                        if (entry.getValue().match(context.getContentResolver(), intent, false, "MangaMemo") >= 0)
                            targets.add(entry.getKey());
                }
                for (BroadcastReceiver receiver : targets) {
                    synchronized (LocalBroadcaster.this) {
                        // A receiver unregistered by one called earlier in the same delivery is
                        // skipped.
                        if (!receivers.containsKey(receiver)) continue;
                    }
                    receiver.onReceive(context, intent);
                }
            }
        });
    }
}
