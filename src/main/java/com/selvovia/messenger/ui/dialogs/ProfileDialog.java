/*
 * Shows a contact's profile as a dialog, with the name, the short JID or phone, an avatar letter
 * and an avatar image. The image comes from a local avatars directory or is downloaded into it.
 * Instances come only from showDialog, which sets the fields before show() triggers onCreate. When
 * opened from someone else's message that has an expiry, the dialog also shows a live timer. While
 * it is open, it reacts to service events: it refreshes the avatar on a matching VCard, and it
 * closes when the originating message or conversation goes away. Its service listener is removed
 * on dismissal.
 */
package com.selvovia.messenger.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvovia.messenger.R;
import com.selvovia.messenger.interfaces.IInviteDialogListener;
import com.selvovia.messenger.interfaces.ISendMessageListener;
import com.selvovia.messenger.interfaces.IServiceListener;
import com.selvovia.messenger.model.Conversation;
import com.selvovia.messenger.network.amazon.AmazonDownloader;
import com.selvovia.messenger.services.OTRService;
import com.selvovia.messenger.ui.widgets.AspectImageView;
import com.selvovia.messenger.ui.widgets.TimerTextView;
import com.selvovia.messenger.ui.widgets.TypefacedButton;
import com.selvovia.messenger.utils.encryption.EncryptionHelper;
import com.selvovia.messenger.utils.misc.AnsaService;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.misc.StorageHelper;

import java.io.File;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Message.Status;
import org.jivesoftware.smackx.packet.VCard;

public class ProfileDialog extends AvatarDisplayDialog implements DialogInterface.OnDismissListener, IServiceListener, AmazonDownloader.IDownloadListener {

    private AspectImageView aspectImageView;
    TextView nameTV;
    TextView jidTV;
    ProgressBar pBar;
    /**
     * Called after the dialog has already dismissed itself, when the send-message button is
     * tapped.
     */
    ISendMessageListener iSendMessageListener;
    String name;
    
    private TypefacedButton sendMessageBtn;
    /**
     * Read once, in onCreate. Changing it after show() has no effect on the button.
     */
    boolean showSendMessageButton;

    /**
     * The message the dialog was opened from, or null. When null, type 11 and 18 events are
     * ignored.
     */
    Message fromMessage;

    /**
     * Private: built only by showDialog, which sets the fields before show(). onCreate, run by
     * show(), reads showSendMessageButton and iSendMessageListener.
     */
    private ProfileDialog(Context context, String jid, String name, Message m) {
        super(context, jid);
        this.context = context;
        this.m = m;
        this.name = name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature is requested before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        AnsaService.addListener(this);
        setOnDismissListener(this);
        setContentView(R.layout.dialog_profile);

        nameTV = (TextView) findViewById(R.id.name);
        jidTV = (TextView) findViewById(R.id.jid);
        pBar = (ProgressBar) findViewById(R.id.p_bar);
        aspectImageView = (AspectImageView) findViewById(R.id.aspect_image_view);
        sendMessageBtn = (TypefacedButton) findViewById(R.id.send_message_btn);
        timerText = (TimerTextView) findViewById(R.id.timer_text);
        // The timer appears only for a non-error message from someone else with a non-zero expire.
        // timerText is registered with OTRService under the packet ID's hashCode, the same key
        // PhotoPreviewDialog uses.
        if (m != null) {
            if (!m.getStatus().equals(Status.ERROR)) {
                if (!Helper.isMyObject(m.getFrom())) {
                    if (m.getExpire() != 0) {
                        timerText.setVisibility(View.VISIBLE);
                        timerText.setMessage(m);
                        OTRService.putTimerListener(m.getPacketID().hashCode(),
                                timerText, m);
                    }
                }
            }
        }

        if (showSendMessageButton) {
            // The avatar area switches to a 4:3 aspect only when the send-message button is shown.
            aspectImageView.setAspect(4, 3);

            sendMessageBtn.setVisibility(View.VISIBLE);

            sendMessageBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The dialog closes before the callback runs, so the listener acts after the
                    // profile is gone.
                    dismiss();
                    if (iSendMessageListener != null)
                        iSendMessageListener.onButtonClick();
                }
            });
        }

        setCanceledOnTouchOutside(true);
        setCancelable(true);
        

        String shortJid = Helper.getShortJid(getJid(), true);

        // With a name, the second line shows the short JID, falling back to getPhone() when the
        // JID is empty. Without a name, the short JID goes on the name line and jidTV keeps its
        // layout text.
        if (!TextUtils.isEmpty(name)) {
            nameTV.setText(name);
            if (!TextUtils.isEmpty(shortJid))
                jidTV.setText(shortJid);
            else
                jidTV.setText(getPhone());
        } else {
            nameTV.setText(shortJid);
        }
        // The avatar letter comes from the short JID when it is non-empty and not a phone number.
        // Otherwise it comes from the name, and if the name is empty, from the short JID again.
        if(!Helper.isValidPhoneNumber(shortJid) && !TextUtils.isEmpty(shortJid))
        {
            avatar.setLetter(shortJid.toUpperCase().charAt(0));
        }
        else {
            if(!TextUtils.isEmpty(name))
                avatar.setLetter(name.toUpperCase().charAt(0));
            else
                avatar.setLetter(shortJid.toUpperCase().charAt(0));
        }
        updateAvatar();
        updateBackground();
    }

    /**
     * The avatar file is named by the MD5 of the short JID. If it is missing and the JID is
     * non-empty, the spinner and default avatar are shown while a download into that file is
     * queued, with this dialog as listener. Otherwise the file is displayed directly.
     */
    private void updateAvatar() {
        String shortJid = Helper.getShortJid(getJid(), true);

        String shortJidMD5 = EncryptionHelper.getMd5Checksum(shortJid);

        File file = new File(StorageHelper.getAvatarsDir(), shortJidMD5);
        if (!file.exists() && !TextUtils.isEmpty(shortJid)) {
            pBar.setVisibility(View.VISIBLE);
            displayAvatar();
            AmazonDownloader.add(
                    "your-s3-bucket", shortJidMD5, file, this);
        } else
            setAvatarImage(file);
    }
    
    private void setAvatarImage(File file) {
        displayAvatar(Uri.fromFile(file).toString());
    }

    /**
     * Both download callbacks go through avatar.post, so the view updates run on the UI thread.
     */
    @Override
    public void onCompleted(final File file) {
        avatar.post(new Runnable() {

            @Override
            public void run() {
                setAvatarImage(file);
                pBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onError(final AmazonDownloader.Reason reason) {
        avatar.post(new Runnable() {

            @Override
            public void run() {
                pBar.setVisibility(View.GONE);
            }
        });
        // Errors are only logged, and the default avatar shown in updateAvatar stays.
        Log.e(ProfileDialog.class.getSimpleName(), "error loading avatar: "
                + reason.toString());
    }

    /**
     * Convenience overloads: no source message, no send button, and a null shape colour in the
     * shorter form.
     */
    public static void showDialog(Context context, VCard user,
            IInviteDialogListener inviteDialogListener ,Integer shapeColor) {
        showDialog(context, user, inviteDialogListener, null, shapeColor, false, null);
    }

    public static void showDialog(Context context, VCard user,
            IInviteDialogListener inviteDialogListener) {
        showDialog(context, user, inviteDialogListener, null, null, false, null);
    }

    public static void showDialog(Context context, VCard vCard,
            IInviteDialogListener inviteDialogListener, Message m,
            Integer shapeColor, boolean sendMessageButton,
            ISendMessageListener iSendMessageListener) {
        
        // The JID is shortened with the one-argument getShortJid. onCreate and updateAvatar later
        // apply the two-argument form.
        ProfileDialog profileDialog = new ProfileDialog(context,
                Helper.getShortJid(vCard.getJabberId()),
                vCard.getDisplayName(), m);
        profileDialog.fromMessage = m;
        profileDialog.user = vCard;
        profileDialog.showSendMessageButton = sendMessageButton;
        profileDialog.iSendMessageListener = iSendMessageListener;
        profileDialog.setShapeColor(shapeColor);
        profileDialog.show();
        // The invite listener receives the dialog only after show(), so onCreate has already run.
        if (inviteDialogListener != null)
            inviteDialogListener.onDialogCreated(profileDialog);
    }

    @Override
    public <T> void handleMessageFromService(int type, T message) {
        // A type 41 VCard for the same short JID replaces user and re-runs updateAvatar. That
        // downloads again only when the avatar file is missing.
        if (type == 41) {
            VCard vCard = (VCard) message;
            if(TextUtils.equals(Helper.getShortJid(vCard.getJabberId()),
                    Helper.getShortJid(user.getJabberId()))) {

                user = vCard;
                updateAvatar();
            }
        } else if (type == 11) {
            if (fromMessage == null)
                return;
            Message m = (Message) message;
            // Type 11 closes the dialog when its message equals the one the dialog was opened
            // from.
            if (fromMessage.equals(m)) {
                dismiss();
            }
        } else if (type == 18) {
            if (fromMessage == null)
                return;
            Conversation c = (Conversation) message;

            // Type 18 on the source message's conversation closes the dialog, but only when that
            // message came from someone else.
            if (TextUtils.equals(c.getJid(), fromMessage.getConversationId()))
                if (!Helper.isMyObject(fromMessage.getFrom()))
                    dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clearing the listener and leaving the service ends event handling once the dialog is
        // dismissed.
        setOnDismissListener(null);
        AnsaService.removeListener(this);
    }
}
