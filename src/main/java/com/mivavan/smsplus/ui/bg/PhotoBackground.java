/*
 * Lets the user pick a gallery image, crop it, preview it with adjustable blur, and save the
 * blurred image as the background of the host activity's personalized attributes. Tapping a pick
 * control checks READ_EXTERNAL_STORAGE, which may first be requested, and then opens a gallery
 * intent with request code 0. onActivityResult starts Crop writing to outUri, and the crop result
 * decodes that file into a full bitmap for the main view and a small sampled one for the
 * thumbnail. Seek bar changes post mBlurRunnable on mHandler to blur the small copy as a preview.
 * onDone blurs the full bitmap in the background, writes it as JPEG, marks backgroundType -1 and
 * finishes the activity. When the attributes already hold backgroundType -1, the stored file is
 * reloaded as the view is created.
 */
package com.mivavan.smsplus.ui.bg;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.font.FontFactory;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.NumberOptions;
import com.mivavan.smsplus.model.PersonalizedAttr;
import com.mivavan.smsplus.style.PersonalizedHelper;
import com.mivavan.smsplus.ui.BaseFragmentV4;
import com.mivavan.smsplus.util.AsyncTaskCompat;
import com.mivavan.smsplus.util.BitmapUtil;
import com.mivavan.smsplus.util.FileUtil;
import com.mivavan.smsplus.util.Logging;
import com.mivavan.smsplus.util.PermissionUtil;
import com.mivavan.smsplus.util.ThemeUtil;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressLint("NewApi")
public class PhotoBackground extends BaseFragmentV4 implements View.OnClickListener {

    private Button mPickView;
    private ImageView mImageView;
    private View mDoneView;
    private View mBlankView;
    SeekBar mBlurView;
    /**
     * mOriginalBitmap is what gets saved, while mScaleBitmap is decoded with 300 by 450 bounds and
     * is only used for the cheap blur preview.
     */
    Bitmap mOriginalBitmap, mScaleBitmap;

    Handler mHandler = new Handler();
    /**
     * Reads the seek bar when it runs rather than when posted; with removeCallbacks before each
     * post, a burst of changes yields one blur at the latest value.
     */
    Runnable mBlurRunnable = new Runnable() {

        @Override
        public void run() {
            int progress = mBlurView.getProgress();
            mThumbView.setImageBitmap(blurBitmap(mScaleBitmap, progress));
        }
    };
    ImageView mThumbView;
    /**
     * Once true, tapping the main image no longer opens the gallery; the explicit pick buttons
     * still do.
     */
    private boolean mHasPhoto = false;
    /**
     * Output file of the crop step: decoded on the crop result and deleted after the blurred copy
     * is saved.
     */
    Uri outUri;
    /**
     * Captured on the UI thread in onPreExecute so the background work never reads the SeekBar.
     */
    int progress;

    private Bitmap getBitmapFromUri(Uri uri) throws IOException {


        Bitmap image;
        ParcelFileDescriptor parcelFileDescriptor =
                getActivity().getContentResolver().openFileDescriptor(uri, "r");

        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        BitmapFactory.Options options = new BitmapFactory.Options();
        image = null;

        // retry with a growing sample size while decoding runs out of memory
        try {
            image = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        } catch (OutOfMemoryError ignored) {
        }

        if (image == null) {
            try {
                // Each step halves both dimensions, so a 4000x3000 image is tried at 2000x1500,
                // then 1000x750, then 500x375; if all four decodes fail, null is returned.
                options.inSampleSize = 2;
                image = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            } catch (OutOfMemoryError ignored) {
            }
        }

        if (image == null) {
            try {
                options.inSampleSize = 4;
                image = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            } catch (OutOfMemoryError ignored) {
            }
        }

        if (image == null) {
            try {
                options.inSampleSize = 8;
                image = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            } catch (OutOfMemoryError ignored) {
            }
        }

        // Closed only after every decode attempt, since all of them share this descriptor.
        parcelFileDescriptor.close();
        return image;
    }

    private Bitmap getScaleBitmap(Uri uri) throws IOException {
        // A second descriptor is opened because the first one was closed in getBitmapFromUri.
        ParcelFileDescriptor parcelFileDescriptor =
                getActivity().getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapUtil.decodeSampledBitmap(fileDescriptor, 300, 450);
        parcelFileDescriptor.close();
        return image;
    }

    private void onSelectPhoto(Uri uri) throws IOException {
        // Both decodes can throw IOException; every caller catches Throwable and clears mHasPhoto.
        Logging.e("path: %s", uri.toString());
        mOriginalBitmap = getBitmapFromUri(uri);
        mImageView.setImageBitmap(mOriginalBitmap);
        mScaleBitmap = getScaleBitmap(uri);
        mThumbView.setImageBitmap(mScaleBitmap);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    private void onDone(View view) {
        new AsyncTaskCompat<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                progress = mBlurView.getProgress();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                FileOutputStream file = null;
                try {
                    PersonalizedAttr notifiable = getParent().getNotifiable();
                    // The key for the saved file is the number for NumberOptions and "group," plus
                    // the id for Group; other types keep the initial value.
                    String number = "";
                    if (notifiable instanceof NumberOptions) {
                        number = ((NumberOptions) notifiable).number;
                    } else if (notifiable instanceof Group) {
                        number = "group," + ((Group) notifiable).id;
                    }
                    File tempFile = FileUtil.createBackgroundPhotoFile(getActivity().getApplicationContext(), number);
                    file = new FileOutputStream(tempFile);

                    // Blurs the full-size bitmap with the captured progress; if the blur fails,
                    // blurBitmap returns the original, so an unblurred image is saved instead.
                    blurBitmap(mOriginalBitmap, progress)
                            .compress(Bitmap.CompressFormat.JPEG, 100, file);

                    // -1 marks a photo background: pattern indices start at 0, and
                    // loadCurrentBackground reloads only when it sees -1.
                    notifiable.backgroundType = -1;
                    notifiable.backgroundUrl = tempFile.getAbsolutePath();
                    notifiable.inverter = -1;

                    // Closed before the remaining steps; the finally block only closes it when an
                    // exception came first, and a second close of a FileOutputStream has no
                    // effect.
                    file.close();

                    // The cropped temp file is no longer needed once its blurred copy is saved.
                    FileUtil.deleteFile(outUri);

                    // clear image in Picasso first for uri not duplicate
                    String clearImage = "file://" + notifiable.backgroundUrl;
                    Picasso.with(getActivity())
                            .invalidate(clearImage);

                    Intent intent = new Intent();

                    if (notifiable instanceof NumberOptions) {
                        intent.putExtra("_option", (NumberOptions) notifiable);
                    } else if (notifiable instanceof Group) {
                        intent.putExtra("mGroup", (Group) notifiable);
                    }

                    // The palette is taken from the unblurred original.
                    notifiable.paletteColor = PersonalizedHelper.getPaletteColor(PersonalizedHelper
                            .getPalette(mOriginalBitmap)
                    );

                    getActivity().setResult(Activity.RESULT_OK, intent);
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    try {
                        if (file != null)
                            file.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                try {
                    // Finishing happens on the UI thread after the file is written; the catch
                    // covers a fragment that has lost its activity.
                    getActivity().finish();
                } catch (Throwable ignored) {

                }
            }
        }.executeParallely();
    }

    private void initBottomLayout(Uri uri) {
        // With a null uri the blank placeholder stays; otherwise it is hidden and the blur resets
        // to 0, which also posts a preview once the seek bar listener is attached.
        if (uri != null) {
            mBlankView.setVisibility(View.GONE);
            mBlurView.setProgress(0);
        }
    }

    private void loadCurrentBackground() {
        // Only a photo background is reloaded; pattern backgrounds leave the empty placeholder in
        // place.
        if (getParent().getNotifiable().backgroundType == -1) {
            try {

                Uri uri = Uri.fromFile(new File(getParent().getNotifiable().backgroundUrl));
                onSelectPhoto(uri);
                mHasPhoto = true;
                initBottomLayout(uri);
            } catch (Throwable t) {
                Logging.e(t);
                mHasPhoto = false;
            }
        }
    }

    final void refreshBottomLayout() {
        // Shows the done button the first time a photo arrives or the seek bar is touched.
        if (mDoneView.getVisibility() != View.VISIBLE) {
            mDoneView.setVisibility(View.VISIBLE);
        }
    }


    public Bitmap blurBitmap(Bitmap bmp, int radius) {


        // Returns null for null input, the input itself on any failure, and otherwise a new
        // bitmap.
        if (bmp == null) {
            return null;
        }
        try {

            // The output bitmap has the input's size so both allocations match for the intrinsic.
            Bitmap bitmap = BitmapUtil.createSafeBitmap(getActivity(), bmp.getWidth(), bmp.getHeight(),
                    Bitmap.Config.ARGB_8888);

            RenderScript rs = RenderScript.create(getActivity());
            ScriptIntrinsicBlur mBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

            Allocation in = Allocation.createFromBitmap(rs, bmp);
            Allocation out = Allocation.createFromBitmap(rs, bitmap);


            // ScriptIntrinsicBlur only accepts a radius in 1..25
            if (radius < 1) {
                radius = 1;
            } else if (radius > 25) {
                radius = 25;
            }

            mBlur.setRadius(radius);
            mBlur.setInput(in);

            mBlur.forEach(out);
            out.copyTo(bitmap);

            // A new RenderScript context is created per call and destroyed once the result has
            // been copied out.
            rs.destroy();
            return bitmap;
        } catch (Throwable ignored1) {

        }
        return bmp;
    }

    BackgroundEditor getParent() {
        return (BackgroundEditor) getActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the gallery pick from onGalleryInternal. The picked uri goes to Crop with
        // outUri as output and 6709 as request code, which is handled in the branch below.
        if (requestCode == 0 && data != null && data.getData() != null) {
            Uri uri = data.getData();
            outUri = Uri.fromFile(FileUtil.createTempFile (getActivity()));
            Crop.of(uri, outUri).withAspect(3, 4).withMaxSize(600, 800).start(getActivity(), this, 6709);
        }else if (requestCode == 6709 && resultCode == Activity.RESULT_OK){
            try {
                onSelectPhoto(outUri);
                refreshBottomLayout();
                initBottomLayout(outUri);
                mHasPhoto = true;
            } catch (Throwable t) {
                Logging.e(t);
                mHasPhoto = false;
            }
        }else{
            // Any other request, including a gallery pick that returned no data, goes to the base
            // fragment.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The gallery and messenger buttons both start a pick; the main image starts one only
            // while no photo is shown.
            case R.id.gallery:
            case R.id.messenger:
                onGallery();
                break;

            case R.id.done:
                onDone(v);
                break;

            case R.id.art:
                if (mHasPhoto) return;

                onGallery();
                break;
        }
    }

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int GALLERY_PERMISSION = 38;
    private void onGallery() {
        if (PermissionUtil.isPermissionGrant(getActivity(), Manifest
                .permission
                .READ_EXTERNAL_STORAGE)){
            onGalleryInternal();
        }else{
            PermissionUtil.requestGrantPermission(PhotoBackground.this, GALLERY_PERMISSION, Manifest
                    .permission
                    .READ_EXTERNAL_STORAGE);
        }
    }

    private void onGalleryInternal() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 0 is matched in onActivityResult, which starts the crop.
        startActivityForResult(intent, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case GALLERY_PERMISSION:
                // The actual permission state is rechecked rather than grantResults; if the
                // permission is denied, nothing happens.
                if (PermissionUtil.isPermissionGrant(getActivity(), Manifest
                        .permission
                        .READ_EXTERNAL_STORAGE)){
                    onGalleryInternal();
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FontFactory.attach(inflater);
        View view = inflater.inflate(R.layout.fragment_photo_bg, container, false);
        mImageView = (ImageView) view.findViewById(R.id.art);
        mThumbView = (ImageView) view.findViewById(R.id.artThumb);
        mPickView = (Button) view.findViewById(R.id.gallery);
        mDoneView = view.findViewById(R.id.done);
        mBlurView = (SeekBar) view.findViewById(R.id.blur);

        mBlankView = view.findViewById(R.id.blank);
        ((ImageView)mBlankView.findViewById(R.id.art_empty))
                .setImageDrawable(
                        BitmapUtil.getSafeDrawable(getActivity(),
                            ThemeUtil.getResId(getActivity(), R.attr.art_empty)));

        mImageView.setImageDrawable(
                        BitmapUtil.getSafeDrawable(getActivity(),
                                ThemeUtil.getResId(getActivity(), R.attr.art_empty)));

        mPickView.setOnClickListener(this);
        mDoneView.setOnClickListener(this);
        mImageView.setOnClickListener(this);
        view.findViewById(R.id.messenger).setOnClickListener(this);
        // Runs before the listener is attached, so the setProgress(0) inside it posts no preview.
        loadCurrentBackground();
        // A maximum of 25 matches the blur clamp; progress 0 is still blurred with radius 1.
        mBlurView.setMax(25);
        mBlurView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mHandler.removeCallbacks(mBlurRunnable);
                // Releasing the bar posts one final preview at the last value.
                mHandler.post(mBlurRunnable);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                refreshBottomLayout();
                // The thumbnail preview appears on the first touch of the seek bar.
                mThumbView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                {
                    // Each change cancels the pending preview and queues a new one, so only the
                    // newest value is blurred.
                    mHandler.removeCallbacks(mBlurRunnable);
                    mHandler.post(mBlurRunnable);
                }
            }
        });
        FontFactory.getInstance().applyFont(getBase(), view);
        return view;
    }
}
