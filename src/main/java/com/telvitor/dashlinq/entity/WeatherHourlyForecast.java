/*
 * Holds one hourly weather forecast entry as public mutable fields and lets Android pass it
 * between components through a Parcel. writeToParcel and the Parcel constructor must handle the
 * fields in exactly the same order and with the same types, because the Parcel stores no field
 * names. CREATOR is what the framework calls to rebuild single instances and arrays.
 */
package com.telvitor.dashlinq.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class WeatherHourlyForecast implements Parcelable {
    public long date;
    public int weatherId;
    public String condition;
    public String descr;
    public float pressure;
    public float humidity;
    public float temp;
    public float minTemp;
    public float maxTemp;
    public float speed;
    public float deg;
    public int perc;

    /**
     * No-arg constructor leaves numeric fields at zero and strings null, for code that fills the
     * fields directly.
     */
    public WeatherHourlyForecast() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order defines the Parcel layout. A new field must be added at the same
        // position in the Parcel constructor, or every later read is shifted and gets the wrong
        // value.
        dest.writeLong(this.date);
        dest.writeInt(this.weatherId);
        dest.writeString(this.condition);
        dest.writeString(this.descr);
        dest.writeFloat(this.pressure);
        dest.writeFloat(this.humidity);
        dest.writeFloat(this.temp);
        dest.writeFloat(this.minTemp);
        dest.writeFloat(this.maxTemp);
        dest.writeFloat(this.speed);
        dest.writeFloat(this.deg);
        dest.writeInt(this.perc);
    }

    public static final Creator<WeatherHourlyForecast> CREATOR = new Creator<WeatherHourlyForecast>() {
        @Override
        public WeatherHourlyForecast createFromParcel(Parcel source) {
            return new WeatherHourlyForecast(source);
        }

        @Override
        public WeatherHourlyForecast[] newArray(int size) {
            return new WeatherHourlyForecast[size];
        }
    };

    /**
     * Reads mirror writeToParcel one to one. condition and descr come back null if they were null
     * when written.
     */
    protected WeatherHourlyForecast(Parcel in) {
        this.date = in.readLong();
        this.weatherId = in.readInt();
        this.condition = in.readString();
        this.descr = in.readString();
        this.pressure = in.readFloat();
        this.humidity = in.readFloat();
        this.temp = in.readFloat();
        this.minTemp = in.readFloat();
        this.maxTemp = in.readFloat();
        this.speed = in.readFloat();
        this.deg = in.readFloat();
        this.perc = in.readInt();
    }
}
