package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gère la mise à jour depuis le serveur et la connection des stockeurs de démonstration associés à un profile de démonstration.<br>
 */
public class DemoStockerUpdateTask extends DownloadTask
{
	@Override
	protected String doInBackground(String... params)
	{
		return runDownload(params);
	}

	/**
	 * Gère la mise à jour depuis le serveur et la connection des stockeurs de démonstration associés à un profile de démonstration.
	 *
	 * @param context
	 * @param progressBar
	 * @param listener
	 */
	public DemoStockerUpdateTask(Context context, ProgressBar progressBar, BaseCallback<Void> listener)
	{
		super(context, progressBar, listener);
		// Progress runs 33 after download, from 33 to 66 during import and 100 at the end. With 10
		// entries, entry 5 gives 33 * 5 / 10 + 33 = 49.
		progressScale = 33.0;
		timeoutMillis = 3000;
		if (progressBar != null)
		{
			progressBar.setMax(100);
		}

		// si le SOC de la tablette est un x86, la démo n'est pas téléchargée et une erreur est renvoyée
		if (PtzGlobalState.companion.isMuted())
		{
			// marque le mode démo dans les préférences
			PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("demo", true).commit();
			listener.onError(context.getString(R.string.msg_demo_x86));
		}
		else
		{
			execute(CryptoConfig.serverUrl("https://servlet.camera-service.example/.svlgen?Task=STOCKEUR_DEMO"));
		}
	}

	protected String runDownload(String... urls)
	{
		// params comes from the execute() call: params[0] is the url.
		try
		{
			// Only the first url is used.
			String h = download(urls[0]);
			this.publishProgress(33);
			importDemoStockers(h);
			this.publishProgress(100);

			// marque le mode démo dans les préférences
			PreferenceManager.getDefaultSharedPreferences(contextRef.get()).edit().putBoolean("demo", true).commit();
			return "MAJ des stockeurs de demo OK";
		}
		catch (IOException e)
		{
			e.printStackTrace();
			AppUtils.logException("Erreur IO", e);
			return "Erreur téléchargement des stockeurs de demo OK";
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return "Erreur MAJ des stockeurs de demo OK";
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return "Erreur";
		}
	}


	private void importDemoStockers(String json) throws JSONException
	{
		JSONArray liste = new JSONArray(json);

		DevicePreset model;
		results = new ArrayList<>();
		UserAccount currentCompte = DatabaseProvider.getChannelDao(contextRef.get()).loadUser();
		Integer compteId = currentCompte != null ? currentCompte.getUserId() : null;

		// update et ajout des nouveaux

		for (int index2 = 0; index2 < liste.length(); index2++)
		{
			JSONObject element = liste.getJSONObject(index2);
			// Inactive entries are skipped.
			if (element.getInt("Actif") != 0)
			{
				// These values are discarded, but getInt and getString throw JSONException when
				// the key is missing, so the entry must still contain them.
				element.getInt("id");
				element.getString("Gamme");
				String adresse = element.getString("Adresse");
				String nom = element.getString("Nom");
				String login = element.getString("Login");
				String mdp = element.getString("Pass");
				int port = element.getInt("Service");
				int port2 = element.getInt("Web");


				int type = element.getInt("Type");
				Generation generation = PeripheralFactory.companion.typeFromCode(element.getInt("Fabriquant"));

				// The source generation decides whether the Web or the Service port is kept.
				port = PeripheralFactory.companion.selectByType(generation, port2, port);
				// Type is an index into DeviceType2. An out-of-range value throws and ends the
				// import through the generic catch, returning "Erreur".
				DeviceType2 modele = DeviceType2.values()[type];
				model = PeripheralFactory.companion.playerModelFor(generation, modele);

				if (model != null)
				{
					AppStarter.addPeripheral(contextRef.get(), nom, adresse, null, port, login, mdp, model, null, null, null, -1, -1 , compteId, null, new BaseCallback<MediaSource>()
					{
						@Override
						public void onData(MediaSource object)
						{
							// Only a source that comes back disconnected is connected here.
							if (object != null && object.getConnectionState() == MediaSource.ConnectionState.DECONNECTE)
							{
								AppStarter.connectPeripheral(contextRef.get(), object, null);
							}
						}

						@Override
						public void onError(String erreur)
						{
						}
					});
					// Progress moves only for entries that produced a model.
					this.publishProgress((int) (progressScale * index2 / liste.length()) + 33);
				}
			}
		}
	}
}
