package eu.dallevo.android.myvizeo.view.activities

import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import eu.dallevo.android.myvizeo.R
import eu.dallevo.android.myvizeo.view.fragments.peripheriques.EditerPeripheriqueFragment
import eu.dallevo.android.myvizeo.view.fragments.peripheriques.PeripheriquesFragment

import unnamed.AppStarter
import unnamed.BackInterceptable

class PeripheriqueActivity: FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_peripherique)

        AppStarter.start3(this.applicationContext, this.windowManager)

        // -1 is the fallback for a missing extra or null intent; it selects the list view below.
        val idPeriph = intent?.getIntExtra("idPeriph", -1) ?: -1
        val nouveau = intent?.getBooleanExtra("nouveau", false) ?: false

        // "nouveau" wins over the id: a new entry opens an empty detail view even if an id was
        // passed.
        if (nouveau) {

            supportFragmentManager.beginTransaction()
                .add(R.id.activity_peripherique_container, EditerPeripheriqueFragment.newInstance(null, null, null), EditerPeripheriqueFragment.getTag())
                .commit()

        } else if (idPeriph == -1) {

            supportFragmentManager.beginTransaction()
                .add(R.id.activity_peripherique_container, PeripheriquesFragment(), PeripheriquesFragment.getLogTag())
                .commit()

        } else {

            supportFragmentManager.beginTransaction()
                .add(R.id.activity_peripherique_container, EditerPeripheriqueFragment.newInstance(idPeriph, null, null), EditerPeripheriqueFragment.getTag())
                .commit()
        }
    }

    override fun onBackPressed() {

        val fragment = supportFragmentManager.findFragmentById(R.id.activity_peripherique_container)

        if (fragment is BackInterceptable) {
            // The fragment gets Back first; only a false result lets the activity handle it.
            if (!fragment.interceptBackPress()) {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }


}
