/*
 * Shows a SelectionLectureFragment in its container and logs each lifecycle step under the "UI"
 * tag. The fragment is added only on a fresh start. After re-creation the fragment manager
 * restores the existing one.
 */
package eu.dallevo.android.myvizeo.view.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.fragment.app.FragmentActivity

import eu.dallevo.android.myvizeo.R

import unnamed.AppStarter
import unnamed.SelectionLectureFragment

class SelectionLectureActivity: FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i("UI", javaClass.simpleName + " onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_selection_lecture)

        AppStarter.start3(this.applicationContext, this.windowManager)

        val ft = supportFragmentManager.beginTransaction()
        // On re-creation the saved fragment is restored automatically, so adding it again would
        // stack a duplicate. In that case the commit carries no operations.
        if (savedInstanceState == null) ft.add(R.id.activity_selection_lecture_container, SelectionLectureFragment(), "SelectionLectureFragment")
        ft.commit()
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

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i("UI", javaClass.simpleName + " onActivityResult")
        // Passing on to super keeps the result delivered to the fragment that started the request.
        super.onActivityResult(requestCode, resultCode, data)
    }
}
