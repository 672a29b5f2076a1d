/*
 * Shows an activation code in a bottom sheet that cannot be cancelled. From the sheet the user can
 * copy the code, or send it by WhatsApp or SMS, chosen by the payload's channel. The close button
 * is the only way out. It stays disabled, with a mm:ss countdown, until the payload's expiry time
 * has passed. All content comes from a ShareContent set before show().
 */
package app.dialog;

import app.data.AppPrefs;

import app.webbridge.ToastMaker;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.w38s.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ShareCodeDialog extends BottomSheetDialog
{
    ShareContent payload;
    Activity activity;

    public ShareCodeDialog(Activity context, ShareContent content)
    {
        super(context);
        activity = context;
        payload = content;
        // Back presses and taps outside do not dismiss the sheet, leaving the timed close button
        // as the exit.
        super.setCancelable(false);
    }

    private void sendWhatsApp(View view)
    {
        // Sending happens only when state is 0; with any other state the button does nothing.
        if (payload.state == 0)
        {
            try
            {
                // The plus sign is stripped and the text is URL-encoded. For example, phone "+123"
                // and message "a b" give wa.me/123?text=a+b.
                AppPrefs.getInstance(activity).openUrl("https://wa.me/"
                        + payload.phone.replace("+", "") + "?text="
                        + URLEncoder.encode(payload.message, "UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                ToastMaker.make(activity, "Tidak dapat mengirim pesan!",
                        Toast.LENGTH_SHORT, ToastMaker.STYLE_DEFAULT).show();
            }
        }
    }

    private void sendSms(View view)
    {
        // The SMS MIME type with "address" and "sms_body" extras asks an SMS app to open a
        // prefilled draft.
        Intent sms = new Intent(Intent.ACTION_VIEW);
        sms.setType("vnd.android-dir/mms-sms");
        sms.putExtra("address", payload.phone);
        sms.putExtra("sms_body", payload.message);
        sms.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(sms);
    }

    private void onCloseClicked(View view)
    {
        dismiss();
    }

    private void copyCode(View view)
    {
        // Copies the message field, which is the code text shown in the sheet. The toast fills the
        // {STR} placeholder with the code label.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboard != null)
        {
            clipboard.setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.text_activation_code),
                    payload.message));
            Toast.makeText(activity, activity.getString(R.string.copied_to_clipboard)
                            .replace("{STR}", activity.getString(R.string.text_code)),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void show()
    {
        View content = View.inflate(activity, R.layout.dialog_activation_code, null);
        TextView title = content.findViewById(R.id.title);
        title.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        title.setText(R.string.text_activation_code);

        TextView heading = content.findViewById(R.id.heading);
        heading.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(payload.heading, Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml(payload.heading));

        TextView msg = content.findViewById(R.id.msg);
        msg.setText(payload.message);

        // The note must be non-null here. Its default is the empty string, and an empty note hides
        // the hint view.
        if (!payload.note.isEmpty())
        {
            TextView note = content.findViewById(R.id.hint);
            note.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? Html.fromHtml(payload.note, Html.FROM_HTML_MODE_LEGACY)
                    : Html.fromHtml(payload.note));
        }
        else
        {
            content.findViewById(R.id.hint).setVisibility(View.GONE);
        }

        // The match ignores case, so "WhatsApp" also routes to WhatsApp. Any other channel,
        // including an empty one, falls back to SMS.
        if (payload.channel.equalsIgnoreCase("whatsapp"))
        {
            content.findViewById(R.id.b_send).setOnClickListener((View v) -> sendWhatsApp(v));
        }
        else
        {
            content.findViewById(R.id.b_send).setOnClickListener((View v) -> sendSms(v));
        }

        MaterialButton closeButton = content.findViewById(R.id.b_close);
        closeButton.setOnClickListener((View v) -> onCloseClicked(v));
        closeButton.setEnabled(false);

        // The close button unlocks once the expiry countdown has run out.
        long current = System.currentTimeMillis() / 1000L;
        long target = current + payload.expiryMinutes * 60L;
        // The duration is the expiry in whole seconds. For example, expiryMinutes 2 gives 120000
        // ms, ticking every second, and an expiry of 0 enables the button at once.
        new CountDownTimer(1000L * (target - (System.currentTimeMillis() / 1000L)), 1000L)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                // Minutes and seconds are taken within the hour and minute. For example, 95000 ms
                // shows 01:35, and any whole hours are dropped from the display.
                String time = String.format(Locale.getDefault(), "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
                                - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                closeButton.setText(String.format("%s (%s)",
                        activity.getString(R.string.close), time));
            }

            @Override
            public void onFinish()
            {
                // When the timer ends, the countdown suffix is removed and closing is allowed.
                closeButton.setText(R.string.close);
                closeButton.setEnabled(true);
            }
        }.start();

        content.findViewById(R.id.copy).setOnClickListener((View v) -> copyCode(v));
        super.setContentView(content);
        super.show();
    }

    /**
     * Data for the sheet. Phone, channel and message have no defaults, and channel must be
     * non-null before show().
     */
    public static class ShareContent
    {
        public String heading = "";
        public String note = "";
        /**
         * Default countdown length in minutes before the sheet can be closed.
         */
        public int expiryMinutes = 2;
        public int state;
        public String phone;
        public String channel;
        public String message;
    }
}
