/*
 * Restores exported rule and place databases from files named profile and place in a chosen
 * folder, each through its own DBHelper's importDB, and reports the outcome through the two
 * callbacks.
 */
package info.selmevia.autotask;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

/**
 * Imports the exported "profile" and "place" files from a folder, as MainActivity's import does.
 */
public class DataImporter {

    /**
     * The folder that the uri names, or the app SD directory when the uri is null.
     */
    public static String getFolderPath(Uri uri)
    {
        return uri == null ? Util.getAppSDDirectoryPath() : uri.getPath();
    }

    /**
     * Each file is imported only if it exists. onSuccess runs when the profile import succeeded,
     * onNoFile when neither file exists.
     */
    public static void importData(Context context, Uri uri, Runnable onSuccess, Runnable onNoFile)
    {
        String folder = getFolderPath(uri);
        File f1 = new File(folder + "/" + "profile");
        File f2 = new File(folder + "/" + "place");

        // onNoFile runs only when both files are missing; with just one present, only that one is
        // imported.
        if (!f1.exists() && !f2.exists())
        {
            onNoFile.run();
            return;
        }

        try
        {
            boolean bSuccess1 = false;

            if (f1.exists())
            {
                DBHelperProfile dbHelperProfile = new DBHelperProfile(context);
                // Only the profile import's result is kept; the outcome of the place import does
                // not decide whether onSuccess runs.
                bSuccess1 = dbHelperProfile.importDB(context, f1.getAbsolutePath());
                dbHelperProfile.close();
            }

            if (f2.exists())
            {
                DBHelperPlace dbHelperPlace = new DBHelperPlace(context);
                dbHelperPlace.importDB(context, f2.getAbsolutePath());
                dbHelperPlace.close();
            }

            if (bSuccess1)
                onSuccess.run();
        }
        catch (IOException e)
        {
            // On an IOException neither callback runs, and the error is only logged.
            e.printStackTrace();
        }
    }
}
