package app.data;

import org.json.JSONObject;

/**
 * The account's details from "account_details" results; only its security settings are read:
 * {"security":{"otp":"email"|"sms"|"none","login_notify":bool,"order_verify":bool}}.
 */
public class Account {
    /**
     * Never null: when "security" is absent the defaults stay, so otp reads "none" and both flags
     * read false.
     */
    private final Security security = new Security();

    public static Account fromJson(JSONObject json) {
        Account account = new Account();
        JSONObject security = json.optJSONObject("security");
        if (security != null) {
            // A block without "otp" also gives "none", the same as a missing block.
            account.security.otp = security.optString("otp", "none");
            // A missing or non-boolean flag reads false.
            account.security.loginNotify = security.optBoolean("login_notify");
            account.security.orderVerify = security.optBoolean("order_verify");
        }
        return account;
    }

    public Security getSecurity() {
        return security;
    }

    public static class Security {
        private String otp = "none";
        private boolean loginNotify;
        private boolean orderVerify;

        /** How a one-time code is sent at login: "email", "sms" or "none". */
        public String getOtp() {
            return otp;
        }

        public boolean isLoginNotify() {
            return loginNotify;
        }

        public boolean isOrderVerify() {
            return orderVerify;
        }
    }
}
