/*
 * Holds the device-parameter reply from the path that CgiClient.getDeviceParams posts to.
 * fillFromJson copies values from the inherited data object into typed fields, and toJson writes
 * them back into that object along with the result code. Getters expose the serial number, the
 * name and the auxiliary-record flag.
 */
package unnamed;

import eu.dallevo.android.g2016.config.SDK_G2016_CGI;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceParamsResponse extends SDK_G2016_CGI {
	public static String devicePath = "/goform//frmDevicePara";

	protected String serialNumber;
	protected String dvrName;
	protected int dvrId;
	protected int recycleRecord;
	protected int recycleHour;

	protected int dvrType; //DVR type
	protected int channelCount; // number of chanels
	protected int alarmInPorts;//alarm input count supported by DVR
	protected int alarmOutPorts;//alarm output count supported by DVR
	protected int diskCount;//hard disk count supported by DVR
	protected int auxRecordEnabled;//support auxiliary record or not
	protected Date time;//date time
	protected int videoFormat; // video format

	/**
	 * Reads from the inherited data object, not from the json argument, so data must already be
	 * filled before this runs. Every getInt key is required and raises JSONException if missing.
	 * sSerialNumber and sDVRName default to empty strings, and byEnableAuxRecord defaults to 0.
	 * The time array is converted with the inherited toDate.
	 */
	@Override
	public void fillFromJson(JSONObject json) throws JSONException {
		this.serialNumber = data.optString("sSerialNumber");
		this.dvrName = data.optString("sDVRName");
		this.dvrId = data.getInt("dwDVRID");
		this.recycleRecord = data.getInt("dwRecycleRecord");
		this.recycleHour = data.getInt("wRecycleHour");
		this.dvrType = data.getInt("byDVRType");
		this.channelCount = data.getInt("byChanNum");
		this.alarmInPorts = data.getInt("byAlarmInPortNum");
		this.alarmOutPorts = data.getInt("byAlarmOutPortNum");
		this.diskCount = data.getInt("byDiskNum");
		this.time = toDate(data.getJSONArray("time"));
		this.videoFormat = data.getInt("dwVideoFormat");
		this.auxRecordEnabled = data.optInt("byEnableAuxRecord", 0);
	}

	/**
	 * Writes into the inherited data object itself before wrapping it, and reads result.code, so
	 * result must already be set.
	 */
	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		data.put("sSerialNumber", this.serialNumber);
		data.put("sDVRName", this.dvrName);
		data.put("dwDVRID", this.dvrId);
		data.put("dwRecycleRecord", this.recycleRecord);
		data.put("wRecycleHour", this.recycleHour);
		data.put("byDVRType", this.dvrType);
		data.put("byChanNum", this.channelCount);
		data.put("byAlarmInPortNum", this.alarmInPorts);
		data.put("byAlarmOutPortNum", this.alarmOutPorts);
		data.put("byEnableAuxRecord", this.auxRecordEnabled);
		data.put("byDiskNum", this.diskCount);
		data.put("time",toJsonArray(this.time));
		data.put("dwVideoFormat", this.videoFormat);


		json.put("result", this.result.code);
		json.put("data", data);
		return json;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getDvrName() {
		return dvrName;
	}

	public int getAuxRecordEnabled() {
		return auxRecordEnabled;
	}
}
