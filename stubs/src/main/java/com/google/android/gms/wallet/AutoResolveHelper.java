/*
 * Stand-in for Google Pay's wallet API, which is not served here: starts a task's resolution for an
 * activity result, and reads the Status that the payment sheet's error result carries.
 */
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public final class AutoResolveHelper {
    public static final int RESULT_ERROR = 1;
    /** The extra of the sheet's error result that holds its Status. */
    public static final String EXTRA_STATUS = "com.google.android.gms.wallet.STATUS";

    private AutoResolveHelper() {}

    public static <T> void resolveTask(Task<T> task, Activity activity, int requestCode) {
        // Only a ResolvableApiException leads to any action here; the public helper also delivers
        // RESULT_OK on success and RESULT_ERROR on other failures.
        task.addOnCompleteListener(done -> {
            if (done.getException() instanceof ResolvableApiException) {
                try {
                    ((ResolvableApiException) done.getException())
                            .startResolutionForResult(activity, requestCode);
                } catch (IntentSender.SendIntentException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    @SuppressWarnings("deprecation")
    public static Status getStatusFromIntent(Intent data) {
        return data == null ? null : (Status) data.getParcelableExtra(EXTRA_STATUS);
    }
}
