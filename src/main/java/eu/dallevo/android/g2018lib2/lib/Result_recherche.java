/*
 * Turns a JSON record list into per-day time intervals clipped to a filter window. The constructor
 * reads each element of the "data" array, parses its start and end strings, and trims the end by
 * one second. It then clips the interval to the filter bounds and passes it to ajouteEtDecoupe,
 * which splits it recursively at midnight. Results build up in two parallel lists, which the
 * getters return once construction is done.
 */
package eu.dallevo.android.g2018lib2.lib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Result_recherche {
    /**
     * Each entry is a {start, end} pair within one calendar day, with an inclusive end; entry i
     * matches mesBools entry i.
     */
    private List<Calendar[]> maRecherche;
    private List<Boolean> mesBools;
    /**
     * SimpleDateFormat parses in the JVM default time zone, while every Calendar built here uses
     * Europe/Paris.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public Result_recherche(JSONObject dataRecord, Date filterStartSec, Date filterEndSec) throws ParseException, JSONException {
        JSONArray liste;
        liste = dataRecord.getJSONArray("data");
        maRecherche = new ArrayList<Calendar[]>(liste.length());
        mesBools = new ArrayList<Boolean>(liste.length());

        for (int i=0;i<liste.length();i++){
            JSONObject enreg = liste.getJSONObject(i);
            String string_debut = enreg.getString("s_time");
            String string_fin =enreg.getString("e_time");
            boolean bool = enreg.getBoolean("is_alarm");

            Calendar startTime = generateCalendar(dateFormat.parse(string_debut));
            Calendar endTime = generateCalendar(dateFormat.parse(string_fin));
            // Makes the end inclusive: an event ending at 00:00:00 becomes 23:59:59 of the
            // previous day, so it adds no empty segment on the next day.
            endTime.add(Calendar.SECOND,-1);

            boolean isStartAfterFilterDebut=startTime.getTime().after(filterStartSec);
            boolean isEndBeforeFilterFin = endTime.getTime().before(filterEndSec);
            boolean is_in_entire = isStartAfterFilterDebut && isEndBeforeFilterFin;
            // Starts at or before the filter start and ends inside the window; the branch below
            // moves the start up to the filter start.
            boolean is_start_before = (startTime.getTime().before(filterStartSec) || startTime.getTime().equals(filterStartSec)) && endTime.getTime().after(filterStartSec) && endTime.getTime().before(filterEndSec);
            boolean is_end_after = startTime.getTime().before(filterEndSec) && (endTime.getTime().after(filterEndSec) || endTime.getTime().equals(filterEndSec)) && startTime.getTime().after(filterStartSec);
            // Covers the whole window, so both ends are clipped; records that match none of the
            // four cases, such as ones wholly outside, are skipped.
            boolean is_larger = (startTime.getTime().before(filterStartSec) || startTime.getTime().equals(filterStartSec)) && (endTime.getTime().after(filterEndSec) || endTime.getTime().equals(filterEndSec));

            if(is_in_entire){
                //startTime et endTime tous deux dans le filtre
                ajouteEtDecoupe(startTime, endTime, bool);
            }else if (is_start_before){

                startTime.setTime(filterStartSec);
                //pas besoin de tester le endTime on est d'accord
                ajouteEtDecoupe(startTime, endTime, bool);
            }else if (is_end_after){
                endTime.setTime(filterEndSec);
                ajouteEtDecoupe(startTime, endTime, bool);
            }else if(is_larger){
                // Je redéfinis donc start et end pour ne garder que la bonne durée
                startTime.setTime(filterStartSec);
                endTime.setTime(filterEndSec);
                ajouteEtDecoupe(startTime, endTime, bool);
            }
        }
    }

    // Ajoute l'intervalle en le découpant jour par jour
    public void ajouteEtDecoupe(Calendar start, Calendar end, boolean type_event){
        // The same Paris calendar day means no split; comparing YEAR as well keeps equal
        // DAY_OF_YEAR values from different years apart.
        if(start.get(Calendar.YEAR) == end.get(Calendar.YEAR) && start.get(Calendar.DAY_OF_YEAR) == end.get(Calendar.DAY_OF_YEAR)){
            maRecherche.add(new Calendar[]{start, end});
            mesBools.add(type_event);
        }else{
            Calendar debutDay = generateCalendar(start.getTime());
            // A copy of the start moved to 23:59:59 of the same day, which closes the first
            // segment.
            Calendar finDay = generateCalendar(start.getTime());
            finDay.set(Calendar.HOUR_OF_DAY,23);
            finDay.set(Calendar.MINUTE, 59);
            finDay.set(Calendar.SECOND,59);

            maRecherche.add(new Calendar[]{debutDay, finDay});
            mesBools.add(type_event);
            Calendar newDebutDay = generateCalendar(finDay.getTime());
            // The next segment begins at 00:00:00 of the following day. For example, 22:00:00 to
            // 01:00:00 the next day gives 22:00:00–23:59:59, then 00:00:00–01:00:00. The recursion
            // stops once start and end share a day.
            newDebutDay.add(Calendar.SECOND,1);
            ajouteEtDecoupe(newDebutDay,end,type_event);
        }

    }

    public Calendar generateCalendar(Date date){
        Calendar myCal;
        myCal = new GregorianCalendar(TimeZone.getTimeZone("Europe/Paris"));
        myCal.setTime(date);
        return myCal;
    }

    public List<Calendar[]> getMaRecherche(){return maRecherche;}
    public List<Boolean> getMesBools(){return mesBools;}
}
