/*
 * Switches the app's bundled Google datatransport scheduling components on or off to follow a
 * consent flag. The job service and the alarm receiver get the same state. When consent is
 * withdrawn, jobs already pending for the job service are cancelled too.
 */
package app.talsaria.mobile

import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

internal object NativeSdkBackgroundGate {
    private const val TRANSPORT_JOB =
        "com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService"
    private const val TRANSPORT_ALARM =
        "com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver"

    fun applyConsent(context: Context, consented: Boolean) {
        val state = if (consented) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        } else {
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        }
        listOf(TRANSPORT_JOB, TRANSPORT_ALARM).forEach { className ->
            val component = ComponentName(context.packageName, className)
            // Writing only on a change skips redundant package-manager updates. DONT_KILL_APP
            // keeps the running process alive.
            if (context.packageManager.getComponentEnabledSetting(component) != state) {
                context.packageManager.setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP)
            }
        }
        if (!consented) {
            val scheduler = context.getSystemService(JobScheduler::class.java)!!
            val component = ComponentName(context.packageName, TRANSPORT_JOB)
            // Only jobs aimed at the transport job service are cancelled. The app's other
            // scheduled jobs stay.
            scheduler.allPendingJobs
                .filter { it.service == component }
                .forEach { scheduler.cancel(it.id) }
        }
    }
}
