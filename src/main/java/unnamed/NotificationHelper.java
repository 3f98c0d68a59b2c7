/*
 * Static helpers for the device environment: the current network type, screen orientation, opening
 * a URL, vibration, intents that show a captured image or an alarm event, and posting a
 * notification. showNotification links the ChannelType enum to notification channels. On Android O
 * and later it makes sure a channel named after the constant exists; before that, it uses the type
 * only to choose a vibration pattern. Each method runs synchronously on the calling thread.
 */
package unnamed;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import eu.dallevo.android.g2018lib2.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Classe utilitaire autour de la gestion de l'utilisation du réseau et de l'environnement.<br>
 * Les méthodes sont synchrones.<br>
 */
public class NotificationHelper
{

	/** Type de notification par canal spécifique (par type de connectivité ou type d'action ... ) */
	public enum ChannelType
	{
		/** notification d'une capture d'image */
		CAPTURE("Capture", "Notification après une capture d'image", NotificationManager.IMPORTANCE_MAX),
		/** notification d'alerte */
		ALARME("Alerte", "Détection d'un évenement", NotificationManager.IMPORTANCE_MAX);

		/**
		 * title becomes the channel's visible name and description its description. importance
		 * sets the channel's level and also decides whether a vibration pattern is set on older
		 * systems.
		 */
		public String title;
		public String description;
		public int importance;

		/**
		 * @param title
		 * @param description
		 * @param importance
		 */
		ChannelType(String title, String description, int importance)
		{
			this.title = title;
			this.description = description;
			this.importance = importance;
		}
	}

	/**
	 * These are the app's own codes, separate from the ConnectivityManager constants compared
	 * against in getNetworkType.
	 */
	public static int TYPE_WIFI = 1;

	public static int TYPE_MOBILE = 2;

	public static int TYPE_NONE = 0;


	/**
	 * Retourne le type de réseau utilisé par l'application.
	 *
	 * @param context
	 * @return TYPE_WIFI TYPE_MOBILE TYPE_NONE
	 */
	public static int getNetworkType(Context context)
	{
		// No active network, or any type other than Wi-Fi or mobile such as Ethernet, gives
		// TYPE_NONE.
		int conn = TYPE_NONE;
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		if (networkInfo != null)
		{
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
			{
				conn = TYPE_WIFI;
			}
			else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
			{
				conn = TYPE_MOBILE;
			}
		}
		return conn;
	}

	/**
	 * Détermine l'orientation de la tablette
	 *
	 * @param context
	 * @return Orientation.PORTRAIT Orientation.PAYSAGE Orientation.UNDEFINED
	 */
	public static Orientation getOrientation(Context context)
	{
		// Any other configuration value, such as ORIENTATION_UNDEFINED, gives UNDEFINED.
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			return Orientation.PORTRAIT;
		}
		else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			return Orientation.PAYSAGE;
		}
		return Orientation.UNDEFINED;
	}

	public static void openUrl(final Activity activity, String url)
	{
		Intent viewIntent =new Intent("android.intent.action.VIEW", Uri.parse(url));
		// If no installed app can handle the URL, startActivity throws ActivityNotFoundException.
		activity.startActivity(viewIntent) ;
	}

	public static void vibrate2(Context context, int milli){
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// milli is the vibration length in milliseconds.
		v.vibrate(milli);
	}

	/**
	 * Retourne l'intent d'ouverture de l'image indiquée dans un visualiseur.<br>
	 * @param uriOut chemin du fichier image
	 * @return
	 */
	public static Intent buildImageViewIntent(Context context, String uriOut)
	{
		Intent intentOut = new Intent();
		intentOut.setAction(Intent.ACTION_VIEW);
		// The file is exposed through the URI from AppUtils.getMediaUriForFile, and the read grant
		// lets the viewer app open it.
		intentOut.setDataAndType(AppUtils.getMediaUriForFile(context,new File(uriOut)), "image/*");
		intentOut.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intentOut;
	}

	public static Intent buildAlarmEventIntent(String idAlarm, int cameraId, int main_type, int sub_type, Date date)
	{
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setData(Uri.parse("camviewer3://alarmEvent?id=" + idAlarm + "&cameraID=" + cameraId + "&main_type=" + main_type + "&sub_type=" + sub_type + "&date=" +
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date)));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}

	public static void showNotification(Context context, ChannelType type, int timeout, String title, String message, RemoteViews remoteView, boolean autoDelete, Intent intentOnClick)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// An existing channel with the constant's name is reused unchanged, so its current
			// settings are kept. createNotificationChannel is called in both cases.
			NotificationChannel mChannel = notificationManager.getNotificationChannel(type.name());
			if (mChannel == null) {
				mChannel = new NotificationChannel(type.name(), type.title, type.importance);
				mChannel.setDescription(type.description);
				mChannel.setShowBadge(false);
				mChannel.enableVibration(false);
			}
			notificationManager.createNotificationChannel(mChannel);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, type.name());
		   // A custom view takes the place of the title and message, which are ignored when
		   // remoteView is set.
		   if (remoteView != null)
           {
               builder.setContent(remoteView);
           }
           else
           {
               if (title != null)
               {
                   builder.setContentTitle((CharSequence) title);
               }
               if (message != null)
               {
                   builder.setContentText(message);
               }
           }
		builder.setAutoCancel(autoDelete);
		builder.setSmallIcon(R.drawable.ic_notification_glyph);
		builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && type.importance == NotificationManager.IMPORTANCE_MAX)
		{
			// Pattern used before Android O for MAX importance: wait 0 ms, vibrate 200 ms, pause
			// 175 ms, vibrate 200 ms.
			final long[] RINGTONE_PATTERN = {0, 200, 175, 200};
			builder.setVibrate(RINGTONE_PATTERN);
		}
		if(intentOnClick!=null)
		{
			// With request code 0 and FLAG_UPDATE_CURRENT, click intents that are equal apart from
			// their extras share one PendingIntent, whose extras are replaced by the latest ones.
			builder.setContentIntent(PendingIntent.getActivity(context, 0, intentOnClick, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		Notification notification7 = builder.build();
		// The timeout argument is used as the notification id, so a later call with the same value
		// replaces the notification shown.
		NotificationManagerCompat.from(context).notify(timeout, notification7);
	}


}
