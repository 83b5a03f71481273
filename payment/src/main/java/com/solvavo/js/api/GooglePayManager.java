/*
 * Connects script code to the Google Pay payment sheet on Android. isReadyToPay sends a readiness
 * query, and its Boolean result goes back to a script callback through onComplete.
 * requestPaymentData reads nested script tables into the Wallet request builders and checks
 * required fields, reporting a numeric code on the first missing one. When the request is valid it
 * launches the sheet with request code 991, and onActivityResult sends the outcome to the done or
 * fail callbacks. Static fields hold the current manager and its pending payment task, so the same
 * object is kept until that task finishes, fails or is cancelled.
 */
package com.solvavo.js.api;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.identity.intents.model.UserAddress;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.CardInfo;
import com.google.android.gms.wallet.CardRequirements;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentMethodToken;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.ShippingAddressRequirements;
import com.google.android.gms.wallet.TransactionInfo;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.solvavo.android.ActivityLifeCycleManager;
import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.api.util.CommonUtil;
import com.solvavo.ffi.KonyActivityLifeCycleListener;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaTable;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * It acts as an activity lifecycle listener, so the payment sheet's result reaches
 * onActivityResult. It also completes the readiness task through onComplete; that is the only task
 * it attaches itself to.
 */
public final class GooglePayManager extends KonyActivityLifeCycleListener implements OnCompleteListener
{
    /**
     * Static, but the constructor sets it to production before any wallet client is built, so
     * every client here uses the production environment whatever the initializer says.
     */
    private static int environment = WalletConstants.ENVIRONMENT_TEST;

    /**
     * Built once per manager from the application context and used for both the readiness query
     * and the payment data request.
     */
    private PaymentsClient paymentsClient;
    /**
     * These builders are instance fields, so values added to them stay on the manager and carry
     * into any later request made through the same instance.
     */
    private ShippingAddressRequirements.Builder shippingRequirementsBuilder;
    private TransactionInfo.Builder transactionInfoBuilder;
    private CardRequirements.Builder cardRequirementsBuilder;
    private PaymentDataRequest.Builder paymentDataRequestBuilder;
    private PaymentMethodTokenizationParameters.Builder tokenizationParametersBuilder;
    /**
     * Set by requestPaymentData and called with a PaymentResultTable when the sheet returns
     * RESULT_OK.
     */
    private Function resultCallback;
    /**
     * Stored only when isReadyToPay actually starts a query, and cleared by onComplete after each
     * result.
     */
    private Function readyCallback;
    /**
     * Receives the numeric code from reportStatus; it is replaced only when a Function is passed,
     * so an earlier one can remain on the same instance.
     */
    private Function errorCallback;

    /**
     * Holds the latest readiness query so that a second call made while it runs is ignored.
     */
    private Task<Boolean> isReadyTask = null;
    /**
     * Static and shared: while it is non-null, getInstance keeps returning the same manager and
     * requestPaymentData refuses a new request. It is cleared on success, cancel or any reported
     * error.
     */
    private static Task<PaymentData> paymentDataTask = null;

    /**
     * Cleared together with paymentDataTask, so the next getInstance call builds a fresh manager
     * with empty builders.
     */
    private static GooglePayManager instance = null;

    /**
     * Keyed by the network string that CardInfo.getCardNetwork returns; PaymentResultTable uses it
     * to turn that string into the script's constant. A network missing from the table yields
     * null.
     */
    private static Hashtable<String, String> networkNames = new Hashtable<String, String>();

    static
    {
        networkNames.put("MASTERCARD", "KONY_PAYMENT_NETWORK_MASTERCARD");
        networkNames.put("VISA", "KONY_PAYMENT_NETWORK_VISA");
        networkNames.put("DISCOVER", "KONY_PAYMENT_NETWORK_DISCOVER");
        networkNames.put("AMEX", "KONY_PAYMENT_NETWORK_AMEX");
        networkNames.put("INTERAC", "KONY_PAYMENT_NETWORK_INTERAC");
        networkNames.put("JCB", "KONY_PAYMENT_NETWORK_JCB");
    }

    /**
     * Package-private, so callers outside the package go through getInstance.
     */
    GooglePayManager()
    {
        // Written before building the wallet options so that the options below pick up the
        // production value.
        environment = WalletConstants.ENVIRONMENT_PRODUCTION;

        final Wallet.WalletOptions walletOptions = new Wallet.WalletOptions.Builder()
                .setEnvironment(environment).build();

        // Uses the application context rather than an activity, so the client does not hold onto
        // one screen.
        paymentsClient = Wallet.getPaymentsClient(KonyMain.getAppContext(), walletOptions);

        this.cardRequirementsBuilder = CardRequirements.newBuilder();
        this.shippingRequirementsBuilder = ShippingAddressRequirements.newBuilder();
        this.paymentDataRequestBuilder = PaymentDataRequest.newBuilder();
        this.tokenizationParametersBuilder = PaymentMethodTokenizationParameters.newBuilder();
        this.transactionInfoBuilder = TransactionInfo.newBuilder();
    }

    /**
     * A new manager, with new builders and a new client, is made on every call while no payment
     * task is stored. While a payment task exists, the same instance comes back so that
     * onActivityResult runs on the object holding the callbacks.
     */
    public static GooglePayManager getInstance()
    {
        if (paymentDataTask == null)
        {
            instance = new GooglePayManager();
        }
        return instance;
    }

    /**
     * Passes errorCode to the fail callback, boxed as an Integer in a one-element argument array.
     * Any exception the callback raises is logged at level 2 rather than thrown. Afterwards the
     * shared state is reset either way.
     */
    private void reportStatus(int errorCode)
    {
        if (errorCallback instanceof Function)
        {
            try
            {
                errorCallback.executeAsync(new Object[] { errorCode });
            }
            catch (Exception e)
            {
                KonyApplication.getKonyLoggerInstance().log(2, "KonyPaymentsManager",
                        Log.getStackTraceString(e));
            }
        }
        // Resetting both statics lets a new requestPaymentData run and makes getInstance build a
        // fresh manager for it.
        paymentDataTask = null;
        instance = null;
    }

    // Maps the script's payment method and card network values to the Google Pay values
    private static int mapType(int type)
    {
        final int r;
        // The same table serves both payment method and card network values. For example, 0 gives
        // 4, 1 gives 5, 5 gives 6, both 3 and 7 give 1, and 2, 4 and 6 all give 2.
        switch (type)
        {
            case 0:
                r = 4;
                break;

            case 1:
                r = 5;
                break;

            case 2:
                r = 2;
                break;

            case 3:
                r = 1;
                break;

            case 4:
                r = 2;
                break;

            case 5:
                r = 6;
                break;

            case 6:
                r = 2;
                break;

            case 7:
                r = 1;
                break;

            // Any value outside 0 to 7 gives -1, which requestPaymentData treats as "skip this
            // entry".
            default:
                r = -1;
                break;
        }
        return r;
    }

    /**
     * Builds a readiness query from the optional params table and starts it asynchronously. The
     * result reaches the callback later through onComplete, not as a return value.
     */
    final public void isReadyToPay(Function callback,
            LuaTable params)
    {
        // A call made while an earlier query is still running returns at once without storing the
        // new callback, so only the first caller is answered.
        if (isReadyTask != null && !isReadyTask.isComplete())
        {
            return;
        }

        this.readyCallback = callback;

        IsReadyToPayRequest.Builder builder = IsReadyToPayRequest.newBuilder();

        if (params != null)
        {
            // Set only when a params table is given, so the answer then also depends on the user
            // already having a usable payment method.
            builder.setExistingPaymentMethodRequired(true);

            Object value;

            if ((value = params.getTable("paymentMethodType")) instanceof LuaTable)
            {
                final LuaTable paymentMethodTypes = (LuaTable) value;
                // Only numeric entries are used; Lua numbers arrive as Double and are truncated by
                // intValue, so 2.9 is read as 2.
                for (Object item : paymentMethodTypes.list)
                {
                    if (item instanceof Double)
                    {
                        builder.addAllowedPaymentMethod(mapType(((Double) item).intValue()));
                    }
                }
            }
            else
            {
                // Without a paymentMethodType table, both tokenized and plain card methods are
                // allowed.
                builder.addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_TOKENIZED_CARD);
                builder.addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_CARD);
            }

            if ((value = params.getTable("paymentCardNetworks")) instanceof LuaTable)
            {
                final LuaTable paymentCardNetworks = (LuaTable) value;
                for (Object item : paymentCardNetworks.list)
                {
                    if (item instanceof Double)
                    {
                        builder.addAllowedCardNetwork(mapType(((Double) item).intValue()));
                    }
                }
            }
            else
            {
                // Without a paymentCardNetworks table, these four networks are allowed.
                builder.addAllowedCardNetwork(WalletConstants.CARD_NETWORK_MASTERCARD);
                builder.addAllowedCardNetwork(WalletConstants.CARD_NETWORK_VISA);
                builder.addAllowedCardNetwork(WalletConstants.CARD_NETWORK_DISCOVER);
                builder.addAllowedCardNetwork(WalletConstants.CARD_NETWORK_AMEX);
            }
        }
        else
        {
            // With no params at all, only the two payment methods are set and no card network is
            // added.
            builder.addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_TOKENIZED_CARD);
            builder.addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_CARD);
        }

        IsReadyToPayRequest request = builder.build();
        // onComplete is attached after the task is created, so the result is delivered even if the
        // task has already finished.
        isReadyTask = paymentsClient.isReadyToPay(request);
        isReadyTask.addOnCompleteListener(this);
    }

    /**
     * Reads the script's payment table into the Wallet builders, checks required fields in a fixed
     * order, and on success opens the payment sheet. Each failure is reported to the fail callback
     * through reportStatus with one code, and nothing else is done.
     */
    final public void requestPaymentData(Object paymentParameters,
            Object doneListener,
            Object failListener)
    {
        // Only one payment request may be open at a time; a new call is logged at level 0 and
        // dropped without calling either callback.
        if (paymentDataTask != null && !paymentDataTask.isComplete())
        {
            KonyApplication.getKonyLoggerInstance().log(0, "KonyPaymentsManager",
                    "New getPaymentData() cannot be processed, previous getPaymentData() task is not yet completed ");
            return;
        }
        // A missing or wrong done listener is the only case that throws to the script, as LuaError
        // 101; it happens before any state changes.
        if (!(doneListener instanceof Function))
        {
            throw new LuaError(101, "Error", "Invalid type of arguments to getPaymentData()");
        }
        resultCallback = (Function) doneListener;

        // A non-Function fail listener leaves any earlier errorCallback in place.
        if (failListener instanceof Function)
        {
            errorCallback = (Function) failListener;
        }

        // A non-table parameter returns silently after the callbacks are stored, so neither
        // callback ever fires for this call.
        if (!(paymentParameters instanceof LuaTable))
        {
            return;
        }

        LuaTable params = (LuaTable) paymentParameters;

        final PaymentDataRequest paymentDataRequest;
        {
            Object valid;

            valid = params.getTable("merchantInfo");
            final LuaTable merchantInfo = (valid instanceof LuaTable)
                    ? (LuaTable) valid
                    : null;
            boolean merchantInfoValid = true;
            boolean hasMerchantName = false;
            boolean hasMerchantId = false;
            boolean hasPublicKey = false;
            // Gateway tokenization is used unless merchantInfo gives tokenizationType 15.
            int tokenizationType = WalletConstants.PAYMENT_METHOD_TOKENIZATION_TYPE_PAYMENT_GATEWAY;
            if (merchantInfo instanceof LuaTable)
            {
                if ((valid = merchantInfo.getTable("tokenizationType")) instanceof Double)
                {
                    // Only the value 15 switches to network tokens; any other number keeps gateway
                    // tokenization.
                    if (((Double) valid).intValue() == 15)
                    {
                        tokenizationType = WalletConstants.PAYMENT_METHOD_TOKENIZATION_TYPE_NETWORK_TOKEN;
                    }
                }

                if ((valid = merchantInfo.getTable("publicKey")) instanceof String)
                {
                    tokenizationParametersBuilder.addParameter("publicKey", (String) valid);
                    hasPublicKey = true;
                }
                if ((valid = merchantInfo.getTable("merchantName")) instanceof String)
                {
                    hasMerchantName = true;
                    // The script's merchantName is sent as the gateway parameter, next to
                    // merchantID as gatewayMerchantId.
                    tokenizationParametersBuilder.addParameter("gateway",
                            (String) merchantInfo.getTable("merchantName"));
                }
                if ((valid = merchantInfo.getTable("merchantID")) instanceof String)
                {
                    hasMerchantId = true;
                    tokenizationParametersBuilder.addParameter("gatewayMerchantId",
                            (String) valid);
                }
                // Only pairs where both key and value are strings are copied into the tokenization
                // parameters; other entries are skipped.
                if ((valid = merchantInfo.getTable("additionalParameters")) instanceof LuaTable)
                {
                    final LuaTable additionalParameters = (LuaTable) valid;
                    Enumeration keys = additionalParameters.map.keys();
                    while (keys.hasMoreElements())
                    {
                        Object item = keys.nextElement();
                        if (item instanceof String)
                        {
                            String key = (String) item;
                            Object v = additionalParameters.map.get(key);
                            if (v instanceof String)
                            {
                                tokenizationParametersBuilder.addParameter(key, (String) v);
                            }
                        }
                    }
                }
            }
            // Checks run in this order, so a gateway request missing both fields reports 104 only.
            // A network-token request needs only publicKey.
            tokenizationParametersBuilder.setPaymentMethodTokenizationType(tokenizationType);
            if (tokenizationType == WalletConstants.PAYMENT_METHOD_TOKENIZATION_TYPE_PAYMENT_GATEWAY)
            {
                if (!hasMerchantId)
                {
                    merchantInfoValid = false;
                    // merchant ID missing
                    reportStatus(104);
                }
                else if (!hasMerchantName)
                {
                    merchantInfoValid = false;
                    // merchant name missing
                    reportStatus(103);
                }
            }
            else if (tokenizationType == WalletConstants.PAYMENT_METHOD_TOKENIZATION_TYPE_NETWORK_TOKEN)
            {
                if (!hasPublicKey)
                {
                    merchantInfoValid = false;
                    // public key missing
                    reportStatus(107);
                }
            }
            // A merchant failure skips everything below, leaving paymentDataRequest null so the
            // sheet is not launched.
            if (merchantInfoValid)
            {
                {
                    valid = params.getTable("paymentSummary");

                    final LuaTable paymentSummary = (valid instanceof LuaTable)
                            ? (LuaTable) valid
                            : null;
                    boolean paymentSummaryValid = true;
                    // The price status defaults to final, so a price is required unless
                    // priceStatus says otherwise.
                    int totalPriceStatus = WalletConstants.TOTAL_PRICE_STATUS_FINAL;
                    boolean hasTotalPrice = false;
                    boolean hasCurrencyCode = false;
                    if (paymentSummary instanceof LuaTable)
                    {
                        if ((valid = paymentSummary.getTable("currencyCode")) instanceof String)
                        {
                            hasCurrencyCode = true;
                            transactionInfoBuilder.setCurrencyCode((String) valid);
                        }
                        if ((valid = paymentSummary.getTable("priceDetails")) instanceof LuaTable)
                        {
                            final LuaTable priceDetails = (LuaTable) valid;
                            if ((valid = priceDetails.getTable("price")) instanceof Double)
                            {
                                hasTotalPrice = true;
                                // The price must be a number and is sent as its Double text: 10.5
                                // becomes "10.5" and a whole 10 becomes "10.0".
                                transactionInfoBuilder.setTotalPrice(valid.toString());
                            }
                            int priceStatus = -1;
                            if ((valid = priceDetails.getTable("priceStatus")) instanceof Double)
                            {
                                priceStatus = ((Double) valid).intValue();
                            }
                            // priceStatus 13 maps to not currently known and 11 to estimated; any
                            // other value, or no value at all, keeps final.
                            if (priceStatus == 13)
                            {
                                totalPriceStatus = WalletConstants.TOTAL_PRICE_STATUS_NOT_CURRENTLY_KNOWN;
                            }
                            else if (priceStatus == 11)
                            {
                                totalPriceStatus = WalletConstants.TOTAL_PRICE_STATUS_ESTIMATED;
                            }
                        }
                    }
                    transactionInfoBuilder.setTotalPriceStatus(totalPriceStatus);
                    // A price is checked only when the status is known or estimated; with status
                    // 13 a missing price passes.
                    if (totalPriceStatus != WalletConstants.TOTAL_PRICE_STATUS_NOT_CURRENTLY_KNOWN)
                    {
                        if (!hasTotalPrice)
                        {
                            paymentSummaryValid = false;
                            // total price missing
                            reportStatus(101);
                        }
                    }
                    // Runs only if the price check passed, so a request missing both price and
                    // currency reports 101 alone.
                    if (paymentSummaryValid)
                    {
                        if (!hasCurrencyCode)
                        {
                            paymentSummaryValid = false;
                            // currency code missing
                            reportStatus(102);
                        }
                    }
                    if (paymentSummaryValid)
                    {
                        valid = params.getTable("paymentCardsInfo");
                        final LuaTable paymentCardsInfo = (valid instanceof LuaTable)
                                ? (LuaTable) valid
                                : null;

                        boolean hasCardNetwork = false;
                        boolean hasPaymentMethod = false;
                        if (paymentCardsInfo != null)
                        {
                            if ((valid = paymentCardsInfo.getTable("paymentCardNetworks")) instanceof LuaTable)
                            {
                                final LuaTable paymentCardNetworks = (LuaTable) valid;
                                // Entries that are not numbers, or that mapType turns into -1, are
                                // skipped and do not count toward hasCardNetwork.
                                for (Object item : paymentCardNetworks.list)
                                {
                                    if (!(item instanceof Double))
                                    {
                                        continue;
                                    }
                                    final int cardNetwork = mapType(((Double) item).intValue());
                                    if (cardNetwork == -1)
                                    {
                                        continue;
                                    }
                                    hasCardNetwork = true;
                                    cardRequirementsBuilder.addAllowedCardNetwork(cardNetwork);
                                }
                            }
                            if ((valid = paymentCardsInfo.getTable("paymentMethodType")) instanceof LuaTable)
                            {
                                final LuaTable paymentMethodTypes = (LuaTable) valid;
                                // Each numeric entry either sets the prepaid flag (8) or is mapped
                                // and, when valid, added as an allowed payment method.
                                for (Object item : paymentMethodTypes.list)
                                {
                                    if (item instanceof Double)
                                    {
                                        int paymentMethod = ((Double) item).intValue();
                                        // 8 stands for prepaid cards
                                        if (paymentMethod == 8)
                                        {
                                            // Prepaid is a flag on the card requirements, not an
                                            // allowed method, so it does not set
                                            // hasPaymentMethod. A list holding only 8
                                            // still gets the two default methods.
                                            cardRequirementsBuilder.setAllowPrepaidCards(true);
                                        }
                                        else
                                        {
                                            paymentMethod = mapType(paymentMethod);
                                            if (paymentMethod != -1)
                                            {
                                                hasPaymentMethod = true;
                                                paymentDataRequestBuilder.addAllowedPaymentMethod(paymentMethod);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // With no valid network listed, including when paymentCardsInfo is absent,
                        // these four networks are used.
                        if (!hasCardNetwork)
                        {
                            cardRequirementsBuilder
                                    .addAllowedCardNetwork(WalletConstants.CARD_NETWORK_MASTERCARD);
                            cardRequirementsBuilder
                                    .addAllowedCardNetwork(WalletConstants.CARD_NETWORK_VISA);
                            cardRequirementsBuilder
                                    .addAllowedCardNetwork(WalletConstants.CARD_NETWORK_AMEX);
                            cardRequirementsBuilder
                                    .addAllowedCardNetwork(WalletConstants.CARD_NETWORK_DISCOVER);
                        }
                        // With no valid method listed, both plain and tokenized cards are allowed.
                        if (!hasPaymentMethod)
                        {
                            paymentDataRequestBuilder
                                    .addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_CARD);
                            paymentDataRequestBuilder
                                    .addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_TOKENIZED_CARD);
                        }
                        {

                            valid = params.getTable("shippingAddressInfo");
                            final LuaTable shippingAddressInfo = (valid instanceof LuaTable)
                                    ? (LuaTable) valid
                                    : null;
                            Boolean emailRequired = Boolean.FALSE;
                            Boolean phoneNumberRequired = Boolean.FALSE;
                            // Name and postal address default to true, so an absent
                            // shippingAddressInfo still asks for a shipping address.
                            Boolean shippingNameRequired = Boolean.TRUE;
                            Boolean shippingPostalRequired = Boolean.TRUE;
                            if (shippingAddressInfo != null)
                            {
                                // Each field is used only when CommonUtil.toBoolean returns a
                                // Boolean; otherwise the default above stays.
                                if ((valid = CommonUtil
                                        .toBoolean(shippingAddressInfo.getTable("name"))) instanceof Boolean)
                                {
                                    shippingNameRequired = (Boolean) valid;
                                }
                                if ((valid = CommonUtil
                                        .toBoolean(shippingAddressInfo.getTable("postalAddress"))) instanceof Boolean)
                                {
                                    shippingPostalRequired = (Boolean) valid;
                                }
                                if ((valid = CommonUtil
                                        .toBoolean(shippingAddressInfo.getTable("email"))) instanceof Boolean)
                                {
                                    emailRequired = (Boolean) valid;
                                }
                                if ((valid = CommonUtil
                                        .toBoolean(shippingAddressInfo.getTable("phoneNumber"))) instanceof Boolean)
                                {
                                    phoneNumberRequired = (Boolean) valid;
                                }
                                // Only string entries are added as allowed shipping country codes;
                                // other entries are ignored.
                                if ((valid = shippingAddressInfo
                                        .getTable("allowedShippingCountryCodes")) instanceof LuaTable)
                                {
                                    LuaTable allowedCountryCodes = (LuaTable) valid;
                                    for (Object item : allowedCountryCodes.list)
                                    {
                                        if (item instanceof String)
                                        {
                                            shippingRequirementsBuilder
                                                    .addAllowedCountryCode((String) item);
                                        }
                                    }
                                }
                            }
                            // A shipping address is required when either name or postal address is
                            // wanted. Only both set to false turns it off.
                            if (shippingNameRequired || shippingPostalRequired)
                            {
                                paymentDataRequestBuilder.setShippingAddressRequired(true);
                            }
                            else
                            {
                                paymentDataRequestBuilder.setShippingAddressRequired(false);
                            }
                            // The billing block below can only turn these two flags on, so
                            // email or phone is asked for when either block asks for it.
                            paymentDataRequestBuilder.setEmailRequired(emailRequired);
                            paymentDataRequestBuilder.setPhoneNumberRequired(phoneNumberRequired);
                        }
                        {
                            valid = params.getTable("billingAddressInfo");
                            final LuaTable billingAddressInfo = (valid instanceof LuaTable)
                                    ? (LuaTable) valid
                                    : null;
                            Boolean emailRequired = Boolean.FALSE;
                            Boolean phoneNumberRequired = Boolean.FALSE;
                            // As with shipping, billing name and postal default to true, so the
                            // billing address is required unless the script sets both to false.
                            Boolean billingNameRequired = Boolean.TRUE;
                            Boolean billingPostalRequired = Boolean.TRUE;

                            if (billingAddressInfo != null)
                            {
                                // The billing address format is set only when a billingAddressInfo
                                // table exists, starting from the minimal format.
                                int billingAddressFormat = WalletConstants.BILLING_ADDRESS_FORMAT_MIN;
                                if ((valid = CommonUtil
                                        .toBoolean(billingAddressInfo.getTable("name"))) instanceof Boolean)
                                {
                                    billingNameRequired = (Boolean) valid;
                                }
                                if ((valid = CommonUtil
                                        .toBoolean(billingAddressInfo.getTable("postalAddress"))) instanceof Boolean)
                                {
                                    billingPostalRequired = (Boolean) valid;
                                }
                                if ((valid = CommonUtil
                                        .toBoolean(billingAddressInfo.getTable("email"))) instanceof Boolean)
                                {
                                    emailRequired = (Boolean) valid;
                                }
                                if ((valid = CommonUtil
                                        .toBoolean(billingAddressInfo.getTable("phoneNumber"))) instanceof Boolean)
                                {
                                    phoneNumberRequired = (Boolean) valid;
                                }
                                if ((valid = billingAddressInfo
                                        .getTable("billingAddressFormat")) instanceof Double)
                                {
                                    billingAddressFormat = ((Double) valid).intValue();
                                    // Only 10 maps to the full format; any other number is passed
                                    // to the builder unchanged.
                                    if (billingAddressFormat == 10)
                                    {
                                        billingAddressFormat = WalletConstants.BILLING_ADDRESS_FORMAT_FULL;
                                    }
                                }
                                cardRequirementsBuilder.setBillingAddressFormat(billingAddressFormat);
                            }
                            if (billingNameRequired || billingPostalRequired)
                            {
                                cardRequirementsBuilder.setBillingAddressRequired(true);
                            }
                            else
                            {
                                cardRequirementsBuilder.setBillingAddressRequired(false);
                            }
                            // These two checks only add requirements on top of the shipping
                            // block's settings.
                            if (emailRequired)
                            {
                                paymentDataRequestBuilder.setEmailRequired(true);
                            }
                            if (phoneNumberRequired)
                            {
                                paymentDataRequestBuilder.setPhoneNumberRequired(true);
                            }
                        }
                        // All builders are finished here, after every check has passed, so a
                        // failed request never builds a partial PaymentDataRequest.
                        paymentDataRequestBuilder.setTransactionInfo(transactionInfoBuilder.build());
                        paymentDataRequestBuilder.setCardRequirements(cardRequirementsBuilder.build());
                        paymentDataRequestBuilder
                                .setShippingAddressRequirements(shippingRequirementsBuilder.build());
                        paymentDataRequestBuilder.setPaymentMethodTokenizationParameters(
                                tokenizationParametersBuilder.build());
                        paymentDataRequest = paymentDataRequestBuilder.build();
                    }
                    else
                    {
                        paymentDataRequest = null;
                    }
                }
            }
            else
            {
                paymentDataRequest = null;
            }
        }
        if (paymentDataRequest != null)
        {
            // The listener is registered before the sheet opens so that onActivityResult receives
            // the result. It is removed again when request code 991 comes back.
            ActivityLifeCycleManager.addActivityLifeCycleListener(this);
            paymentDataTask = paymentsClient.loadPaymentData(paymentDataRequest);
            // AutoResolveHelper shows the Google Pay sheet from the current activity and returns
            // its result with request code 991, which onActivityResult matches.
            AutoResolveHelper.resolveTask(paymentDataTask, KonyMain.getActContext(),
                    991);
        }
    }

    /**
     * Handles only the readiness task. It casts the result to Boolean and passes it to
     * readyCallback. An ApiException or any other Throwable is logged at level 2, and the callback
     * is then not called.
     */
    @Override
    final public void onComplete(@NonNull Task task)
    {
        try
        {
            final Boolean result = (Boolean) task.getResult(ApiException.class);
            if (readyCallback instanceof Function)
            {
                readyCallback.executeAsync(new Object[] { result });
            }
        }
        catch (ApiException e)
        {
            KonyApplication.getKonyLoggerInstance().log(2, "KonyPaymentsManager",
                    Log.getStackTraceString(e));
        }
        catch (Throwable e)
        {
            KonyApplication.getKonyLoggerInstance().log(2, "KonyPaymentsManager",
                    Log.getStackTraceString(e));
        }
        // Cleared in every case, so each readiness callback runs at most once.
        readyCallback = null;
    }

    /**
     * Handles the payment sheet's return. Only request code 991 is acted on, and any other code
     * passes through after the superclass call.
     */
    @Override
    final public void onActivityResult(int requestCode,
            int resultCode,
            Intent data)
    {
        // The superclass call comes first, so its own handling runs for every request code, not
        // just 991.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            // request code of the payment data request
            case 991:
                // The listener is removed before the result is handled, so one sheet result is
                // processed once.
                ActivityLifeCycleManager.removeActivityLifeCycleListener(this);

                switch (resultCode)
                {
                    case Activity.RESULT_OK:

                        // The PaymentData is read only when the result is OK; its fields are read
                        // lazily when the script reads keys from the result table.
                        final PaymentData paymentData = PaymentData.getFromIntent(data);

                        try
                        {
                            if (resultCallback instanceof Function)
                            {
                                final PaymentResultTable resultTable = new PaymentResultTable(paymentData);
                                resultCallback.executeAsync(new Object[] { resultTable });
                            }
                        }
                        catch (Exception e)
                        {
                            KonyApplication.getKonyLoggerInstance().log(2, "KonyPaymentsManager",
                                    Log.getStackTraceString(e));
                        }
                        // After success the shared state is reset even if the callback threw, so a
                        // new request can start.
                        paymentDataTask = null;
                        instance = null;
                        break;

                    // A cancel clears state without calling either callback, so the script is not
                    // told that the user closed the sheet.
                    case Activity.RESULT_CANCELED:
                        paymentDataTask = null;
                        instance = null;
                        break;

                    // The Wallet status code from the intent goes to the fail callback, and
                    // reportStatus also resets the shared state.
                    case AutoResolveHelper.RESULT_ERROR:
                        Status status = AutoResolveHelper.getStatusFromIntent(data);
                        reportStatus(status.getStatusCode());
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * A read-only table over one PaymentData. Each getTable call builds its value on demand, so
     * reading the same address key twice returns two separate LuaTables.
     */
    final class PaymentResultTable extends JSTable
    {
        private PaymentData paymentData = null;

        PaymentResultTable(PaymentData paymentData)
        {
            this.paymentData = paymentData;
        }

        @Override
        public final Object getTable(Object key)
        {
            // Interning lets the == comparisons below match the literal keys. The key must be a
            // String, and an unknown key returns null.
            String name = ((String) key).intern();
            Object result = null;
            if (name == "transactionID")
            {
                result = this.paymentData.getGoogleTransactionId();
            }
            else if (name == "paymentToken")
            {
                final PaymentMethodToken paymentMethodToken = this.paymentData
                        .getPaymentMethodToken();
                if (paymentMethodToken != null)
                {
                    result = paymentMethodToken.getToken();
                }
            }
            else if (name == "selectedCardInfo")
            {
                String text = null;
                final CardInfo cardInfo = this.paymentData.getCardInfo();
                if (cardInfo != null)
                {
                    final LuaTable cardTable = new LuaTable();
                    text = cardInfo.getCardNetwork();
                    // The raw network string is translated through networkNames; a network not in
                    // that table stores null.
                    cardTable.setTable("cardNetwork", networkNames.get(text));

                    // The card class becomes a script constant; a class outside these four gives
                    // null.
                    switch (cardInfo.getCardClass())
                    {
                        case WalletConstants.CARD_CLASS_UNKNOWN:
                            text = "KONY_METHODTYPE_UNKNOWN";
                            break;

                        case WalletConstants.CARD_CLASS_CREDIT:
                            text = "KONY_METHODTYPE_CREDIT";
                            break;

                        case WalletConstants.CARD_CLASS_DEBIT:
                            text = "KONY_METHODTYPE_DEBIT";
                            break;

                        case WalletConstants.CARD_CLASS_PREPAID:
                            text = "KONY_METHODTYPE_PREPAID";
                            break;

                        default:
                            text = null;
                            break;
                    }
                    cardTable.setTable("cardPaymentMethod", text);
                    result = cardTable;
                }
            }
            else if (name == "shippingAddressInfo")
            {
                String text = null;
                UserAddress shippingAddress = this.paymentData.getShippingAddress();
                if (shippingAddress != null)
                {
                    LuaTable addressTable = new LuaTable();

                    text = shippingAddress.getName();
                    addressTable.setTable("name", text);

                    text = shippingAddress.getPhoneNumber();
                    addressTable.setTable("phoneNumber", text);

                    text = shippingAddress.getEmailAddress();
                    addressTable.setTable("email", text);

                    text = shippingAddress.getPostalCode();
                    addressTable.setTable("postalCode", text);

                    text = shippingAddress.getCountryCode();
                    addressTable.setTable("country", text);

                    text = shippingAddress.getAdministrativeArea();
                    addressTable.setTable("administrativeArea", text);

                    text = shippingAddress.getLocality();
                    addressTable.setTable("locality", text);

                    // The five address lines are joined with single spaces and only the ends are
                    // trimmed. For example, "1 Main St" followed by four empty lines gives "1 Main
                    // St", but an empty line in the middle leaves two spaces.
                    text = shippingAddress.getAddress1() + " " + shippingAddress.getAddress2() + " "
                            + shippingAddress.getAddress3() + " " + shippingAddress.getAddress4()
                            + " " + shippingAddress.getAddress5();
                    text = text.trim();
                    addressTable.setTable("area", text);

                    text = shippingAddress.getSortingCode();
                    addressTable.setTable("sortingCode", text);

                    text = shippingAddress.getCompanyName();
                    addressTable.setTable("companyName", text);

                    // The boolean is boxed and stored directly, not as text.
                    addressTable.setTable("isPostBox", shippingAddress.isPostBox());

                    result = addressTable;
                }
            }
            else if (name == "billingAddressInfo")
            {
                String text = null;
                final CardInfo paymentCardInfo = this.paymentData.getCardInfo();
                // The billing address comes from the card info rather than from PaymentData
                // itself, so with no card info this key returns null.
                UserAddress billingAddress = paymentCardInfo != null
                        ? paymentCardInfo.getBillingAddress()
                        : null;
                if (billingAddress != null)
                {
                    LuaTable addressTable = new LuaTable();

                    text = billingAddress.getName();
                    addressTable.setTable("name", text);

                    text = billingAddress.getPhoneNumber();
                    addressTable.setTable("phoneNumber", text);

                    text = billingAddress.getEmailAddress();
                    addressTable.setTable("email", text);

                    text = billingAddress.getPostalCode();
                    addressTable.setTable("postalCode", text);

                    text = billingAddress.getCountryCode();
                    addressTable.setTable("country", text);

                    text = billingAddress.getAdministrativeArea();
                    addressTable.setTable("administrativeArea", text);

                    text = billingAddress.getLocality();
                    addressTable.setTable("locality", text);

                    text = billingAddress.getAddress1() + " " + billingAddress.getAddress2() + " "
                            + billingAddress.getAddress3() + " " + billingAddress.getAddress4() + " "
                            + billingAddress.getAddress5();
                    text = text.trim();
                    addressTable.setTable("area", text);

                    text = billingAddress.getSortingCode();
                    addressTable.setTable("sortingCode", text);

                    text = billingAddress.getCompanyName();
                    addressTable.setTable("companyName", text);

                    addressTable.setTable("isPostBox", billingAddress.isPostBox());

                    result = addressTable;
                }
            }
            // Returns null for unknown keys and whenever the needed part of PaymentData is
            // missing.
            return result;
        }

    }
}
