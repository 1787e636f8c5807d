/*
 * init must run first: it stores the main activity's class name and registers lifecycle callbacks.
 * Those callbacks keep a weak reference to that activity and a resumed flag. On resume, the queue
 * is swapped out under the enum's monitor and each task is replayed through executeInMainActivity
 * outside the lock, on the thread that delivers lifecycle callbacks. Before init the flag is
 * false, so every task is only queued.
 */
package com.talrator.mysdk.core.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrator.mysdk.core.log.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs tasks in the game's main activity, the class named at init. While that activity is not
 * resumed, tasks wait in a queue and run, in order, when it resumes.
 */
public enum MainActivityExecutor {
    INSTANCE;

    private static final Logger logger = Logger.getLogger(MainActivityExecutor.class);

    private String mainActivityName;
    /**
     * Weak, so this field does not keep the activity in memory; a cleared reference counts as not
     * active.
     */
    private WeakReference<Activity> actRef = new WeakReference<>(null);
    private boolean isResumed = false;
    private final List<Task> pendingTasks = new ArrayList<>();

    public void init(Application application, String mainActivityName) {
        this.mainActivityName = mainActivityName;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                if (!isMainActivity(activity)) {
                    return;
                }
                List<Task> tasks;
                synchronized (MainActivityExecutor.this) {
                    actRef = new WeakReference<>(activity);
                    isResumed = true;
                    // Copy and clear under the lock, then run outside it; a task that queues again
                    // lands in the emptied list and waits for the next resume.
                    tasks = new ArrayList<>(pendingTasks);
                    pendingTasks.clear();
                }
                logger.i("MySDK_Common", "Main activity resumed, running " + tasks.size() + " queued tasks");
                for (Task task : tasks) {
                    // Goes back through the check, so if an earlier task calls finish(), the
                    // remaining tasks are queued again instead of run.
                    executeInMainActivity(task);
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                if (isMainActivity(activity)) {
                    isResumed = false;
                }
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                // The identity check means that destroying a different instance of the same class
                // leaves the held reference and flag alone.
                if (isMainActivity(activity) && actRef.get() == activity) {
                    isResumed = false;
                    actRef = new WeakReference<>(null);
                }
            }
        });
    }

    /**
     * Runs the task at once, on the calling thread, when the main activity is resumed; otherwise
     * queues it for the next resume.
     */
    public void executeInMainActivity(Task task) {
        Activity activity;
        synchronized (this) {
            activity = actRef.get();
            // isFinishing catches an activity that is still referenced and flagged as resumed but
            // is already closing.
            if (!isResumed || activity == null || activity.isFinishing()) {
                logger.i("MySDK_Common", "Main activity not active, queuing task " + task);
                pendingTasks.add(task);
                return;
            }
        }
        // Runs outside the lock, so a long task, or one that calls back into this executor, does
        // not hold the monitor.
        task.execute(activity);
    }

    private boolean isMainActivity(Activity activity) {
        // Exact class name match, so a subclass of the main activity does not count.
        return activity.getClass().getName().equals(mainActivityName);
    }

    public interface Task {
        void execute(Activity activity);
    }
}
