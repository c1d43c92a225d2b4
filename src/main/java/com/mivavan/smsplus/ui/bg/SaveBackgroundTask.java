/*
 * Saves the blurred full-size photo as the background of the current number or group and returns
 * the updated attributes as the activity result. In the background it blurs the original bitmap at
 * the seek bar's current radius and writes it as a JPEG to a file keyed by number or group id. It
 * then switches the attributes to photo mode, deletes the temporary file at outUri, evicts the
 * file's Picasso cache entry and computes the palette colour. The activity is finished afterwards
 * in onPostExecute.
 */
package com.mivavan.smsplus.ui.bg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.NumberOptions;
import com.mivavan.smsplus.model.PersonalizedAttr;
import com.mivavan.smsplus.style.PersonalizedHelper;
import com.mivavan.smsplus.util.FileUtil;
import com.mivavan.util.AsyncTaskCompat;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class SaveBackgroundTask extends AsyncTaskCompat<Void, Void, Void> {
    final PhotoBackground background;

    SaveBackgroundTask(PhotoBackground back){
        background = back;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... voids) {
        FileOutputStream out = null;
        try {
            PersonalizedAttr pattn = background.getParent().getNotifiable();
            String key = "";
            // The key keeps numbers and groups apart: a number is used as is, and a group becomes
            // "group," followed by its id.
            if (pattn instanceof NumberOptions) {
                key = ((NumberOptions)pattn).number;
            } else if (pattn instanceof Group) {
                key = "group,"+ ((Group)pattn).id;
            }
            File newImageFile = FileUtil.createBackgroundPhotoFile(background.getActivity().getApplicationContext(), key);

            out = new FileOutputStream(newImageFile);
            background.blurBitmap(background.mOriginalBitmap,background.mBlurView.getProgress())
                    .compress(Bitmap.CompressFormat.JPEG, 100, out);

            // A background type of -1 marks a photo background, so no pattern index matches it
            // when PatternLoadTask marks the checked item.
            pattn.backgroundType = -1;
            pattn.backgroundUrl = Uri.fromFile(newImageFile).toString();
            pattn.inverter = -1;
            // Closing here flushes the JPEG before the file is used; the close in finally covers
            // the paths where an exception skips this line.
            out.close();

            FileUtil.deleteFile(background.outUri);

            final String imgUri = "file://" + pattn.backgroundUrl;
            Picasso.with(background.getActivity()).invalidate(imgUri);

            Intent intent = new Intent();
            if (pattn instanceof NumberOptions)
                intent.putExtra("_option", (NumberOptions) pattn);
            else if (pattn instanceof Group)
                intent.putExtra("mGroup", (Group) pattn);
            pattn.paletteColor = PersonalizedHelper.getPaletteColor(PersonalizedHelper.getPalette(background.mOriginalBitmap));
            background.getActivity().setResult(Activity.RESULT_OK, intent);
        } catch (Throwable t) {
            // Failures are only logged and no result is set, yet onPostExecute still finishes the
            // activity.
            t.printStackTrace();
        } finally {
            if (out != null)
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        try {
            background.getActivity().finish();
        }catch(Throwable e){
        }
    }
}
