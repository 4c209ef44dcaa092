/*
 * Receives the daily alarm broadcast and starts NotificationPublicationsService under a wake lock,
 * which the service releases through completeWakefulIntent when it finishes.
 */
package moe.obnezo.mangamemo.services.receivers;

import android.content.Context;
import android.content.Intent;

import moe.obnezo.mangamemo.services.NotificationPublicationsService;

import unnamed.WakefulServiceReceiver;

public class NotificationPublicationsServiceReceiver extends WakefulServiceReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        startWakefulService(context, new Intent(context, NotificationPublicationsService.class));

    }

}
