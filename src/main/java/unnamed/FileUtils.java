package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils
{
    /**
     * Both are cached by their getters. The first call fixes the path, and later arguments are
     * ignored.
     */
    public static File rootDir;
    public static File appFilesDir;

    /**
     * Retourne le répertoire de fichiers externe de l'app.
     * Si le répertoire n'existe pas, il sera créé.
     *
     * @param hideFromGallery    Mettre à true pour cacher les fichiers aux galeries.
     */
    public static File getAppFilesDir(Context context, boolean hideFromGallery)
    {
        // A null context only matters before the directory is cached.
        if (appFilesDir == null)
        {
            if (context == null)
                return null;

            appFilesDir = new File( context.getExternalFilesDir( null ).getPath() );
        }

        // An empty sub-directory name resolves to appFilesDir itself. .nomedia is therefore only
        // written if that directory did not exist yet.
        return getSubDir(context, appFilesDir, "", hideFromGallery);
    }

    /**
     * Retourne le répertoire racine sur la carte SD.
     * Si le répertoire racine n'existe pas, il sera créé.
     * @param hideFromGallery    Mettre à true pour cacher les fichiers aux galeries.
     */
    public static File getExternalDir(Context context, String nomRepertoireRacine, boolean hideFromGallery)
    {
        {
            if (rootDir == null)
                rootDir = new File( Environment.getExternalStorageDirectory(), nomRepertoireRacine );

            // An existing directory is returned as is, so hideFromGallery only acts when the
            // directory is created.
            if (rootDir.exists())
                return rootDir;

            rootDir.mkdirs();

            if (hideFromGallery)
            {
                try
                {
                    new File( rootDir, ".nomedia" ).createNewFile();
                } catch (IOException e)
                {

                }
            }

            return rootDir;
        }
    }

    /**
     * Crée un sous-répertoire dans le répertoire donné
     * @param hideFromGallery    Mettre à true pour cacher les fichiers aux galeries.
     * @return le sous-répertoire, ou null s'il n'a pas pu être créé
     */
    public static File getSubDir(Context context, File rootDir, String nomSousRepertoire, boolean hideFromGallery)
    {
        {
            if (rootDir == null)
                return null;

            File subDir = new File( rootDir, nomSousRepertoire );

            // Same rule: .nomedia is never added to a directory that already exists.
            if (subDir.exists())
                return subDir;

            if (subDir.mkdirs())
            {
                // sans ce fichier, les galeries peuvent voir les fichiers du répertoire
                if (hideFromGallery)
                {
                    try
                    {
                        new File( subDir, ".nomedia" ).createNewFile();
                    } catch (IOException e)
                    {

                    }
                }

                return subDir;
            }

            // mkdirs failed, so no directory and no .nomedia.
            return null;
        }
    }

    /**
     * Detruit un fichier ou un repertoire et son contenu
     */
    public static boolean deleteRecursive(File fileOrDirectory)
    {
        // Returns false for null or for a path that does not exist.
        if (fileOrDirectory == null || !fileOrDirectory.exists())
            return false;

        if (fileOrDirectory.isDirectory())
        {
            boolean ok = true;

            for (File child : fileOrDirectory.listFiles())
            {
                // Children go first because a non-empty directory cannot be deleted. A failing
                // child leaves the directory in place, though its other children are still
                // removed.
                if (!deleteRecursive( child ))
                    ok = false;
            }

            if (ok)
                return fileOrDirectory.delete();

            return false;
        }
        else
        {
            return fileOrDirectory.delete();
        }
    }

    /**
     * Ecrit l'intégralité d'un buffer d'octets dans un fichier
     *
     * @param data          Buffer à écrire
     * @param fileName      Nom du fichier
     * @param overwrite     true si on peut écraser le fichier s'il existe
     * @return le fichier écrit, ou null en cas d'erreur
     */
    public static File writeBytesToFile(Context context, File repertoire, byte[] data, String fileName, boolean overwrite)
    {
        if (repertoire == null)
            return null;

        try
        {
            // Assumes a four-character extension including the dot: "photo.jpg" gives "photo" and
            // ".jpg". A name shorter than four characters throws, which is caught and returns
            // null.
            String extension = fileName.substring( fileName.length() - 4 );
            String fileNameWithoutExtension = fileName.substring( 0, fileName.length() - 4 );
            int n = 0;
            File file = new File( repertoire, fileName );

            // Without overwrite, it tries photo0.jpg, photo1.jpg, and so on until a name is free.
            while (!overwrite && file.exists())
            {
                fileName = fileNameWithoutExtension + n + extension;
                file = new File( repertoire, fileName );
                n++;
            }

            FileOutputStream outputStream = new FileOutputStream( file );
            try
            {
                outputStream.write( data );
                outputStream.flush();
            }
            finally
            {
                outputStream.close();
            }

            return file;
        }
        catch (Exception e)
        {
            AppUtils.logError( "Erreur ecriture fichier " + e );
            return null;
        }
    }

    /**
     * Compresses and writes off the main thread, then reports to callback, which must be non-null.
     * Any failure gives callback a null file.
     */
    public static void saveBitmapAsync(final Context context, final File directory, final boolean overwrite, final Bitmap bitmap, final String fileName, final ImageSaveCallback callback)
    {
        new AsyncTask<Void,Void, File>()
        {
            @Override
            protected File doInBackground(Void... paramses)
            {
                try
                {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Always JPEG at quality 50, whatever extension fileName has.
                    bitmap.compress( Bitmap.CompressFormat.JPEG, 50, stream );
                    stream.close();

                    byte[] buffer = stream.toByteArray();

                    return writeBytesToFile( context, directory, buffer, fileName, true );

                }
                catch (Exception e)
                {
                    AppUtils.logError( "sauvegarderBitmap erreur " + e.getLocalizedMessage() );
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute( File fichierSauve )
            {
                super.onPostExecute( fichierSauve );
                callback.onSaved( fichierSauve, bitmap );
            }
        }.execute();
    }
}
