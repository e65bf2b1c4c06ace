/*
 * Pairs a list of photo view holders with a current position index.
 */
package com.selvovia.messenger.model;

import com.selvovia.messenger.adapters.PhotosAdapter;

import java.util.List;

public class LoadResults {

    public List<PhotosAdapter.ViewPhotoHolder> messages;
    public int currentPosition;

}
