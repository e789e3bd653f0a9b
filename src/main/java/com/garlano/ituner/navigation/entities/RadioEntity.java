/*
 * Supplies radio station lists for navigation. It picks one DAO query from the filter map's
 * Country, State, City and Genre ids, an optional result limit passed in the Bundle, and a
 * proximity flag fixed at construction. In proximity mode, the device coordinates from
 * MytunerLocationManager select the closest stations. When no location is available, a dialog
 * points to location settings and null is returned. getTitle resolves the same filters into a
 * header with matching precedence.
 */
package com.garlano.ituner.navigation.entities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.fragments.navigation.NavigationListFragment;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.City;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.Genre;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.State;

import java.util.List;
import java.util.Locale;

/**
 * Navigation element for retrieving Radio data
 */
public class RadioEntity extends NavigationEntity<Radio> {

    private static final long serialVersionUID = 2975531977742575719L;
    /**
     * Bundle key for an int cap on the number of stations; a missing key reads as -1, meaning no
     * cap.
     */
    public static final String BUNDLE_LIMIT_ARG = "ResultLimit";
    /**
     * Set only by the boolean constructor and serialized with the entity, so a restored entity
     * keeps its mode.
     */
    private boolean mProximitySearch = false;

    public RadioEntity() {
        super();
    }

    public RadioEntity(NavigationEntity<? extends NavigationEntityItem> nextEntity) {
        super(nextEntity);
    }

    /**
     * Pass true to list the stations nearest the device instead of stations matching the filters.
     */
    public RadioEntity(boolean proximitySearch) {
        super();
        this.mProximitySearch = proximitySearch;
    }

    @Override
    public List<Radio> getEntityItems(Context context, Bundle extras) {
        Long countryId = mFilters.get(Country.class);
        Long stateId = mFilters.get(State.class);
        Long cityId = mFilters.get(City.class);
        Long genreId = mFilters.get(Genre.class);
        // -1 stays the no-limit marker both when extras is null and when the key is missing.
        int limit = -1;

        if (extras != null) {
            limit = extras.getInt(BUNDLE_LIMIT_ARG, -1);
        }

        DaoSession daoSession = MyApplication.getInstance().getDaoSession();
        List<Radio> stations;
        if (mProximitySearch) {
            Double lat = MytunerLocationManager.getLatitude();
            Double lon = MytunerLocationManager.getLongitude();
            if (lat != null && lon != null) {
                // Without a limit the proximity query is capped at 300 stations; a limit of 20
                // asks for 20.
                stations = Radio.getClosest(daoSession, lat, lon, (limit != -1 ? limit : 300));
            } else {
                showNoLocationDialog(context);
                stations = null;
            }
        } else {
            // A limit outranks the genre and city filters: state is tried first, then country,
            // then the overall top list. Example: limit 20 with Country and Genre filters calls
            // getTopForCountry(countryId, 20) and ignores the genre.
            if (limit != -1 && stateId != null) {
                stations = Radio.getAllForState(daoSession, stateId, limit);
            } else if (limit != -1 && countryId != null) {
                stations = Radio.getTopForCountry(daoSession, countryId, limit);
            } else if (limit != -1) {
                stations = Radio.getTop(daoSession, limit);
            } else if (genreId != null && countryId != null) {
                stations = Radio.getAllForGenreInCountry(daoSession, countryId, genreId);
            } else if (genreId != null) {
                stations = Radio.getAllForGenre(daoSession, genreId);
            } else if (cityId != null) {
                stations = Radio.getAllForCity(daoSession, cityId);
            } else if (stateId != null) {
                stations = Radio.getAllForState(daoSession, stateId);
            } else if (countryId != null) {
                stations = Radio.getAllForCountry(daoSession, countryId);
            } else {
                stations = Radio.getAll(daoSession);
            }
        }
        return stations;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.row_icon_and_text;
    }

    @Override
    public String getTitle(Context context) {
        String title = "";
        if (context != null) {
            Genre genre;
            Country country;
            State state;
            City city;
            Long genreId = this.mFilters.get(Genre.class);
            Long countryId = this.mFilters.get(Country.class);
            Long stateId = this.mFilters.get(State.class);
            Long cityId = this.mFilters.get(City.class);
            DaoSession daoSession = MyApplication.getInstance().getDaoSession();
            if (genreId != null) {
                genre = Genre.get(daoSession, genreId);
            } else {
                genre = null;
            }

            if (stateId != null) {
                state = State.get(daoSession, stateId);
            } else {
                state = null;
            }
            if (countryId != null) {
                country = Country.getById(daoSession, countryId);
            } else {
                country = null;
            }
            if (cityId != null) {
                city = City.get(daoSession, cityId);
            } else {
                city = null;
            }

            // Precedence is proximity, genre, city, state, country; with no usable filter the
            // empty string is returned.
            if (mProximitySearch) {
                return context.getString(R.string.TRANS_MENU_ROW_STATIONS_NEAR_ME);
            } else if (genre != null) {
                // Locale.US makes formatting independent of the device locale; genre "Jazz" with
                // country "France" gives "Jazz - France", and without a country just "Jazz".
                return String.format(Locale.US, "%s%s", genre.getName(), (country != null ? " - " + country.getName() : ""));
            } else if (city != null) {
                return context.getString(R.string.TRANS_HEADER_TITLE_STATIONS_CITY, city.getName());
            } else if (state != null) {
                return context.getString(R.string.TRANS_HEADER_TITLE_STATIONS_STATE, state.getName());
            } else if (country != null) {
                // The country's name is not inserted; the top-stations string is used as is.
                return context.getString(R.string.TRANS_HEADER_TITLE_STATIONS_TOP);
            }
        }
        return title;
    }

    @Override
    public boolean isFilterable() {
        return false;
    }

    /**
     * Refresh is offered only in proximity mode.
     */
    @Override
    public boolean isRefreshable() {
        return isProximitySearch();
    }

    @Override
    public Fragment getFragment() {
        return NavigationListFragment.newInstance(this);
    }

    /**
     * Does nothing unless the context is an Activity, the app is not running on TV and some
     * activity resolves the location-settings intent.
     */
    private void showNoLocationDialog(final Context context) {
        if (context instanceof Activity && !MyApplication.getInstance().isTV()) {
            final Activity activity = (Activity) context;
            final Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // Not cancelable, so the user must choose one of the two buttons.
                builder.setCancelable(false);
                builder.setTitle("Location disabled?");
                builder.setMessage("Could not get your location. Please make sure the locations services are enabled.");
                builder.setNegativeButton("Go back", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton("Location Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(intent);
                        dialog.dismiss();
                    }
                });

                // runOnUiThread moves the dialog work onto the main thread whatever thread loads
                // the items. The current screen is left through onBackPressed before the dialog is
                // shown on the same activity.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.onBackPressed();
                        builder.show();
                    }
                });
            }
        }
    }

    public boolean isProximitySearch() {
        return mProximitySearch;
    }
}
