/*
 * Requests a generic list by id. The arguments are the list id, optional search text, the network
 * MCC/MNC and, when a location is known, the position in microdegrees. The params are the base
 * request's params with any stationId removed from their args object. The reply becomes a
 * GenericListModel.
 */
package com.sollavo.core.requests;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import com.sollavo.core.models.GenericListModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.Utils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericListRequest extends ModelRequest {

    /**
     * Scales degrees to integer microdegrees: a latitude of 51.5 becomes 51500000, and ±180
     * degrees gives ±180000000, well inside int range.
     */
    private static final int MICRODEGREES_PER_DEGREE = (int) 1E6;
    private static final String REQUEST_TYPE = "getGenericList";
    private static final String ARGS = "args";

    // Arguments fields
    private static final String LIST_ID = "listID";
    private static final String MCC = "networkMCC";
    private static final String MNC = "networkMNC";
    private static final String LAT = "lat";
    private static final String LON = "lon";
    private static final String SEARCH_TEXT = "Text";
    private static final String APPLET_ID = "customId";
    private static final String STATION_ID = "stationId";

    private String genericID;
    private String searchText;

    public GenericListRequest(String genericId) {
        this(genericId, null);
    }

    @Override
    public GenericListRequest copyFresh() {
        // The copy is built from the list id only, so search text is not carried over.
        return new GenericListRequest(genericID);
    }

    @Override
    protected String getRequestType() {
        return REQUEST_TYPE;
    }

    @Override
    public Model createModel(JSONObject jsonObject) throws JSONException {
        return new GenericListModel(jsonObject);
    }

    private String getCountryCode(Double lat, Double lon) {
        String countryCode = "";
        // Only a pair with both values above -1 is looked up, asking the geocoder for at most one
        // address. Any other pair, an empty result or an IOException leaves the empty string.
        if (lat > -1 && lon > -1) {
            Geocoder gcd = new Geocoder(SollavoApplication.getAppContext(), Locale.getDefault());
            try {
                List<Address> addresses = gcd.getFromLocation(lat,
                        lon, 1);
                if (addresses.size() > 0) {
                    Log.d(REQUEST_TYPE, addresses.get(0).getLocality());
                    countryCode = addresses.get(0).getCountryCode();
                }
            } catch (IOException e) {
                Log.e("GenericListRequest", e.getMessage() != null ? e.getMessage() : "Get country name error");
            }
        }
        return countryCode;
    }

    @Override
    protected JSONObject getRequestArguments() {
        JSONObject args = new JSONObject();
        try {
            args.put(LIST_ID, genericID);
            // Without search text, the Text key is left out rather than sent empty.
            if (searchText != null) {
                args.put(SEARCH_TEXT, searchText);
            }
            Utils.TelephonyInfo info = Utils.getTelephonyInfo();
            args.put(MCC, info.networkMCC);
            args.put(MNC, info.networkMNC);
            Location loc = Utils.getCurrentLocation();
            if (loc != null) {
                // The int cast truncates toward zero, so fractions below one microdegree are
                // dropped for negative coordinates too.
                args.put(LAT, (int) (loc.getLatitude() * MICRODEGREES_PER_DEGREE));
                args.put(LON, (int) (loc.getLongitude() * MICRODEGREES_PER_DEGREE));
            }
        } catch (JSONException e) {
            // A failure is logged, and the partly filled args object is still returned.
            Logger.logE("GenericListRequest: Failed parsing arguments", e);
        }
        return args;
    }

    @Override
    protected JSONObject getRequestParams() {
        JSONObject params = super.getRequestParams();
        // The stationId entry is removed in place from the args object held inside the base
        // params, so the returned params carry no station id.
        params.optJSONObject(ARGS).remove(STATION_ID);
        return params;
    }

    public GenericListRequest(String genericID, String searchText) {
        this.genericID = genericID;
        this.searchText = searchText;
    }
}
