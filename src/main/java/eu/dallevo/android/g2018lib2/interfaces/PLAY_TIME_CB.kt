/*
 * Callback receiving a channel, an integer time and its text.
 */
package eu.dallevo.android.g2018lib2.interfaces

interface PLAY_TIME_CB {
    fun play_time_cb(chn:Int, time:Int, timeString:String)
}
