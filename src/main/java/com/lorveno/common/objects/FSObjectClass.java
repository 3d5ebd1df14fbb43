/*
 * Shared base for the JSON-backed model classes, plus the factory that turns a server reply into a
 * typed FSResponse. responseFromServer picks a parser by an integer type code, wraps the stream as
 * UTF-8 text and hands it to the matching FSResponse constructor. The JSON constructor walks the
 * keys of an object and lets getJsonAttribute consume each one, skipping the rest. writeMessage
 * wraps writeJsonAttributes in object braces. The typed read helpers return a default value when a
 * JSON value has the wrong type, and they still consume that value, so parsing stays aligned on
 * the next key.
 */
package com.lorveno.common.objects;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.lorveno.common.utilities.FSUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

public class FSObjectClass {

    public static final String FSObject_ERROR = "error";
    public static final String FSObject_RESULT = "result";
    public static final String FSObject_METADATA = "metadata";
    public static final String FSResponseType = "responseType";

    /**
     * Type codes for responseFromServer. Each of these 26 codes has a case there, and any other
     * value makes it return null.
     */
    public static final int FSObject_Blert = 1;
    public static final int FSObject_BlertArray = 2;
    public static final int FSObject_User = 3;
    public static final int FSObject_UserArray = 4;
    public static final int FSObject_Comment = 5;
    public static final int FSObject_CommentArray = 6;
    public static final int FSObject_Auth = 7;
    public static final int FSObject_RegionArray = 8;
    public static final int FSObject_WaterbodyArray = 9;
    public static final int FSObject_SpecieArray = 10;
    public static final int FSObject_Photo = 11;
    public static final int FSObject_ActivityArray = 12;
    public static final int FSObject_Flag = 13;
    public static final int FSObject_Email = 14;
    public static final int FSObject_Response = 15;
    public static final int FSObject_StatArray = 16;
    public static final int FSObject_PrivateMessage = 17;
    public static final int FSObject_PrivateMessageArray = 18;
    public static final int FSObject_ChannelArray = 19;
    public static final int FSObject_PlayStoreProductArray = 20;
    public static final int FSObject_PlayStoreReceipt = 21;
    public static final int FSObject_Waterbody = 22;
    public static final int FSObject_SponsorArray = 23;
    public static final int FSObject_Conversation = 24;
    public static final int FSObject_ConversationArray = 25;
    public static final int FSObject_SportDetails = 26;

    /**
     * Picks the FSResponse subclass by responseType and parses the whole stream in that subclass's
     * constructor. Every case follows the same pattern: it builds a UTF-8 reader, constructs the
     * response, and on IOException prints the trace and leaves the result null.
     */
    public FSResponse responseFromServer(InputStream response, int responseType) {

        FSResponse returnResponse = null;

        switch (responseType) {
            // Auth replies are parsed with the same FSResponse_User class as FSObject_User.
            case FSObject_Auth:
                try {
                    // The text encoding is fixed to UTF-8 here. Creating the reader does not read
                    // anything, and parsing starts in the constructor.
                    JsonReader reader = new JsonReader(new InputStreamReader(response, "UTF-8"));
                    returnResponse = new FSResponse_User(reader);
                } catch (IOException e) {
                    // After a failed read the result stays null, so the caller gets null rather
                    // than an exception.
                    e.printStackTrace();
                }
                break;
            case FSObject_Comment:
                try {
                    JsonReader reader = new JsonReader(new InputStreamReader(response, "UTF-8"));
                    returnResponse = new FSResponse_Comment(reader);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case FSObject_CommentArray:
                try {
                    JsonReader reader = new JsonReader(new InputStreamReader(response, "UTF-8"));
                    returnResponse = new FSResponse_CommentArray(reader);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case FSObject_Blert:
                try {
                    JsonReader reader = new JsonReader(new InputStreamReader(response, "UTF-8"));
                    returnResponse = new FSResponse_Blert(reader);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case FSObject_BlertArray:
                try {
                    JsonReader reader = new JsonReader(new InputStreamReader(response, "UTF-8"));
                    returnResponse = new FSResponse_BlertArray(reader);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            // Same parser as the Auth case above.
            case FSObject_User:
                try {
                    JsonReader reader = new JsonReader(new InputStreamReader(response, "UTF-8"));
                    returnResponse = new FSResponse_User(reader);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case FSObject_UserArray:
                try {
                    JsonReader reader = new JsonReader(new InputStreamReader(response, "UTF-8"));
                    returnResponse = new FSResponse_UserArray(reader);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case FSObject_RegionArray:
                try {
                    JsonReader reader = new JsonReader(new InputStreamReader(response, "UTF-8"));
                    returnResponse = new FSResponse_RegionArray(reader);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case FSObject_SportDetails:
                try {
                    JsonReader reader = new JsonReader(new InputStreamReader(response, "UTF-8"));
                    returnResponse = new FSResponse_SportDetails(reader);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case FSObject_WaterbodyArray:
                try {
                    JsonReader reader = new JsonReader(new InputStreamReader(response, "UTF-8"));
                    returnResponse = new FSResponse_WaterbodyArray(reader);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case FSObject_ChannelArray:
                try {
                    JsonReader reader = new JsonReader(new InputStreamReader(response, "UTF-8"));
                    returnResponse = new FSResponse_ChannelArray(reader);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case FSObject_SpecieArray:
                try {
                    JsonReader reader = new JsonReader(new InputStreamReader(response, "UTF-8"));
                    returnResponse = new FSResponse_SpecieArray(reader);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case FSObject_Photo:
                try {
                    JsonReader reader = new JsonReader(new InputStreamReader(response, "UTF-8"));
                    returnResponse = new FSResponse_Photo(reader);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case FSObject_Flag:
                try {
                    JsonReader reader = new JsonReader(new InputStreamReader(response, "UTF-8"));
                    returnResponse = new FSResponse_Flag(reader);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case FSObject_ActivityArray:
                try {
                    JsonReader reader = new JsonReader(new InputStreamReader(response, "UTF-8"));
                    returnResponse = new FSResponse_ActivityArray(reader);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case FSObject_StatArray:
                try {
                    JsonReader reader = new JsonReader(new InputStreamReader(response, "UTF-8"));
                    returnResponse = new FSResponse_StatArray(reader);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case FSObject_PrivateMessage:
                try {
                    JsonReader reader = new JsonReader(new InputStreamReader(response, "UTF-8"));
                    returnResponse = new FSResponse_PrivateMessage(reader);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case FSObject_Conversation:
                try {
                    JsonReader reader = new JsonReader(new InputStreamReader(response, "UTF-8"));
                    returnResponse = new FSResponse_Conversation(reader);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case FSObject_PrivateMessageArray:
                try {
                    JsonReader reader = new JsonReader(new InputStreamReader(response, "UTF-8"));
                    returnResponse = new FSResponse_PrivateMessageArray(reader);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case FSObject_ConversationArray:
                try {
                    JsonReader reader = new JsonReader(new InputStreamReader(response, "UTF-8"));
                    returnResponse = new FSResponse_ConversationArray(reader);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case FSObject_Waterbody:
                try {
                    JsonReader reader = new JsonReader(new InputStreamReader(response, "UTF-8"));
                    returnResponse = new FSResponse_Waterbody(reader);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case FSObject_Email:
                try {
                    JsonReader reader = new JsonReader(new InputStreamReader(response, "UTF-8"));
                    returnResponse = new FSResponse_Email(reader);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            // Uses the base FSResponse parser rather than a typed subclass.
            case FSObject_Response:
                try {
                    JsonReader reader = new JsonReader(new InputStreamReader(response, "UTF-8"));
                    returnResponse = new FSResponse(reader);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case FSObject_PlayStoreProductArray:
                try {
                    JsonReader reader = new JsonReader(new InputStreamReader(response, "UTF-8"));
                    returnResponse = new FSResponse_PlayStoreProductArray(reader);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case FSObject_PlayStoreReceipt:
                try {
                    JsonReader reader = new JsonReader(new InputStreamReader(response, "UTF-8"));
                    returnResponse = new FSResponse_PlayStoreReceipt(reader);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case FSObject_SponsorArray:
                try {
                    JsonReader reader = new JsonReader(new InputStreamReader(response, "UTF-8"));
                    returnResponse = new FSResponse_SponsorArray(reader);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
        }

        // Null for an unknown type code or a failed parse. Callers must check for null before they
        // cast to the expected subclass.
        return returnResponse;
    }



	/**
	 * Returns one instance created when the class loads, and every call gets the same object.
	 */
	public static FSObjectClass getInstance() {
		return instance;
	}
	private static FSObjectClass instance = new FSObjectClass();

    public FSObjectClass() {
    }

    /**
     * Expects the reader to be positioned at the start of a JSON object, and throws otherwise.
     * Each key is offered to getJsonAttribute, and unclaimed values are skipped, nested ones
     * included, so the loop always reaches endObject.
     */
    public FSObjectClass(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (!getJsonAttribute(reader, name))
                reader.skipValue();
        }
        reader.endObject();
    }

    /**
     * Claims no keys here. An override must return true only after it has consumed the value. If
     * it returns true without reading, the next nextName() call finds a value instead of a name.
     */
    public boolean getJsonAttribute(JsonReader reader, String attrName) throws IOException {

        boolean gotAttribute = false;

        return gotAttribute;
    }

    /**
     * Writes one complete JSON object: the braces come from here and the contents from
     * writeJsonAttributes.
     */
    public void writeMessage(JsonWriter writer) throws IOException {
        writer.beginObject();
        writeJsonAttributes(writer);
        writer.endObject();
    }

    /**
     * Writes nothing here. Overrides write only name/value pairs, because writeMessage supplies
     * the braces.
     */
    public void writeJsonAttributes(JsonWriter writer) throws IOException {

    }

	
	
	
	/**
	 * Both date conversions delegate to FSUtil, which decides the text format.
	 */
	public Date dateFromString(String dateString) {
		return FSUtil.dateFromString(dateString);
	}
	public String stringFromDate(Date date) {
		return FSUtil.stringFromDate(date);
	}
    /**
     * Returns an empty string when the value is not a JSON string, such as a null, a number or a
     * nested object, and skips that value so the next key still lines up.
     */
    public String stringFromReader(JsonReader reader) throws IOException {
        String s = "";
        JsonToken token = reader.peek();
        if (token == JsonToken.STRING) {
            s = reader.nextString();
        }
        else {
            reader.skipValue();
        }

        return s;
    }
    /**
     * Returns 0.0 for any non-number token, so "4.5" sent as a string gives 0.0.
     */
    public double doubleFromReader(JsonReader reader) throws IOException {
        double d = 0.0;
        JsonToken token = reader.peek();
        if (token == JsonToken.NUMBER) {
            d = reader.nextDouble();
        }
        else {
            reader.skipValue();
        }

        return d;
    }
    /**
     * Returns 0 for any non-number token. A number with a fraction or outside the int range makes
     * nextInt throw NumberFormatException.
     */
    public int intFromReader(JsonReader reader) throws IOException {
        int i = 0;
        JsonToken token = reader.peek();
        if (token == JsonToken.NUMBER) {
            i = reader.nextInt();
        }
        else {
            reader.skipValue();
        }

        return i;
    }
    /**
     * Only a real boolean token is read, so the string "true" gives false.
     */
    public boolean booleanFromReader(JsonReader reader) throws IOException {
        boolean b = false;
        JsonToken token = reader.peek();
        if (token == JsonToken.BOOLEAN) {
            b = reader.nextBoolean();
        }
        else {
            reader.skipValue();
        }

        return b;
    }



}
