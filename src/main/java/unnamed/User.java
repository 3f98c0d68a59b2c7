/*
 * Holds one user's identity and login details, filled from a JSONObject by fromJson. A new User
 * has null strings, userId 0 and loaded false until fromJson succeeds; the setters change single
 * fields and setLoaded can change the flag directly.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class User
{
    /**
     * Has no setter here, so fromJson is the only way it gets a value other than 0.
     */
    private int userId;
    private String lastName;
    private String firstName;
    private String login;
    private String password;
    private String email;

    private boolean loaded;

    public String getLastName()
    {
        return lastName;
    }

    public void setLastName(String lastName)
    {
        this.lastName = lastName;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    public String getLogin()
    {
        return login;
    }

    public void setLogin(String login)
    {
        this.login = login;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    public void setLoaded(boolean loaded)
    {
        this.loaded = loaded;
    }

    public int getUserId()
    {
        return userId;
    }

    public String toString()
    {
        return "Je suis " + firstName + " " + lastName + ", mon id est " + userId + ", login=" + login + " mdp=" + password;
    }

    /**
     * All six keys are required; a missing one throws JSONException after the earlier fields are
     * already assigned, and loaded keeps its previous value because it is set last.
     */
    public void fromJson( JSONObject object) throws JSONException
    {
        lastName = object.getString( "nom" );
        firstName = object.getString( "prenom" );
        login = object.getString( "identifiant" );
        password = object.getString( "mdp" );
        email = object.getString( "email" );
        userId = object.getInt( "user_id" );
        loaded = true;
    }
}
