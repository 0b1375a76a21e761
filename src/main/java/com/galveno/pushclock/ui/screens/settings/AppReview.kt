/*
 * Requests an in-app review flow from Play Core and launches it on the given activity. If that
 * request fails, it logs the error and can open the app's Play Store page instead. Each path calls
 * onComplete once.
 */
package com.galveno.pushclock.ui.screens.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.google.android.play.core.review.ReviewManagerFactory

/** The in-app review prompt. */
fun launchInAppReview(
    activity: Activity,
    fallbackToPlayStore: Boolean = true,
    onComplete: () -> Unit = {}
) {
    val reviewManager = ReviewManagerFactory.create(activity)
    // launchReviewFlow needs the review info from this request's result, so it can only run after
    // the request succeeds.
    reviewManager.requestReviewFlow().addOnCompleteListener { requestTask ->
        if (requestTask.isSuccessful) {
            // onComplete runs when the launch task completes, whether it succeeded or failed.
            reviewManager.launchReviewFlow(activity, requestTask.result)
                .addOnCompleteListener { onComplete() }
        } else {
            Log.w("AppReview", "Review flow request failed", requestTask.exception)
            // The fallback runs before onComplete.
            if (fallbackToPlayStore) openPlayStoreListing(activity)
            onComplete()
        }
    }
}

private fun openPlayStoreListing(activity: Activity) {
    val packageName = activity.packageName
    val playStoreIntent = Intent(
        Intent.ACTION_VIEW,
        Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
    )
    // runCatching drops any failure to start the intent, so the fallback never throws.
    runCatching { activity.startActivity(playStoreIntent) }
}
