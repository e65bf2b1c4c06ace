/*
 * Base for dialogs that show one contact's avatar and a background image, keyed by the contact's
 * Jabber ID held in a VCard. A subclass calls setContentView with a layout that holds both views,
 * which binds them. updateBackground and displayAvatar then fill those views. The background is
 * read from a local file named from an MD5 of the short JID, and is downloaded to that same file
 * when it is absent. The avatar goes through the application's image loader, from an explicit URI
 * or one derived from the JID.
 */
package com.selvovia.messenger.ui.dialogs;

import android.content.Context;
import android.widget.ImageView;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.R;
import com.selvovia.messenger.network.amazon.AmazonDownloader;
import com.selvovia.messenger.ui.activities.ProfileActivity;
import com.selvovia.messenger.ui.widgets.AspectImageView;
import com.selvovia.messenger.ui.widgets.LetterImageView;
import com.selvovia.messenger.ui.widgets.TimerTextView;
import com.selvovia.messenger.utils.encryption.EncryptionHelper;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.misc.StorageHelper;

import java.io.File;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.VCard;

public abstract class AvatarDisplayDialog extends BaseDialog {

	protected VCard user = new VCard();
	protected Context context;
	
	protected LetterImageView avatar;
	protected AspectImageView background;
	protected TimerTextView timerText;
	private Integer shapeColor;
	
	/**
	 * Takes effect only if called before setContentView, since that is the one place the color is
	 * pushed to the avatar view.
	 */
	public void setShapeColor(Integer shapeColor) {
		this.shapeColor = shapeColor;
	}
	
	protected Message m;
	
	/**
	 * The sender JID is stored in the user VCard; a subclass may later replace that VCard.
	 */
	public AvatarDisplayDialog(Context context, String from) {
		super(context);
		user.setJabberId(from);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		avatar = (LetterImageView) findViewById(R.id.avatar);
		avatar.setTextPadding(getContext().getResources()
				.getDimensionPixelSize(R.dimen.image_info_avatar_sice_without_border));
		background = (AspectImageView) findViewById(R.id.image_dialog_background);
		if (shapeColor != null) {
			avatar.setShapeColor(shapeColor);
		}
	}

	protected void updateBackground() {
		// Requires setContentView to have run so that background is bound. The same name is used
		// for the local file and as the download key, so once a download lands in bg, later calls
		// find it locally.
		String filename = "bg_"
				+ EncryptionHelper.getMd5Checksum(Helper
						.getShortJid(user.getJabberId()));
		File bg = new File(StorageHelper.getBackgroundsDir(), filename);
		if (bg.exists()) {
			new ProfileActivity.ImageDisplayer(background).executeEx(new File[] { bg });
		} else {
			AmazonDownloader.add("your-s3-bucket", filename,
					bg, new AmazonDownloader.IDownloadListener() {

						@Override
						public void onError(AmazonDownloader.Reason reason) {

						}

						@Override
						public void onCompleted(File file) {
							new ProfileActivity.ImageDisplayer(background).executeEx(new File[] { file });
						}
					});
		}
	}
	
	public String getJid() {
		return user.getJabberId();
	}
	
	public String getPhone() {
		return user.getField("TEL");
	}
	
	
	public void displayAvatar(String imageUri){
		ImageView avatarImageView = getAvatarImageView();
		if (avatarImageView != null) {
			// A null imageUri falls back to the URI derived from the user's current JID;
			// resetViewBeforeLoading(false) asks the loader not to clear the view before the new
			// image loads.
			AnsaApplication.displayAvatarRound(imageUri == null ? getAvatarUri(user.getJabberId()) : imageUri, avatarImageView, AnsaApplication.getImageLoaderDefaultDisplayOptionsBuilder().resetViewBeforeLoading(false).build());
		}
	}
	
	public void displayAvatar(){
		displayAvatar(null);
	}
	
	public String getAvatarUri(String jid){
		return AnsaApplication.getAvatarUriFor(jid);
	}
	
	protected ImageView getAvatarImageView(){
		return avatar;
	}
	
}
