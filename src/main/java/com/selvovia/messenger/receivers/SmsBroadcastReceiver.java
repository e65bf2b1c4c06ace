/*
 * Reads incoming SMS for the verification code: onReceive keeps only SMS_RECEIVED broadcasts,
 * decodes the parts with getMessages, joins their bodies and drops the text unless
 * isVerificationSender accepts the sender. The first standalone four-digit run in the body goes to
 * every listener in SMS_LISTENERS.
 */
package com.selvovia.messenger.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import com.selvovia.messenger.utils.misc.Constants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes the verification code out of the SMS the verification number sends and hands it to the
 * screens waiting for it.
 */
public class SmsBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = SmsBroadcastReceiver.class.getSimpleName();
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * The code is four digits standing on their own.
     */
    private static final Pattern CODE_PATTERN = Pattern.compile("(?<![0-9])([0-9]{4})(?![0-9])");

    public interface SmsListener {
        void onCodeReceived(String code);
    }

    /**
     * A copy-on-write list, so adding or removing a listener while a code is handed out does not
     * disturb the loop.
     */
    public static final List<SmsListener> SMS_LISTENERS = new CopyOnWriteArrayList<SmsListener>();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SMS_RECEIVED.equals(intent.getAction())) {
            return;
        }

        SmsMessage[] messages = getMessages(intent);
        if (messages == null || messages.length == 0) {
            return;
        }

        // A long SMS arrives in parts
        String sender = messages[0].getOriginatingAddress();
        // Parts are joined in the order given, and parts with no body are skipped.
        StringBuilder body = new StringBuilder();
        for (SmsMessage message : messages) {
            if (message != null && message.getMessageBody() != null) {
                body.append(message.getMessageBody());
            }
        }

        // Only the first part's sender is checked, since every part of one message comes from the
        // same address.
        if (!isVerificationSender(sender)) {
            Log.d(TAG, "SMS not from the verification number: " + sender);
            return;
        }

        // The lookarounds reject longer digit runs: in "12345" nothing matches, while "code:
        // 1234." yields "1234".
        Matcher matcher = CODE_PATTERN.matcher(body);
        if (matcher.find()) {
            String code = matcher.group(1);
            Log.d(TAG, "verification code received");
            for (SmsListener listener : SMS_LISTENERS) {
                listener.onCodeReceived(code);
            }
        }
    }

    private static SmsMessage[] getMessages(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Telephony.Sms.Intents.getMessagesFromIntent(intent);
        }

        Bundle extras = intent.getExtras();
        // Before KitKat each raw PDU becomes one SmsMessage. A missing extras bundle or "pdus"
        // entry returns null, which onReceive treats like an empty message.
        Object[] pdus = extras != null ? (Object[]) extras.get("pdus") : null;
        if (pdus == null) {
            return null;
        }
        SmsMessage[] messages = new SmsMessage[pdus.length];
        for (int i = 0; i < pdus.length; i++) {
            messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
        }
        return messages;
    }

    /**
     * Compares the digits only, so "+1 555-555-0100" matches "+15555550100".
     */
    private static boolean isVerificationSender(String sender) {
        if (TextUtils.isEmpty(sender)) {
            return false;
        }
        String digits = sender.replaceAll("[^0-9]", "");
        String verifyDigits = Constants.VERIFY_PHONE.replaceAll("[^0-9]", "");
        // An address with no digits, such as an alphanumeric sender name, never matches, even if
        // VERIFY_PHONE has no digits either.
        return !TextUtils.isEmpty(digits) && digits.equals(verifyDigits);
    }
}
