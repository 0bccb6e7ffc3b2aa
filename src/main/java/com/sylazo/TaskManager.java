/*
 * Runs delayed jobs on a thread pool and keeps their bookkeeping on one background HandlerThread.
 * schedule and the poll post their work to that thread's handler, which fills runningTasks and
 * scheduledFutures, keyed by item id. A single-thread scheduler posts the poll every 250 ms to
 * copy each job's remaining delay and finished state into BeaconManager. TaskHandler messages with
 * what 0, 1 or 2 either record a success or start a CheckTask or an ErrorTask on the main thread.
 * cancelAll tears all of this down.
 */
package com.sylazo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.sylazo.task.ScheduledJob;
import com.sylazo.tasks.CheckTask;
import com.sylazo.tasks.ErrorTask;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

//implement message queue with variety of action handlers based on type of action
public class TaskManager {

    private Context context;
    private BeaconManager alertStore = BeaconManager.getInstance();
    private WindowManager windowManager;
    private ScheduledThreadPoolExecutor executor;
    private ScheduledThreadPoolExecutor scheduler;
    private ScheduledFuture<?> pollFuture;
    private HandlerThread handlerThread;
    private NotificationHelper notificationHelper;
    /**
     * Lets the anonymous Runnables pass this manager along, since this inside them would mean the
     * Runnable.
     */
    private TaskManager self = this;
    private Map<Integer, ScheduledJob> runningTasks = new HashMap<>();
    private Map<Integer, ScheduledFuture<?>> scheduledFutures = new HashMap<>();
    private Handler handler;
    private Handler uiHandler;

    public TaskManager(Context context, NotificationHelper notificationHelper, WindowManager windowManager) {
        this.context = context;
        this.notificationHelper = notificationHelper;
        this.windowManager = windowManager;

        handlerThread = new HandlerThread("Task Manager");
        handlerThread.start();

        // Create the task handler and the main thread handler
        handler = new TaskHandler(handlerThread.getLooper(), context);
        uiHandler = new Handler(Looper.getMainLooper());

        // The pool size comes from the pref_num_cores setting, or from the device's processor
        // count when the setting is unset.
        int corePoolSize = PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_num_cores", Runtime.getRuntime().availableProcessors());

        executor = new ScheduledThreadPoolExecutor(corePoolSize);
        executor.setKeepAliveTime(0, TimeUnit.SECONDS);

        Runnable poll = new Runnable() {
            @Override
            public void run() {
                // The poll fires on the scheduler thread but does its work on the handler thread,
                // the same thread where schedule updates the maps.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        //if UI is not visible then save power by not running these tasks!
                        if (alertStore.hasVisibleScreen()) {
                            for (final Map.Entry<Integer, ScheduledFuture<?>> entry : scheduledFutures.entrySet()) {

                                //entry key is the task id. executed means the task was completed with or without a positive result,
                                //hence "not busy"
                                if (entry.getValue().getDelay(TimeUnit.MILLISECONDS) <= 0 && alertStore.getStatus(entry.getKey()) != 1) {
                                    alertStore.setStatus(entry.getKey(), 2); //not busy anymore

                                    // Removal is posted rather than done here, because removing
                                    // from scheduledFutures while iterating its entrySet would
                                    // throw ConcurrentModificationException.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (scheduledFutures.containsKey(entry.getKey())) {
                                                scheduledFutures.remove(entry.getKey());
                                            }
                                        }
                                    });
                                }

                                //only update lastChecked when it is needed (ready or busy)
                                if (entry.getValue().getDelay(TimeUnit.MILLISECONDS) >= 0) {
                                    alertStore.setLastChecked(entry.getKey(), entry.getValue().getDelay(TimeUnit.MILLISECONDS));
                                }
                            }
                        }
                    }
                });
            }
        };

        scheduler = new ScheduledThreadPoolExecutor(1);

        pollFuture = scheduler.scheduleWithFixedDelay(poll, 0, 250, TimeUnit.MILLISECONDS);
    }

    public void cancelAll() {
        // Posted so that it runs after work already queued on the handler thread; it interrupts
        // running jobs, stops the poll and both pools, drops pending callbacks and ends the
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<Integer, ScheduledJob> entry : runningTasks.entrySet()) {
                    entry.getValue().cancel();
                }
                runningTasks.clear();

                for (Map.Entry<Integer, ScheduledFuture<?>> entry : scheduledFutures.entrySet()) {
                    entry.getValue().cancel(true);
                }
                scheduledFutures.clear();
                pollFuture.cancel(true);
                executor.shutdownNow();
                scheduler.shutdownNow();
                handler.removeCallbacksAndMessages(null);
                handlerThread.quit();
            }
        });
    }

    /**
     * Called from other threads and also from schedule's posted Runnable. cancel(false) lets a job
     * that is already running finish, and purge then removes cancelled futures from the executor
     * queue. The item ends with lastChecked 0 and status 3 even if nothing was scheduled for it.
     */
    public synchronized void cancelTask(int taskId) {
        ScheduledJob job = runningTasks.get(taskId);
        ScheduledFuture future = scheduledFutures.get(taskId);

        if (job != null) {
            job.cancel();
            runningTasks.remove(taskId);
        }
        if (future != null) {
            future.cancel(false);
            scheduledFutures.remove(taskId);
        }

        executor.purge();

        alertStore.setLastChecked(taskId, 0L);
        alertStore.setStatus(taskId, 3);

    }


    /*This method schedules the job on the executor
     * to be run after the specified delay*/
    public synchronized void schedule(final ScheduledJob job, final int delay, final int id) {
        // This check runs on the caller's thread, while the scheduling itself is posted to the
        // handler thread.
        if (!executor.isShutdown()) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    //make sure there isnt already a task with the same id running
                    cancelTask(id);

                    // delay is in seconds, so a delay of 60 gives a first lastChecked of about
                    // 60000 ms.
                    final ScheduledFuture<?> future = executor.schedule(job, delay, TimeUnit.SECONDS);

                    alertStore.setLastChecked(id, future.getDelay(TimeUnit.MILLISECONDS));
                    alertStore.setStatus(id, 0);

                    // cancelTask has just emptied both maps for this id, so each id maps to at
                    // most one job and one future.
                    runningTasks.put(id, job);
                    scheduledFutures.put(id, future);
                }
            });
        }
    }

    public Handler getHandler() {
        return handler;
    }

    public void setPoolSize(int num) {
        if (executor != null && !executor.isShutdown()) {
            // The core size may not exceed the maximum: a raise lifts the maximum first.
            if (num > executor.getMaximumPoolSize()) {
                executor.setMaximumPoolSize(num);
            }
            // Lowering works directly: with a maximum of 4 and num 2, the core becomes 2 and then
            // the maximum becomes 2; with num 8 the maximum is lifted to 8 first.
            executor.setCorePoolSize(num);

            //use same value for max threads
            executor.setMaximumPoolSize(num);
        }
    }

    public class TaskHandler extends Handler {

        public TaskHandler(Looper looper, Context context) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final Bundle data = msg.getData();

            switch (msg.what) {
                //execute task onSuccess
                case 0:
                    // Status 1 is written on the main thread, and the removal of the future is
                    // posted back to this handler's own thread, to run after the current message.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            alertStore.setStatus(data.getInt("alert_id"), 1);
                        }
                    });

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (scheduledFutures.containsKey(data.getInt("alert_id"))) {
                                scheduledFutures.remove(data.getInt("alert_id"));
                            }
                        }
                    });
                    break;
                case 1:
                    // Both tasks are created and started on the main thread with the message's
                    // Bundle and this manager; any other what value is ignored.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            new CheckTask(data, self).execute();
                        }
                    });
                    break;
                case 2:
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            new ErrorTask(data, self).execute();
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    //need the application context
    public Context getContext() {
        return context;
    }

    public NotificationHelper getNotificationHelper() {
        return notificationHelper;
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }
}
