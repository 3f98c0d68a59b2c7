package eu.dallevo.android.g2018lib2.interfaces

import org.json.JSONException
import org.json.JSONObject

/**
 * @var dev_ip:     String
 * @var dev_id:     String
 * @var time_string:String  heure au format YYYY-MM-DDTHH:MM:SS, exemple : 2020-01-24T08:48:10
 * @var src_type:   Int
 * @var src_id:     Int
 * @var dev_type:   Int     type de device
 * @var main_type:  Int     type principal d'alarme dont le type est présent dans ALARM_TYPE
 * @var sub_type:   Int     type secondaire d'alarme dont le type est présent dans ALARM_TYPE
 */
abstract class ALARM_CB {
    var dev_ip:     String?  = null
    var dev_id:     String?  = null
    var time_string:String?  = null
    var src_type:   Int?     = null
    var src_id:     Int?     = null
    var dev_type:   Int?     = null
    var main_type:  Int?     = null
    var sub_type:   Int?     = null

    /**
     * Throws JSONException on invalid JSON or when "data" is missing or not an object; in that
     * case no field is changed.
     */
    fun extract(jsonString: String) {
        val json = JSONObject(jsonString)
        val data = json.getJSONObject("data")
        dev_ip = data.optString("dev_ip", "")
        dev_id = data.optString("dev_id", "")
        time_string = data.optString("time", "")
        // Absent or non-numeric ints become -1 and absent strings "", so no field stays null after
        // a successful extract.
        src_type = data.optInt("src_type", -1)
        src_id = data.optInt("src_id", -1)
        dev_type = data.optInt("dev_type", -1)
        main_type = data.optInt("main_type", -1)
        sub_type = data.optInt("sub_type", -1)
    }

    @Throws(JSONException::class)
    abstract fun alarm_cb(action: Int, jsonString: String)
}
