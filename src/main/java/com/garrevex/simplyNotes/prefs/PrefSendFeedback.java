/*
 * On tap, opens a chooser of apps able to send a prefilled email to a fixed feedback address. The
 * subject carries the device model and Android release.
 */
package com.garrevex.simplyNotes.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;

import com.garrevex.simplyNotes.R;

public class PrefSendFeedback extends Preference {
    private static final String emailAddress = "feedback@notesapp.example";
    private static final String LOG_TAG = "JN";
    private Activity context;

    public PrefSendFeedback(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast requires the inflating context to be an Activity; any other context throws
        // ClassCastException here.
        this.context = (Activity)context;
    }

    private void launchEmailClient() {
        final Intent mailIntent = new Intent(Intent.ACTION_SEND);
        String model = Build.MODEL;
        String androidVersion = Build.VERSION.RELEASE;
        // The rfc822 message type steers the chooser toward email clients.
        mailIntent.setType("message/rfc822");
        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
        // For a model "M1" on release "13", the subject text is followed by " (M1/13)".
        mailIntent.putExtra(Intent.EXTRA_SUBJECT,
                context.getString(R.string.pref_send_feedback_email_subj)
                        + " (" + model + "/" + androidVersion + ")");
        mailIntent.putExtra(Intent.EXTRA_TEXT, context.getString(
                R.string.pref_send_feedback_email_text));
        // Any failure to start the chooser is only logged, so the tap then shows nothing.
        try {
            context.startActivity(Intent.createChooser(mailIntent,
                    context.getString(R.string.pref_send_feedback_chooser_title)));
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Cannot launch send feedback intent");
        }
    }

    @Override
    protected void onClick() {
        launchEmailClient();
    }
}
