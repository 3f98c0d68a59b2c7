/*
 * Starts and drives the camera viewing app through static methods that share global state in
 * PtzGlobalState.companion. start3 (with UI) or startWithoutUi (from a Service) derive the
 * database password, detect x86 CPUs and launch auto connection, and their flags make repeated
 * calls do nothing. Within this file only start3 allocates the shared array of 128
 * PlayerController slots, which the page methods split into pages of
 * ScreenViewCache.config.screenCount views. relaunchPage and changeDisposition act on the page
 * being shown or on its layout. prepareFavorites, reloadConnectedFavorites and
 * readFavoriteWithoutRelaunch turn encoded favorite strings into connected views and saved
 * favorites in group 0, and captureAndNotify takes a snapshot off the UI thread and posts a
 * notification.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import eu.dallevo.android.myvizeo.corelibrary.model.database.Abstract_database;
import eu.dallevo.android.myvizeo.view.widget.MyDallevoScreenView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Contrôleur de haut niveau pour l'application.
 */
public class AppStarter extends PeripheralController
{
    /** indique si l'application a été initialisée par start3 */
    public static AtomicBoolean initialized = new AtomicBoolean(false);

    /** indique si le démarrage sans interface a été lancé */
    public static AtomicBoolean starting = new AtomicBoolean(false);

    /** indique si le réseau est disponible (mis à faux à la perte du réseau) */
    public static AtomicBoolean networkAvailable = new AtomicBoolean(true);

    public static void setNetworkAvailable(boolean available) { networkAvailable.set(available); }

    /**
     * Initialise l'application de manière synchrone (application déja initialisée = ne fait rien)<br>
     * Dans une application Service, utiliser startWithoutUi<br>
     * @param context
     * @param windowManager
     */
    public static void start3(Context context, WindowManager windowManager)
    {
        // The flag is raised before any other step. A second call, even one made while setup is
        // still running, only logs and returns, and startWithoutUi also does nothing once this
        // flag is set.
        if (!initialized.get())
        {
            initialized.set(true);

            // The MD5 hash of a fixed string, as bytes, is stored in the shared buffer and then
            // given to the database layer as its password and to SqlScript.payload. This has to
            // happen before the database is checked further down.
            PtzGlobalState.companion.setBuffer(AppUtils.hashString("DATABASE_KEY_PLACEHOLDER", "MD5").getBytes());
            Abstract_database.INSTANCE.setDatabasePassword(PtzGlobalState.companion.getBuffer());
            SqlScript.payload = PtzGlobalState.companion.getBuffer();

            AppUtils.logInfo("initialisation de l'application");

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // The detected device type is kept in global state and also sent to analytics as
            // "TypeDevice_" followed by that value.
            PtzGlobalState.companion.setDeviceConfig(AppUtils.getDeviceType(windowManager));

            // log analytics
            AnalyticsEvents.logEvent(context, "TypeDevice_" + PtzGlobalState.companion.getDeviceConfig());
            // Reads back the layout name saved by changeDisposition, with MODE_4 as the default.
            // Disposition.valueOf throws IllegalArgumentException if the stored name matches no
            // constant.
            ScreenViewCache.config = Disposition.valueOf(prefs.getString("PREF_DISPOSITION", Disposition.MODE_4.name()));
            // Creates the 128 view slots that clearScreenViews, relaunchPage and prepareFavorites
            // index from 0 to 127. Any array set earlier is replaced, which the initialized guard
            // keeps from happening twice.
            PtzGlobalState.companion.setChannels(new PlayerController[128]);

            AppUtils.logInfo("repertoire app crée = " + FileUtils.getExternalDir(context, "CamViewer", false));
            AppUtils.logInfo("repertoire externe crée = " + FileUtils.getAppFilesDir(context, false));

            NetworkManager.getInstance(context).start(context);
            NetworkManager.getInstance(context);

            // Logging isStarted right after start shows whether the network layer actually
            // started.
            AppUtils.logInfo("OutilsReseau démaré = " + (NetworkManager.isStarted()));
             initDeviceInfo(context);

            CryptoConfig.init(context);

            // If the database could not be opened, the failure is reported to analytics and auto
            // login and sync are skipped, but autoConnect below still runs.
            if (Abstract_database.INSTANCE.getAppDatabase() == null)
            {
                // l'initialisation de la base de données a échoué pour une raison quelconque
                AnalyticsEvents.logEvent(context, AnalyticsEvents.BUG_BDD_NON_INITIALISE);

            }
            else
            {
                autoLoginAndSync(context);
            }
            autoConnect(context);
        }
        else
        {
            AppUtils.logInfo("Application déja initialisé");
        }
    }

    /**
     * Sets the shared muted flag when the device reports an x86 ABI. From Lollipop on, it is true
     * if any entry of SUPPORTED_ABIS equals "x86" exactly: [x86_64, x86] gives true, while
     * [x86_64] or [arm64-v8a, armeabi-v7a] give false. Before Lollipop, only CPU_ABI is compared,
     * ignoring case. The flag then enables MediaSource, is passed to initSdks and triggers the x86
     * error toast.
     */
    protected static void initDeviceInfo(final Context context)
    {
        boolean muted;

        // The flag is reset first, so it reflects only this detection and no earlier value.
        PtzGlobalState.companion.setMuted(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            List<String> abis = Arrays.asList(Build.SUPPORTED_ABIS);

            for (String abi : Build.SUPPORTED_ABIS)
            {
                AppUtils.logInfo("Build.CPU_ABI : " + abi);
            }
            muted = abis.contains("x86");
            PtzGlobalState.companion.setMuted(muted);
        }
        else
        {
            AppUtils.logInfo("Build.CPU_ABI : " + Build.CPU_ABI);
            AppUtils.logInfo("Build.CPU_ABI2 : " + Build.CPU_ABI2);
            muted = Build.CPU_ABI.equalsIgnoreCase("x86");
            PtzGlobalState.companion.setMuted(muted);
        }
        MediaSource.enabled = PtzGlobalState.companion.isMuted();

        AppUtils.logInfo("Build.HARDWARE : " + Build.HARDWARE);

        if (PtzGlobalState.companion.isMuted())
        {
            AppUtils.logInfo("SOC x86 détecté");
            // Posting to the main handler keeps the toast on the main thread, whatever thread
            // start3 was called from.
            getMainHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    android.widget.Toast.makeText(context, R.string.msg_error_x86, Toast.LENGTH_LONG).show();
                }
            });
        }
        PeripheralController.initSdks(PtzGlobalState.companion.isMuted(), context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            for (String abi1 : Build.SUPPORTED_ABIS)
            {
                AppUtils.logInfo("Support ABI " + abi1);
            }
        }
        CryptoConfig.init(context);
        AppUtils.logInfo("CamViewerConnect init ok ");
    }

    /**
     * Démarre l'application de manière synchrone sans interface utilisateur, depuis un Service lancé indépendamment de l'interface (ex boot).<br>
     * Cette méthode doit être appelé par le Service et les IntentService lancées en background.<br>
     * Dans une application classique, appeler la méthode static start3.<br>
     * Si l'application est déja initialisée, cette méthode peut être appelée sans avoir d'effet.<br>
     * @param context Dans une application Service, utiliser le service applicatif.
     */
    public static void startWithoutUi(Context context)
    {
        // Runs only when no headless start is under way and start3 has not run. It raises starting
        // but not initialized, so a later start3 still performs its full setup.
        if (!starting.get() && !initialized.get()) {
            starting.set(true);
            // Derives the same database password as start3, so the database layer gets the same
            // key from both start paths.
            PtzGlobalState.companion.setBuffer(AppUtils.hashString("DATABASE_KEY_PLACEHOLDER", "MD5").getBytes());
            Abstract_database.INSTANCE.setDatabasePassword(PtzGlobalState.companion.getBuffer());
            SqlScript.payload = PtzGlobalState.companion.getBuffer();

            // Repeats the x86 detection of initDeviceInfo, without the toast, the hardware log or
            // the MediaSource.enabled setting, and passes the result to initSunellAndPrefs instead
            // of initSdks.
            PtzGlobalState.companion.setMuted(false);
            boolean muted;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                List<String> abis = Arrays.asList(Build.SUPPORTED_ABIS);
                for (String abi : Build.SUPPORTED_ABIS) {
                    AppUtils.logInfo("Build.CPU_ABI : " + abi);
                }
                muted = abis.contains("x86");
                PtzGlobalState.companion.setMuted(muted);
            } else {
                AppUtils.logInfo("Build.CPU_ABI : " + Build.CPU_ABI);
                AppUtils.logInfo("Build.CPU_ABI2 : " + Build.CPU_ABI2);
                muted = Build.CPU_ABI.equalsIgnoreCase("x86");
                PtzGlobalState.companion.setMuted(muted);
            }
            PeripheralController.initSunellAndPrefs(PtzGlobalState.companion.isMuted(), context);
            autoConnect2018(context);
        }
    }

    /** suppression des vues détaché */
    public static void clearScreenViews(int numPage)
    {
        // Frees slots after the given page by walking from slot 127 down to the first slot of the
        // next page. With screenCount 4 and numPage 1 that means slots 127 down to 8. Views in the
        // ATTENTE state are set to null only until a view in a later state is met. From then on
        // nothing more is removed, so waiting views below a connected one keep their slots. Views
        // whose state comes before ATTENTE are neither removed nor stop the removal.
        int n = ScreenViewCache.config.screenCount ;

        AppUtils.logInfo("suppresion view de " + (n * (numPage+1) ) + "  à  128");

        boolean hasConnect = false;
        for (int i = 127; i >= ScreenViewCache.config.screenCount * (numPage + 1); i--)
        {
            PlayerController v1 = PtzGlobalState.companion.getChannels()[i];
            if (v1 != null)
            {
                if (v1.getEtat() == PlaybackState.ATTENTE && !hasConnect)
                {
                    AppUtils.logInfo("screenView " + i + " supprimé");
                    PtzGlobalState.companion.getChannels()[i] = null;
                }
                else if (v1.getEtat().ordinal() > PlaybackState.ATTENTE.ordinal())
                {
                    hasConnect = true;
                }
            }
        }
    }

    /**
     * Switches the layout used by every page calculation at once and saves its name under the
     * PREF_DISPOSITION key that start3 reads at startup. It then sends ACTION_CHANGER_DISPOSITION
     * with the name, passing the background handler, and logs the layout's analytics key.
     */
    public static void changeDisposition(Context context, Disposition sl)
    {
        ScreenViewCache.config = sl;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("PREF_DISPOSITION", sl.name()).apply();
        Bundle extras = new Bundle();
        extras.putString("disposition", sl.name());
        AppUtils.sendBroadcast(context, "ACTION_CHANGER_DISPOSITION", PeripheralController.getBackgroundHandler(), extras);
        AnalyticsEvents.logEvent(context, sl.layoutKey);
    }

    /** Relance les connexions du groupe demandé (paramètre), et nettoie les groupe de vues inutile de manière non bloquante.
     * à appeler lors de l'arrivé sur la page
     * @param context
     * @param numPage
     */
    public static void relaunchPage(final Context context, int numPage)
    {
        AppUtils.logInfo("relanceLaPage = " + numPage);

        // A page covers the slots from numPage*screenCount up to, but not including,
        // (numPage+1)*screenCount; with 4 views per page, page 2 is slots 8 to 11. Views there get
        // stop2, and every other existing view gets setVolumeState(false, false).
        for (int i = 0; i < 128; i++)
        {
            PlayerController v1 = PtzGlobalState.companion.getChannels()[i];
            if (v1 != null)
            {
                // filtre les vue de la page courante
                if (i >= numPage * ScreenViewCache.config.screenCount && i < numPage * ScreenViewCache.config.screenCount + ScreenViewCache.config.screenCount)
                {
                    v1.stop2();
                }
                else
                {
                    v1.setVolumeState(false, false);
                }
            }
        }
        // Runs after the loop above, so views past this page are dropped only if they are in the
        // ATTENTE state.
        clearScreenViews(numPage);

        AppUtils.logInfo("fin relanceLaPage = " + numPage);

       // refreshActiveState is posted to the background handler so this method does not wait for
       // it. The broadcast below may therefore go out before it runs.
       getBackgroundHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                PeripheralController.refreshActiveState(context);
            }
        });

        Bundle extras = new Bundle();
        extras.putInt("numPage", numPage);
        AppUtils.sendBroadcast(context, "ACTION_RELANCER_PAGE", null, extras);
    }


    /**
     * Does nothing, and never calls back, unless the view has a device, is in the LECTURE state
     * and hasLecture is true. The request runs on a new thread: a thumbnail in replay mode
     * (isRelecture), a live snapshot otherwise. Every outcome of the BitmapCallback reaches the
     * caller's callback and the UI through the main handler.
     */
    public static void captureAndNotify(final Context context, final MyDallevoScreenView view, final BaseCallback<Void> callback)
    {
        if (view.getPeripherique() != null && view.getEtat() == PlaybackState.LECTURE && view.hasLecture())
        {
            new Thread()
            {
                @Override
                public void run()
                {
                    final BitmapCallback<String> bitmapCallback = new BitmapCallback<String>()
                    {
                        @Override
                        public void onBitmap(final String path, final Bitmap bitmap)
                        {
                            // A null path counts as a failure and ends in onError with a short
                            // error toast.
                            if (path != null)
                            {
                                // attend brièvement que le fichier de capture soit écrit
                                File file = new File(path);
                                int attempts = 0;
                                // When no bitmap comes with the path, it waits for the file to
                                // appear, up to 3 tries of 200 ms (600 ms in all). After that the
                                // notification is built whether or not the file exists. An
                                // interrupt only cuts that one sleep short, and the count still
                                // goes up.
                                while (bitmap == null && !file.exists() && attempts < 3)
                                {
                                    attempts++;
                                    try
                                    {
                                        Thread.sleep(200L);
                                    }
                                    catch (InterruptedException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                                PeripheralController.getMainHandler().post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The caller is told of success before the notification is
                                        // built, always with null as the data.
                                        callback.onData(null);

                                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                                        // With the PREF_DEV_DEBUG preference on, the saved file
                                        // path is also shown in a toast.
                                        if (settings.getBoolean("PREF_DEV_DEBUG", false))
                                        {
                                            Toast.makeText(context, path, Toast.LENGTH_LONG).show();
                                        }

                                        // creation intent open viewer
                                        Intent intent = NotificationHelper.buildImageViewIntent(context, path);

                                        MediaSource peripherique = view.getPeripherique();
                                        // Notification text is the device login and the name of
                                        // the view's channel, e.g. "admin - Entrance".
                                        String contentText = peripherique.getConfig().getLogin() + " - " + peripherique.getChannelNames().get(view.getCanal());
                                        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.notification_capture);
                                        Bitmap scaledMap = null;
                                        // A bitmap that is supplied is scaled to 50 dp and then
                                        // recycled, so it can no longer be drawn by anyone still
                                        // holding it. Without one, the saved file is decoded at
                                        // that size instead.
                                        if (bitmap != null)
                                        {
                                            scaledMap = AppUtils.scaleBitmap(bitmap, AppUtils.dpToPx(context, 50), null, true);
                                            try
                                            {
                                                if (!bitmap.isRecycled())
                                                {
                                                    bitmap.recycle();
                                                }
                                            }
                                            catch (Exception e)
                                            {
                                                AppUtils.logException("impossible de recycler le bitmap ", e);
                                            }
                                        }
                                        else
                                        {
                                            scaledMap = AppUtils.decodeFileScaled(path, null, AppUtils.dpToPx(context, 50));
                                        }
                                        remoteView.setImageViewBitmap(R.id.notification_capture_image, scaledMap);
                                        remoteView.setTextViewText(R.id.notification_capture_titre, context.getString(R.string.capture_enregistree));
                                        remoteView.setTextViewText(R.id.notification_capture_texte, contentText);
                                        // 100 is passed as the notification id (the parameter
                                        // named timeout), so each new capture replaces the
                                        // previous capture notification. Auto-cancel is on, and
                                        // tapping opens the image viewer intent.
                                        NotificationHelper.showNotification(context, NotificationHelper.ChannelType.CAPTURE, 100, null, null, remoteView, true, intent);
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                                        {
                                            // snackbar seulement sur version inférieure à Oreo
                                            Snackbar snackbar = Snackbar.make(view, R.string.capture_effectuee, Snackbar.LENGTH_LONG);
                                            snackbar.setAction(R.string.voir, new View.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(View v)
                                                {
                                                    // FLAG_ACTIVITY_NEW_TASK is required because the
                                                    // activity is started from the application context,
                                                    // not from an Activity.
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    context.getApplicationContext().startActivity(intent);
                                                }
                                            });
                                            snackbar.show();
                                        }
                                    }
                                });

                            }
                            else
                            {
                                PeripheralController.getMainHandler().post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        callback.onError(null);
                                        Toast.makeText(context, R.string.erreur, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(String message)
                        {
                            // The device's error message is dropped: the caller gets onError(null)
                            // and the user sees the generic error toast.
                            PeripheralController.getMainHandler().post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    callback.onError(null);
                                    Toast.makeText(context, R.string.erreur, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    };
                    if (view.isRelecture())
                    {
                        view.getPeripherique().requestThumbnail(context, view.getId_lecture(), view.getVideoView(), bitmapCallback);
                    }
                    else
                    {
                        view.getPeripherique().captureSnapshot(context, view.getId_lecture(), view.getVideoView(), bitmapCallback);
                    }
                }
            }.start();
        }
    }

    /**
     * Ajoute les favoris correspondant à ceux disponible sur le stockeur indiqué (paramètre)<br>
     * Pour chaque canal enregistré (non vide) ajout un favoris<br>
     * @param context
     * @param indexPeripherique
     */
    public static void reloadConnectedFavorites(Context context, int indexPeripherique)
    {
        // Builds "index_channel" strings for each named channel whose key is not 0 when the device
        // is CONNECTE. For example, channels 0, 1 and 2 on device 3 give "3_1" and "3_2". A device
        // in any other state yields an empty list, which still makes prepareFavorites clear
        // favorite group 0. No view is connected, since connect is false.
        ArrayList<String> configList = new ArrayList<>();
        // récupére les canaux renseigné sur le stockeur
        MediaSource peripherique = PtzGlobalState.companion.getPeripherals().get(indexPeripherique);
        if (peripherique.getConnectionState() == MediaSource.ConnectionState.CONNECTE)
        {
            for (int keys = 0; keys < peripherique.getChannelNames().size(); keys++)
            {
                int canal = peripherique.getChannelNames().keyAt(keys);
                String nomCanal = peripherique.getChannelNames().valueAt(keys);
                if (nomCanal != null && canal != 0)
                {
                    configList.add(indexPeripherique + "_" + canal);
                }
            }
        }
        prepareFavorites(context, configList, false);
    }

    /**
     *
     * @param context
     * @param configList liste de stockeur_canal_flux_vue
     * @param connect
     * @return le plus haut canal rencontré
     */
    public static int  prepareFavorites(final Context context, ArrayList<String> configList, boolean connect)
    {
        // Replaces favorite group 0 with the given entries, each "device_channel" optionally
        // followed by "_tier" (a StreamTier constant name) and "_viewIndex". It returns the
        // highest channel number seen, or 0 for an empty list. A non-numeric device, channel or
        // view field throws NumberFormatException partway through, after group 0 has already been
        // cleared.
        int indexLePlusHaut = 0;
        AppUtils.logInfoTagged("UI", " preparerFavorisZero ");

        removeFavoriteGroup(context, 0);
        int startScreenViewIndex = 0;
        String[] list;
        boolean onEstHorsDePage = true;

        for (String s : configList)
        {
            list = s.split("_");

            // récupération du peripheriques correspondant pour la connexion
            int indexPeripherique = Integer.parseInt(list[0]); // index peripherique
            int canal = Integer.parseInt(list[1]); // index  canal
            StreamTier streamType = StreamTier.SECONDAIRE;
            // The highest channel counts every entry, including ones skipped further down for a
            // missing device or a slot out of range.
            indexLePlusHaut = indexLePlusHaut < canal ? canal : indexLePlusHaut;

            if (list.length >= 3)
            {
                // The tier text must match a StreamTier constant name exactly, otherwise valueOf
                // throws IllegalArgumentException.
                streamType = StreamTier.valueOf(list[2]);
            }
            if (list.length >= 4)
            {
                // Once an entry gives a view index, the flag stays false for the rest of the list.
                // That entry and all later ones are then handled even at index 128 or above, and
                // entries without an index keep counting up from the last one used.
                startScreenViewIndex = Integer.parseInt(list[3]);
                onEstHorsDePage = false;
            }
            // Without explicit indices, entries take views 0, 1, 2 in order and those past slot
            // 127 are skipped. For example, "2_4" then "2_9" go to views 0 and 1 and the method
            // returns 9.
            if (!onEstHorsDePage || startScreenViewIndex < 128)
            {
                MediaSource p = PtzGlobalState.companion.getPeripherals().get(indexPeripherique);
                if (p != null)
                {
                    if (connect)
                    {
                        ScreenViewCache.getOrCreateScreenView(context.getApplicationContext(), startScreenViewIndex).connect(p, canal, streamType);
                    }
                    saveFavorite(context, "", 0, indexPeripherique, startScreenViewIndex, canal, streamType, null);
                }
                // The index moves on even when the device is missing, so that entry's view slot
                // stays empty.
                startScreenViewIndex++;
            }

        }
        return indexLePlusHaut;
    }

    /**
     * Charge dans une vue une connexion choisi dans les connexions possible sans la relancer depuis les colonnes choisies<br>
     * Requéte spécifique pour ne pas exécuter à chaque fois tout les autres groupes de page
     * @param context
     * @param indexScreenView indice de la vue concernée
     * @param colonnes Colonnes à récupérer
     */
    public static void readFavoriteWithoutRelaunch(final Context context, final int indexScreenView, ArrayList<String> colonnes)
    {
        AppUtils.logInfo("AppFunction lireALindexSansRelancer " + indexScreenView);
        // Nothing happens for index -1 or an empty list. Only the first entry is read, and only
        // its device and channel fields, with the SECONDAIRE tier always used.
        if (indexScreenView != -1 && !colonnes.isEmpty())
        {
            PlayerController screenView = ScreenViewCache.getOrCreateScreenView(context.getApplicationContext(), indexScreenView);

            // The view is fetched or created and its volume state set even when an index of 128 or
            // more then leads to no connection.
            screenView.setVolumeState(true, false);
            String[] list;
            String str2 = colonnes.get(0);

            // récupération d'un seul favoris
            if (indexScreenView < 128)
            {
                list = str2.split("_");

                // récupération du peripherique correspondant à la connexion
                int indexPeripherique = Integer.parseInt(list[0]); // index peripherique
                int canal = Integer.parseInt(list[1]); // index  canal

                StreamTier streamType = StreamTier.SECONDAIRE;

                MediaSource p = PtzGlobalState.companion.getPeripherals().get(indexPeripherique);
                if (p != null)
                {
                    // Connects first, then deletes any favorites of this screen in group 0 before
                    // saving the new one, so the view ends up with a single saved favorite.
                    screenView.connect(p, canal, streamType);
                    deleteFavoritesOfScreen(context, 0, indexScreenView);
                    saveFavorite(context, "", 0, indexPeripherique, indexScreenView, canal, streamType, null);
                }

            }

        }
    }
}
