/*
 * Connects a GoogleApiClient to location services as soon as it is constructed and, once
 * connected, reports the device's last known fused location. From that location onConnected builds
 * a map link and sends it through getLocationLink, looks up a street address on a background
 * AsyncTask, passes the address to getAddress and then disconnects. When the connection fails or
 * no location is available, failRequest is called instead. ListenerRequest adapts the two simpler
 * listener interfaces: it keeps the link until the address arrives, so getLocationLink has to run
 * before getAddress, which is the order onConnected uses.
 */
package com.mivavan.smsplus.util;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.mivavan.smsplus.ui.compose.LocationPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

public class SmsLocationConnectionCallbacks implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    final Context context;

    // Holds the location client
    private final GoogleApiClient mLocationClient;

    final callBackLocationRequest CallBackLocationRequest;

    double latemp, longtemp;
    String addressLocation;

    /**
     * connect() runs last, after CallBackLocationRequest is assigned, so the connection callbacks
     * always have a request to report to.
     */
    public SmsLocationConnectionCallbacks(Context context, callBackLocationRequest callBackLocation) {
        this.context = context;
        mLocationClient = new GoogleApiClient.Builder(context)
        .addApi(LocationServices.API)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .build();
        this.CallBackLocationRequest=callBackLocation;
        mLocationClient.connect();
    }


    /** Gets the link, then the address; a failed request hands on an empty address and link. */
    public SmsLocationConnectionCallbacks(Context context, LocationListener listener) {
        // The listener branch of getAddress reads owner's coordinates, so owner is set here; the
        // other form never reads owner and leaves it null.
        this(context, new ListenerRequest(listener));
        ((ListenerRequest) CallBackLocationRequest).owner = this;
    }

    /** Hands on the address and the link, one per line, or "" when no location is known. */
    public SmsLocationConnectionCallbacks(Context context, SmsLocationConnectCallbacks callbacks) {
        this(context, new ListenerRequest(callbacks));
    }

    public interface LocationListener {
        void sendMessage(LatLng latlng, Address address, String mapUrl);
    }

    public interface SmsLocationConnectCallbacks {
        void completeGetLocation(String location);
    }

    /**
     * Routes each result to whichever of listener or callbacks its constructor supplied; exactly
     * one of the two is non-null.
     */
    static final class ListenerRequest implements callBackLocationRequest {
        final LocationListener listener;
        final SmsLocationConnectCallbacks callbacks;
        SmsLocationConnectionCallbacks owner;
        /**
         * Starts empty, so getAddress before any getLocationLink passes on an empty link.
         */
        String link = "";

        ListenerRequest(LocationListener listener) {
            this.listener = listener;
            this.callbacks = null;
        }

        ListenerRequest(SmsLocationConnectCallbacks callbacks) {
            this.listener = null;
            this.callbacks = callbacks;
        }

        @Override
        public void getLocationLink(String link) {
            this.link = link;
        }

        @Override
        public void getAddress(String address) {
            if (listener != null) {
                Address a = new Address(Locale.getDefault());
                a.setLatitude(owner.latemp);
                a.setLongitude(owner.longtemp);
                if (!TextUtils.isEmpty(address))
                    a.setAddressLine(0, address);
                listener.sendMessage(new LatLng(owner.latemp, owner.longtemp), a, link);
            } else {
                // An address of "12 Main St" with link L becomes "12 Main St\nL"; an empty or null
                // address gives L alone.
                callbacks.completeGetLocation(TextUtils.isEmpty(address) ? link : address + "\n" + link);
            }
        }

        @Override
        public void failRequest() {
            if (listener != null)
                listener.sendMessage(null, new Address(Locale.getDefault()), "");
            else
                callbacks.completeGetLocation("");
        }
    }

    public interface callBackLocationRequest {
        void getLocationLink(String link);

        void getAddress(String address);

        void failRequest();
    }
    /*
     * Called by Location Services when the request to connect the
     * client finishes successfully. At this point, you can
     * request the current location or start periodic updates
     */
    public void onConnected(Bundle dataBundle) {
        Location location = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
        double[] gps = getGPS();
        Log.e("location",gps[0]+" and "+gps[1]);
        // The location is used only while latemp and longtemp are still both 0, so a second
        // onConnected on the same object ends in failRequest.
        if (location!= null&&latemp==0&&longtemp==0) {
            Log.e("location",location.getLatitude()+" and "+location.getLongitude());
            latemp = location.getLatitude();
            longtemp = location.getLongitude();
            // The query is "latitude,longitude" as Java prints doubles, so 48.85 and 2.35 give
            // q=48.85,2.35.
            String linkMap = "http://maps.google.com/maps?q=" +latemp+ "," +longtemp ;
            CallBackLocationRequest.getLocationLink(linkMap);
            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {

                    // Runs off the main thread, because the address lookup may block.
                    String address = LocationPicker.getAddress(context, latemp, longtemp);
                    if (!TextUtils.isEmpty(address)) {
                        // addressLocation is kept only for a non-empty result; an empty or null
                        // result is still returned unchanged.
                        addressLocation = address;
                        Log.e("location", address+"");
                        return addressLocation;
                    }
                    return address;
                }

                @Override
                protected void onPostExecute(String result) {
                    // onPostExecute runs on the main thread, so the address is delivered there,
                    // and the client is disconnected only after delivery.
                    CallBackLocationRequest.getAddress(result);
                    disconnectLocation();
                    super.onPostExecute(result);

                }
            }.execute();
        } else {
            CallBackLocationRequest.failRequest();
            disconnectLocation();
        }

    }

    /**
     * Any Throwable thrown by disconnect is swallowed, so the success and failure paths still
     * finish after their callback has run.
     */
    final void disconnectLocation() {
        try {
            mLocationClient.disconnect();
        } catch (Throwable th) {

        }
    }

    /**
     * Walks the enabled providers from last to first and takes the first non-null last-known
     * location; when there is none, it returns {0, 0}.
     */
    private double[] getGPS() {
        LocationManager lm = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = lm.getProviders(true);

        /* Loop over the array backwards, and if you get a location, then break out the loop*/
        Location l = null;
        for (int i=providers.size()-1; i>=0; i--) {
            l = lm.getLastKnownLocation(providers.get(i));
            if (l != null) break;
        }
        double[] gps = new double[2];
        if (l != null) {
            gps[0] = l.getLatitude();
            gps[1] = l.getLongitude();
        }
        return gps;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection never reaches onConnected, so this is the only report the request
        // gets.
        CallBackLocationRequest.failRequest();
        disconnectLocation();
    }

    /**
     * Suspension triggers no callback; the request waits for a later onConnected.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

}
