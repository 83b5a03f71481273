package com.solvavo.js.api

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.os.PowerManager
import com.solvavo.android.KonyMain
import com.solvavo.ffi.ActivityResultListener
import com.solvavo.vm.Function
import com.solvavo.vm.LuaNil

object BatteryOptimization {
    @JvmStatic
    fun isIgnoringBatteryOptimizations2(objArr: Array<Any?>): Array<Any?> {
        val z: Boolean
        if (Build.VERSION.SDK_INT >= 23) {
            val packageName: String = KonyMain.getAppContext().packageName
            val systemService: Any? = KonyMain.getAppContext().getSystemService("power")
            // "power" is the PowerManager service name. The non-null assertion throws if the
            // service is unavailable.
            z = (systemService!! as PowerManager).isIgnoringBatteryOptimizations(packageName)
        } else {
            // isIgnoringBatteryOptimizations exists only from API 23. Older releases have no
            // battery optimization, so the app is reported as exempt.
            z = true
        }
        val objArr2: Array<Any?> = arrayOfNulls<Any>(1)
        objArr2[0] = java.lang.Boolean.valueOf(z)
        return objArr2
    }
    @JvmStatic
    fun openBatteryOptimizationSettings(objArr: Array<Any?>?) {
        var fn: Any? = null
        // Only a Function in the first slot becomes the callback. LuaNil.nil, other types or an
        // empty array leave it null, and then no result is ever posted.
        if (objArr != null && objArr.size > 0 && objArr[0] != LuaNil.nil && objArr[0] is Function) {
            fn = objArr[0]
        }
        if (Build.VERSION.SDK_INT >= 23) {
            if (fn != null) {
                val finalFn: Any = fn
                // The listener is keyed by the same request code, 6111, that starts the settings
                // screen, so it receives that screen's result.
                val onSettingsActivityResult = ActivityResultListener { i: Int, i2: Int, intent: Intent? ->
                    onSettingsActivityResult(
                        finalFn,
                        i,
                        i2,
                        intent
                    )
                }
                if (KonyMain.getActivityContext() != null) {
                    KonyMain.getActivityContext().registerActivityResultListener(
                        6111,
                        onSettingsActivityResult
                    )
                }
            }
            if (KonyMain.getActivityContext() != null) {
                KonyMain.getActivityContext().startActivityForResult(
                    Intent().setAction("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"),
                    6111
                )
                // Returning here means the callback fires once, from the listener, after the
                // settings screen closes.
                return
            }
            // With no activity, the callback is posted at once. Below API 23 it is never called.
            postResult(fn)
        }
    }
    @JvmStatic
    fun requestIgnoreBatteryOptimization(objArr: Array<Any?>?) {
        var fn: Any? = null
        if (objArr != null && objArr.size > 0 && objArr[0] != LuaNil.nil && objArr[0] is Function) {
            fn = objArr[0]
        }
        if (Build.VERSION.SDK_INT >= 23) {
            if (fn != null) {
                val finalFn: Any = fn
                val onRequestIgnoreActivityResult = ActivityResultListener { i: Int, i2: Int, intent: Intent? ->
                    onRequestIgnoreActivityResult(
                        finalFn,
                        i,
                        i2,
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
                KonyMain.getActivityContext().startActivityForResult(Intent().setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS").setData(
                    Uri.parse(
                        "package:" + KonyMain.getAppContext().packageName
                    )
                ), 6112
                )
                return
            }
            // Without an activity the request cannot be shown, so it is reported as declined.
            postResultWithCode(fn, 2112)
        }
    }
    private fun postResult(obj: Any?) {
        if (obj != null) {
            val message: Message = Message.obtain()
            message.what = 7
            message.obj = obj
            KonyMain.getHandler().sendMessage(message)
        }
    }
    private fun postResultWithCode(obj: Any?, i: Int) {
        if (obj != null) {
            val message: Message = Message.obtain()
            message.what = 7
            message.obj = obj
            val bundle: Bundle = Bundle()
            bundle.putSerializable("key0", Integer.valueOf(i))
            bundle.putSerializable("keepVKBOpen", true)
            message.data = bundle
            KonyMain.getHandler().sendMessage(message)
        }
    }
    private fun onSettingsActivityResult(
        fn: Any,
        i: Int,
        i2: Int,
        intent: Intent?
    ) {
        if (KonyMain.getActivityContext() != null) {
            // Passing null unregisters the listener for this request code, so it runs only once
            // per launch.
            KonyMain.getActivityContext().registerActivityResultListener(i, null)
        }
        postResult(fn)
    }
    private fun onRequestIgnoreActivityResult(
        fn: Any,
        i: Int,
        i2: Int,
        intent: Intent?
    ) {
        if (KonyMain.getActivityContext() != null) {
            KonyMain.getActivityContext().registerActivityResultListener(i, null)
        }
        // 2111 reports an accepted request, 2112 a declined one
        if (i2 == -1) {
            postResultWithCode(fn, 2111)
        } else if (i2 == 0) {
            postResultWithCode(fn, 2112)
        }
    }
}
