/*
 * Holds a device's identity, network address, manufacturer, model, serial, and software and
 * hardware info; every string may be null, and type and port default to zero.
 */
package eu.dallevo.android.g2018lib2.lib

import android.util.Log

class DevGeneralInfo (

    var dev_id: String?,
    var dev_name: String?,
    /**
     * ip of device
     */
    var dev_ip: String?,
    var dev_mac: String?,
    var dev_man_name: String?,
    var dev_man_id: String?,
    var prod_model: String?,
    var dev_sn: String?,
    var sw_info: String?,
    var hw_info: String?,
    var dev_type: Short = 0,
    var dev_port: Short = 0
) {
    fun uneMethode() {
        Log.i("TOTO", "methode appelé  dev_mac=$dev_mac")
    }
}
