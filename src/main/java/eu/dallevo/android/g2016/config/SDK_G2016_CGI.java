package eu.dallevo.android.g2016.config;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SDK_G2016_CGI {

    public enum ResultCode {
        SUCCESS(0), FAILLURE(-1), NO_AUTHORIZE(1);
        public int code;
        ResultCode(int code) {
            this.code = code;
        }

        public static ResultCode fromCode(int code) {
            for (ResultCode resultCode : ResultCode.values())
                if (code == resultCode.code)
                    return resultCode;
            // Returns null for any code not listed here.
            return null;
        }
    }

    protected ResultCode result;
    protected JSONObject data;
    protected String errorString;

    public static class NotSucceedException extends Exception {
        public NotSucceedException(String message) {
            super(message);
        }
    }

    /**
     * Prend un Json, et le dissèque pour remplir tous les champs.
     * @param jobj le json à dissèquer
     */
    public void handleResponse(JSONObject jobj) throws NotSucceedException, JSONException {
        try {
            parseResponse(jobj);
            // Only reached when parseResponse did not throw, so fillFromJson only sees responses
            // whose result is SUCCESS.
            fillFromJson(jobj);
        }
        catch (NotSucceedException e) {
            // errorString is filled before the exception is rethrown, so callers can read
            // getErrorMessage() in their catch block. A missing "errorString" key throws
            // JSONException in place of NotSucceedException.
            if (result == ResultCode.FAILLURE)
                parseErrorString(jobj);
            else if (result == ResultCode.NO_AUTHORIZE)
                parseErrorString(jobj);
            throw e;
        }
    }

    protected void parseResponse(JSONObject jobj) throws NotSucceedException, JSONException {
        if (jobj == null)
            return;
        int code = jobj.getInt("result");
        result = ResultCode.fromCode(code);
        if (result != ResultCode.SUCCESS)
            throw new NotSucceedException("result = " + code + " , " + result);

        data = jobj.getJSONObject("data");
    }

    protected void parseErrorString(JSONObject jobj) throws JSONException {
        errorString = jobj.getString("errorString");
    }

    /**
     * Retourne le contenu sous forme d'objet Json.
     * Pour log ou erreur.
     * @return un json de l'objet
     */
    public abstract JSONObject toJson() throws JSONException;

    @Override
    public String toString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            Log.e("SIDBB", "erreur", e);
        }
        // Returns null when toJson fails.
        return null;
    }

    /**
     * Remplit les champs de l'objet depuis le json reçu.
     * @param jobj le json à dissèquer
     */
    protected abstract void fillFromJson(JSONObject jobj) throws JSONException;

    public ResultCode getResult() {
        return result;
    }

    public String getErrorMessage() {
        return this.errorString;
    }

    /**
     * Crée un Calendar en heure de Paris, et le retourne.
     * @return le calendrier
     */
    protected Calendar createParisCalendar() {
        return GregorianCalendar.getInstance(TimeZone.getTimeZone("Europe/Paris"));
    }

    /**
     * Converti le Json en date.
     * @return date depuis jArray
     */
    protected Date toDate(JSONArray jArray) throws JSONException {
        int year = jArray.getInt(0);
        int month = jArray.getInt(1);
        int day = jArray.getInt(2);
        int hour = jArray.getInt(3);
        int minute = jArray.getInt(4);
        int second = jArray.getInt(5);
        // Fields are read as Paris wall-clock time whatever the device time zone is.
        Calendar calendar = createParisCalendar();
        // Calendar months are zero-based, so the second element must be 0 for January and 11 for
        // December; [2016, 0, 15, 9, 30, 0] is 15 January 2016 09:30:00 Paris time.
        calendar.set(year, month, day, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Convertit la date en tableau Json.
     * @return la date en Json
     */
    protected JSONArray toJsonArray(Date date) {
        JSONArray jRet = new JSONArray();
        Calendar calendar = createParisCalendar();
        calendar.setTime(date);
        jRet.put(calendar.get(Calendar.YEAR));
        // Written zero-based to match what toDate reads back, so a round trip keeps the same
        // month.
        jRet.put(calendar.get(Calendar.MONTH));
        jRet.put(calendar.get(Calendar.DAY_OF_MONTH));
        jRet.put(calendar.get(Calendar.HOUR_OF_DAY));
        jRet.put(calendar.get(Calendar.MINUTE));
        jRet.put(calendar.get(Calendar.SECOND));
        return jRet;
    }



}
