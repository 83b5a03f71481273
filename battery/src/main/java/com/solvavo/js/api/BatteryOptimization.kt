/*
 * Exposes battery-optimization checks and settings screens to script callers that pass argument
 * arrays. The query returns its answer directly in a one-element array. The two launch methods
 * take an optional script Function, register a one-shot activity-result listener under a request
 * code, and start a system settings activity. When that activity returns, the Function is handed
 * to the main handler as a message. Below API 23 the launch methods do nothing and never post a
 * callback.
 */
package com.solvavo.js.api

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.os.PowerManager
import android.provider.Settings
import com.solvavo.android.KonyMain
import com.solvavo.ffi.ActivityResultListener
import com.solvavo.vm.Function
import com.solvavo.vm.LuaNil

object BatteryOptimization {
    /**
     * Returns a one-element array holding a Boolean; the argument array is never read.
     */
    @JvmStatic
    fun isIgnoringBatteryOptimizations2(args: Array<Any?>): Array<Any?> {
        val isIgnoring: Boolean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val packageName: String = KonyMain.getAppContext().packageName
            val systemService: Any? = KonyMain.getAppContext().getSystemService(Context.POWER_SERVICE)
            // The non-null assertion throws if the PowerManager service is unavailable.
            isIgnoring = (systemService!! as PowerManager).isIgnoringBatteryOptimizations(packageName)
        } else {
            // Devices below API 23 are always reported as ignoring optimizations, so callers see
            // true there.
            isIgnoring = true
        }
        return arrayOf<Any?>(isIgnoring)
    }
    @JvmStatic
    fun openBatteryOptimizationSettings(args: Array<Any?>?) {
        var fn: Any? = null
        // Only a real Function in the first slot is kept. A missing, nil or non-Function argument
        // leaves fn null, and the screen still opens without any callback.
        if (args != null && args.size > 0 && args[0] != LuaNil.nil && args[0] is Function) {
            fn = args[0]
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (fn != null) {
                val finalFn: Any = fn
                // The lambda captures the non-null copy rather than the mutable var.
                val onSettingsActivityResult = ActivityResultListener { requestCode: Int, resultCode: Int, intent: Intent? ->
                    onSettingsActivityResult(
                        finalFn,
                        requestCode,
                        resultCode,
                        intent
                    )
                }
                // Registering under 6111 before starting the activity with the same code lets the
                // result reach this listener.
                if (KonyMain.getActivityContext() != null) {
                    KonyMain.getActivityContext().registerActivityResultListener(
                        6111,
                        onSettingsActivityResult
                    )
                }
            }
            if (KonyMain.getActivityContext() != null) {
                KonyMain.getActivityContext().startActivityForResult(
                    Intent().setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
                    6111
                )
                return
            }
            // Reached only when there is no activity context. No listener was registered, so the
            // callback is posted at once instead of after a screen closes.
            postResult(fn)
        }
    }
    @JvmStatic
    fun requestIgnoreBatteryOptimization(args: Array<Any?>?) {
        var fn: Any? = null
        if (args != null && args.size > 0 && args[0] != LuaNil.nil && args[0] is Function) {
            fn = args[0]
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (fn != null) {
                val finalFn: Any = fn
                val onRequestIgnoreActivityResult = ActivityResultListener { requestCode: Int, resultCode: Int, intent: Intent? ->
                    onRequestIgnoreActivityResult(
                        finalFn,
                        requestCode,
                        resultCode,
                        intent
                    )
                }
                if (KonyMain.getActivityContext() != null) {
                    KonyMain.getActivityContext().registerActivityResultListener(
                        6112,
                        onRequestIgnoreActivityResult
                    )
                }
            }
            if (KonyMain.getActivityContext() != null) {
                // The package Uri names this app, so the system dialog asks about exactly this
                // app.
                KonyMain.getActivityContext().startActivityForResult(Intent().setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).setData(
                    Uri.parse(
                        "package:" + KonyMain.getAppContext().packageName
                    )
                ), 6112
                )
                return
            }
            // Without an activity context the request is treated as refused and posts the same
            // code that a canceled dialog produces.
            postResultWithCode(fn, 2112)
        }
    }
    /**
     * Hands the Function to the main handler with no data attached. A null Function means the
     * caller gave no callback, so nothing is sent.
     */
    private fun postResult(obj: Any?) {
        if (obj != null) {
            val message: Message = Message.obtain()
            message.what = 7
            message.obj = obj
            KonyMain.getHandler().sendMessage(message)
        }
    }
    /**
     * Works like postResult but attaches a Bundle carrying the code under key0 plus a keepVKBOpen
     * flag set to true. For example, code 2111 yields key0=2111.
     */
    private fun postResultWithCode(obj: Any?, code: Int) {
        if (obj != null) {
            val message: Message = Message.obtain()
            message.what = 7
            message.obj = obj
            val bundle: Bundle = Bundle()
            bundle.putSerializable("key0", code)
            bundle.putSerializable("keepVKBOpen", true)
            message.data = bundle
            KonyMain.getHandler().sendMessage(message)
        }
    }
    private fun onSettingsActivityResult(
        fn: Any,
        requestCode: Int,
        resultCode: Int,
        intent: Intent?
    ) {
        // Clears the registration for this request code first so the listener fires only once; a
        // later call registers a fresh one.
        if (KonyMain.getActivityContext() != null) {
            KonyMain.getActivityContext().registerActivityResultListener(requestCode, null)
        }
        postResult(fn)
    }
    private fun onRequestIgnoreActivityResult(
        fn: Any,
        requestCode: Int,
        resultCode: Int,
        intent: Intent?
    ) {
        if (KonyMain.getActivityContext() != null) {
            KonyMain.getActivityContext().registerActivityResultListener(requestCode, null)
        }
        // 2111 reports an accepted request, 2112 a declined one
        if (resultCode == Activity.RESULT_OK) {
            postResultWithCode(fn, 2111)
        } else if (resultCode == Activity.RESULT_CANCELED) {
            postResultWithCode(fn, 2112)
        }
    }
}
