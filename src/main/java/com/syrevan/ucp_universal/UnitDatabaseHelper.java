/*
 * Provides the units SQLite database by copying a bundled raw resource into the app's database
 * path. The copy happens when the helper is constructed and no database file exists at either the
 * current or the legacy path. It creates missing parent folders, and turns an I/O or
 * missing-resource failure into an Error that carries the folder and copy flags. onCreate and
 * onUpgrade do nothing, so the data comes from the copied file. deleteDatabase closes the helper
 * and removes both files, so the next construction copies again.
 */
package com.syrevan.ucp_universal;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syrevan.ucp.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UnitDatabaseHelper extends SQLiteOpenHelper {
    private final Context context;

    public UnitDatabaseHelper(Context context) {
        super(context, context.getResources().getString(R.string.db_name), null, 1);

        this.context = context;

        // Copy the bundled units database from resources on first use.
        if (!databaseExists()) {
            // These flags appear only in the Error messages below, recording whether folder
            // creation and writing succeeded.
            boolean dbFolderParentOk = true;
            boolean dbFolderOk = true;
            // Reported as false only when writing to the destination file fails.
            boolean copyOk = true;

            try {
                File dbFile = context.getDatabasePath(context.getResources().getString(R.string.db_name));
                File dbFolder = dbFile.getParentFile();
                File dbFolderParent = (dbFolder == null) ? null : dbFolder.getParentFile();

                // The grandparent folder is created before the parent, because mkdir creates only
                // one level.
                if (dbFolderParent != null && !dbFolderParent.exists()) {
                    dbFolderParentOk = dbFolderParent.mkdir();
                }
                else {
                    dbFolderParentOk = true;
                }

                if (dbFolder != null && !dbFolder.exists()) {
                    dbFolderOk = dbFolder.mkdir();
                }
                else {
                    dbFolderOk = true;
                }

                InputStream sourceStream = this.context.getResources().openRawResource(R.raw.units);
                String destinationPath = dbFile.getAbsolutePath();
                OutputStream destinationStream = new FileOutputStream(destinationPath);

                // Copy from source to destination
                byte[] bytes = new byte[4096];
                int bytesRead;
                // Copies in 4096-byte chunks until read returns 0 or -1.
                while ((bytesRead = sourceStream.read(bytes)) > 0) {
                    try {
                        destinationStream.write(bytes, 0, bytesRead);
                    }
                    catch (IOException e) {
                        copyOk = false;
                        throw e;
                    }
                }
                destinationStream.flush();
                destinationStream.close();
                sourceStream.close();
            }
            catch (FileNotFoundException e) {
                // Each failure becomes an Error whose message ends with the three flags; for
                // example, "truetruefalse" means a write failed after both folders were fine.
                throw new Error("File not found "+e.getMessage()+String.valueOf(dbFolderParentOk)+String.valueOf(dbFolderOk)+String.valueOf(copyOk));
            }
            catch (IOException e) {
                throw new Error("Error copying database "+e.getMessage()+String.valueOf(dbFolderParentOk)+String.valueOf(dbFolderOk)+String.valueOf(copyOk));
            }
            catch (Resources.NotFoundException e) {
                throw new Error("Resource not found "+e.getMessage()+String.valueOf(dbFolderParentOk)+String.valueOf(dbFolderOk)+String.valueOf(copyOk));
            }
        }
    }

    private boolean databaseExists() {
        File dbFile = context.getDatabasePath(context.getResources().getString(R.string.db_name));
        boolean result = dbFile.exists();
        // A file at the legacy path also counts as existing, and in that case nothing is copied to
        // the current path.
        if (result) {
            return result;
        }
        File legacyDbFile = new File(context.getResources().getString(R.string.db_path_legacy) + context.getResources().getString(R.string.db_name));
        result = legacyDbFile.exists();
        return result;
    }

    public void deleteDatabase() {
        // The helper is closed first so that no open connection holds the file while it is
        // deleted.
        close();
        File dbFile = context.getDatabasePath(context.getResources().getString(R.string.db_name));
        if (dbFile.exists()) {
            dbFile.delete();
        }

        File legacyDbFile = new File(context.getResources().getString(R.string.db_path_legacy) + context.getResources().getString(R.string.db_name));
        if (legacyDbFile.exists()) {
            legacyDbFile.delete();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
