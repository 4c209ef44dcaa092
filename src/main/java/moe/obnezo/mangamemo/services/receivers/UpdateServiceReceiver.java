/*
 * Passes the update alarm on to the service: every broadcast delivered here starts UpdateService,
 * whatever its action, and the receiver does no other work.
 */
package moe.obnezo.mangamemo.services.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import moe.obnezo.mangamemo.services.UpdateService;

/**
 * Receives the automatic update alarm and starts the update.
 */
public class UpdateServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        context.startService(new Intent(context, UpdateService.class));

    }

}
