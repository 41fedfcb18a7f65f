/*
 * Shows place rows (name, address, distance in miles) with the same distance logic as
 * NavigationAdapter, but prints three decimals and a spaced unit, using a different item layout.
 * Rows come from setPlaces or addPlaces and distances from the location given to setLocation, and
 * callers must notify the adapter after changing either. The distance goes from the law of cosines
 * in metres, is rounded up to a whole metre, converted to miles and rounded up to three decimals.
 */
package com.telvitor.dashlinq.speechtotext;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.entity.Place;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class NavigationPlacesAdapter  extends RecyclerView.Adapter<NavigationPlacesAdapter.Holder>{
	/**
	 * Matches the three decimals printed by MILES_FORMAT, so the CEILING rounding is exactly what
	 * the user sees.
	 */
	private static int MILES_SCALE_PRECISION = 3;
	private static String MILES_FORMAT = "%.3f mi";
	private static int THOUSAND = 1000;
	private static double PI_RAD = Math.PI / 180.0;
	/**
	 * Earth radius in kilometres; the result is scaled to metres by THOUSAND.
	 */
	private static double EARTH_RAD = 6371.01;


	private final List<Place> mNavigationPlaces = new ArrayList();
	private Location mLocation;

	/**
	 * Empty text when there is no reference location or the place lacks coordinates. Example: 500
	 * m gives 0.310685… mi, which rounds up to 0.311 and prints as "0.311 mi".
	 */
	private String getDistance(Place.Geometry geometry) {
		if (mLocation == null || geometry == null || geometry.getLocation() == null) {
			return "";
		}

		final double distance = Math.ceil(distanceForPoints(mLocation.getLatitude(), mLocation.getLongitude(), geometry.getLocation().lat, geometry.getLocation().lng));
		final double miles = toMiles(distance);
		BigDecimal bd = new BigDecimal(miles);
		bd = bd.setScale(MILES_SCALE_PRECISION, RoundingMode.CEILING);
		return String.format(Locale.US, MILES_FORMAT, bd.doubleValue());

	}

	/**
	 * Adds to the existing rows instead of replacing them; duplicates are not filtered.
	 */
	public void addPlaces(List<Place> places) {
		mNavigationPlaces.addAll(places);
	}

	public double distanceForPoints(double lat_a, double lng_a, double lat_b, double lng_b) {
		double lat_arad = lat_a * PI_RAD;
		double lng_arad = lng_a * PI_RAD;
		double lat_brad = lat_b * PI_RAD;
		double lng_brad = lng_b * PI_RAD;
		// The clamp keeps acos defined when rounding pushes the cosine just past ±1; the return
		// value is in metres.
		double distance = EARTH_RAD * (Math.acos(Math.max(-1.0, Math.min(1.0, Math.sin(lat_arad) * Math.sin(lat_brad) + Math.cos(lat_arad) * Math.cos(lat_brad) * Math.cos(lng_brad - lng_arad)))));
		return distance * THOUSAND;
	}

	/**
	 * Positions outside the list give null, so click handlers must check for it.
	 */
	public Place getItem(int position) {
		if (position >= 0 && mNavigationPlaces.size() > position) {
			return mNavigationPlaces.get(position);
		}
		return null;
	}


	@Override
	public int getItemCount() {
		return mNavigationPlaces.size();
	}

	public void setLocation(Location location) {
		mLocation = location;
	}

	/**
	 * Clears and refills the owned list; a null argument would make addAll throw.
	 */
	public void setPlaces(List<Place> places) {
		mNavigationPlaces.clear();
		mNavigationPlaces.addAll(places);
	}


	@Override
	public void onBindViewHolder(Holder holder, int position) {
		// Relies on RecyclerView passing only valid positions.
		Place place = mNavigationPlaces.get(position);
		holder.mTitleTextView.setText(place.getName());
		holder.mBottomDescriptionTextView.setText(place.getFormattedAdress());
		holder.mDistanceTextView.setText(getDistance(place.getGeometry()));

	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int position) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		return Holder.init(inflater, parent);
	}



	private double toMiles(double distance) {
		// Metres-to-miles factor applied after the whole-metre ceiling.
		return distance * 0.000621371192;
	}

	public static final class Holder extends RecyclerView.ViewHolder {
		public static Holder init(LayoutInflater inflater, ViewGroup parentView) {

			// The item layout is the main difference from NavigationAdapter's holder.
			final View view = inflater.inflate(R.layout.speach_text_place_item, parentView, false);
			return new Holder(view);
		}

		private final TextView mTitleTextView;
		private final TextView mBottomDescriptionTextView;
		private final TextView mDistanceTextView;
		private final ImageView mLocationImageView;

		private Holder(final View itemView) {
			super(itemView);
			mTitleTextView = itemView.findViewById(R.id.titleTextView);
			mBottomDescriptionTextView = itemView.findViewById(R.id.bottomDescriptionTextView);
			mDistanceTextView = itemView.findViewById(R.id.distanceTextView);
			mLocationImageView = itemView.findViewById(R.id.locationImageView);
			// The pin icon always gets the unselected colour through a SRC_ATOP filter.
			final int color = ContextCompat.getColor(itemView.getContext(),R.color.speech_to_text_unselected_color);
			final PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			mLocationImageView.setColorFilter(porterDuffColorFilter);
		}
	}
}
