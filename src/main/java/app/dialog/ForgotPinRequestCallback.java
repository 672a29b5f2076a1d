/*
 * Turns the server's reply to the PIN-code request into a single call on the owning dialog's
 * listener. The progress dialog is dismissed first on both the failure and the success path. Parse
 * errors and missing required keys are caught and reported as errors, so the listener always hears
 * back.
 */
package app.dialog;

import app.webbridge.ApiClient;

import app.widget.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

class ForgotPinRequestCallback implements ApiClient.ApiCallback {
    final ForgotPinDialog owner;
    final LoadingDialog loading;

    ForgotPinRequestCallback(ForgotPinDialog owner, LoadingDialog loading) {
        this.owner = owner;
        this.loading = loading;
    }

    @Override
    public void onFailure(String message) {
        // A transport failure passes its message straight to onError.
        loading.dismiss();
        owner.listener.onError(message);
    }

    @Override
    public void onSuccess(String response) {
        loading.dismiss();

        ForgotPinDialog.ForgotPinListener target;

        try {
            JSONObject object = new JSONObject(response);

            // There are two success flags: the outer one covers the whole request and the inner
            // one, under "settings", covers the action. Both must be true to reach onCodeSent.
            if (object.getBoolean("success")) {
                if (object.has("settings")) {
                    if (object.getJSONObject("settings").getBoolean("success")) {
                        ForgotPinDialog.ForgotPinListener listener = owner.listener;

                        if (object.getJSONObject("settings").has("message")) {
                            String message = object.getJSONObject("settings").getString("message");

                            listener.onCodeSent(message);
                        } else {
                            // This fixed text is used when the server reports success without a
                            // message.
                            listener.onCodeSent("Silakan masukkan kode verifikasi yang telah kami kirim ke email kamu.");
                        }

                        return;
                    }

                    target = owner.listener;
                    // onError receives an empty string when the settings action failed without a
                    // message.
                    String errorMessage = object.getJSONObject("settings").has("message") ? object.getJSONObject("settings").getString("message") : "";

                    target.onError(errorMessage);
                } else {
                    target = owner.listener;
                    // A top-level success without a settings object is still reported as an error.
                    target.onError("No configuration file!");
                }

                return;
            }

            // A failed request without "message" throws here and ends in the catch below.
            owner.listener.onError(object.getString("message"));
        } catch (JSONException e) {
            // Malformed JSON, or a required key that is missing or of the wrong type, is reported
            // with the parser's own text.
            owner.listener.onError(e.getMessage());
        }
    }
}
