/*
 * Helpers that request a single runtime permission and run a callback once it is held. The ask
 * functions check first, then either run granted at once or start a request with the given code.
 * The granted functions belong in the permission-result callback, where they match that code and
 * run afterGranted.
 */
package com.dratebex.smsquotes.extensions

import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity

fun AppCompatActivity.askOnePermission(
        permission: String,
        requestCode: Int,
        granted: () -> Unit
) {
    if (ActivityCompat.checkSelfPermission(this, permission)
            != PackageManager.PERMISSION_GRANTED) {

        // Granted is not run here; the result arrives later in the activity's permission-result
        // callback, where grantedOnePermission handles it.
        ActivityCompat.requestPermissions(this,
                arrayOf(permission),
                requestCode)
    } else {
        granted()
    }
}

fun Fragment.askOnePermission(
        permission: String,
        requestCode: Int,
        granted: () -> Unit
) {
    if (ActivityCompat.checkSelfPermission(activity, permission)
            != PackageManager.PERMISSION_GRANTED) {

        // Uses the fragment's own requestPermissions so the result is delivered to this fragment
        // rather than its activity.
        requestPermissions(arrayOf(permission), requestCode)
    } else {
        granted()
    }
}

fun AppCompatActivity.grantedOnePermission(
        permission: String,
        requestCode: Int,
        permissionRequestCode: Int,
        afterGranted: () -> Unit
) {
    // The request code is compared, then whether the permission is now held.
    if (requestCode == permissionRequestCode && ActivityCompat.checkSelfPermission(this, permission)
            == PackageManager.PERMISSION_GRANTED) {
        afterGranted()
    }
}

fun Fragment.grantedOnePermission(
        permission: String,
        requestCode: Int,
        grantResults: IntArray,
        permissionRequestCode: Int,
        afterGranted: () -> Unit
) {
    // Runs afterGranted once per granted entry, so with one permission requested it runs at most
    // once; an empty grantResults, as on a cancelled request, runs nothing.
    grantResults.indices
            .filter { grantResults[it] == PackageManager.PERMISSION_GRANTED }
            .filter { requestCode == permissionRequestCode }
            .forEach { afterGranted() }
}
