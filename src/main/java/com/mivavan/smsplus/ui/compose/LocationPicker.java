/*
 * Lets the user pick a point on a map and returns that point's coordinates and a chosen text (an
 * address, a map URL or both) to the calling activity as its result. In onCreate a handler message
 * starts a background search for a last known location. The outcome comes back to the main thread
 * as another message, which reverse-geocodes the location and drops a marker. Map taps move the
 * stored location and redraw the marker. Tapping the marker or its info window geocodes it again
 * on a worker thread, then shows a multi-choice dialog or finishes at once. mMap stays null until
 * onMapReady, and marker calls made before then do nothing.
 */
package com.mivavan.smsplus.ui.compose;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.ui.BaseActivity;
import com.mivavan.smsplus.util.BitmapUtil;
import com.mivavan.smsplus.util.Logging;
import com.mivavan.smsplus.util.Util;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationPicker extends BaseActivity implements GoogleMap.OnMarkerClickListener, OnMapReadyCallback {
    /**
     * Set only in onMapReady. addMarker and doMyLocationButtonClick return early while it is null.
     */
    GoogleMap mMap;
    private Marker mLocationMarker;
    /**
     * A tinted icon built once in onCreate and reused for every marker.
     */
    private Bitmap mDefaultMarker;
    /**
     * Holds the latest geocoded text or marker title. clickMarker prefers it over a fresh lookup.
     */
    String mAddress;
    /**
     * pickDone returns this location's coordinates. Map taps overwrite its latitude and longitude
     * in place.
     */
    Location mMyLocation;
    private GetMyCurrentLocationHandler mGetCurrentLocationHandler;
    Context context;
    /**
     * Shown while clickMarker reverse-geocodes off the main thread, and dismissed when the result
     * is posted back.
     */
    ProgressDialog progress;

    /*
     * Initialise and add marker to the location specified
     *
     * @param latitude
     * @param longitude
     * @param address
     */
    final void addMarker(double latitude, double longitude, String address) {
        if (mMap == null)
            return;

        final MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(latitude, longitude)).title(address);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(mDefaultMarker));

        // getInfoWindow returning null keeps the default frame, and getInfoContents supplies only
        // the inner view. Each addMarker call replaces the adapter.
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                View view = LayoutInflater.from(context).inflate(
                        R.layout.layout_infowindow_map, null);
                TextView tv = (TextView) view.findViewById(R.id.txt_tittle);
                tv.setText(marker.getTitle());

                Point size = new Point();
                getWindowManager().getDefaultDisplay().getSize(size);
                // Caps the title width at three quarters of the screen width. For example, a
                // screen 1080 px wide gives 810 px.
                tv.setMaxWidth(size.x * 3 / 4);

                // Registered again each time contents are built, replacing the earlier listener.
                // Tapping the info window follows the same path as tapping the marker.
                mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        clickMarker(marker);
                    }
                });

                return view;
            }
        });

        mLocationMarker = mMap.addMarker(markerOptions);
        // Opening the window at once makes the map call getInfoContents for the new marker.
        mLocationMarker.showInfoWindow();
        // The map will be animated to this location
        final CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(latitude, longitude)).zoom(15).build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    final void clickMarker(final Marker marker) {
        // The Thread object is only used as a Runnable here. Its body runs on the UI thread, and
        // no thread is started by this call.
        runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                progress = new ProgressDialog(context);
                progress.setMessage(getString(R.string.please_wait));
                progress.setCancelable(false);
                progress.show();

                String contactString = marker.getTitle();
                final LatLng latlng = marker.getPosition();
                // The marker title is stored before the lookup, so a non-empty title wins over the
                // geocoded address below.
                mAddress = contactString;
                // Geocoder can block on network I/O, so the lookup runs on its own thread. Its
                // result is posted back to the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final String address = getAddress(context, latlng.latitude, latlng.longitude);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progress != null && progress.isShowing())
                                    progress.dismiss();
                                // The URL ends in the marker's latitude and longitude joined by a
                                // comma, e.g. 48.85 and 2.35 give "q=48.85,2.35".
                                final String directUrl = "http://maps.google.com/maps?q=" + latlng.latitude + "," + latlng.longitude;
                                // The dialog label is chosen in order: the stored title, then the
                                // geocoded address. If both are empty, the activity finishes with
                                // only the URL.
                                if (!TextUtils.isEmpty(mAddress)) {
                                    showDialogSelectCall(mAddress, directUrl);
                                } else if (!TextUtils.isEmpty(address)) {
                                    showDialogSelectCall(address, directUrl);
                                } else {
                                    pickDone(directUrl);
                                }
                            }
                        });
                    }
                }).start();
            }
        }));
    }

    /**
     * Appends str with a ", " separator only when something was appended before. Null or empty
     * strings are skipped. It returns the updated flag, so appending "a", "" and "b" in turn
     * yields "a, b".
     */
    private static boolean append(StringBuilder builder, String str,
                                  boolean tokenized) {
        if (!TextUtils.isEmpty(str)) {
            if (tokenized) {
                builder.append(", ");
            } else {
                tokenized = true;
            }
            builder.append(str);
        }
        return tokenized;
    }

    /**
     * Reverse-geocodes to at most one match and joins its address lines. It returns "" when there
     * is no match or when anything throws (the error is logged). It is blocking, yet the map tap
     * and updateLocation call it on the main thread.
     */
    public static String getAddress(Context context, double latt, double longi) {
        StringBuilder builder = new StringBuilder("");
        try {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(latt, longi, 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                boolean tokenized = false;

                int maxAddressLineIndex = address.getMaxAddressLineIndex();
                // The maximum index is inclusive. It is -1 when the address has no lines, so the
                // loop then does not run.
                for (int i = 0; i <= maxAddressLineIndex; i++) {
                    tokenized = append(builder, address.getAddressLine(i), tokenized);
                }
            }
        } catch (Throwable t) {
            Logging.e(t);
        }
        return builder.toString();
    }

    public static Bitmap getDefaultMarkerBitMap(Context context, int color) {
        Drawable markerDrawable = BitmapUtil.getSafeDrawable(context, R.drawable.abc_spinner_mtrl_am_alpha);
        // MULTIPLY tints the drawable's pixels with the accent color passed in from onCreate.
        markerDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        Bitmap bitmap = BitmapUtil.createSafeBitmap(context, markerDrawable.getIntrinsicWidth(), markerDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The drawable fills the whole bitmap, which was sized to its intrinsic width and height.
        markerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        markerDrawable.draw(canvas);
        return bitmap;
    }

    /**
     * Retrieves the last known location of the given provider.
     *
     * @param locationManager
     * @param provider        Name of the location provider.
     * @return The last known location, or null if there is none.
     */
    private Location getLastKnownLocationFromProvider(LocationManager locationManager, String provider) {

        // Returns null for a missing manager or provider name, so callers only test for null.
        if (locationManager == null || TextUtils.isEmpty(provider))
            return null;

        // From Javadocs: "if a provider has never had a fix since it was
        // registered, it will return null"
        return locationManager.getLastKnownLocation(provider);
    }

    /**
     * Runs on the worker thread that the handler starts. It tries the best enabled provider first,
     * then each other enabled provider. It posts a success or failure message back to the handler.
     */
    final void getMyCurrentLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // An empty Criteria sets no requirements, so any enabled provider may be picked.
        Criteria criteria = new Criteria();
        String bestProvider = locationManager.getBestProvider(criteria, true);
        mMyLocation = getLastKnownLocationFromProvider(locationManager, bestProvider);

        if (mMyLocation != null) {
            mGetCurrentLocationHandler.sendUpdateMyLocationMsg(mMyLocation);
            return;
        }

        List<String> providers = locationManager.getProviders(true);
        if (providers != null) {
            for (String provider : providers) {
                // The best provider was already tried above.
                if (provider.equals(bestProvider))
                    continue;
                mMyLocation = getLastKnownLocationFromProvider(locationManager, provider);
                if (mMyLocation != null) {
                    mGetCurrentLocationHandler.sendUpdateMyLocationMsg(mMyLocation);
                    return;
                }
            }
        }

        if (mMyLocation == null)
            mGetCurrentLocationHandler.sendMyLocationFailureMsg();
    }

    /**
     * Passes title, items and listener to the fragment through its fields. Nothing is shown once
     * the activity is finishing.
     */
    private void showContactInfoDialog(final String title, final ArrayList items, final DialogInterface.OnClickListener listener) {

        ContactInfoDialog newFragment = new ContactInfoDialog();
        newFragment.title = title;
        newFragment.items = items;
        newFragment.listener = listener;
        newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_White);

        if (!isFinishing()) {
            newFragment.show(getSupportFragmentManager(), null);
        }
    }

    /**
     * The fragment manager adds only public static fragment classes, so the dialog's parts are
     * held in fields of this class.
     */
    public static class ContactInfoDialog extends DialogFragment {
        /**
         * These fields are not saved in the instance state, so a recreated fragment has them null.
         */
        String title;
        ArrayList items;
        DialogInterface.OnClickListener listener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A copy that the system recreates has lost its items and listener, so it closes
            // without acting.
            if (listener == null) {
                setShowsDialog(false);
                dismiss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // No item starts checked and there is no per-item listener. The listener reads the
            // checked positions when a button is pressed.
            builder.setMultiChoiceItems((CharSequence[]) (items.toArray(new CharSequence[items.size()])), null, null);
            final AlertDialog dialog = builder.create();
            // Both buttons share one listener, which tells them apart by the which argument.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), listener);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), listener);

            dialog.setTitle(title);
            return dialog;
        }
    }

    final void showDialogSelectCall(String name, String address) {
        final ArrayList<String> items = new ArrayList<String>();
        // Position 0 holds the label and position 1 the map URL; the listener reads back these
        // indexes.
        items.add(name);
        items.add(address);
        String title = getString(R.string.location);
        showContactInfoDialog(title, items,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            dialog.dismiss();
                            return;
                        }

                        AlertDialog alertDialog = (AlertDialog) dialog;
                        // The array may hold entries for unchecked positions too, which is why
                        // each value is tested.
                        SparseBooleanArray array = alertDialog.getListView().getCheckedItemPositions();
                        int size = array.size();
                        int checkItem = -1;

                        // Join the checked items, one per line
                        StringBuilder builder = new StringBuilder();
                        // Turns true once one item has been appended, so the items are separated
                        // by newlines. With both checked the result is "label\nURL". With none
                        // checked, an empty string reaches pickDone.
                        boolean newLine = false;
                        for (int i = 0; i < size; i++) {
                            if (array.valueAt(i)) {
                                if (checkItem != -1)
                                    newLine = true;
                                checkItem = array.keyAt(i);
                                if (newLine)
                                    builder.append("\n" + items.get(checkItem));
                                else
                                    builder.append(items.get(checkItem));
                            }
                        }
                        pickDone(builder.toString());

                        dialog.dismiss();
                    }
                });
    }

    /**
     * A null location shows a toast and keeps the earlier state. Otherwise the location is stored,
     * geocoded and marked.
     */
    final void updateLocation(Location location) {
        if (location == null) {
            Toast.makeText(this, getString(R.string.location_not_supported),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        mMyLocation = location;
        mAddress = getAddress(context, mMyLocation.getLatitude(), mMyLocation.getLongitude());
        addMarker(mMyLocation.getLatitude(), mMyLocation.getLongitude(), mAddress);
    }

    void doMyLocationButtonClick(boolean movetoCurrent) {
        if (mMap == null)
            return;
        mMap.clear();
        // Reads the map's own location when forced or when none is stored; a null result leads to
        // the toast in updateLocation. Otherwise the stored marker is redrawn.
        if (mMyLocation == null || movetoCurrent) {
            updateLocation(mMap.getMyLocation());
        } else
            addMarker(mMyLocation.getLatitude(), mMyLocation.getLongitude(), mAddress);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_picker);
        context = this;

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // The callback arrives later, so mMap is still null after onCreate returns.
        mapFragment.getMapAsync(this);

        mDefaultMarker = getDefaultMarkerBitMap(this, getResources().getColor(R.color.color_accent));

        mGetCurrentLocationHandler = new GetMyCurrentLocationHandler(this);
        // Sends code 2, which makes the handler start the background location search.
        mGetCurrentLocationHandler.sendGetMyLocationMsg();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {

            }
        });

        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Clears the previous marker so the new tap leaves one marker on the map.
                mMap.clear();
                // Only an existing location is moved. If none was ever found, pickDone will return
                // a canceled result even after a tap.
                if (mMyLocation != null) {
                    mMyLocation.setLatitude(latLng.latitude);
                    mMyLocation.setLongitude(latLng.longitude);
                }
                mAddress = getAddress(context, latLng.latitude, latLng.longitude);
                addMarker(latLng.latitude, latLng.longitude, mAddress);
            }
        });

        mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                if (Util.checkGPS(context))
                    doMyLocationButtonClick(true);
                else
                    Toast.makeText(context, context.getString(R.string.please_turn_on_gps_signal_to_add_pin), Toast.LENGTH_SHORT).show();
                // Returning true consumes the click, so the map does not run its default camera
                // move.
                return true;
            }
        });
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        clickMarker(marker);
        // Returning true stops the map's default behaviour of centering on the marker and opening
        // its info window.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        // No menu item is handled here, so the selection passes on.
        return false;
    }

    public void pickDone(String address) {
        Intent resultIntent = new Intent();
        // The coordinates come from mMyLocation, not from the marker. The address text is the
        // caller's choice from the dialog or the bare URL.
        if (mMyLocation != null) {
            resultIntent.putExtra("LATITUDE", mMyLocation.getLatitude());
            resultIntent.putExtra("LONGITUDE", mMyLocation.getLongitude());
            resultIntent.putExtra("ADDRESS", address);
            setResult(RESULT_OK, resultIntent);
        } else
            setResult(RESULT_CANCELED);
        finish();
    }

    class GetMyCurrentLocationHandler extends Handler {
        /**
         * handleMessage returns early once this reference is cleared.
         */
        private final WeakReference activity;

        public GetMyCurrentLocationHandler(LocationPicker activity) {
            super();
            this.activity = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message message) {
            if (this.activity == null)
                return;
            LocationPicker pickLocation = (LocationPicker) this.activity.get();
            if (pickLocation == null)
                return;

            // 0: failure, 1: location found, 2: look up the location
            int what = message.what;
            if (what == 0) {
                Toast.makeText(pickLocation, pickLocation.getString(R.string.location_not_supported), Toast.LENGTH_SHORT).show();
            } else if (1 == what) {
                Location location = (Location) message.obj;
                pickLocation.updateLocation(location);
            } else if (2 == what) {
                // The provider search runs off the main thread. Its outcome comes back here as
                // code 0 or 1.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        LocationPicker.this.getMyCurrentLocation();
                    }
                }).start();
            }
            super.handleMessage(message);
        }

        public void sendGetMyLocationMsg() {
            sendMessage(Message.obtain(this, 2));
        }

        public void sendMyLocationFailureMsg() {
            sendMessage(Message.obtain(this, 0));
        }

        public void sendUpdateMyLocationMsg(Location location) {
            sendMessage(Message.obtain(this, 1, location));
        }
    }
}
