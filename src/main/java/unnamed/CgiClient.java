/*
 * Sends JSON requests to a device's CGI endpoints over HTTP and hands the parsed replies back
 * through callbacks. Each request method builds a CgiRequest that carries the ip and credentials.
 * It forms the URL from the ip, the port and a path held by the response class. It then posts the
 * body through an anonymous CgiRequester typed to that class, which relays onSuccess and onError
 * to the caller's ResultCallback3. The methods run on the singleton from getInstance, whose first
 * call also starts the shared NetworkManager. setVideoParams posts a hand-built body straight
 * through NetworkManager, and neither it nor setOsdParams gives the caller a result.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class CgiClient {

	/**
	 * Created lazily by getInstance and never reset, so every caller shares this one object.
	 */
	private static CgiClient instance;
	/**
	 * Private so the only way to get an instance is getInstance.
	 */
	private CgiClient () {}

	public static CgiClient getInstance(Context context) {

		// Only the first call creates the instance and starts NetworkManager; later calls ignore
		// their context argument. The application context is passed so the long-lived manager does
		// not keep the caller's Activity reachable.
		if (instance ==  null) {
			instance = new CgiClient();
			NetworkManager.getInstance(context.getApplicationContext()).start(context.getApplicationContext());
		}

		return instance;
	}

	public void login(Context context, String ip , int port , String username , String password , final ResultCallback3<LoginResponse2> callback) {

		// A null type and channel leave "type" and "ch" out of the body, so it carries only param
		// (ip, username, pwd) and an empty data object.
		CgiRequest cgi = new CgiRequest(null, null, ip, username, password);
		String url = "http://" + ip + ":" + port + LoginResponse2.loginPath;

		CgiRequester<LoginResponse2> cgiRequester = new CgiRequester<LoginResponse2>(LoginResponse2.class, context) {
			@Override
			public void onError(String error) {
				callback.onError(error);
			}

			@Override
			public void onSuccess(LoginResponse2 response) {
				callback.onSuccess(response);
			}
		};

		// The body is the JSON text from CgiRequest.toString, and the caller's callback fires from
		// the requester's onSuccess or onError.
		cgiRequester.sendRequest(url, cgi.toString());
	}
	public void getConfig(Context context, String ip , int port , String username , String password , final ResultCallback3<DeviceRebootCgi> callback) {

		// Sends the same credential-only body as login, but to DeviceRebootCgi.url, and returns
		// the reply parsed as DeviceRebootCgi.
		CgiRequest cgi = new CgiRequest(null, null, ip, username, password);
		String url = "http://" + ip + ":" + port + DeviceRebootCgi.url;

		CgiRequester<DeviceRebootCgi> cgiRequester = new CgiRequester<DeviceRebootCgi>(DeviceRebootCgi.class, context) {
			@Override
			public void onError(String error) {
				callback.onError(error);
			}

			@Override
			public void onSuccess(DeviceRebootCgi response) {
				callback.onSuccess(response);
			}
		};

		cgiRequester.sendRequest(url, cgi.toString());
	}

	public void getDeviceParams(Context context, String ip , int port , String username , String password , final ResultCallback3<DeviceParamsResponse> callback) {

		// Type 0 and channel 1 add "type":0 and "ch":1 at the top level of the body, next to param
		// and data.
		CgiRequest cgi = new CgiRequest(0, 1, ip, username, password);
		String url = "http://" + ip + ":" + port + DeviceParamsResponse.devicePath;

		CgiRequester<DeviceParamsResponse> cgiRequester = new CgiRequester<DeviceParamsResponse>(DeviceParamsResponse.class, context) {
			@Override
			public void onError(String error) {
				callback.onError(error);
			}

			@Override
			public void onSuccess(DeviceParamsResponse response) {
				callback.onSuccess(response);
			}
		};

		cgiRequester.sendRequest(url, cgi.toString());
	}

	public void getSystemInfo(Context context, String ip , int port , String username , String password , final ResultCallback3<FactoryInfoCgi> callback) {

		// Same body as getDeviceParams, posted to FactoryInfoCgi.url.
		CgiRequest cgi = new CgiRequest(0, 1, ip, username, password);
		String url = "http://" + ip + ":" + port + FactoryInfoCgi.url;

		CgiRequester<FactoryInfoCgi> cgiRequester = new CgiRequester<FactoryInfoCgi>(FactoryInfoCgi.class, context) {
			@Override
			public void onError(String error) {
				callback.onError(error);
			}

			@Override
			public void onSuccess(FactoryInfoCgi response) {
				callback.onSuccess(response);
			}
		};

		cgiRequester.sendRequest(url, cgi.toString());
	}

	public void getStreamParams(Context context, String ip , int port , String username , String password , final ResultCallback3<NetSettingCgi> callback) {

		// Same body as getDeviceParams, posted to NetSettingCgi.url.
		CgiRequest cgi = new CgiRequest(0, 1, ip, username, password);
		String url = "http://" + ip + ":" + port + NetSettingCgi.url;

		CgiRequester<NetSettingCgi> cgiRequester = new CgiRequester<NetSettingCgi>(NetSettingCgi.class, context) {
			@Override
			public void onError(String error) {
				callback.onError(error);
			}

			@Override
			public void onSuccess(NetSettingCgi response) {
				callback.onSuccess(response);
			}
		};

		cgiRequester.sendRequest(url, cgi.toString());
	}

	public void getChannelList(Context context, String ip , int port , String username , String password , final ResultCallback3<String[]> callback) {

		CgiRequest cgi = new CgiRequest(null, null, ip, username, password);
		String url = "http://" + ip + ":" + port + FlashPreviewChannelsCgi.url;

		CgiRequester<FlashPreviewChannelsCgi> cgiRequester = new CgiRequester<FlashPreviewChannelsCgi>(FlashPreviewChannelsCgi.class, context) {
			@Override
			public void onError(String error) {
				callback.onError(error);
			}

			// Unwraps the parsed reply so the caller receives only the channel id array, not the
			// response object.
			@Override
			public void onSuccess(FlashPreviewChannelsCgi response) {callback.onSuccess(response.getChannelIds());
			}
		};

		cgiRequester.sendRequest(url, cgi.toString());
	}

	public void setVideoParams(Context context, String ip , int port , String username , String password , int channel , boolean operation , int code, int speed) {

		// Type 1 with the given channel, and a data object built by PtzCgi.buildPtzMove from
		// channel, operation, code and speed.
		CgiRequest cgi = new CgiRequest(1, channel, ip, username, password, PtzCgi.buildPtzMove(channel,operation,code,speed));
		String url = "http://" + ip + ":" + port + PtzCgi.url;

		NetworkManager rm = NetworkManager.getInstance(context.getApplicationContext());

		// Sends toRequestString rather than toString, so the body holds only param and data in a
		// fixed key order. If that string cannot be built, it comes back as null. The success
		// listener ignores the reply.
		rm.sendPlainTextRequest(context,url, 1, cgi.toRequestString(),new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The logging sits in a try because networkResponse is null when no HTTP reply
				// arrived, and the catch keeps that from throwing out of the listener.
				try {
					Log.e("SID-BB Volley","error code = " + error.networkResponse.statusCode );
					Log.e("SID-BB Volley","error = " + error.getCause() );
				} catch (Exception e) {

				}
			}
		});
	}

	public void setOsdParams(Context context, String ip , int port , String username , String password , int operation , int param , boolean isStop) {
		// The operation value fills the channel slot here, and the data object comes from
		// PtzCgi.buildPresetCommand.
		CgiRequest cgi = new CgiRequest(1, operation, ip, username, password, PtzCgi.buildPresetCommand(operation,param,isStop));
		String url = "http://" + ip + ":" + port + PtzCgi.url;

		// Both callbacks are empty, so success and failure alike are dropped.
		CgiRequester<PtzCgi> cgiRequester = new CgiRequester<PtzCgi>(PtzCgi.class, context) {
			@Override
			public void onSuccess(PtzCgi response) {

			}

			@Override
			public void onError(String error) {

			}
		};

		cgiRequester.sendRequest(url, cgi.toString());
	}

	public void controlPtz(Context context, String ip , int port , String username ,
			String password ,
			int channel ,
			int scheduleYear , int scheduleMonth , int scheduleDay ,
			final ResultCallback3<FlashVideoQueryCgi> callback) {

		CgiRequest cgi = new CgiRequest(0, channel, ip, username, password );
		// Adds "date":[year,month,day] and "content":[channel] to the body, so the channel appears
		// both there and as "ch".
		cgi.setScheduleDate(scheduleDay,scheduleMonth,scheduleYear,channel);

		String url = "http://" + ip + ":" + port + FlashVideoQueryCgi.url;

		// Logs the full request URL at info level.
		Log.i("SIDBB",url);

		CgiRequester<FlashVideoQueryCgi> cgiRequester = new CgiRequester<FlashVideoQueryCgi>(FlashVideoQueryCgi.class, context) {
			@Override
			public void onError(String error) {
				callback.onError(error);
			}
			@Override
			public void onSuccess(FlashVideoQueryCgi response) {
				callback.onSuccess(response);
			}
		};

		cgiRequester.sendRequest(url, cgi.toString());
	}

}
