/*
 * Hands out DAOs from the shared database held by Abstract_database. The database is created from
 * the application context on the first request that finds none. Each getter does the same null
 * check before fetching its DAO.
 */
package unnamed;

import android.content.Context;

import eu.dallevo.android.myvizeo.corelibrary.model.database.Abstract_database;

public class DatabaseProvider {


    public static FavoriteDao getPeripheralDao(Context context) {

        if (Abstract_database.INSTANCE.getAppDatabase() == null) initDatabase(context.getApplicationContext());
        return Abstract_database.INSTANCE.getAppDatabase().getFavoriteDao();
    }

    public static SiteDao getPreferenceDao(Context context) {

        if (Abstract_database.INSTANCE.getAppDatabase() == null) initDatabase(context.getApplicationContext());
        return Abstract_database.INSTANCE.getAppDatabase().getSiteDao();
    }

    public static UserTable getChannelDao(Context context) {

        if (Abstract_database.INSTANCE.getAppDatabase() == null) initDatabase(context.getApplicationContext());
        return Abstract_database.INSTANCE.getAppDatabase().getUserDao();
    }

    /**
     * Initializes with no check of its own, so callers outside the getters decide whether it is
     * needed.
     */
    public static void initDatabase(Context context) {

        Abstract_database.INSTANCE.initialize(context);
    }
}
