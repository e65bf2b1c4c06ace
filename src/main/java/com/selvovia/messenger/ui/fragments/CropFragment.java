/*
 * Lets the user crop and rotate an image read from one file path and writes the crop as a JPEG to
 * a second path, reporting the outcome to the hosting activity as its result. The static factory
 * packs the two paths and a size into the fragment arguments, and onViewCreated reads them back.
 * onViewCreated sets a cancelled result first, then validates the arguments, loads the bitmap and
 * wires the rotate and save buttons. Saving runs on an AsyncTaskEx: the crop is compressed in the
 * background, then the result is set to OK or cancelled and the activity finishes.
 */
package com.selvovia.messenger.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.selvovia.messenger.R;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.misc.ImageUtils;
import com.selvovia.messenger.utils.threading.AsyncTaskEx;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;
import com.edmodo.cropper.CropImageView;
import com.edmodo.cropper.cropwindow.edge.Edge;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropFragment extends BaseFragment {

    private ImageButton btnRotate;
    private ImageButton btnSave;
    private CropImageView cropImageView;

    /**
     * Stores the arguments under the keys onViewCreated reads; an empty path or a size of 0 makes
     * that method finish the activity at once, and size is only ever checked against zero.
     */
    public static CropFragment instance(int size, String ImageLoad, String imageSave) {
        CropFragment fragment = new CropFragment();
        Bundle bundle = new Bundle();
        bundle.putString("image_load_key", ImageLoad);
        bundle.putString("image_save_key", imageSave);
        bundle.putInt("size_key", size);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initActionBar() {
        getSupportActionBar().hide();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_crop, container, false);
        cropImageView = (CropImageView) view.findViewById(R.id.cropImageView);
        btnRotate = (ImageButton) view.findViewById(R.id.btnRotate);
        btnSave = (ImageButton) view.findViewById(R.id.btnSave);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This writes a static field of the cropper's Edge class, so the 100 dp minimum applies to
        // every crop view in the process, not just this one; at density 2.0 it becomes 200 px.
        Edge.MIN_CROP_LENGTH_PX = (int) Helper.dpToPixels(getActivity(), 100f);
        final String imageLoad = getArguments().getString("image_load_key");
        final String imageSave = getArguments().getString("image_save_key");
        final int size = getArguments().getInt("size_key", 0);

        // The cancelled result is set before any check so that an early finish, a load failure or
        // a back press all return RESULT_CANCELED, echoing the caller's prev_request_code (or -1
        // if the launching intent lacks it).
        Intent data = new Intent();
        data.putExtra("prev_request_code", getActivity().getIntent().getIntExtra("prev_request_code", -1));
        getActivity().setResult(Activity.RESULT_CANCELED, data);
        if (TextUtils.isEmpty(imageLoad) || TextUtils.isEmpty(imageSave) || size == 0) {
            getActivity().finish();
        } else {
            try {
                Bitmap image = ImageUtils.decodeFromFileWitExif(getActivity(), new File(imageLoad));
                // A null bitmap counts as a load failure: toast, then finish with the cancelled
                // result already set; a FileNotFoundException is only logged, and the buttons are
                // still wired.
                if (image == null) {
                    ThreadSafeHelper.broadcastToast(R.string.error_image_load, Toast.LENGTH_SHORT);
                    getActivity().finish();
                    return;
                } else {
                    cropImageView.setImageBitmap(image);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            btnRotate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap turns the image by a further 90 degrees.
                    cropImageView.rotateImage(90);
                }
            });

            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AsyncTaskEx<Void, Void, Boolean>() {

                        @Override
                        protected void onPreExecute() {
                            showProgressDialog(R.string.saving);
                        }

                        @Override
                        protected Boolean doInBackground(Void... voids) {
                            // result stays false when no cropped bitmap is produced or the output
                            // file cannot be opened; otherwise compress at JPEG quality 70 decides
                            // it, and a failed close forces it back to false.
                            Bitmap bitmap = cropImageView.getCroppedImage();
                            boolean result = false;
                            if (bitmap != null) {
                                FileOutputStream out = null;
                                try {
                                    out = new FileOutputStream(new File(imageSave));
                                    result = bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } finally {
                                    if (out != null) {
                                        try {
                                            out.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            result = false;
                                        }
                                    }
                                }
                            }
                            return result;
                        }

                        @Override
                        protected void onPostExecute(Boolean aBoolean) {
                            hideProgressDialog();
                            // The fragment may be detached when the task ends; getActivity() is
                            // then null and no result is set.
                            Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            Intent data = new Intent();
                            // This new Intent replaces the earlier result data, so neither the OK
                            // nor the cancelled result here carries prev_request_code.
                            activity.setResult(aBoolean ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
                            if (!aBoolean) {
                                ThreadSafeHelper.broadcastToast(R.string.error_image_save, Toast.LENGTH_SHORT);
                            }
                            activity.finish();
                        }
                    }.executeEx();
                }
            });
        }
    }
}
