/*
 * Sends commands to BeaconService. Each public method builds an explicit Intent for that service,
 * names the command in the "action" extra, adds the item's int under "id" where the command
 * concerns one item, and passes the Intent to startService on the stored Context. No method waits
 * for or returns a result, and calls keep no state between them, so this class accepts them in any
 * order.
 */
package com.sylazo;

import android.content.Context;
import android.content.Intent;

public class BeaconCommander {

    /**
     * Used only to address and start BeaconService; the constructor sets it once and nothing here
     * changes it.
     */
    Context context;

    public BeaconCommander(Context context) {
        this.context = context;
    }

    public void startAll() {
        final Intent monitor = new Intent(context, BeaconService.class);
        monitor.putExtra("action", "COMMAND_START_ALL");
        context.startService(monitor);
    }

    public void editTask(int alertId) {
        final Intent monitor = new Intent(context, BeaconService.class);
        monitor.putExtra("action", "COMMAND_EDIT");
        monitor.putExtra("id", alertId);
        context.startService(monitor);
    }

    /**
     * Sends the core count under "cores" and the boolean under the key "service"; it is the only
     * command here that carries more than an id.
     */
    public void setParallelChecks(int numCores, boolean setIfLess) {
        final Intent intent = new Intent(context, BeaconService.class);
        intent.putExtra("action", "COMMAND_MODIFY_PARALLEL_CHECKS");
        intent.putExtra("cores", numCores);
        intent.putExtra("service", setIfLess);
        context.startService(intent);
    }

    public void checkAll() {
        final Intent monitor = new Intent(context, BeaconService.class);
        monitor.putExtra("action", "COMMAND_CHECK_ALL");
        context.startService(monitor);
    }

    public void startSingle(int alertId) {
        final Intent monitor = new Intent(context, BeaconService.class);
        monitor.putExtra("action", "COMMAND_START_SINGLE");
        monitor.putExtra("id", alertId);
        context.startService(monitor);
    }

    public void checkSingle(int alertId) {
        final Intent monitor = new Intent(context, BeaconService.class);
        monitor.putExtra("action", "COMMAND_CHECK_SINGLE");
        monitor.putExtra("id", alertId);
        context.startService(monitor);
    }

    public void autoBrowse(int alertId) {
        final Intent monitor = new Intent(context, BeaconService.class);
        monitor.putExtra("action", "COMMAND_AUTO_BROWSE");
        monitor.putExtra("id", alertId);
        context.startService(monitor);
    }

    public void cancelTask(int alertId) {
        final Intent monitor = new Intent(context, BeaconService.class);
        monitor.putExtra("action", "COMMAND_CANCEL_TASK");
        monitor.putExtra("id", alertId);
        context.startService(monitor);
    }
}
