/*
 * Handles a voice request to navigate somewhere. It reads the recognized place back aloud, waits,
 * and then either passes the phrase straight to finishPostDelayed (for pass-through keywords) or
 * searches places near the device location. A single hit goes straight to finishPostDelayed with
 * its formatted address. Several hits are listed through NavigationAdapter, and tapping a row does
 * the same with that row's address. With no known location, it speaks a missing-location notice
 * and passes the raw phrase on after a delay. processResult reads the key_result extra and
 * launches a navigation intent for it.
 */
package com.telvitor.dashlinq.speechtotext;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.entity.Place;
import com.telvitor.dashlinq.service.LocationService;
import com.telvitor.dashlinq.tts.TtsHelper;
import com.telvitor.dashlinq.uiplugin.messages.entity.Idiom;
import com.telvitor.dashlinq.utils.PlacesHttpAsyncClient;
import com.telvitor.navi.NavigationUtil;
import com.telvitor.recyclerview.RecyclerViewItemClickSupport;
import com.telvitor.utils.ActivityUtils;
import com.telvitor.utils.Logger;
import com.telvitor.utils.ViewUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

public class NavigateVoiceControlActivity extends VoiceControlActivity {
	private PlacesHttpAsyncClient mAsyncClient = new PlacesHttpAsyncClient();
	final NavigationAdapter mNavigationAdapter = new NavigationAdapter();
	/**
	 * Filled lazily by getLocation and never refreshed here, so once a fix is found every later
	 * search and distance uses that same point.
	 */
	private Location mLocation;

	/**
	 * Places and location are pushed into the adapter before notifyDataSetChanged, so rebound rows
	 * compute distances against the current reference point.
	 */
	private void drawPlaces(List<Place> places, final String place) {
		mNavigationAdapter.setPlaces(places);
		mNavigationAdapter.setLocation(getLocation());
		restoreNavigationModeResultData(place);
		mNavigationAdapter.notifyDataSetChanged();
	}

	private void drawViewsInListResult() {

		ViewUtils.setVisibility(mResultListRecyclerView, View.VISIBLE);
		ViewUtils.setVisibility(mIconImageView, View.VISIBLE);
		ViewUtils.setVisibility(mTopTypeResultTextView, View.VISIBLE);

		ViewUtils.setVisibility(findViewById(R.id.voiceInput), View.INVISIBLE);
		ViewUtils.setVisibility(findViewById(R.id.results), View.VISIBLE);

	}

	/**
	 * Tries the last known location first, then the last possible one; the result can still be
	 * null, which onSpeechRecognitionResult handles by skipping the search.
	 */
	private Location getLocation() {
		if (mLocation == null) {
			mLocation = LocationService.getLastKnownLocation(getApplicationContext());

			if (mLocation == null) {
				mLocation = LocationService.getLastPossibleLocation(getApplicationContext());
			}
		}

		return mLocation;
	}

	private void navigate(String place) {
		Intent intent = NavigationUtil.getNavigateIntentByPlace(this,place,getPackage());
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException | SecurityException e) {
			ViewUtils.showToast(this,R.string.error_app_not_found);
			Logger.e(VoiceControlActivity.TAG,e.getMessage(),e);
		}

	}

	private void onSearchResult(List<Place> places, String place) {
		// The search callback can arrive after the activity is finishing, so UI work is skipped
		// then.
		if (ActivityUtils.isAliveActivity(this)) {
			if (places != null && places.size() > 0) {
				// With exactly one match there is nothing to choose, so its address is used
				// directly without showing the list.
				if (places.size() == 1) {
					// only 1 place, no need to show on ui. Just navigate.
					finishPostDelayed(places.get(0).getFormattedAdress(), 0);
				} else {
					drawPlaces(places, place);
				}
			} else {
				// A null or empty result list is treated the same as a load error.
				showNoMatch();
			}
		}
	}

	private void processSearch(final String place, final Location location) {
		final Queue<Idiom> idioms = new LinkedList<>();
		String sttLang = getRecognitionLanguage();

		// If the default locale's ISO3 language equals the recognition language, place and prompt
		// are spoken as one utterance. Otherwise the place is spoken in the recognition language
		// and the prompt in the default locale. For example, default "eng" with recognition "spa"
		// yields two idioms.
		if (getDefaultLocale().getISO3Language().equalsIgnoreCase(sttLang)) {
			idioms.add(new Idiom(getDefaultLocale(), String.format(Locale.US, "%s. %s",
																								 place, getString(R.string.stt_tap_to_repeat))));
		} else {
			idioms.add(new Idiom(new Locale(sttLang), place));
			idioms.add(new Idiom(getDefaultLocale(), getString(R.string.stt_tap_to_repeat)));
		}
		speak(idioms, new TtsHelper.OnSpeechEndListener() {
			@Override
			public void onSpeechEnd() {
				// Waits 3000 ms after the read-back ends before acting, giving the user time to
				// tap and repeat.
				executeDelayed(new Runnable() {
					public void run() {
						// A case-insensitive match against the pass-through keywords skips the
						// place search and hands the phrase on unchanged.
						for (String keyword: getResources().getStringArray(R.array.navigation_pass_through_keywords)) {
							if (keyword.equalsIgnoreCase(place)) {
								finishPostDelayed(place, 0);
								return;
							}
						}
						showNavigateResults(place, location);
					}
				}, 3000);
			}
		});
	}


	private void restoreNavigationModeResultData(final String place) {

		// The adapter is swapped in only when a different one is attached, so the scroller is
		// attached only on that swap.
		if (mResultListRecyclerView.getAdapter() == null || mResultListRecyclerView.getAdapter() != mNavigationAdapter) {
			mResultListRecyclerView.setAdapter(mNavigationAdapter);
			if(this.mRecyclerScroller != null) {
				mRecyclerScroller.attachToRecyclerView(mResultListRecyclerView);
			}
		}

		drawViewsInListResult();
		mIconImageView.setImageResource(R.drawable.map_pin);
		// Capitalizes the first character, e.g. "coffee" becomes "Coffee"; an empty place would
		// make substring throw.
		final String title = place.substring(0, 1).toUpperCase() + place.substring(1);
		mTopTypeResultTextView.setText(title);

		// The click listener is registered again on every draw; getItem returns null for an
		// out-of-range position, and that tap is ignored.
		RecyclerViewItemClickSupport.addTo(mResultListRecyclerView).setOnItemClickListener(new RecyclerViewItemClickSupport.OnItemClickListener() {
		@Override
		public void onItemClicked(RecyclerView recyclerView, int position, View v) {
			final Place place = mNavigationAdapter.getItem(position);
			if(place!=null) {
				finishPostDelayed(place.getFormattedAdress(), 0);
			}
		}


	});
	}

	private void showNavigateResults(final String place, final Location location) {
		// The callback is replaced before each search, so only the latest search's results reach
		// onSearchResult.
		mAsyncClient.setCallback(new PlacesHttpAsyncClient.IResultsCallback() {
			@Override
			public void onEnd(String place, List<Place> places) {
				onSearchResult(places, place);
			}

			@Override
			public void onError(String place, String error) {
				onErrorLoadPlaces(error);
			}
		});
		mAsyncClient.search(place, location);
	}



	private void showNoMatch() {
		changeUIByState(VoiceView.VOICE_VIEW_STATE.RESULT_NO_MATCH, null);
		speak(getString(R.string.stt_no_match) + ". " + getString(R.string.stt_tap_to_repeat), true, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    // Audio focus is requested at creation only under the VLine configuration.
    if (Config.isVLine()) {
    	requestAudioFocus();
    }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the places client once the base class has torn down.
		mAsyncClient.release();

	}

	/**
	 * The incoming string is ignored; every load error leads to the no-match state.
	 */
	public void onErrorLoadPlaces(String place) {
		showNoMatch();
	}

	@Override
	protected void onSpeechRecognitionResult(final String result) {
		final Location location = getLocation();

		if (location != null) {
			processSearch(result, location);
		} else {
			// No location is available: the user hears the missing-location notice, the phrase in
			// the recognition language and the repeat prompt, and after 3000 ms the raw phrase is
			// passed on.
			Queue<Idiom> idioms = new LinkedList<>();
			idioms.add(new Idiom(getDefaultLocale(), String.format(Locale.US, "%s. %s. ",
																														 getString(R.string.voice_missing_location),
																														 getString(R.string.navigate_to))));
			idioms.add(new Idiom(new Locale(getRecognitionLanguage()), result));
			idioms.add(new Idiom(getDefaultLocale(), getString(R.string.stt_tap_to_repeat)));
			speak(idioms, new TtsHelper.OnSpeechEndListener() {
				@Override
				public void onSpeechEnd() {
					executeDelayed(new Runnable() {
						public void run() {
							finishPostDelayed(result, 0);
						}
					}, 3000);
				}
			});
		}

	}

	@Override
	String getResultText(String result) {
		return result;
	}

	@Override
	protected void processResult(Intent result) {
		// A null intent or a missing or empty extra means nothing is launched.
		String place = result != null ? result.getStringExtra("key_result") : null;
		if(!TextUtils.isEmpty(place)) {
			navigate(place);
		}
	}

	@Override
	protected void startSpeechRecognition() {
		speak(getString(R.string.navigate_question), true, getDefaultSpeechEndListener());

	}
}
