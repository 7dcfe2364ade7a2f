/*
 * Reads what the phone knows about its carriers through TelephonyManager and SubscriptionManager.
 * telephony picks the manager bound to the default data subscription, and dataOperator,
 * operatorName and dataCountry all go through it. dataCountry first maps the operator's
 * three-digit MCC through a table built once, then falls back to the SIM's and the network's ISO
 * codes. subscriptions lists each active SIM on its own, and describe joins everything into one
 * string for logs.
 */
package app.vpn;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import kotlin.Triple;

/**
 * What the data SIM says about its carrier. Every value is "" when unknown, never null.
 */
public abstract class CarrierInfo {

    // MCC -> ISO country code, built once
    private static final HashMap mccCountries = (HashMap) new ProviderFactory(1).invoke();

    // The manager of the default data subscription, else the default one
    public static TelephonyManager telephony(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return null;
        }
        // With no data SIM set this returns an invalid id, so the check falls through to the
        // unbound manager.
        int id = SubscriptionManager.getDefaultDataSubscriptionId();
        if (SubscriptionManager.isValidSubscriptionId(id)) {
            TelephonyManager forData = manager.createForSubscriptionId(id);
            if (forData != null) {
                return forData;
            }
        }
        return manager;
    }

    // MCC+MNC, e.g. "42001"
    public static String dataOperator(Context context) {
        TelephonyManager manager = telephony(context);
        String operator = manager != null ? manager.getSimOperator() : null;
        // A SIM that is not ready can report "", and null is turned into "" too, so callers only
        // need a length check.
        return operator != null ? operator.trim() : "";
    }

    public static String operatorName(Context context) {
        TelephonyManager manager = telephony(context);
        if (manager == null) {
            return "";
        }
        String name = manager.getSimOperatorName();
        // A blank SIM name falls back to the name of the network the phone is registered on.
        if (name == null || name.trim().isEmpty()) {
            name = manager.getNetworkOperatorName();
        }
        return name != null ? name.trim() : "";
    }

    // The country of the operator's MCC, else the SIM's, else the network's
    public static String dataCountry(Context context) {
        String operator = dataOperator(context);
        // The operator needs at least three digits to hold an MCC: "42001" looks up "420", while
        // "" or a shorter value goes straight to the ISO fallbacks.
        if (operator.length() >= 3) {
            String country = (String) mccCountries.get(operator.substring(0, 3));
            if (country != null) {
                return country;
            }
        }
        TelephonyManager manager = telephony(context);
        if (manager == null) {
            return "";
        }
        // Table hits come back as stored, while ISO codes pass through normalizeCountry, so a SIM
        // reporting "us" gives "US".
        String country = normalizeCountry(manager.getSimCountryIso());
        if (country.length() == 0) {
            country = normalizeCountry(manager.getNetworkCountryIso());
        }
        return country;
    }

    // Triple(subscriptionId, countryIso, carrierName) per active SIM
    public static ArrayList subscriptions(Context context) {
        ArrayList result = new ArrayList();
        try {
            SubscriptionManager manager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            // A null list, as when no SIM is active, gives an empty result.
            List<SubscriptionInfo> infos = manager != null ? manager.getActiveSubscriptionInfoList() : null;
            if (infos != null) {
                for (SubscriptionInfo info : infos) {
                    CharSequence carrier = info.getCarrierName();
                    // The country ISO is passed on as the platform gives it, not normalized the
                    // way dataCountry's is.
                    result.add(new Triple(info.getSubscriptionId(), info.getCountryIso(), carrier != null ? carrier.toString() : ""));
                }
            }
        } catch (SecurityException e) {
            // Without phone-state permission the list call throws SecurityException, and the
            // result is then an empty list rather than a partial one.
            return new ArrayList();
        }
        return result;
    }

    public static String normalizeCountry(String country) {
        // Locale.US keeps upper-casing the same under every device locale, so "in" gives "IN" even
        // where the default locale is Turkish.
        return country != null ? country.trim().toUpperCase(Locale.US) : "";
    }

    public static String describe(Context context) {
        // The SIM list prints through the toString of ArrayList and Triple, e.g. "sims=[(1, us,
        // Name)]".
        return "op=" + dataOperator(context) + " name=" + operatorName(context) + " country=" + dataCountry(context)
                + " sims=" + subscriptions(context);
    }
}
