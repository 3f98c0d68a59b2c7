/*
 * Shows a password delivered through an incoming link. The link's last path segment is
 * AES-decrypted with CryptoConfig.key and CryptoConfig.iv into JSON, and that JSON's "identifiant"
 * and "mdp" fields are in turn decrypted with CryptoConfig.otherKey and the same iv. onCreate and
 * onNewIntent both run this chain, then check the channel table to set the button label and the
 * connected flag. identifiant, mdp and connected are shared with onSaveInstanceState and
 * goToMainActivity, which forwards the credentials to MainActivity only while connected is false.
 */
package eu.dallevo.android.myvizeo.view.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import eu.dallevo.android.myvizeo.R

import org.json.JSONObject

import unnamed.AppUtils
import unnamed.CryptoConfig
import unnamed.DatabaseProvider

class MdpDecryptActivity : AppCompatActivity() {
    private lateinit var text_MDP: TextView
    private lateinit var button: Button
    private var identifiant: String? = null
    private var mdp: String? = null
    /**
     * Becomes true when the channel DAO reports at least one row; while it is false, the button
     * hands the credentials to MainActivity for login.
     */
    private var connected = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mdp_decrypt)
        setTitle(R.string.title_activity_decrypt_mdp)

        text_MDP = findViewById(R.id.activity_mdp_decrypt_text_MDP)
        val intent = intent
        val action = intent.action
        val uri : Uri? = intent.data
        AppUtils.logInfo("action = " + action)
        AppUtils.logInfo("host = " + uri?.host)
        // CryptoConfig is initialised before its key, otherKey and iv are read. JSONObject throws
        // if the decrypted text is not valid JSON, and getString throws if either field is
        // missing, so a malformed link makes onCreate fail.
        CryptoConfig.init(applicationContext)
        val strJSON = AppUtils.decryptAes(CryptoConfig.key, CryptoConfig.iv, uri?.lastPathSegment)
        val jsonCredentials = JSONObject(strJSON)
        val encryptedIdentifiant = jsonCredentials.getString("identifiant")
        val encryptedMdp = jsonCredentials.getString("mdp")
        identifiant = AppUtils.decryptAes(CryptoConfig.otherKey, CryptoConfig.iv, encryptedIdentifiant)
        mdp = AppUtils.decryptAes(CryptoConfig.otherKey, CryptoConfig.iv, encryptedMdp)
        text_MDP.text = mdp
        button = findViewById<Button>(R.id.activity_mdp_decrypt_button_copier)
        // This runs after the decryption, so on recreation the saved values replace the ones just
        // decrypted from the intent.
        if (savedInstanceState != null) {
            identifiant = savedInstanceState.getString("identifiant")
            mdp = savedInstanceState.getString("mdp")
            connected = savedInstanceState.getBoolean("isConnected")
        }
        // A non-zero count can only set connected to true here. With zero rows, the restored or
        // default value stands. Any exception from the DAO leaves both the button and the flag
        // unchanged.
        try {
            val channelDao = DatabaseProvider.getChannelDao(this)
            val count = channelDao.count()
            if (count != 0) {
                button.text = getString(R.string.copy)
                connected = true
            }
        } catch (e: Exception) {
        }

        button.setOnClickListener { goToMainActivity() }
    }

    /**
     * Handles a new link delivered to this existing instance. Unlike onCreate, it also resets the
     * label and the flag when the channel table is empty.
     */
    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val action = intent.action
        val uri : Uri? = intent.data
        AppUtils.logInfo("action = " + action)
        AppUtils.logInfo("host = " + uri?.host)
        CryptoConfig.init(applicationContext)
        val strJSON = AppUtils.decryptAes(CryptoConfig.key, CryptoConfig.iv, uri?.lastPathSegment)
        val jsonCredentials = JSONObject(strJSON)
        val encryptedIdentifiant = jsonCredentials.getString("identifiant")
        val encryptedMdp = jsonCredentials.getString("mdp")
        identifiant = AppUtils.decryptAes(CryptoConfig.otherKey, CryptoConfig.iv, encryptedIdentifiant)
        mdp = AppUtils.decryptAes(CryptoConfig.otherKey, CryptoConfig.iv, encryptedMdp)
        text_MDP.text = mdp
        try {
            val channelDao = DatabaseProvider.getChannelDao(this)
            val count = channelDao.count()
            if (count != 0) {
                button.setText(R.string.copy)
                connected = true
            } else {
                button.setText(R.string.connection)
                connected = false
            }
        } catch (e: Exception) {
        }

    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("identifiant", identifiant)
        outState.putString("mdp", mdp)
        outState.putBoolean("isConnected", connected)
    }

    /**
     * The action and the credential extras are added only when not connected; finish drops this
     * screen from the back stack either way.
     */
    private fun goToMainActivity() {
        val intent = Intent(this@MdpDecryptActivity, MainActivity::class.java)
        if (!connected) {
            intent.action = "eu.dallevo.android.myvizeo.ACTION_SE_CONNECTER_A_MVC"
            intent.putExtra("identifiant", identifiant)
            intent.putExtra("mdp", mdp)
        }
        startActivity(intent)
        finish()
    }
}
