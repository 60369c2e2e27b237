// Stand-in for JiGuang's verification SDK (JVerification, cn.jiguang.sdk:jverification, not served here), a
// sign-in service: its one-click login asks the phone's carrier, over the carrier's network, for the number of
// the SIM in use. No carrier can be reached here, so the number is the one the phone reports for its line
// (TelephonyManager, which needs READ_PHONE_STATE, as the SDK does); the login token is a fresh random one for
// that number, which the app's server would verify with JiGuang.
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

import java.util.Collections;
import java.util.UUID;

public final class JVerificationInterface {
    private static String number;

    private JVerificationInterface() {
    }

    /**
     * Takes the phone's number: 7000 and the masked number ("securityNum" of operatorReturn) when it has one,
     * 7001 when it has none.
     */
    public static synchronized void preLogin(Context context, int timeOut, PreLoginListener listener) {
        String line;
        try {
            line = context.getSystemService(TelephonyManager.class).getLine1Number();
        } catch (SecurityException e) {
            line = null;
        }
        number = line == null ? null : line.replaceFirst("^\\+86", "");
        if (number == null || !number.matches("1\\d{10}")) {
            number = null;
            listener.onResult(7001, "preLogin failed", new JSONObject());
            return;
        }
        String masked = number.substring(0, 3) + "****" + number.substring(7);
        listener.onResult(7000, "preLogin success", new JSONObject(Collections.singletonMap("securityNum", masked)));
    }

    /**
     * The one-click login of the number preLogin took: 6000 and a login token, or 6001 when there is none.
     */
    public static synchronized void loginAuth(Context context, boolean autoFinish, VerifyListener listener) {
        if (number == null) {
            listener.onResult(6001, "fetch loginToken failed", null, new JSONObject());
            return;
        }
        listener.onResult(6000, UUID.randomUUID().toString().replace("-", ""), null, new JSONObject());
    }
}
