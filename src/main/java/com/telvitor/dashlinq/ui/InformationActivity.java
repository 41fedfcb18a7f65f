/*
 * Lets the user pick a car make, year and model from a bundled compatibility XML, then opens a
 * store page for the matching adapter. The XML is parsed on a background thread, and the three
 * spinners are built only after parsing finishes. The spinners cascade: a make fills the years
 * from its models' ranges, a year fills the models covering it, and a model stores its SKU and
 * cable SKU. The find button turns those two values into a URL.
 */
package com.telvitor.dashlinq.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import android.util.Base64;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;

public class InformationActivity extends AppCompatActivity {

    /**
     * Index of the selected make in mCarMakes; the car listener writes it and the year and model
     * listeners read it.
     */
    private int mCurrentCar;
    /**
     * Only the model listener writes this field and mCurrentCableSku; both start null, and the
     * find button does nothing until both are set.
     */
    private String mCurrentSku;
    private String mCurrentCableSku;

    private AppCompatSpinner mModels;
    private AppCompatSpinner mYears;

    /**
     * Assigned in onPostExecute just before fillDataForScreen runs, so the spinner listeners only
     * run once it holds the parsed list.
     */
    private List<Car> mCarMakes;

    /**
     * When true, back simply returns and the flag resets to false; otherwise back also launches
     * Launcher.
     */
    public static boolean isStartFromSettings = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        if(Config.isVLine()) {
            Config.lockOrientationLandscape(this);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.car_mode_info_activity);

        // Parsing runs on the shared thread pool; onPostExecute then fills the screen on the UI
        // thread.
        new AsyncXmlLoader(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The three selector blocks reuse the same child ids (title, appCompatSpinner), so each lookup
     * is scoped to its parent view first.
     */
    private void fillDataForScreen() {
        View decorView = getWindow().getDecorView();

        // Car
        View view = decorView.findViewById(R.id.select_car);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.select_car_prompt);
        final AppCompatSpinner carsListWidget = (AppCompatSpinner) view.findViewById(R.id.appCompatSpinner);

        // Year
        view = decorView.findViewById(R.id.select_year);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.select_year_prompt);
        mYears = (AppCompatSpinner) view.findViewById(R.id.appCompatSpinner) ;

        // Model
        view = decorView.findViewById(R.id.select_model);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.select_model_prompt);
        mModels = (AppCompatSpinner) view.findViewById(R.id.appCompatSpinner);

        // Fill
        List<String> titles = new ArrayList<>();
        // Titles keep file order, so a spinner position equals the make's index in mCarMakes,
        // which CarOnItemSelectedListener relies on.
        for (final Car car : mCarMakes) {
            titles.add(car.mName);
        }

        ArrayAdapter<String> carsArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, titles);
        carsArrayAdapter.setDropDownViewResource(R.layout.spinner_item_to_select);
        carsListWidget.setAdapter(carsArrayAdapter);
        carsListWidget.setOnItemSelectedListener(new CarOnItemSelectedListener());

        // The year and model spinners start empty; the selection listeners replace their adapters.
        ArrayAdapter<String> yearsArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, new ArrayList<String>());
        yearsArrayAdapter.setDropDownViewResource(R.layout.spinner_item_to_select);
        mYears.setAdapter(yearsArrayAdapter);
        mYears.setOnItemSelectedListener(new YearOnItemSelectedListener());

        ArrayAdapter<String> modelsArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, new ArrayList<String>());
        modelsArrayAdapter.setDropDownViewResource(R.layout.spinner_item_to_select);
        mModels.setAdapter(modelsArrayAdapter);
        mModels.setOnItemSelectedListener(new ModelOnItemSelectedListener());

        AppCompatButton skipButton = (AppCompatButton) decorView.findViewById(R.id.skipButton);
        skipButton.setSupportBackgroundTintList(getResources().getColorStateList(R.color.material_gray_button));
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        AppCompatButton findButton = (AppCompatButton) decorView.findViewById(R.id.findButton);
        findButton.setSupportBackgroundTintList(getResources().getColorStateList(R.color.material_blue_button));
        findButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values come from a model whose title and year range matched the current
                // selection.
                if (mCurrentSku != null && mCurrentCableSku != null) {

                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getUrlByCar(mCurrentSku, mCurrentCableSku)));
                        // If no app can open the URL, the ActivityNotFoundException is swallowed
                        // and nothing happens.
                        startActivityForResult(i, 1);
                    } catch (ActivityNotFoundException e) {
                        // ignore
                    }
                }
            }
        });
    }

    /**
     * Cable SKU "POF" selects the most_adapters path; any other value selects the usb_adapters
     * path. The lowercased SKU and ".html" are appended, then "s=d&u=" plus the path is
     * Base64-encoded with NO_WRAP into the r parameter. For example, sku "ABC1" with cable "USB"
     * encodes "s=d&u=store/usb_adapters/adapter-usb3-abc1.html". An empty string is returned if
     * either argument is null.
     */
    private static String getUrlByCar(String sku, String cableSKU) {
        String cableDir = "";
        String url = "";

        if (sku != null && cableSKU != null) {
            if (cableSKU.equals("POF")) {
                cableDir = "store/most_adapters/adapter-mst4-";
            } else {
                cableDir = "store/usb_adapters/adapter-usb3-";
            }
            cableDir += sku.toLowerCase() + ".html";
            url = "http://www.vendor.example/g.php?r=" + Base64.encodeToString(("s=d&u=" + cableDir).getBytes(), Base64.NO_WRAP);
        }

        return url;
    }

    /**
     * Walks the parser's events. Each car tag appends a new Car named by its make attribute, and
     * each later model tag attaches to the most recent car; other tags and attributes are ignored.
     * Any exception stops the walk, and the cars collected so far are returned.
     */
    public static List<Car> loadXml(Context context) {
        List<Car> carMakes = new ArrayList<>(0);
        try {
            XmlPullParser xml = context.getResources().getXml(R.xml.compatibility);
            int currentEvent = xml.getEventType();
            Car currentCar = null;

            while (currentEvent != XmlPullParser.END_DOCUMENT) {
                switch (currentEvent) {
                    case XmlPullParser.START_TAG:
                        if (xml.getName().equals("car")) {
                            currentCar = new Car();
                            // The car is added before its attributes are read, so a car without a
                            // make stays in the list with a null name.
                            carMakes.add(currentCar);
                            for (int i = 0; i < xml.getAttributeCount(); i++) {
                                if (xml.getAttributeName(i).equals("make")) {
                                    currentCar.mName = xml.getAttributeValue(i);
                                }
                            }
                        }

                        // A model tag that appears before any car tag is skipped.
                        if (xml.getName().equals("model") && currentCar != null) {
                            Model currentModel = new Model();
                            currentCar.mModels.add(currentModel);
                            for (int i = 0; i < xml.getAttributeCount(); i++) {
                                if (xml.getAttributeName(i).equals("title")) {
                                    currentModel.mTitle = xml.getAttributeValue(i);
                                } else if (xml.getAttributeName(i).equals("from")) {
                                    // A non-numeric year throws NumberFormatException, which the
                                    // catch below turns into a partial list; missing from or to
                                    // leave 0.
                                    currentModel.mFrom = Integer.valueOf(xml.getAttributeValue(i));
                                } else if (xml.getAttributeName(i).equals("to")) {
                                    currentModel.mTo = Integer.valueOf(xml.getAttributeValue(i));
                                } else if (xml.getAttributeName(i).equals("SKU")) {
                                    currentModel.mSKU = xml.getAttributeValue(i);
                                } else if (xml.getAttributeName(i).equals("cableSKU")) {
                                    currentModel.mCableSKU = xml.getAttributeValue(i);
                                }
                            }
                        }

                        break;
                }
                // next() advances to the following event; the loop ends at END_DOCUMENT.
                currentEvent = xml.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return carMakes;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(isStartFromSettings){
            isStartFromSettings = false;
        }else {
            Intent intent = new Intent(this, Launcher.class);
            intent.putExtra("source", "");
            startActivity(intent);
            finish();
        }
    }

    /**
     * A make and its models, kept in file order.
     */
    static class Car {
        private final List<Model> mModels = new ArrayList<>();
        private String mName;
    }

    /**
     * mFrom and mTo form an inclusive year range.
     */
    static class Model {
        int mFrom, mTo;
        String mTitle;
        String mSKU;
        String mCableSKU;
    }

    private class CarOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            mCurrentCar = position;

            // Years
            Car selectedCar = mCarMakes.get(mCurrentCar);

            // TreeMap drops duplicate years and sorts the keys as strings, which matches numeric
            // order for years of equal length. Models covering 2010–2012 and 2011–2014 give "2010"
            // through "2014" once each. A model whose mFrom exceeds mTo adds no years.
            Map<String, Boolean> yearsMap = new TreeMap<>();
            for (final Model model: selectedCar.mModels) {
                for(int i = model.mFrom; i <= model.mTo; i++){
                    yearsMap.put(i + "", true);
                }
            }
            List<String> titles = new ArrayList<>(yearsMap.keySet());

            ArrayAdapter<String> yearsArrayAdapter = new ArrayAdapter<>(InformationActivity.this, R.layout.spinner_item, titles);
            yearsArrayAdapter.setDropDownViewResource(R.layout.spinner_item_to_select);
            // Replacing the adapter resets the year list; the model spinner keeps its old list
            // until a year selection rebuilds it.
            mYears.setAdapter(yearsArrayAdapter);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    private class YearOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Spinner items are the year strings built above, so parsing them back gives the year.
            final int currentYear = Integer.valueOf((String) parent.getItemAtPosition(position));

            Car selectedCar = mCarMakes.get(mCurrentCar);

            // Model
            List<String> modelTitles = new ArrayList<>();
            for (final Model model: selectedCar.mModels) {
                // Inclusive check; two models with the same title that both cover the year list
                // that title twice.
                if(currentYear >= model.mFrom && currentYear <= model.mTo){
                    modelTitles.add(model.mTitle);
                }
            }

            ArrayAdapter<String> modelsArrayAdapter = new ArrayAdapter<>(InformationActivity.this, R.layout.spinner_item, modelTitles);
            modelsArrayAdapter.setDropDownViewResource(R.layout.spinner_item_to_select);
            mModels.setAdapter(modelsArrayAdapter);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    private class ModelOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            final String currentModel = (String) parent.getItemAtPosition(position);
            // The year is read from the year spinner, because the model list alone does not say
            // which range applies.
            final int currentYear = Integer.valueOf((String) mYears.getSelectedItem());

            Car selectedCar = mCarMakes.get(mCurrentCar);

            // The first model in file order with this title whose range covers the selected year
            // wins.
            for (final Model model : selectedCar.mModels) {
                if(model.mTitle.equals(currentModel) && currentYear >= model.mFrom && currentYear <= model.mTo){
                    mCurrentSku = model.mSKU;
                    mCurrentCableSku = model.mCableSKU;
                    break;
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Holds the context through a SoftReference; if it has already been cleared when the
     * background work runs, an empty list is returned and the screen shows no makes.
     */
    private final class AsyncXmlLoader extends AsyncTask<Void, Void, List<Car>> {

        private SoftReference<Context> mSoftReference;

        private AsyncXmlLoader(Context context) {
            mSoftReference = new SoftReference<>(context);
        }

        @Override
        protected List<Car> doInBackground(Void... voids) {
            Context context = mSoftReference.get();
            if (context != null) {
                return loadXml(context);
            } else {
                return new ArrayList<>();
            }
        }

        @Override
        protected void onPostExecute(List<Car> carMakes) {
            // Runs on the UI thread, so the views can be touched safely here.
            mCarMakes = carMakes;
            fillDataForScreen();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Full-screen mode is applied again each time the window regains focus.
        if (hasFocus) {
            App.configureActivityFullScreenMode(this);
        }
    }
}
