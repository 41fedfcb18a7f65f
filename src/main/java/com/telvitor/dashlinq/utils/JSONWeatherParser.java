/*
 * Turns weather JSON text into Weather and WeatherHourlyForecast objects, and reads a time offset
 * from a separate status response. The private getters each read one field and fall back to 0, an
 * empty string or null when the object or key is missing. So a missing nested object gives zeroed
 * fields rather than an exception. The "weather" array is read directly, so a missing or empty
 * array still throws JSONException to the caller.
 */
package com.telvitor.dashlinq.utils;

import com.telvitor.dashlinq.entity.Weather;
import com.telvitor.dashlinq.entity.WeatherHourlyForecast;
import com.telvitor.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONWeatherParser {
	/**
	 * Returns 0 for a null tag, a null object, an absent key or a value that can't be read as a
	 * number. Only the last case prints a stack trace.
	 */
	private static float getFloat(String tagName, JSONObject jObj) {
		if (tagName == null || jObj == null) {
			return 0;
		}

		if (jObj.has(tagName)) {
			try {
				return (float)jObj.getDouble(tagName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Null data gives an empty list, while malformed text or a missing "list" array throws
	 * JSONException.
	 */
	public static List<WeatherHourlyForecast> getForecast(String data) throws JSONException {
		List<WeatherHourlyForecast> forecastList = new ArrayList<WeatherHourlyForecast>();
		if (data == null) {
			return forecastList;
		}
		JSONObject jObj = new JSONObject(data);
		JSONArray jList = jObj.getJSONArray("list");
		for (int i = 0; i < jList.length(); ++i) {
			WeatherHourlyForecast forecast = new WeatherHourlyForecast();
			JSONObject weatherData = jList.getJSONObject(i);

			// If "main" is absent, mainObj is null and each getter below returns 0.
			JSONObject mainObj = getObject("main", weatherData);
			forecast.humidity = getInt("humidity", mainObj);
			forecast.pressure = getInt("pressure", mainObj);
			forecast.maxTemp = getFloat("temp_max", mainObj);
			forecast.minTemp = getFloat("temp_min", mainObj);
			forecast.temp = getFloat("temp", mainObj);

			JSONArray jArr = weatherData.getJSONArray("weather");
			// Only the first weather entry is used. An empty array makes getJSONObject(0) throw,
			// which aborts the whole list.
			JSONObject JSONWeather = jArr.getJSONObject(0);
			forecast.weatherId = getInt("id", JSONWeather);
			forecast.descr = getString("description", JSONWeather);
			forecast.condition = getString("main", JSONWeather);

			JSONObject wObj = getObject("wind", weatherData);
			forecast.speed = getFloat("speed", wObj);
			forecast.deg = getFloat("deg", wObj);

			JSONObject cObj = getObject("clouds", weatherData);
			forecast.perc = getInt("all", cObj);

			// dt is read from the list entry itself, not from a nested object, and as a long.
			forecast.date = getLong("dt", weatherData);

			forecastList.add(forecast);
		}

		return forecastList;
	}

	private static int getInt(String tagName, JSONObject jObj) {
		if (tagName == null || jObj == null) {
			return 0;
		}

		if (jObj.has(tagName)) {
			try {
				return jObj.getInt(tagName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	private static long getLong(String tagName, JSONObject jObj) {
		if (tagName == null || jObj == null) {
			return 0;
		}

		if (jObj.has(tagName)) {
			try {
				return jObj.getLong(tagName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	private static JSONObject getObject(String tagName, JSONObject jObj) {
		// isNull is true both for an absent key and for an explicit JSON null, so either case
		// returns null without logging.
		if (tagName == null || jObj == null || jObj.isNull(tagName)) {
			return null;
		}

		try {
			return jObj.getJSONObject(tagName);
		} catch (JSONException e) {
			Logger.e("tagName= " + tagName + " jObj= " + jObj.toString());
			e.printStackTrace();
		}
		return null;
	}

	private static String getString(String tagName, JSONObject jObj) {
		// Missing, null or unreadable values give "" rather than null, so the setters never
		// receive null from here.
		if (tagName == null || jObj == null || jObj.isNull(tagName)) {
			return "";
		}

		try {
			return jObj.getString(tagName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns (dstOffset + rawOffset) * 1000. For example, dstOffset 3600 and rawOffset 7200 give
	 * 10800000. It returns -1 for null data, malformed JSON, a missing status or any status other
	 * than "OK", and also when status is "OK" but either offset is missing, because that
	 * JSONException is caught too.
	 */
	public static int getTimeOffset(String data) {
		if (data != null) {
			try {
				JSONObject jObj = new JSONObject(data);

				if (jObj.has("status")){
					String status = jObj.getString("status");
					if (status.equals("OK")){

						int dstOffset = jObj.getInt("dstOffset");
						int rawOffset = jObj.getInt("rawOffset");

						return (dstOffset + rawOffset) * 1000;
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return -1;
	}

	public static Weather getWeather(String data) throws JSONException {
		Weather weather = new Weather();
		
		// We create out JSONObject from the data

		JSONObject jObj = new JSONObject(data);
		// We start extracting the info
		JSONObject sys = getObject("sys", jObj);

		// A missing "sys" object leaves the country "" and both sunrise and sunset 0.
		weather.setCountry(getString("country", sys));

		weather.setSunrise(getInt("sunrise", sys));

		weather.setSunset(getInt("sunset", sys));

		weather.setCity(getString("name", jObj));

		JSONArray jArr = jObj.getJSONArray("weather");
		JSONObject JSONWeather = jArr.getJSONObject(0);
		weather.setWeatherId(getInt("id", JSONWeather));
		weather.setDescr(getString("description", JSONWeather));
		weather.setCondition(getString("main", JSONWeather));
		weather.setIcon(getString("icon", JSONWeather));

		JSONObject mainObj = getObject("main", jObj);
		weather.setHumidity(getInt("humidity", mainObj));
		weather.setPressure(getInt("pressure", mainObj));
		weather.setMaxTemp(getFloat("temp_max", mainObj));
		weather.setMinTemp(getFloat("temp_min", mainObj));
		weather.setTemp(getFloat("temp", mainObj));

		JSONObject wObj = getObject("wind", jObj);
		weather.setSpeed(getFloat("speed", wObj));
		weather.setDeg(getFloat("deg", wObj));

		JSONObject cObj = getObject("clouds", jObj);
		weather.setPerc(getInt("all", cObj));
		
		return weather; 
	}
}
