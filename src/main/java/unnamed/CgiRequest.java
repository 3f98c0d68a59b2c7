/*
 * Builds and parses the JSON body that is sent to the device CGI endpoints. toJson writes optional
 * top-level type and ch, a param object with ip, username and pwd, and the data object, plus date
 * and content arrays once setScheduleDate has run. fillFromJson reads the same shape back.
 * toString serialises toJson and is the body CgiClient hands to CgiRequester. toRequestString
 * assembles a narrower body by hand for a data object that holds type, ch and oper.
 */
package unnamed;

import eu.dallevo.android.g2016.config.SDK_G2016_CGI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CgiRequest extends SDK_G2016_CGI {

	protected Integer type; // request type, sent next to "param"
	protected Integer channel ; //Channel id or number
	protected String ip ;		//dvr's ip to get information
	protected String username ; //dvr' username to get information
	protected String password ; //dvr's password to get information

	protected JSONArray content; //for query video in day
	protected JSONArray dates ; //for query video in day

	/**
	 * Kept as a field and refilled on each toJson call, so keys placed in it earlier stay in the
	 * output.
	 */
	protected  JSONObject param = new JSONObject();
	/**
	 * Sent under "data"; the typed constructors store the caller's object or a new empty one.
	 */
	protected  JSONObject requestData;


	/**
	 * Leaves type, channel, ip and credentials null, so toJson omits type and ch.
	 */
	public CgiRequest() {
		this.requestData = new JSONObject();
	}
	/**
	 * Constructor for a typed request
	 * @param type : request type
	 */
	public CgiRequest(Integer type,Integer channel,String ip ,String username,String password) {
		this(type, channel, ip, username, password,new JSONObject());
	}

	public CgiRequest(Integer type,Integer channel,String ip ,String username,String password,JSONObject data) {
		// The setters do no checking, and the values take effect only when a body is built.
		setData(data);
		setType(type);
		setChannel(channel);
		setIp(ip);
		setUsername(username);
		setPassword(password);
	}

	/**
	 * Same as fillFromJson.
	 */
	public void readJson(JSONObject json) throws JSONException {
		fillFromJson(json);
	}

	@Override
	public void fillFromJson(JSONObject json) throws JSONException {
		// type and ch are optional, but a missing param or data object raises JSONException.
		// Absent ip, username or pwd become empty strings.
		if (json.has("type")) {
			this.type = json.getInt("type");
		}
		if (json.has("ch")) {
			this.channel = json.getInt("ch");
		}
		this.param = json.getJSONObject("param");
		this.ip = param.optString("ip");
		this.username = param.optString("username");
		this.password = param.optString("pwd");
		this.requestData = json.getJSONObject("data");
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		// Skipping null type and channel is how the credential-only requests send no type or ch.
		if (this.type != null) {
			json.put("type", this.type);
		}
		if (this.channel != null) {
			json.put("ch", this.channel);
		}
		param.put("ip",ip);
		param.put("username",username);
		param.put("pwd",password);
		json.put("param", param);
		json.put("data",requestData);
		// content and dates are non-null only after setScheduleDate.
		if(content!=null) {
			json.put("content",content);
		}
		if(dates!=null) {
			json.put("date",dates);
		}
		return json;
	}
	@Override
	public String toString() {
		try {
			return toJson().toString();

		} catch (JSONException e) {
			// Returns null instead of throwing, so the caller gets a null body.
			return null;
		}
	}


	/**
	 * Concatenates
	 * {"param":{"ip":…,"username":…,"pwd":…},"data":{"type":…,"ch":…,"oper":{"code":…,"start":…,"speed":…}}}
	 * in that order, without the top-level type and ch that toJson writes. requestData must hold
	 * int type and ch and an oper object with int code, start and speed. Any missing key raises
	 * JSONException and returns null.
	 */
	public String toRequestString() {

		try {

			String s1 = "{";
			{
				String s2 = "\"param\":{";
				{
					String siteIP =  "\"ip\":\""+this.ip+"\",";
					String userName = "\"username\":\""+this.username+"\",";
					String pwd = "\"pwd\":\"" + this.password +"\"";
					s2 += siteIP + userName + pwd;
				}
				s2 += "},";

				String s3 = "\"data\":{";
				{
					String code = "\"type\":" + this.requestData.getInt("type") + ",";
					String start = "\"ch\":" + this.requestData.getInt("ch") + ",";

					String s4 = "\"oper\":{";
					{
						String s5 = "";
						{
							String silo = "\"code\":" + this.requestData.getJSONObject("oper").getInt("code") + ",";
							String bodo = "\"start\":" + this.requestData.getJSONObject("oper").getInt("start") + ",";
							String lodi = "\"speed\":" + this.requestData.getJSONObject("oper").getInt("speed") ;
							s5 += silo + bodo + lodi;
						}
						s4 += s5;
					}
					s4 +="}" ;

					s3 += code + start + s4;
				}
				s3 += "}";

				s1 += s2 + s3;
			}
			s1 += "}";

			return s1;

		} catch (JSONException e) {
			return null;
		}
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public void setChannel(Integer channel) {
		this.channel = channel;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setData(JSONObject data) {
		this.requestData = data;
	}

	/**
	 * The parameters come in day, month, year order, but the array stores year, month, day.
	 * content holds only the channel.
	 */
	public void setScheduleDate(int day, int month, int year, int channel) {
		this.dates = new JSONArray();
		dates.put(year);//year
		dates.put(month);// month
		dates.put(day); //day
		this.content = new JSONArray();
		content.put(channel);
	}
}
