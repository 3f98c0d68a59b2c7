/*
 * Holds one site's connection and identification settings and converts them to and from a
 * JSONObject. fromJson reads every field and marks the object loaded, while toJson writes the same
 * sixteen keys, so a toJson result can be passed back to fromJson or the JSON constructor. Both
 * directions share the static dateFormat for lastModified. Only the full constructor substitutes
 * defaults for null arguments; setters and fromJson store values as given.
 */
package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Site
{
    /**
     * Shared by fromJson and toJson, so lastModified is read and written in this pattern; it keeps
     * whole seconds, so any milliseconds on a Date are lost after formatting and parsing back.
     */
    public static SimpleDateFormat dateFormat =  new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );

    private int id;
    private int userId;
    private String siteName;
    private String localIp;
    private String remoteIp;
    private int port;
    private String siteIdentifier;
    private String sitePassword;
    private String serialNumber;
    private int manufacturer;
    private int type;
    private String url1;
    private String url2;
    private String params;
    private Date lastModified;
    private int state;

    /**
     * Set to true by fromJson once every field has been read, or set directly by the full
     * constructor or setLoaded; the no-argument constructor leaves it false.
     */
    private boolean loaded;

    /**
     * Leaves every field at its Java default: ints 0, strings and lastModified null, loaded false.
     */
    public Site()
    {

    }

    /**
     * Only userId (to -1) and localIp, url1, url2 and params (to an empty string) get a default
     * for null; the other strings and lastModified are kept as given, null included. The null
     * check comes before unboxing userId, so a null Integer does not throw.
     */
    public Site(int id, Integer userId, String siteName, String localIp, String remoteIp, int port,
                String siteIdentifier, String sitePassword, String serialNumber, int manufacturer, int type, String url1, String url2, String params, Date lastModified, int state, boolean loaded)
    {
        this.id = id;
        this.userId = userId == null ? -1 : userId;
        this.siteName = siteName;
        this.localIp = localIp == null ? "" : localIp;
        this.remoteIp = remoteIp;
        this.port = port;
        this.siteIdentifier = siteIdentifier;
        this.sitePassword = sitePassword;
        this.serialNumber = serialNumber;
        this.manufacturer = manufacturer;
        this.type = type;
        this.url1 = url1 == null ? "" : url1;
        this.url2 = url2 == null ? "" : url2;
        this.params = params == null ? "" : params;
        this.lastModified = lastModified;
        this.state = state;
        this.loaded = loaded;
    }

    /**
     * Delegates to fromJson, so the same keys are required and the same exceptions leave the
     * constructor.
     */
    public Site(JSONObject object) throws ParseException, JSONException
    {
        fromJson(object);
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getUserId()
    {
        return userId;
    }

    public void setUserId(int userId)
    {
        this.userId = userId;
    }

    public String getSiteName()
    {
        return siteName;
    }

    public void setSiteName(String siteName)
    {
        this.siteName = siteName;
    }

    public String getLocalIp()
    {
        return localIp;
    }

    public void setLocalIp(String localIp)
    {
        this.localIp = localIp;
    }

    public String getRemoteIp()
    {
        return remoteIp;
    }

    public void setRemoteIp(String remoteIp)
    {
        this.remoteIp = remoteIp;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public String getSiteIdentifier()
    {
        return siteIdentifier;
    }

    public void setSiteIdentifier(String siteIdentifier)
    {
        this.siteIdentifier = siteIdentifier;
    }

    public String getSitePassword()
    {
        return sitePassword;
    }

    public void setSitePassword(String sitePassword)
    {
        this.sitePassword = sitePassword;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    public int getManufacturer()
    {
        return manufacturer;
    }

    public void setManufacturer(int manufacturer)
    {
        this.manufacturer = manufacturer;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public String getUrl1()
    {
        return url1;
    }

    public void setUrl1(String url1)
    {
        this.url1 = url1;
    }

    public String getUrl2()
    {
        return url2;
    }

    public void setUrl2(String url2)
    {
        this.url2 = url2;
    }

    public String getParams()
    {
        return params;
    }

    public void setParams(String params)
    {
        this.params = params;
    }

    public Date getLastModified()
    {
        return lastModified;
    }

    public void setLastModified(Date lastModified)
    {
        this.lastModified = lastModified;
    }

    public int getState()
    {
        return state;
    }

    public void setState(int state)
    {
        this.state = state;
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    public void setLoaded(boolean loaded)
    {
        this.loaded = loaded;
    }

    /**
     * Joins id, name, identifier, remote host, port and state into one line: id 3, name "A",
     * identifier "s", remote "h", port 80, state 1 give "ID : 3 'A'  ,  s@h:80     ETAT:1".
     */
    public String toString()
    {
        return "ID : " + id + " '" + siteName + "'  ,  " + siteIdentifier + "@" + remoteIp + ":" + port + "     ETAT:" + state;
    }

    /**
     * Every key is required: getInt and getString throw JSONException for a missing key, and parse
     * throws ParseException for a date not matching dateFormat. Fields are set one by one in this
     * order, so a failure partway leaves the earlier fields overwritten while loaded keeps its
     * previous value.
     */
    public void fromJson(JSONObject object) throws ParseException, JSONException
    {
        setId( object.getInt( "id" ) );
        setUserId(object.getInt("user_id"));
        setSiteName(object.getString("nom_site"));
        setLocalIp( object.getString( "ip_locale" ) );
        setRemoteIp(object.getString("ip_distante"));
        setPort( object.getInt( "port" ) );
        setSiteIdentifier(object.getString("identifiant_site"));
        setSitePassword(object.getString("mdp_site"));
        setSerialNumber(object.getString("num_serie"));
        setManufacturer( object.getInt( "fabricant" ) );
        setType( object.getInt( "type" ) );
        setUrl1(object.getString("url_1"));
        setUrl2(object.getString("url_2"));
        setParams(object.getString("params"));
        setLastModified( dateFormat.parse( object.getString( "date_derniere_modif" ) ) );
        setState( object.getInt( "etat" ) );
        // Reached only after all sixteen reads have succeeded.
        loaded = true;
    }

    /**
     * Writes exactly the keys fromJson reads, so the output round-trips; lastModified must be set
     * first because it is formatted here, and a userId defaulted to -1 is written as -1.
     */
    public JSONObject toJson() throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put( "id", id );
        jsonObject.put( "user_id", userId );
        jsonObject.put( "nom_site", siteName );
        jsonObject.put( "ip_locale", localIp );
        jsonObject.put( "ip_distante", remoteIp );
        jsonObject.put( "port", port );
        jsonObject.put( "identifiant_site", siteIdentifier );
        jsonObject.put( "mdp_site", sitePassword );
        jsonObject.put( "num_serie", serialNumber );
        jsonObject.put( "fabricant", manufacturer );
        jsonObject.put( "type", type );
        jsonObject.put( "url_1", url1 );
        jsonObject.put( "url_2", url2 );
        jsonObject.put( "params", params );
        jsonObject.put( "date_derniere_modif", dateFormat.format(lastModified) );
        jsonObject.put( "etat", state );
        return jsonObject;
    }
}
