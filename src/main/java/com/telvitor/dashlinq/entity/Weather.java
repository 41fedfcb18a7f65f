/*
 * Carries one weather report: current readings, location, sun times and a list of hourly
 * forecasts, and passes between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor move the same 25 fields in the same order, so a new field must be written and read
 * at the same position in both. getForecast chooses an entry for a named part of today or
 * tomorrow. It uses the first entry's timestamp and timeOffset to find where the list starts in
 * the local day. equals and hashCode each cover every field.
 */
package com.telvitor.dashlinq.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class Weather implements Parcelable {
    /**
     * Eight target periods for getForecast; each _NEXT value is the same period on the following
     * day, 24 hours later.
     */
    public enum DAY_PART {
        DAY_PART_MORNING,
        DAY_PART_DAY,
        DAY_PART_EVENING,
        DAY_PART_NIGHT,
        DAY_PART_MORNING_NEXT,
        DAY_PART_DAY_NEXT,
        DAY_PART_EVENING_NEXT,
        DAY_PART_NIGHT_NEXT,
    }

    private int weatherId;
    private String condition;
    private String descr;
    private String icon;

    private float pressure;
    private float humidity;
    private float temp;
    private float minTemp;
    private float maxTemp;

    private float speed;
    private float deg;
    private String rainTime;
    private float rainAmmount;
    private int perc;

    private float longitude;
    private float latitude;

    private long sunset;
    private long sunrise;
    private String country;
    private String city;
    private long updateTime;

    /**
     * getForecast reads position k of this list as the k-th three-hour slot after the first
     * entry's slot.
     */
    private List<WeatherHourlyForecast> forecasts;

    private String snowTime;
    private float snowAmmount;

    /**
     * Milliseconds, since getForecast passes it directly to TimeZone.setRawOffset.
     */
    private int timeOffset;

    public Weather() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a mismatch would shift every
     * later value into the wrong field or type.
     */
    protected Weather(Parcel in) {
        weatherId = in.readInt();
        condition = in.readString();
        descr = in.readString();
        icon = in.readString();
        pressure = in.readFloat();
        humidity = in.readFloat();
        temp = in.readFloat();
        minTemp = in.readFloat();
        maxTemp = in.readFloat();
        speed = in.readFloat();
        deg = in.readFloat();
        rainTime = in.readString();
        rainAmmount = in.readFloat();
        perc = in.readInt();
        longitude = in.readFloat();
        latitude = in.readFloat();
        sunset = in.readLong();
        sunrise = in.readLong();
        country = in.readString();
        city = in.readString();
        updateTime = in.readLong();
        // The list always comes back as a new ArrayList, and the forecast class's loader lets
        // readList rebuild its elements.
        forecasts = new ArrayList<>();
        in.readList(forecasts, WeatherHourlyForecast.class.getClassLoader());
        snowTime = in.readString();
        snowAmmount = in.readFloat();
        timeOffset = in.readInt();
    }

    /**
     * Required by the Parcelable contract; Android looks this field up by name to rebuild single
     * instances and arrays.
     */
    public static final Creator<Weather> CREATOR = new Creator<Weather>() {
        @Override
        public Weather createFromParcel(Parcel in) {
            return new Weather(in);
        }

        @Override
        public Weather[] newArray(int size) {
            return new Weather[size];
        }
    };

    public String getCity() {
        return city;
    }

    public String getCondition() {
        return condition;
    }

    public String getCountry() {
        return country;
    }

    public float getDeg() {
        return deg;
    }

    public String getDescr() {
        return descr;
    }

    /**
     * Returns null for an empty list. The first entry's date is in seconds, so it is scaled by
     * 1000 before use as milliseconds.
     */
    public WeatherHourlyForecast getForecast(DAY_PART day_part) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        List<WeatherHourlyForecast> forecasts = getForecasts();
        if (forecasts.size() == 0) return null;

        long time = forecasts.get(0).date;
        // Only the instant is set here; calendar fields are computed after the zone change below,
        // so the hour read later is local to timeOffset.
        calendar.setTimeInMillis(time * 1000);

        // getTimeZone() returns a copy of a zone without daylight saving, so changing its raw
        // offset alters no shared zone and adds no extra hour.
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        timeZone.setRawOffset(timeOffset);
        calendar.setTimeZone(timeZone);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Turns the local hour into a three-hour slot number from 0 to 7; for example, 07:30 gives
        // hour 7 and interval 2.
        int interval = (hour / 3);

        // Returned when the requested period has already started or passed; it carries only the
        // current temp and weatherId.
        WeatherHourlyForecast hourlyForecast = new WeatherHourlyForecast();
        hourlyForecast.temp = temp;
        hourlyForecast.weatherId = weatherId;

        // Each case aims at a fixed slot counted from local midnight: night 1 (03:00), morning 3
        // (09:00), day 5 (15:00), evening 7 (21:00), and 9, 11, 13 and 15 for the same periods a
        // day later. The index is the target slot minus interval. Trace: a first entry at 07:30
        // gives interval 2, so DAY_PART_DAY returns index 3, the 15:00 slot. DAY_PART_NIGHT
        // returns the fallback, since 2 is not below 2.
        switch (day_part) {
            case DAY_PART_MORNING:
                if (interval < 4)
                    return getForecasts().get(3 - interval);
                else
                    return hourlyForecast;
            case DAY_PART_DAY:
                if (interval < 6)
                    return getForecasts().get(5 - interval);
                else
                    return hourlyForecast;
            case DAY_PART_EVENING:
                if (interval < 8)
                    return getForecasts().get(7 - interval);
                else
                    return hourlyForecast;
            case DAY_PART_NIGHT:
                if (interval < 2)
                    return getForecasts().get(1 - interval);
                else
                    return hourlyForecast;
            // Interval never exceeds 7, so every next-day case indexes the list; with interval 0,
            // DAY_PART_EVENING_NEXT reads index 15, so the list must hold 16 entries.
            case DAY_PART_MORNING_NEXT:
                if (interval < 12)
                    return getForecasts().get(11 - interval);
                else
                    return hourlyForecast;
            case DAY_PART_DAY_NEXT:
                if (interval < 14)
                    return getForecasts().get(13 - interval);
                else
                    return hourlyForecast;
            case DAY_PART_EVENING_NEXT:
                if (interval < 16)
                    return getForecasts().get(15 - interval);
                else
                    return hourlyForecast;
            case DAY_PART_NIGHT_NEXT:
                if (interval < 10)
                    return getForecasts().get(9 - interval);
                else
                    return hourlyForecast;
            default:
                return null;
        }
    }

    public List<WeatherHourlyForecast> getForecasts() {
        return forecasts;
    }

    public float getHumidity() {
        return humidity;
    }

    public String getIcon() {
        return icon;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public float getMaxTemp() {
        return maxTemp;
    }

    public float getMinTemp() {
        return minTemp;
    }

    public int getPerc() {
        return perc;
    }

    public float getPressure() {
        return pressure;
    }

    public float getRainAmmount() {
        return rainAmmount;
    }

    public String getRainTime() {
        return rainTime;
    }

    public float getSnowAmmount() {
        return snowAmmount;
    }

    public String getSnowTime() {
        return snowTime;
    }

    public float getSpeed() {
        return speed;
    }

    public long getSunrise() {
        return sunrise;
    }

    public long getSunset() {
        return sunset;
    }

    public float getTemp() {
        return temp;
    }

    public int getTimeOffset() {
        return timeOffset;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public int getWeatherId() {
        return weatherId;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDeg(float deg) {
        this.deg = deg;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public void setForecasts(List<WeatherHourlyForecast> forecasts) {
        this.forecasts = forecasts;
    }

    public void setHumidity(float humidity) {
        this.humidity = humidity;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public void setMaxTemp(float maxTemp) {
        this.maxTemp = maxTemp;
    }

    public void setMinTemp(float minTemp) {
        this.minTemp = minTemp;
    }

    public void setPerc(int perc) {
        this.perc = perc;
    }

    public void setPressure(float pressure) {
        this.pressure = pressure;
    }

    public void setRainAmmount(float rainAmmount) {
        this.rainAmmount = rainAmmount;
    }

    public void setRainTime(String rainTime) {
        this.rainTime = rainTime;
    }

    public void setSnowAmmount(float snowAmmount) {
        this.snowAmmount = snowAmmount;
    }

    public void setSnowTime(String snowTime) {
        this.snowTime = snowTime;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setSunrise(long sunrise) {
        this.sunrise = sunrise;
    }

    public void setSunset(long sunset) {
        this.sunset = sunset;
    }

    public void setTemp(float temp) {
        this.temp = temp;
    }

    public void setTimeOffset(int timeOffset) {
        this.timeOffset = timeOffset;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setWeatherId(int weatherId) {
        this.weatherId = weatherId;
    }

    /**
     * 0 marks that the parcel holds no special objects such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order defines the parcel layout that the Parcel constructor reads back; writeList
     * stores each forecast element by its own type, so that type must be one Parcel can write.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(weatherId);
        dest.writeString(condition);
        dest.writeString(descr);
        dest.writeString(icon);
        dest.writeFloat(pressure);
        dest.writeFloat(humidity);
        dest.writeFloat(temp);
        dest.writeFloat(minTemp);
        dest.writeFloat(maxTemp);
        dest.writeFloat(speed);
        dest.writeFloat(deg);
        dest.writeString(rainTime);
        dest.writeFloat(rainAmmount);
        dest.writeInt(perc);
        dest.writeFloat(longitude);
        dest.writeFloat(latitude);
        dest.writeLong(sunset);
        dest.writeLong(sunrise);
        dest.writeString(country);
        dest.writeString(city);
        dest.writeLong(updateTime);
        dest.writeList(forecasts);
        dest.writeString(snowTime);
        dest.writeFloat(snowAmmount);
        dest.writeInt(timeOffset);
    }

    /**
     * Requires an exact class match rather than instanceof, so a subclass never equals a Weather.
     * Floats go through Float.compare, so NaN equals NaN while 0.0f and -0.0f differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Weather.class != o.getClass()) return false;

        Weather weather = (Weather) o;

        if (weatherId != weather.weatherId) return false;
        if (Float.compare(weather.pressure, pressure) != 0) return false;
        if (Float.compare(weather.humidity, humidity) != 0) return false;
        if (Float.compare(weather.temp, temp) != 0) return false;
        if (Float.compare(weather.minTemp, minTemp) != 0) return false;
        if (Float.compare(weather.maxTemp, maxTemp) != 0) return false;
        if (Float.compare(weather.speed, speed) != 0) return false;
        if (Float.compare(weather.deg, deg) != 0) return false;
        if (Float.compare(weather.rainAmmount, rainAmmount) != 0) return false;
        if (perc != weather.perc) return false;
        if (Float.compare(weather.longitude, longitude) != 0) return false;
        if (Float.compare(weather.latitude, latitude) != 0) return false;
        if (sunset != weather.sunset) return false;
        if (sunrise != weather.sunrise) return false;
        if (updateTime != weather.updateTime) return false;
        if (timeOffset != weather.timeOffset) return false;
        if (Float.compare(weather.snowAmmount, snowAmmount) != 0) return false;
        // For strings and the forecast list, two nulls match and null against non-null does not;
        // list equality compares elements with their own equals.
        if (condition != null ? !condition.equals(weather.condition) : weather.condition != null)
            return false;
        if (descr != null ? !descr.equals(weather.descr) : weather.descr != null) return false;
        if (icon != null ? !icon.equals(weather.icon) : weather.icon != null) return false;
        if (rainTime != null ? !rainTime.equals(weather.rainTime) : weather.rainTime != null)
            return false;
        if (country != null ? !country.equals(weather.country) : weather.country != null)
            return false;
        if (city != null ? !city.equals(weather.city) : weather.city != null) return false;
        if (forecasts != null ? !forecasts.equals(weather.forecasts) : weather.forecasts != null)
            return false;
        return snowTime != null ? snowTime.equals(weather.snowTime) : weather.snowTime == null;

    }

    /**
     * Folds in the same fields as equals, each with the multiply-by-31 step, so equal objects
     * always hash alike.
     */
    @Override
    public int hashCode() {
        int result = weatherId;
        result = 31 * result + (condition != null ? condition.hashCode() : 0);
        result = 31 * result + (descr != null ? descr.hashCode() : 0);
        result = 31 * result + (icon != null ? icon.hashCode() : 0);
        // In Java -0.0f == +0.0f is true, so both zeros hash to 0; floatToIntBits maps every NaN
        // to one value, which matches Float.compare in equals.
        result = 31 * result + (pressure != +0.0f ? Float.floatToIntBits(pressure) : 0);
        result = 31 * result + (humidity != +0.0f ? Float.floatToIntBits(humidity) : 0);
        result = 31 * result + (temp != +0.0f ? Float.floatToIntBits(temp) : 0);
        result = 31 * result + (minTemp != +0.0f ? Float.floatToIntBits(minTemp) : 0);
        result = 31 * result + (maxTemp != +0.0f ? Float.floatToIntBits(maxTemp) : 0);
        result = 31 * result + (speed != +0.0f ? Float.floatToIntBits(speed) : 0);
        result = 31 * result + (deg != +0.0f ? Float.floatToIntBits(deg) : 0);
        result = 31 * result + (rainTime != null ? rainTime.hashCode() : 0);
        result = 31 * result + (rainAmmount != +0.0f ? Float.floatToIntBits(rainAmmount) : 0);
        result = 31 * result + perc;
        result = 31 * result + (longitude != +0.0f ? Float.floatToIntBits(longitude) : 0);
        result = 31 * result + (latitude != +0.0f ? Float.floatToIntBits(latitude) : 0);
        // Folds the 64-bit value into 32 bits by XOR of its high and low halves, the same result
        // as Long.hashCode.
        result = 31 * result + (int) (sunset ^ (sunset >>> 32));
        result = 31 * result + (int) (sunrise ^ (sunrise >>> 32));
        result = 31 * result + (country != null ? country.hashCode() : 0);
        result = 31 * result + (city != null ? city.hashCode() : 0);
        result = 31 * result + (int) (updateTime ^ (updateTime >>> 32));
        result = 31 * result + timeOffset;
        result = 31 * result + (forecasts != null ? forecasts.hashCode() : 0);
        result = 31 * result + (snowTime != null ? snowTime.hashCode() : 0);
        result = 31 * result + (snowAmmount != +0.0f ? Float.floatToIntBits(snowAmmount) : 0);
        return result;
    }
}
