package unnamed;

import android.content.Context;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import eu.dallevo.android.myvizeo.corelibrary.model.database.Abstract_database;

/**
 * Keys of the encrypted exchanges: key and iv open the links the account server sends, otherKey
 * the credentials inside them. init derives each one as the database key is derived, from an MD5
 * hash, here of the application's package name.
 */
public class CryptoConfig {

    public static byte[] key;
    public static byte[] iv;
    public static byte[] otherKey;

    public static void init(Context context) {
        String packageName = context.getPackageName();
        key = AppUtils.hashString(packageName + ".key", "MD5").getBytes();
        otherKey = AppUtils.hashString(packageName + ".otherKey", "MD5").getBytes();
        // AES/CBC takes a 16-byte IV
        iv = Arrays.copyOf(AppUtils.hashString(packageName + ".iv", "MD5").getBytes(), 16);
    }

    /**
     * Encrypts the text fields of a user read from the server with the database password, in
     * place, as the database stores them.
     */
    public static void encryptUser(User user) throws IOException, GeneralSecurityException {
        byte[] password = Abstract_database.INSTANCE.getDatabasePassword();
        user.setLastName(AppUtils.encryptWithIv(password, user.getLastName()));
        user.setFirstName(AppUtils.encryptWithIv(password, user.getFirstName()));
        user.setLogin(AppUtils.encryptWithIv(password, user.getLogin()));
        user.setPassword(AppUtils.encryptWithIv(password, user.getPassword()));
        user.setEmail(AppUtils.encryptWithIv(password, user.getEmail()));
    }
}
