/*
 * Pages through the photo messages of one conversation in a ViewPager, one holder per message.
 * Creating a page inflates its view and looks for a file named after the message's packet ID in
 * the conversation's image directory. If the file exists, success is reported to the listener at
 * once; otherwise the message is queued with AmazonDownloader and the outcome is reported when it
 * completes or fails. Because getItemPosition returns POSITION_NONE, notifyDataSetChanged makes
 * the pager rebuild every page.
 */
package com.selvovia.messenger.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selvovia.messenger.R;
import com.selvovia.messenger.interfaces.IImageLoadCompletedListener;
import com.selvovia.messenger.network.amazon.AmazonDownloader;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.misc.StorageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.packet.Message;

public class PhotosAdapter extends PagerAdapter {

    /**
     * The view fields are refilled each time a page is created. isLoading stops a second download
     * from starting while one is pending.
     */
    public static class ViewPhotoHolder {
        public ImageView image;
        public View containerView, loadingView;
        public boolean isLoading;
        public Message message;

        public ViewPhotoHolder(Message message) {
            this.message = message;
        }
    }

    List<ViewPhotoHolder> messages = new ArrayList<>();
    String jid;
    Context context;
    File imagesDir;
    LayoutInflater inflater;
    View.OnClickListener clickListener;
    IImageLoadCompletedListener imageLoadCompletedListener;

    public PhotosAdapter(Context context, String jid, View.OnClickListener clickListener, IImageLoadCompletedListener imageLoadCompletedListener) {
        // The short JID selects the conversation's image directory.
        this.jid = Helper.getShortJid(jid);
        this.context = context;

        imagesDir = StorageHelper.getImagesDirForConversation(this.jid);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.clickListener = clickListener;
        this.imageLoadCompletedListener = imageLoadCompletedListener;
    }

    @Override
    public int getCount() {
        return (messages == null) ? 0 : messages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // A page is identified by its view, because instantiateItem returns the view itself.
        return view.equals(o);
    }

    @Override
    public Object instantiateItem(View collection, int position) {
        final ViewPhotoHolder holder = messages.get(position);
        ViewPager viewPager = (ViewPager) collection;

        View view = inflater.inflate(R.layout.photo_viewpager_item, (ViewGroup) collection, false);
        holder.image = (ImageView) view.findViewById(R.id.image);
        holder.loadingView = view.findViewById(R.id.pb_Loading);
        holder.containerView = view;

        view.setTag(holder);
        viewPager.addView(view, 0);


        checkImage(holder);
        // Clicks on the loading view go to the listener supplied by the caller.
        holder.loadingView.setOnClickListener(clickListener);

        messages.set(position, holder);

        return view;
    }

    public void removeMessage(int pos) {
        // Does not notify. The pager sees the removal only after notifyDataSetChanged.
        messages.remove(pos);
    }

    @Override
    public void destroyItem(final ViewGroup container, int position, final Object object) {
        // The removal is posted to run later on the container's queue instead of running inside
        // this call.
        container.post(new Runnable() {
            @Override
            public void run() {
                container.removeView((View) object);
            }
        });
    }

    private void checkImage(final ViewPhotoHolder holder) {
        // The local file name is the message's packet ID.
        File img = new File(imagesDir, holder.message.getPacketID());

        // If it exists
        if(img.exists() && !holder.isLoading) {
            if(imageLoadCompletedListener != null)
                imageLoadCompletedListener.onLoadCompleted(holder, AmazonDownloader.Reason.SUCCESS);

            holder.isLoading = false;
        } else {
            downloadFile(holder);
        }
    }

    /**
     * The image is hidden and the loader shown before queueing. Both callbacks clear isLoading but
     * leave the views as they are and hand the holder to the listener.
     */
    private void downloadFile(final ViewPhotoHolder holder) {
        if(!holder.isLoading) {
            holder.isLoading = true;

            holder.image.setVisibility(View.GONE);
            holder.loadingView.setVisibility(View.VISIBLE);

            // Download it
            AmazonDownloader.add(holder.message, new AmazonDownloader.IDownloadListener() {
                @Override
                public void onCompleted(File file) {
                    holder.isLoading = false;

                    if(imageLoadCompletedListener != null)
                        imageLoadCompletedListener.onLoadCompleted(holder, AmazonDownloader.Reason.SUCCESS);
                }

                @Override
                public void onError(AmazonDownloader.Reason reason) {
                    holder.isLoading = false;

                    if(imageLoadCompletedListener != null)
                        imageLoadCompletedListener.onLoadCompleted(holder, reason);
                }
            });
        }
    }

    public void addAll(Collection<ViewPhotoHolder> messages) {
        // A null collection is ignored and no notification is sent.
        if(messages != null) {
            this.messages.addAll(messages);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes every page count as gone, so the pager recreates all pages after a data change.
        return POSITION_NONE;
    }

    public ViewPhotoHolder getItem(int position) {
        // Returns null for a position at or past the end of the list.
        return (messages != null && position < messages.size()) ? messages.get(position) : null;
    }
}
