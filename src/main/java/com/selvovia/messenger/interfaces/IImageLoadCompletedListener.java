/*
 * Receives a PhotosAdapter view holder together with the AmazonDownloader.Reason once its load
 * completes.
 */
package com.selvovia.messenger.interfaces;

import com.selvovia.messenger.adapters.PhotosAdapter;
import com.selvovia.messenger.network.amazon.AmazonDownloader;

public interface IImageLoadCompletedListener {
    void onLoadCompleted(PhotosAdapter.ViewPhotoHolder holder, AmazonDownloader.Reason reason);
}
