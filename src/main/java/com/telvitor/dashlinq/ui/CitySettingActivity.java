/*
 * Lets the user choose the city used for weather, either by typing a name with live autocomplete
 * from a remote city lookup or by leaving automatic location on. Text changes go through
 * onQueryTextChange, which schedules a search through SearchHandler 500 ms later; that starts a
 * FindPlaces background task, which fetches matching names and then details for each name. The
 * results are sorted by distance from the last fix reported by the bound LocationService and shown
 * in AutoCompleteAdapter. Picking a row stores the name and coordinates in default shared
 * preferences and closes the screen, and the location service stays bound only between onStart and
 * onStop.
 */
package com.telvitor.dashlinq.ui;

import android.Manifest;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.telvitor.core.player.Constants;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.service.LocationService;
import com.telvitor.dashlinq.ui.activity.BaseStatusBarActivity;
import com.telvitor.dashlinq.ui.customElements.CustomSearchView;
import com.telvitor.dashlinq.ui.views.statusbar.StatusBar;
import com.telvitor.dashlinq.utils.OkHttpHelper;
import com.telvitor.dashlinq.utils.ServerSettings;
import com.telvitor.utils.PermissionsUtils;
import com.telvitor.utils.Utils;
import com.telvitor.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity itself receives editor actions, query text changes and keyboard open/close events
 * from the search view.
 */
public class CitySettingActivity extends BaseStatusBarActivity implements TextView.OnEditorActionListener,
        SearchView.OnQueryTextListener, CustomSearchView.OnKeyboardState {

    // Base addresses are settings (ServerSettings) whose defaults are the service's own addresses.
    public static final String CITIES_REQUEST_GEOBYTES = "/AutoCompleteCity?callback=?&q=";
    /**
     * Path suffix for the details request; a full city name from the autocomplete response is
     * appended right after the equals sign.
     */
    public static final String CITIES_DETAIL_REQUEST_GEOBYTES = "/GetCityDetails?fqcn=";

    /**
     * The raw query is appended by the caller, e.g. base + "/AutoCompleteCity?callback=?&q=" +
     * "San Fr"; spaces are only encoded later, in makeCall.
     */
    public static String citiesRequest() {
        return ServerSettings.get("server_geobytes_autocomplete", "http://gd.geobytes.com") + CITIES_REQUEST_GEOBYTES;
    }

    public static String cityDetailsRequest() {
        return ServerSettings.get("server_geobytes_details", "http://getcitydetails.geobytes.com") + CITIES_DETAIL_REQUEST_GEOBYTES;
    }

    private CustomSearchView mCustomSearchView;
    private AutoCompleteAdapter mAdapter;
    private CheckBox mIsAutoLocationCheckBox;

    private SearchHandler mSearchHandler;
    /**
     * Starts as an unexecuted task, so onDestroy and SearchHandler can cancel it before any search
     * has run; it is replaced on each new search and set to null in onDestroy.
     */
    private FindPlaces mSearchTask = new FindPlaces();
    private View mHeaderLayout;

    /**
     * Latitude at index 0 and longitude at index 1; stays 0.0, 0.0 until the first location
     * update, so results sorted before a fix are ordered by distance from 0,0.
     */
    private double[] mLocation = new double[]{0.0, 0.0};

    private View mSearchDisabled;

    /**
     * Prevents a second bind once connected and lets onStop unbind only when a connection exists.
     */
    private boolean mBoundLocationService;
    private LocationService mLocationService = null;
    /**
     * On connect, registers the location observer; if device location is off and no prompt is
     * already showing, opens the settings prompt, reusing mLocationDialog so prompts don't stack.
     */
    private ServiceConnection mConnectionLocationService = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LocationService.LocationServiceBinder binder = (LocationService.LocationServiceBinder) iBinder;
            mLocationService = binder.getService();
            mLocationService.addLocationObserver(mListener);
            mBoundLocationService = true;
            if (!mLocationService.isLocationServicesEnabled() && (mLocationDialog == null || !mLocationDialog.isShowing())) {
                mLocationDialog = showSettingsLocationDialog();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mLocationService = null;
            mBoundLocationService = false;
        }
    };

    /**
     * Writes each new fix into mLocation, which the result comparator in onPostExecute reads.
     */
    private LocationService.LocationObserver mListener = new LocationService.LocationObserver() {
        @Override
        public void onLocationUpdated(@NonNull Location location) {
            mLocation[0] = location.getLatitude();
            mLocation[1] = location.getLongitude();
        }
    };

    private SharedPreferences mDefaultPreferences;

    /**
     * The latest settings prompt; checked before showing another and dismissed in onDestroy.
     */
    private AlertDialog mLocationDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.city_setting_activity);

        initStatusBar((StatusBar) findViewById(R.id.status_bar));

        // Must run first, because every step below uses the views it looks up.
        initViews();
        mDefaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        mCustomSearchView.initView(this);
        mCustomSearchView.getSearchAutoComplete().setOnEditorActionListener(this);
        // Prefills the last saved city name, or "San Francisco, CA" if none is stored; the query
        // text listener is only attached at the end of onCreate, after this text is set.
        mCustomSearchView.setText(mDefaultPreferences.getString("last_weather_location", "San Francisco, CA"));

        // Automatic location defaults to on when the preference was never written.
        mIsAutoLocationCheckBox.setChecked(mDefaultPreferences.getBoolean("is_auto_location", true));
        mCustomSearchView.setFocusable(false);

        // With automatic location on, typing is blocked by the TYPE_NULL input type and the
        // mSearchDisabled overlay is shown; the checkbox listener below repeats the same pair of
        // steps.
        if (mIsAutoLocationCheckBox.isChecked()) {
            mCustomSearchView.setInputType(InputType.TYPE_NULL);
            mSearchDisabled.setVisibility(View.VISIBLE);
        }

        // Each toggle is saved at once and switches between blocked input and text input with the
        // auto-complete flag.
        mIsAutoLocationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mDefaultPreferences.edit().putBoolean("is_auto_location", b).apply();
                if (b) {
                    mCustomSearchView.setInputType(InputType.TYPE_NULL);
                    mSearchDisabled.setVisibility(View.VISIBLE);
                } else {
                    mCustomSearchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
                    mSearchDisabled.setVisibility(View.GONE);
                }
            }
        });

        // This touch listener can refuse to turn automatic location on while device location is
        // off.
        mIsAutoLocationCheckBox.setOnTouchListener(mOnTouchAutoLocationCheckBox);

        setGlobalLayoutListener();

        mCustomSearchView.getSearchAutoComplete().setOnTouchListener(mOnTouchSearchAutoCompleteListener);

        mAdapter = new AutoCompleteAdapter(this);

        mCustomSearchView.setAdapter(mAdapter);
        // The position indexes the adapter's city list; the chosen city is saved before the screen
        // closes.
        mCustomSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                final City city = mAdapter.getCity(position);
                saveLastLocation(city);
                hidKeyboard();
                finish();
            }
        });

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Bound to the main looper, so FindPlaces tasks are created and executed on the main
        // thread.
        mSearchHandler = new SearchHandler(Looper.getMainLooper());
        mCustomSearchView.setOnQueryTextListener(this);
    }

    /**
     * Only registers the activity for keyboard state callbacks; the layout listener itself is
     * attached in onResume and detached in onPause.
     */
    private void setGlobalLayoutListener() {
        mCustomSearchView.setKeyboardStateListener(this);
    }

    private void hidKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mCustomSearchView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void initViews() {
        mCustomSearchView = findViewById(R.id.search_view);
        mIsAutoLocationCheckBox = findViewById(R.id.checkbox);
        mHeaderLayout = findViewById(R.id.header_layout);
        mSearchDisabled = findViewById(R.id.searchDisabled);

    }

    /**
     * Pending search messages are removed first so no new task starts afterwards; cancel(false)
     * does not interrupt a running request, so mIsCanceled makes the task stop at its next check
     * and skip its results.
     */
    @Override
    protected void onDestroy() {
        mSearchHandler.removeCallbacksAndMessages(null);
        mSearchTask.cancel(false);
        mSearchTask.mIsCanceled = true;
        mSearchTask = null;

        if (mLocationDialog != null) {
            mLocationDialog.dismiss();
        }

        super.onDestroy();
    }

    /**
     * Done hides the keyboard and consumes the action; any other action is left to default
     * handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            hidKeyboard();
            return true;
        }
        return false;
    }

    /**
     * In landscape the header is hidden while the keyboard is open and restored when it closes,
     * unless the close came from the voice button; existing results are shown again in both cases.
     */
    @Override
    public void onKeyboardState(boolean isOpen) {
        if (isOpen) {
            if (Utils.isLandscape(this)) {
                mHeaderLayout.setVisibility(View.GONE);
            }
            if (mAdapter.getCount() > 0) {
                mCustomSearchView.getSearchAutoComplete().showDropDown();
            }
        } else {
            if (!mCustomSearchView.isClickOnVoiceButton()) {
                if (Utils.isLandscape(this)) {
                    mHeaderLayout.setVisibility(View.VISIBLE);
                }
                if (mAdapter.getCount() > 0) {
                    mCustomSearchView.getSearchAutoComplete().showDropDown();
                }

            }
        }
    }

    /**
     * A search intent delivered to this activity puts its query text into the search view.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            mCustomSearchView.setText(query);
        }
    }


    /**
     * Returns false so the view handles submit itself; searches are started from text changes, not
     * from submit.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    protected void onPause() {
        mCustomSearchView.detachKeyboardGlobalLayoutListener();
        super.onPause();
    }

    /**
     * Text is trimmed first, so "  " counts as empty: the running task is flagged canceled,
     * pending messages are dropped, the list is emptied and progress stops. Non-empty text
     * schedules a delayed search instead.
     */
    @Override
    public boolean onQueryTextChange(String newText) {

        String query = newText.trim();
        if (!TextUtils.isEmpty(query)) {
            sendSearchMessageToHandler(query);
        } else {
            if (mSearchTask != null) {
                mSearchTask.mIsCanceled = true;
            }
            mSearchHandler.removeCallbacksAndMessages(null);
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
            mCustomSearchView.onStopProgress();
        }

        return false;
    }

    /**
     * Handles the location permission request made from bindLocationServiceWrapper; binds only
     * when fine location was granted, but unlocks screen orientation either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        HashMap<String, Integer> grantedResults = PermissionsUtils.getPermission(permissions, grantResults);
        switch (requestCode) {
            case Constants.REQUEST_CODE_ASK_PERMISSIONS: {
                if (PermissionsUtils.isGranted(grantedResults, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    bindLocationService();
                }
                App.unlockScreenOrientation(this);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    /**
     * After returning from voice input the header is restored and the search view is told to
     * resume; the keyboard layout listener is attached on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mCustomSearchView.isClickOnVoiceButton()) {
            mHeaderLayout.setVisibility(View.VISIBLE);
            mCustomSearchView.onResume();
        }
        mCustomSearchView.attachKeyboardGlobalLayoutListener();
    }

    /**
     * Binding is attempted on every start because onStop unbinds.
     */
    @Override
    protected void onStart() {
        super.onStart();

        bindLocationServiceWrapper();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unbinds through the App context, the same context used for bindService in
        // bindLocationService.
        if (mBoundLocationService) {
            App.get().unbindService(mConnectionLocationService);
            mBoundLocationService = false;
        }
    }

    /**
     * Filled by parseDetailsParse; when parsing fails, name and country code stay null and
     * coordinates stay 0.0.
     */
    public static class City {
        public String mName;
        String mCountryCode;
        public double mLatitude;
        public double mLongitude;
    }

    /**
     * Runs one query per task; mIsCanceled is checked between steps because cancel(false) does not
     * stop work that is already running.
     */
    private class FindPlaces extends AsyncTask<String, Void, List<City>> {

        boolean mIsCanceled;

        @Override
        protected void onPreExecute() {
            mCustomSearchView.onStartProgress();
        }

        /**
         * Uses only place[0]. Each autocomplete name then costs one details request, made one
         * after another, so N names mean N + 1 calls, each with 5 s timeouts.
         */
        @Override
        protected List<City> doInBackground(String... place) {

            if (mIsCanceled) {
                return new ArrayList<City>();
            }

            String cityRequest = citiesRequest() + place[0];
            String citiesParse = makeCall(cityRequest);

            if (mIsCanceled) {
                return new ArrayList<City>();
            }

            ArrayList<String> parsed = parseCitiesParse(citiesParse);
            if (mIsCanceled) {
                return new ArrayList<City>();
            }

            ArrayList<City> cityArrayList = new ArrayList<City>();
            if (parsed.size() > 0) {
                // Details are fetched only when the first entry is longer than two characters;
                // otherwise the result is an empty list.
                if (parsed.get(0).length() > 2) {
                    for (String city : parsed) {
                        String details = cityDetailsRequest() + city;
                        String detailsParse = makeCall(details);
                        // A failed details call still adds a City, with a null name and 0.0
                        // coordinates.
                        cityArrayList.add(parseDetailsParse(detailsParse));
                    }
                }
            }
            if (mIsCanceled) {
                return new ArrayList<City>();
            }
            return cityArrayList;
        }

        /**
         * Results from a task flagged canceled are dropped, so a task replaced by a newer search
         * does not overwrite the newer results.
         */
        @Override
        protected void onPostExecute(List<City> cities) {

            if (mIsCanceled) {
                return;
            }

            if (mAdapter == null || mCustomSearchView == null) {
                return;
            }

            // The list is cleared even when no cities came back, so a query with no matches
            // empties the drop-down.
            cleanAdapters();
            if (cities.size() > 0) {

                // Nearest cities to the current location come first
                Collections.sort(cities, new Comparator<City>() {
                    @Override
                    public int compare(City city, City city1) {
                        // Straight-line distance in degrees from mLocation. For example, from 37,
                        // -122 a city at 38, -122 is 1.0 away and one at 37, -120 is 2.0 away, so
                        // the first city sorts ahead.
                        return Double.compare(Math.sqrt(((city.mLatitude - mLocation[0]) * (city.mLatitude - mLocation[0])) + ((city.mLongitude - mLocation[1]) * (city.mLongitude - mLocation[1]))),
                                Math.sqrt(((city1.mLatitude - mLocation[0]) * (city1.mLatitude - mLocation[0])) + ((city1.mLongitude - mLocation[1]) * (city1.mLongitude - mLocation[1]))));
                    }
                });

                for (City city : cities) {
                    mAdapter.addItem(city);
                }
                mAdapter.notifyDataSetChanged();
                mCustomSearchView.getSearchAutoComplete().showDropDown();
            }
            // Progress is stopped through a post, so it runs on a later pass of the main loop
            // rather than inline.
            mCustomSearchView.post(new Runnable() {
                @Override
                public void run() {
                    mCustomSearchView.onStopProgress();
                }
            });

        }
    }


    /**
     * Builds a new client per call with 5 s connect, read and write timeouts. Only spaces are
     * encoded, so "New York" becomes "New%20York". Any exception is printed and yields an empty
     * string, and the parsers then return empty results.
     */
    public static String makeCall(String url) {
        OkHttpClient.Builder b = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS);

        OkHttpClient c = b.build();
        String getResponse = "";
        String urlNew = url.replaceAll(" ", "%20");
        try {
            getResponse = OkHttpHelper.makeRequest(c, urlNew);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getResponse;
    }

    /**
     * Removes every '?', '(' and ')' wherever they appear, so a response wrapped as ?([...])
     * parses as a plain JSON array. Empty entries are skipped; on any error the entries collected
     * so far are returned, or an empty list.
     */
    public static ArrayList<String> parseCitiesParse(String result) {
        ArrayList<String> cities = new ArrayList<String>();

        try {
            result = result.replace("?", "");
            result = result.replace("(", "");
            result = result.replace(")", "");

            JSONArray array = new JSONArray(result);
            for (int i = 0; i < array.length(); i++) {
                String place = array.getString(i);
                if (!place.isEmpty()) {
                    cities.add(place);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cities;
    }

    /**
     * Strips the same wrapper characters, then reads the four fields in order, so a failure
     * partway leaves the earlier fields set and the rest at their defaults; it never returns null.
     */
    public static City parseDetailsParse(String result) {
        City city = new City();
        try {
            result = result.replace("?", "");
            result = result.replace("(", "");
            result = result.replace(")", "");

            JSONObject object = new JSONObject(result);
            city.mName = object.getString("geobytescity");
            city.mCountryCode = object.getString("geobytesinternet");
            city.mLatitude = object.getDouble("geobyteslatitude");
            city.mLongitude = object.getDouble("geobyteslongitude");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return city;
    }


    /**
     * The superclass is given an empty list that is never filled; the cities live in mData, and
     * getCount, getItem and clear are overridden to use it, with each item's text being the city
     * name.
     */
    private final class AutoCompleteAdapter extends ArrayAdapter<String> {
        private List<City> mData = new ArrayList<City>();
        /**
         * The last height applied to the drop-down, kept so the same value is not set again.
         */
        private int mDropDownHeight = 0;

        private LayoutInflater mInflater;

        private AutoCompleteAdapter(Context context) {
            super(context, R.layout.auto_complete_list_item, new ArrayList<String>());
            mInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        void addItem(City city) {
            mData.add(city);
        }

        /**
         * Only empties mData; callers must then call notifyDataSetChanged, as cleanAdapters does.
         */
        @Override
        public void clear() {
            mData.clear();
        }

        /**
         * Reuses convertView with its Holder stored in the tag; after binding, it recomputes the
         * drop-down height from that row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Holder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.auto_complete_list_item, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            holder.update(mData.get(position));
            int height = calculateDropDownHeightByHolderView(convertView);

            // Zero means the row was not measured yet, as with a freshly inflated view, so the
            // height is left unchanged.
            if (height != 0 && height != mDropDownHeight) {
                mDropDownHeight = height;
                mCustomSearchView.getSearchAutoComplete().setDropDownHeight(mDropDownHeight);
            }

            return convertView;
        }

        // Drop-down shows at most two rows, a bit taller on lower-density screens
        private int calculateDropDownHeightByHolderView(View convertView) {
            int viewHeight = convertView.getMeasuredHeight();
            // For example, with 100 px rows and 5 results this gives 200 px, which becomes 220 px
            // on xhigh or lower density; with 1 result it gives 100 px, which becomes 110 px. The
            // compound assignment truncates back to int.
            int allHeight = viewHeight * ((getCount() >= 2) ? 2 : getCount());

            if (allHeight != 0 && getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
                allHeight *= 1.1f;
            }

            return allHeight;
        }

        @Override
        @Nullable
        public String getItem(int position) {
            return mData.get(position).mName;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        /**
         * Returns the full record, including coordinates, for the click handler; the position must
         * be within mData.
         */
        City getCity(int position) {
            return mData.get(position);
        }

        private final class Holder {
            private TextView mTitleView;

            private Holder(View itemView) {
                mTitleView = (TextView) itemView.findViewById(R.id.text1);
            }

            /**
             * A null city shows empty text instead of failing.
             */
            public void update(@Nullable City city) {
                if (city == null) {
                    mTitleView.setText("");
                } else {
                    mTitleView.setText(city.mName);
                }
            }
        }

    }

    /**
     * Handles only START_SEARCH_TASK: it flags and cancels the previous task before a new one
     * starts, so at most one task's results are applied.
     */
    private final class SearchHandler extends Handler {
        private static final int START_SEARCH_TASK = 1;

        private SearchHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == START_SEARCH_TASK) {
                if (mSearchTask != null) {
                    mSearchTask.cancel(false);
                    mSearchTask.mIsCanceled = true;
                }
                String query = (String) msg.obj;
                // sendSearchMessageToHandler is only called with non-empty text, so this branch
                // just stops progress as a fallback.
                if (!query.isEmpty()) {
                    mSearchTask = new FindPlaces();
                    mSearchTask.execute(query);
                } else {
                    mCustomSearchView.onStopProgress();
                }
            }
        }
    }

    /**
     * On finger up in landscape the header is hidden ahead of the keyboard; returns false so the
     * text field still gets the touch.
     */
    @NonNull
    private View.OnTouchListener mOnTouchSearchAutoCompleteListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if ((motionEvent.getAction() == MotionEvent.ACTION_UP) &&
                    Utils.isLandscape(CitySettingActivity.this)) {
                mHeaderLayout.setVisibility(View.GONE);
            }
            return false;
        }
    };

    private void cleanAdapters() {
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Removes any pending search before queueing the new one 500 ms later. When "P", "Pa" and
     * "Par" are typed quickly, each replaces the last, and only "Par" is searched, 500 ms after
     * the final key.
     */
    private void sendSearchMessageToHandler(@NonNull String query) {
        Message message = mSearchHandler.obtainMessage(SearchHandler.START_SEARCH_TASK, query);
        mSearchHandler.removeMessages(SearchHandler.START_SEARCH_TASK);
        mSearchHandler.sendMessageDelayed(message, 500);
    }

    /**
     * Touches on a checked box pass through, so it can always be turned off. Turning it on while
     * device location is off is blocked by consuming the touch, and the settings prompt is shown.
     * Before the service is bound, touches pass through.
     */
    @NonNull
    private View.OnTouchListener mOnTouchAutoLocationCheckBox = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (mIsAutoLocationCheckBox.isChecked()) {
                return false;
            }
            if (mLocationService != null && !mLocationService.isLocationServicesEnabled()) {
                if (mLocationDialog == null || !mLocationDialog.isShowing()) {
                    mLocationDialog = showSettingsLocationDialog();
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Coordinates are stored as strings next to the name, under the same "last_weather_location"
     * key prefix that onCreate reads.
     */
    private void saveLastLocation(City city) {
        SharedPreferences.Editor editor = mDefaultPreferences.edit();
        editor.putString("last_weather_location_lat", String.valueOf(city.mLatitude)).apply();
        editor.putString("last_weather_location_long", String.valueOf(city.mLongitude)).apply();
        editor.putString("last_weather_location", city.mName).apply();
    }

    /**
     * Shows the prompt at once and returns it. The positive button opens the system location
     * settings and shows a toast if that activity can't be started; the negative button only
     * dismisses.
     */
    @NonNull
    private AlertDialog showSettingsLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = builder
                .setMessage("For this option must be enabled location service")
                .setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        } catch (Exception e) {
                            ViewUtils.showToast(CitySettingActivity.this, "Cannot open location settings");
                        }
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), new SettingsLocationDialogNegativeButtonOnClickListener())
                .show();
        return alertDialog;
    }

    /**
     * A static nested class, so the listener holds no reference to the activity.
     */
    private static class SettingsLocationDialogNegativeButtonOnClickListener
            implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * Binds through the App context with BIND_AUTO_CREATE; mBoundLocationService is only set once
     * the connection arrives.
     */
    private void bindLocationService() {
        if (!mBoundLocationService) {
            App.get().bindService(new Intent(App.get(), LocationService.class), mConnectionLocationService, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Passes bindLocationService as the action for when location permission is available; the
     * result of a request made with REQUEST_CODE_ASK_PERMISSIONS is handled in
     * onRequestPermissionsResult.
     */
    private void bindLocationServiceWrapper() {
        PermissionsUtils.fulfillForLocationOrRequestPermissions(this, new Runnable() {
            @Override
            public void run() {
                bindLocationService();
            }
        }, Constants.REQUEST_CODE_ASK_PERMISSIONS);
    }


}
