/*
 * Routes script calls for the payment namespace to a Google Pay manager and logs the entry and
 * exit of each call. The called name is interned and compared with two method names.
 * canWeMakePayment checks for a function callback and an optional table, then passes both to a
 * newly built GooglePayManager. getPaymentData needs an activity context and at least two
 * arguments, then hands its callbacks and optional details to the shared GooglePayManager
 * instance.
 */
package com.solvavo.js.api;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaTable;

public final class JSPaymentLibrary extends JSLibrary {
    private static final String CAN_WE_MAKE_PAYMENT = "canWeMakePayment";
    private static final String GET_PAYMENT_DATA = "getPaymentData";

    /**
     * The ENTER line is logged for any name, and a name matching neither branch returns null
     * without an error; every path that does not throw returns null.
     */
    public final Object[] execute(String name, Object[] arguments) {
        KonyApplication.getKonyLoggerInstance().log(1, "JSPaymentsLib", " ENTER  kony.payment." + name);
        // Interned so the method name can be matched by reference against the literals.
        String methodName = name.intern();
        if (methodName == CAN_WE_MAKE_PAYMENT) {
            // A null or empty argument array raises error 100, and a first argument that is not a
            // Function raises error 101.
            if (arguments == null || arguments.length <= 0) {
                KonyApplication.getKonyLoggerInstance().log(1, "JSPaymentsLib", " EXIT  kony.payment.canWeMakePayment via invalid no of args");
                throw new LuaError(100, "Error", "Invalid number of arguments to canWeMakePayment()");
            }
            if (arguments.length <= 0 || !(arguments[0] instanceof Function)) {
                KonyApplication.getKonyLoggerInstance().log(1, "JSPaymentsLib", " EXIT  kony.payment.canWeMakePayment via invalid args expected funcation input");
                throw new LuaError(101, "Error", "Invalid type of arguments to canWeMakePayment()");
            }
            Function callBackFunction = (Function) arguments[0];
            LuaTable paymentObject = null;
            // The second argument is used only if it is a LuaTable; if it is missing or of another
            // type, null is passed, so a call with just a callback becomes isReadyToPay(callback,
            // null).
            if (arguments.length > 1 && (arguments[1] instanceof LuaTable)) {
                paymentObject = (LuaTable) arguments[1];
            }
            new GooglePayManager().isReadyToPay(callBackFunction, paymentObject);
            KonyApplication.getKonyLoggerInstance().log(1, "JSPaymentsLib", " EXIT  kony.payment.canWeMakePayment ");
        } else if (methodName == GET_PAYMENT_DATA) {
            // When there is no activity context, the call is logged and returns null before any
            // argument check, so bad arguments raise no error in that case.
            if (KonyMain.getActivityContext() == null) {
                KonyApplication.getKonyLoggerInstance().log(1, "JSPaymentsLib", " EXIT  kony.payment.getPaymentData via konyactivity is null");
            } else {
                if (arguments == null || arguments.length < 2) {
                    KonyApplication.getKonyLoggerInstance().log(1, "JSPaymentsLib", " EXIT  kony.payment.getPaymentData via invalid no of args ");
                    throw new LuaError(100, "Error", "Invalid number of arguments to getPaymentData()");
                }
                // Neither callback is type-checked. The details come from an optional third
                // argument and stay null when only two arguments are given.
                Object callBackSuccess = null;
                if (arguments.length > 0) {
                    callBackSuccess = arguments[0];
                }
                Object callBackFailure = null;
                if (arguments.length > 1) {
                    callBackFailure = arguments[1];
                }
                Object paymentDetails = null;
                if (arguments.length > 2) {
                    paymentDetails = arguments[2];
                }
                // The details are passed first here, ahead of the two callbacks, unlike the order
                // in which the script supplies them.
                GooglePayManager.getInstance().requestPaymentData(paymentDetails, callBackSuccess, callBackFailure);
                KonyApplication.getKonyLoggerInstance().log(1, "JSPaymentsLib", " EXIT  kony.payment.getPaymentData ");
            }
        }
        return null;
    }

    /**
     * The namespace string matches the kony.payment prefix used in the log messages.
     */
    public final String getNameSpace() {
        return "payment";
    }
}
