package com.android.vending.billing.objects;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

/**
 * Used as a base class for objects that represent a Google JSON response
 */
public class GoogleBillingApiV3Object {

    /**
     * A value of any other type, including JSON null, is skipped and "" is returned. Skipping
     * keeps the reader on the next name.
     */
    public String stringFromReader(JsonReader jsonReader) throws IOException {
        String ret;
        if (jsonReader.peek() == JsonToken.STRING)
            ret = jsonReader.nextString();
        else {
            jsonReader.skipValue();
            ret = "";
        }

        return ret;
    }

    /**
     * Gets a double from a specific JsonReader position.
     *
     * @param jsonReader A JsonReader object that points to a location in a JSON object.
     * @return The next double if the value is a number, 0 otherwise.
     * @throws IOException
     */
    public double doubleFromReader(JsonReader jsonReader) throws IOException {
        double ret;
        if (jsonReader.peek() == JsonToken.NUMBER)
            ret = jsonReader.nextDouble();
        else {
            jsonReader.skipValue();
            ret = 0;
        }

        return ret;
    }

    /**
     * A number that is not an exact int makes nextInt throw instead of falling back to 0.
     */
    public int intFromReader(JsonReader jsonReader) throws IOException {
        int ret;
        if (jsonReader.peek() == JsonToken.NUMBER)
            ret = jsonReader.nextInt();
        else {
            jsonReader.skipValue();
            ret = 0;
        }

        return ret;
    }

    /**
     * Used for purchaseTime, which is milliseconds since the epoch.
     */
    public long longFromReader(JsonReader jsonReader) throws IOException {
        long ret;
        if (jsonReader.peek() == JsonToken.NUMBER)
            ret = jsonReader.nextLong();
        else {
            jsonReader.skipValue();
            ret = 0;
        }

        return ret;
    }

    /**
     * Anything but a JSON boolean is skipped and read as false.
     */
    public boolean booleanFromReader(JsonReader jsonReader) throws IOException {
        boolean ret;
        if (jsonReader.peek() == JsonToken.BOOLEAN)
            ret = jsonReader.nextBoolean();
        else {
            jsonReader.skipValue();
            ret = false;
        }

        return ret;
    }
}
