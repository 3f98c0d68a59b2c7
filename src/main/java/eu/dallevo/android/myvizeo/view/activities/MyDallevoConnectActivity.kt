/*
 * Hosts the connection screen: on creation it sets the layout, runs AppStarter.start3 and adds a
 * MyDallevoConnectFragment into R.id.frameLayout under that fragment's getTag() tag. Which branch
 * adds it depends on whether PtzGlobalState.currentDevice is null. Lifecycle steps are logged
 * under the "UI" tag. Back presses are offered first to whichever fragment currently occupies the
 * frame.
 */
package eu.dallevo.android.myvizeo.view.activities

import android.os.Bundle
import android.util.Log
import androidx.fragment.app.FragmentActivity
import eu.dallevo.android.myvizeo.R
import unnamed.AppStarter
import unnamed.BackInterceptable
import unnamed.MyDallevoConnectFragment
import unnamed.PtzGlobalState

class MyDallevoConnectActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i("UI", javaClass.simpleName + " onCreate")
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_my_dallevo_connect)
        AppStarter.start3(applicationContext, windowManager)
        // With no account, login is shown; otherwise it goes straight to the account and its
        // devices. The account page shows either.
        if (PtzGlobalState.currentDevice == null) {
            val loginFragment = MyDallevoConnectFragment()
            // The fragment is added rather than replaced, so it sits alongside anything already in
            // R.id.frameLayout.
            supportFragmentManager.beginTransaction()
                .add(R.id.frameLayout, loginFragment, MyDallevoConnectFragment.getTag()).commit()
        } else {
            val deviceFragment = MyDallevoConnectFragment()
            supportFragmentManager.beginTransaction()
                .add(R.id.frameLayout, deviceFragment, MyDallevoConnectFragment.getTag()).commit()
        }
    }

    override fun onRestart() {
        Log.i("UI", javaClass.simpleName + " onRestart")
        super.onRestart()
    }

    override fun onStop() {
        Log.i("UI", javaClass.simpleName + " onStop")
        super.onStop()
    }

    override fun onStart() {
        Log.i("UI", javaClass.simpleName + " onStart")
        super.onStart()
    }

    override fun onDestroy() {
        Log.i("UI", javaClass.simpleName + " onDestroy")
        super.onDestroy()
    }

    /**
     * Looks up the fragment by container id rather than by tag as LectureActivity does, so
     * whichever fragment is currently shown in frameLayout gets the first chance. If it returns
     * true from interceptBackPress, the press is consumed; otherwise the default back behaviour
     * runs.
     */
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.frameLayout)

        if (fragment is BackInterceptable) {
            if (!(fragment as BackInterceptable).interceptBackPress()) {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

}
