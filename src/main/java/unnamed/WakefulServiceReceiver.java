/*
 * Static helpers pair each started service intent with a wake lock. startWakefulService tags the
 * intent with a fresh id and files the lock under it. completeWakefulIntent reads the id back to
 * release and forget that lock. The map and the counter are shared by all callers and guarded by
 * the map's monitor.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * A receiver that starts a service and keeps the device awake (partial wake lock) until the
 * service calls completeWakefulIntent with the intent it received.
 */
public abstract class WakefulServiceReceiver extends BroadcastReceiver {

    private static final String EXTRA_WAKE_LOCK_ID = "unnamed.wakelockid";
    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<>();
    private static int nextId = 1;

    public static ComponentName startWakefulService(Context context, Intent intent) {
        synchronized (wakeLocks) {
            int id = nextId++;
            // On overflow the counter goes back to 1, so 0 stays free to mean no id.
            if (nextId <= 0) nextId = 1;
            intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
            ComponentName component = context.startService(intent);
            // When no service matched, no lock is taken. The id extra stays on the intent but is
            // in no map.
            if (component == null) return null;
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MangaMemo:wakeful:" + component.flattenToShortString());
            // Not reference counted, so one release ends it, even after the timeout.
            wakeLock.setReferenceCounted(false);
            // released after a minute at the latest, should the service never complete
            wakeLock.acquire(60 * 1000);
            wakeLocks.put(id, wakeLock);
            return component;
        }
    }

    /** Releases the wake lock taken for the intent; false when it holds none. */
    public static boolean completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0) return false;
        synchronized (wakeLocks) {
            PowerManager.WakeLock wakeLock = wakeLocks.get(id);
            if (wakeLock == null) return false;
            wakeLock.release();
            wakeLocks.remove(id);
            return true;
        }
    }
}
