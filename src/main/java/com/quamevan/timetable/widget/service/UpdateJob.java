package com.quamevan.timetable.widget.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.quamevan.timetable.utility.App;

/**
 * The background job that MainActivity schedules under id 1: each run asks both widget providers
 * to redraw every widget, so their date and week stay current. From API 24 MainActivity schedules
 * it as a one-shot job, so each run schedules the next one the same way; below that it is periodic.
 */
public class UpdateJob extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        // The same broadcast as Utils.updateWidget, without marking the courses as changed.
        sendBroadcast(new Intent(App.ACTION_UPDATE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            JobInfo.Builder builder = new JobInfo.Builder(params.getJobId(), new ComponentName(this, UpdateJob.class));
            builder.setMinimumLatency(5 * 1000);
            builder.setOverrideDeadline(5 * 1000);
            builder.setBackoffCriteria(5 * 1000, JobInfo.BACKOFF_POLICY_LINEAR);
            builder.setPersisted(true);
            JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(builder.build());
        }
        // The work is done by now, so the job is not kept running.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
