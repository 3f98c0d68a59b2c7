/*
 * Tests the encrypted app database as DatabaseProvider opens it, working through the sites content
 * provider, SiteDao and FavoriteDao, and opening database files left at versions 3 and 4. Every
 * test starts from a database reopened with the same MD5-derived key, which is set on
 * Abstract_database and SqlScript before anything opens the file. The provider tests write through
 * the ContentResolver and read back through the DAO, so they check that both sides share one table
 * and one encryption. The migration tests write a raw SQLite file at the app's database path with
 * an older user version, then let the first DAO call upgrade it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Date;
import java.util.List;

import eu.dallevo.android.myvizeo.corelibrary.model.database.Abstract_database;
import eu.dallevo.android.myvizeo.corelibrary.model.provider.Provider_Sites.SitesContract;
import eu.dallevo.android.myvizeo.view.MyDallevoApplication;

/**
 * The database as MyDallevoApplication opens it (DatabaseProvider), the sites provider, the DAOs and
 * the migrations of older database files to version 5.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * The Robolectric application, checked in setUp to be the app's own application class, which
     * the provider and DAOs are resolved against.
     */
    private Context context;

    @Before
    public void setUp() {
        // Robolectric builds a new application for each test, so the context has to be fetched
        // again here rather than kept in a static.
        context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof MyDallevoApplication);
        // the database key, set as AppStarter.start3 sets it
        PtzGlobalState.companion.setBuffer(AppUtils.hashString("test key", "MD5").getBytes());
        // The password must be on the shared database object before initDatabase, because opening
        // an encrypted file with no key or the wrong one fails.
        Abstract_database.INSTANCE.setDatabasePassword(PtzGlobalState.companion.getBuffer());
        // SqlScript gets the same bytes, so the schema scripts and the database share one key.
        SqlScript.payload = PtzGlobalState.companion.getBuffer();
        // the database is process-wide and an earlier test's application may have built it: open
        // it again for this one, as MyDallevoApplication.onCreate does
        tearDown();
        // Runs after tearDown so that this test's application and key own the connection that
        // every DAO below gets.
        DatabaseProvider.initDatabase(context);
    }

    @After
    public void tearDown() {
        // The process-wide instance may be null when no test has opened it yet; it is only closed
        // when present.
        Abstract_database database = Abstract_database.INSTANCE.getAppDatabase();
        if (database != null) database.close();
        // Clearing the reference makes the next initDatabase build a new connection instead of
        // reusing one that is closed.
        Abstract_database.INSTANCE.setAppDatabase(null);
    }

    @Test
    public void deviceAddedChangedAndDeletedThroughTheProviderReadsBackDecrypted() throws Exception {
        // All writes in this test go through the app's content provider, as other screens of the
        // app do.
        ContentResolver resolver = context.getContentResolver();
        SiteConfig site = new SiteConfig(Generation.G2018, DeviceType2.NVR, "Entrepôt", "cam.example.org",
                "192.168.1.20", 8000, "admin", "secret", null, null, null);
        // The mapper turns the SiteConfig into the provider's column values; the returned URI ends
        // in the new row id.
        Uri uri = resolver.insert(SitesContract.CONTENT_URI, SiteConfig.mapper.toContentValues(site));
        int id = (int) ContentUris.parseId(uri);

        // Querying the item URI returns only that row, so the last row of the cursor is the
        // inserted site.
        Cursor cursor = resolver.query(uri, null, null, null, null);
        assertTrue(cursor.moveToLast());
        assertEquals(id, new SiteConfig(cursor).getDbId());
        cursor.close();

        // The DAO reads the same table as the provider, so the row written above is visible here
        // without a sync.
        SiteDao dao = DatabaseProvider.getPreferenceDao(context);
        SiteConfig stored = dao.selectById(id);
        // The DAO returns fields still encrypted: the password does not equal the plain value
        // until decryptFields runs.
        assertTrue(stored.getEncrypted());
        assertNotEquals("secret", stored.getPassword());
        stored.decryptFields();
        assertEquals("Entrepôt", stored.getName());
        assertEquals("cam.example.org", stored.getAlias());
        assertEquals("192.168.1.20", stored.getHost());
        assertEquals(8000, stored.getModelCode());
        assertEquals("admin", stored.getLogin());
        assertEquals("secret", stored.getPassword());
        assertEquals(Generation.G2018, stored.getPeripheralType());
        assertEquals(DeviceType2.NVR, stored.getTechnology());

        // Changes are made on the decrypted copy; the mapper encrypts them again on the way back
        // in, which the read after the update confirms by decrypting to "secret" once more.
        stored.setName("Bureau");
        stored.setModelCode(8001);
        // The selection names the id column given by SiteDao, so the update and the delete below
        // each touch exactly the one matching row, as the count of 1 shows.
        String selection = SiteDao.Companion.getIdColumn() + " = ?";
        assertEquals(1, resolver.update(SitesContract.CONTENT_URI, SiteConfig.mapper.toContentValues(stored),
                selection, new String[]{id + ""}));
        SiteConfig changed = dao.selectById(id);
        changed.decryptFields();
        assertEquals("Bureau", changed.getName());
        assertEquals(8001, changed.getModelCode());
        assertEquals("secret", changed.getPassword());

        // Deleting through the table URI with the id selection removes the row, and selectById
        // then returns null instead of throwing.
        assertEquals(1, resolver.delete(SitesContract.CONTENT_URI, selection, new String[]{id + ""}));
        assertNull(dao.selectById(id));
    }

    @Test
    public void deletingThroughOneSitesUriLeavesTheOtherSite() throws Exception {
        ContentResolver resolver = context.getContentResolver();
        Uri entrepot = resolver.insert(SitesContract.CONTENT_URI, SiteConfig.mapper.toContentValues(new SiteConfig(
                Generation.G2018, DeviceType2.NVR, "Entrepôt", "a.example.org", "192.168.1.20", 8000, "admin", "secret", null, null, null)));
        Uri bureau = resolver.insert(SitesContract.CONTENT_URI, SiteConfig.mapper.toContentValues(new SiteConfig(
                Generation.G2018, DeviceType2.NVR, "Bureau", "b.example.org", "192.168.1.21", 8000, "admin", "secret", null, null, null)));

        // The item URI alone, with no selection, deletes only the row whose id ends the URI; the
        // second site must survive.
        assertEquals(1, resolver.delete(entrepot, null, null));
        SiteDao dao = DatabaseProvider.getPreferenceDao(context);
        assertNull(dao.selectById((int) ContentUris.parseId(entrepot)));
        assertNotNull(dao.selectById((int) ContentUris.parseId(bureau)));
    }

    /**
     * The argument after the -1 in these constructors is the device's state; state 1 marks a
     * device as removed.
     */
    @Test
    public void devicesInStateOneAreLeftOutThenPurged() throws Exception {
        SiteDao dao = DatabaseProvider.getPreferenceDao(context);
        // State 0: an active device, returned by every read below.
        dao.insert(new SiteConfig(Generation.G2016, DeviceType2.NVR, "Actif", "a.example.org", null, 80,
                "admin", "pw", null, null, null, -1, 0, null, null));
        // State 1: hidden from selectActive and from the provider's cursor, but still in the table
        // until deleteInactive.
        dao.insert(new SiteConfig(Generation.G2016, DeviceType2.NVR, "Supprimé", "b.example.org", null, 80,
                "admin", "pw", null, null, null, -1, 1, null, null));

        // Of the two rows inserted, only the state-0 one comes back.
        List<SiteConfig> active = dao.selectActive();
        assertEquals(1, active.size());
        active.get(0).decryptFields();
        assertEquals("Actif", active.get(0).getName());
        // The cursor used for the device lists applies the same filter, so its count is 1 and not
        // 2.
        Cursor cursor = dao.selectAllCursor();
        assertEquals(1, cursor.getCount());
        cursor.close();

        // The purge removes the state-1 row, leaving one row for selectAll.
        dao.deleteInactive();
        assertEquals(1, dao.selectAll().size());
    }

    @Test
    public void findSiteComparesDecryptedFieldsWithNullAsEmpty() throws Exception {
        SiteDao dao = DatabaseProvider.getPreferenceDao(context);
        dao.insert(new SiteConfig(Generation.GENERIQUE, DeviceType2.IP_CAMERA, "Rue", "rue.example.org", null, 554,
                "user", "pw", "rtsp://rue/1", null, null));

        // The stored device has no host and no extra fields; asking with "" for those matches, so
        // findSite treats null and the empty string alike after decrypting.
        SiteConfig found = dao.findSite("rue.example.org", "", 554, "user", "pw", "rtsp://rue/1", "", null);
        assertNotNull(found);
        assertEquals("Rue", found.getName());
        // A different password gives no match even though address, port, login and stream are
        // equal.
        assertNull(dao.findSite("rue.example.org", null, 554, "user", "autre", "rtsp://rue/1", null, null));
        // Port 555 against the stored 554 gives no match.
        assertNull(dao.findSite("rue.example.org", null, 555, "user", "pw", "rtsp://rue/1", null, null));
    }

    @Test
    public void findSiteDoesNotTakeAnAddressThatOnlyContainsTheOneAsked() throws Exception {
        SiteDao dao = DatabaseProvider.getPreferenceDao(context);
        dao.insert(new SiteConfig(Generation.GENERIQUE, DeviceType2.IP_CAMERA, "Dix", "192.168.1.10", null, 554,
                "user", "pw", "rtsp://cam/1", null, null));

        assertNull(dao.findSite("192.168.1.1", null, 554, "user", "pw", "rtsp://cam/1", null, null));
    }

    @Test
    public void favouriteGroupIsSavedReadAndDeleted() {
        FavoriteDao dao = DatabaseProvider.getPeripheralDao(context);
        // Arguments are name, group id, device id, screen, channel, stream and the optional id
        // (null or, as in the next row, 4).
        dao.insert(new ChannelGroup("Maison", 3, 7, 1, 2, StreamTier.PRINCIPAL, null));
        dao.insert(new ChannelGroup("Maison", 3, 7, 0, 5, StreamTier.SECONDAIRE, 4));
        dao.insert(new ChannelGroup("Favoris", 0, 7, 0, 1, StreamTier.SECONDAIRE, null));

        // Both group 3 rows come back; the one inserted second, on screen 0, is first in the list,
        // so the order is not the insertion order.
        List<ChannelGroup> group = dao.selectByGroup(3);
        assertEquals(2, group.size());
        assertEquals(0, group.get(0).getScreenId());
        assertEquals(5, group.get(0).getChannelNumber());
        assertEquals(StreamTier.SECONDAIRE, group.get(0).getFlux());
        assertEquals(Integer.valueOf(4), group.get(0).getOptionalId());
        assertEquals("Maison", group.get(1).getName());
        // The count is per group: group 0's row is not counted.
        assertEquals(2, dao.countByGroupId(3));
        // group 0 (the current screens) is no saved group
        assertEquals(1, dao.selectAll().size());

        // A row is identified by group and screen; (3, 1) is the PRINCIPAL row inserted first.
        ChannelGroup screen = dao.findByGroupAndScreen(3, 1);
        screen.setFlux(StreamTier.TERTIAIRE);
        // update returns the number of rows changed, here 1.
        assertEquals(1, dao.update(screen));
        assertEquals(StreamTier.TERTIAIRE, dao.findByGroupAndScreen(3, 1).getFlux());

        // Removes screen 1 of group 3 only; deleteByGroup then finds the one remaining row, so it
        // also returns 1.
        assertEquals(1, dao.deleteByGroupAndScreen(3, 1));
        assertEquals(1, dao.deleteByGroup(3));
        assertEquals(0, dao.countByGroupId(3));
    }

    /**
     * The value is the group id to use for the next saved group.
     */
    @Test
    public void nextGroupIdFollowsTheHighestGroup() {
        FavoriteDao dao = DatabaseProvider.getPeripheralDao(context);
        // With no group stored the first id is 1, so a saved group never takes the live group 0.
        assertEquals(1, dao.selectMaxGroupeId());
        dao.insert(new ChannelGroup("A", 5, 7, 0, 1, StreamTier.SECONDAIRE, null));
        dao.insert(new ChannelGroup("B", 2, 7, 0, 1, StreamTier.SECONDAIRE, null));
        dao.insert(new ChannelGroup("B", 2, 7, 1, 2, StreamTier.SECONDAIRE, null));
        // Groups 5, 2 and 2 give the highest id 5, so the next one is 5 + 1 = 6; the order of
        // insertion does not matter.
        assertEquals(6, dao.selectMaxGroupeId());
    }

    @Test
    public void version3FileKeepsItsDevicesAfterMigrationTo5() {
        // A version-3 file with its old French table layout; the first DAO call below upgrades it
        // to 5.
        SQLiteDatabase old = createDatabaseFile(3);
        // In this layout the device family is text and the active flag is an int column.
        old.execSQL("CREATE TABLE MesPeripheriques (_id INTEGER PRIMARY KEY AUTOINCREMENT, nom text, adresse text, port int(11), identifiant text, mdp text, type_peripherique text, famille text, actif int(11))");
        old.execSQL("CREATE TABLE Favoris (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, id_groupe_favoris int(11) NOT NULL, id_peripherique int(11) NOT NULL, num_ecran int(11) NOT NULL, num_canal int(11) NOT NULL, flux int(11) NOT NULL)");
        old.execSQL("CREATE TABLE MesCanaux (_id INTEGER PRIMARY KEY)");
        old.execSQL("CREATE TABLE myvizeo_aide (_id INTEGER PRIMARY KEY)");
        old.execSQL("INSERT INTO MesPeripheriques VALUES (4, 'Entrée', '10.0.0.5', 37777, 'admin', 'pw', 'G2008', 'ANALOGIQUE', 1)");
        // A favourite in group 2 that points at device id 4.
        old.execSQL("INSERT INTO Favoris VALUES (1, 2, 4, 0, 1, 1)");
        old.close();

        // The first read runs the migrations 3 to 4 and 4 to 5; the device survives as one site.
        List<SiteConfig> sites = DatabaseProvider.getPreferenceDao(context).selectAll();
        assertEquals(1, sites.size());
        SiteConfig site = sites.get(0);
        site.decryptFields();
        assertEquals("Entrée", site.getName());
        // The old address column lands in the alias and the host stays null.
        assertEquals("10.0.0.5", site.getAlias());
        assertNull(site.getHost());
        // The old port value is read back through getModelCode, as the new layout keeps it.
        assertEquals(37777, site.getModelCode());
        assertEquals("admin", site.getLogin());
        assertEquals("pw", site.getPassword());
        assertEquals(Generation.G2008, site.getPeripheralType());
        // The family ANALOGIQUE comes back as DeviceType2.DVR.
        assertEquals(DeviceType2.DVR, site.getTechnology());
        // the devices get new ids, so migration 3 to 4 empties the favourites that named the old ones
        assertEquals(0, DatabaseProvider.getPeripheralDao(context).countByGroupId(2));
    }

    @Test
    public void version4FileKeepsDevicesFavouritesAndAccountAfterMigrationTo5() throws Exception {
        // A version-4 file built from the app's own schema constants, so its tables match what
        // version 4 wrote.
        SQLiteDatabase old = createDatabaseFile(4);
        old.execSQL(DeviceTable.createTableSql);
        old.execSQL(UserTableV2.Companion.getCreateTableSql());
        old.execSQL("CREATE TABLE Favoris (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, id_groupe_favoris int(11) NOT NULL, id_peripherique int(11) NOT NULL, num_ecran int(11) NOT NULL, num_canal int(11) NOT NULL, flux int(11) NOT NULL)");
        // The favourites table gets its name and layout columns the way version 4 added them,
        // which is why the insert below gives eight values.
        old.execSQL(FavoriteTable.Companion.getAddNameColumnSql());
        old.execSQL(FavoriteTable.Companion.getAddLayoutColumnSql());
        Device device = new Device(Generation.G2018, DeviceType2.IP_CAMERA, "Parking", "parking.example.org",
                "192.168.1.30", 9000, "admin", "pw", null, null, null, 12, -1, null, new Date());
        long deviceId = old.insert(DeviceTable.tableName, null, Device.DeviceMapper.toContentValues(device));
        // Group 2, the device just inserted, screen 0, channel 3, stream 0, name 'Parking', layout
        // 1.
        old.execSQL("INSERT INTO Favoris VALUES (1, 2, " + deviceId + ", 0, 3, 0, 'Parking', 1)");
        User user = new User();
        user.fromJson(new JSONObject("{\"nom\":\"Martin\",\"prenom\":\"Léa\",\"identifiant\":\"lea\",\"mdp\":\"pw\",\"email\":\"lea@example.org\",\"user_id\":42}"));
        // The account is written in the version-4 user table, which the migration must carry over.
        old.insert("myvizeo_user", null, UserAccount.UserAccountMapper.toContentValues(new UserAccount(user)));
        old.close();

        List<SiteConfig> sites = DatabaseProvider.getPreferenceDao(context).selectAll();
        assertEquals(1, sites.size());
        SiteConfig site = sites.get(0);
        site.decryptFields();
        // Unlike version 3, version 4 keeps the device's id, so its favourites still point at it.
        assertEquals((int) deviceId, site.getDbId());
        assertEquals("Parking", site.getName());
        assertEquals("parking.example.org", site.getAlias());
        assertEquals("192.168.1.30", site.getHost());
        assertEquals(9000, site.getModelCode());
        // In the version-4 Device constructor 9000 is the model code and 12 the port, and both
        // keep their place.
        assertEquals(12, site.getPort());
        assertEquals(Generation.G2018, site.getPeripheralType());
        assertEquals(DeviceType2.IP_CAMERA, site.getTechnology());

        List<ChannelGroup> favourites = DatabaseProvider.getPeripheralDao(context).selectByGroup(2);
        assertEquals(1, favourites.size());
        assertEquals((int) deviceId, favourites.get(0).getPeripheralId());
        assertEquals(3, favourites.get(0).getChannelNumber());
        // Stream value 0 in the old row reads back as StreamTier.PRINCIPAL.
        assertEquals(StreamTier.PRINCIPAL, favourites.get(0).getFlux());

        // The migrated account is loaded through the DAO that getChannelDao returns.
        UserAccount account = DatabaseProvider.getChannelDao(context).loadUser();
        assertNotNull(account);
        account.decryptFields();
        assertEquals("lea", account.getLogin());
        assertEquals(42, account.getUserId());
        // After decryptFields the account reports itself as no longer encrypted.
        assertFalse(account.getEncrypted());
    }

    /** An older database file where the application keeps it, before anything opens it. */
    private SQLiteDatabase createDatabaseFile(int version) {
        // The same name and database directory that DatabaseProvider opens, so the upgrade runs on
        // this very file.
        File file = context.getDatabasePath(Abstract_database.INSTANCE.getDatabaseName());
        // The databases directory may not exist yet in a fresh test sandbox; opening the file
        // would fail without it.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // setVersion writes SQLite's user_version, which the next open compares with 5 to choose
        // the upgrades to run.
        db.setVersion(version);
        return db;
    }
}
