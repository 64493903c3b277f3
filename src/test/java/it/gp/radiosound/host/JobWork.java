/*
 * Shadows the platform JobScheduler so that work enqueued for a JobIntentService actually runs in
 * tests. enqueue records each job's service and work intent in a static list shared across
 * threads, then defers to Robolectric's scheduler. A test calls run() to drain that list: each
 * item gets a freshly created service, and its onHandleWork runs on a worker thread. Items run
 * strictly one after another, and a failure ends the call. The Resetter empties the list between
 * tests.
 */
package it.gp.radiosound.host;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's job scheduler for JobIntentService work (Robolectric keeps the job but drops its
 * work): {@link #run} hands each enqueued work intent to the onHandleWork of a created instance of
 * the job's service on a worker thread, one after the other, as the system's JobIntentService does.
 * A test uses it with @Config(shadows = JobWork.class).
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    /**
     * Each entry pairs the JobInfo at index 0 with the work's Intent at index 1. Both the app's
     * threads and run() touch the list, so every access is synchronized on it.
     */
    private static final List<Object[]> enqueued = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (enqueued) {
            enqueued.add(new Object[] {job, work.getIntent()});
        }
        // The return value is whatever Robolectric's scheduler answers, so the caller sees its
        // usual result.
        return super.enqueue(job, work);
    }

    /** Runs the work enqueued so far; returns how many items ran. */
    public static int run() throws Exception {
        List<Object[]> work;
        synchronized (enqueued) {
            // Copying and clearing under one lock means work enqueued while items are running
            // waits for the next run() call. For example, if two items are enqueued and one of
            // them enqueues a third, run() returns 2.
            work = new ArrayList<>(enqueued);
            enqueued.clear();
        }
        for (Object[] item : work) {
            Class<? extends Service> type = Class.forName(((JobInfo) item[0]).getService().getClassName())
                    .asSubclass(Service.class);
            Service service = Robolectric.buildService(type).create().get();
            Throwable[] failure = new Throwable[1];
            // onHandleWork is not reachable from here, hence the reflective call. Any failure is
            // caught on the worker and rethrown on the calling thread after join, with the
            // original as its cause.
            Thread worker = new Thread(() -> {
                try {
                    ReflectionHelpers.callInstanceMethod(service, "onHandleWork",
                            ClassParameter.from(Intent.class, (Intent) item[1]));
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }, "JobWork");
            worker.start();
            worker.join();
            if (failure[0] != null) throw new AssertionError("onHandleWork failed", failure[0]);
        }
        return work.size();
    }

    /**
     * Robolectric calls this between tests, so work left over by one test never runs in the next.
     */
    @Resetter
    public static void reset() {
        synchronized (enqueued) {
            enqueued.clear();
        }
    }
}
