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
 * A singleton for gaining access to the current foreground activity. In the case that no foreground activity is available,
 * it will store a list of requested tasks to be executed when foreground activity is available once again.
 *
 * Suitable for tasks like showing anti addiction popups.
 */
public enum ForegroundActivityExecutor {
    /**
     * Enum singleton: one shared activity reference and task queue for the whole process.
     */
    INSTANCE;

    private static final Logger logger = Logger.getLogger(ForegroundActivityExecutor.class);

    private WeakReference<Activity> actRef;
    /**
     * True only between an activity's resume and the next pause, stop or destroy of the activity
     * last resumed.
     */
    private boolean isActive = false;

    /**
     * Tasks wait here until an activity resumes. The list is not synchronized.
     */
    private final List<Task> pendingTasks = new ArrayList<>();

    /**
     * Initialize the executor
     * @param application the application
     */
    public void init(Application application) {
        // Until this is called, isActive stays false and every task goes to the queue.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {

            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                logger.i("MySDK_Common", "Activity switched to " + activity.getClass().getCanonicalName());
                logger.i("MySDK_Common", "onResume, tasks: " + pendingTasks);
                actRef = new WeakReference<>(activity);
                isActive = true;

                int i = 0;
                // Iterates over a copy because pendingTasks is changed inside the loop, and a task
                // may queue more work through executeInActivity.
                List<Task> list = new ArrayList<>(pendingTasks);
                int size = list.size();
                for (Task task : list) {
                    // Checked before each task: a task that finishes the activity leaves the
                    // remaining tasks queued for the next resume.
                    if (isActive && !activity.isFinishing()) {
                        logger.i("MySDK_Common", "Executing task " + i++ + " of " + size + " in activity " + activity.getClass().getCanonicalName());
                        task.execute(activity);
                        // Removed only after execute returns, so a task that throws stays queued.
                        // remove deletes the first equal entry.
                        pendingTasks.remove(task);
                    }
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                Activity reference = getActivity();
                // Before the first resume, or once the held activity has been collected, any
                // pause clears isActive.
                if (reference == null) {
                    isActive = false;
                    return;
                }
                // Matches the instance: only the held activity clears isActive. Other activities,
                // of its class too, leave it set.
                if (activity == reference) {
                    isActive = false;
                }
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                Activity reference = getActivity();
                if (reference == null) {
                    isActive = false;
                    return;
                }
                if (activity == reference) {
                    isActive = false;
                }
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                Activity reference = getActivity();
                if (reference == null) {
                    isActive = false;
                    return;
                }
                if (activity == reference) {
                    isActive = false;
                }
            }
        });
    }

    /**
     * Execute a task in foreground activity
     * @param task the task. Gives access to the activity to be used for whatever task is needed.
     */
    public void executeInActivity(Task task) {
        logger.i("MySDK_Common", "Attempting to execute task " + task);

        // Queued tasks run on the next onActivityResumed, in the order they were added.
        if (!isActive) {
            logger.i("MySDK_Common", "Current activity not active, putting to task queue");
            pendingTasks.add(task);
            return;
        }

        if (actRef == null) {
            logger.e("MySDK_Common", "Current activity reference was null, putting to task queue");
            pendingTasks.add(task);
            return;
        }

        Activity activity = actRef.get();

        if (activity == null || activity.isFinishing()) {
            logger.e("MySDK_Common", "Current activity reference was null or was finishing, putting to task queue");
            pendingTasks.add(task);
            return;
        }

        logger.i("MySDK_Common", "Executing task " + task + " in activity " + activity.getClass().getCanonicalName());
        // Runs at once on the caller's thread. The task is not queued, so an exception reaches the
        // caller.
        task.execute(activity);
        logger.i("MySDK_Common", "Task " + task + " executed");
    }

    /**
     * Returns null before the first resume or after the activity is collected. The returned
     * activity may be paused or finishing.
     */
    public Activity getActivity(){
        return actRef == null ? null : actRef.get();
    }

    public interface Task {
        void execute(Activity activity);
    }
}
