/*
 * Opens a SQLite database named "appagrapha_storage_<mode>.db", so each mode value gets its own
 * file. Table creation and version upgrades are passed to AppagraphaTable. The helper also keeps
 * that file's path so deleteDatabase can remove it.
 */
package com.torterex.appagrapha.plugin.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class AppagraphaDatabaseHelper extends SQLiteOpenHelper {

  /**
   * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version and this
   * one.
   */
  private static final int DATABASE_VERSION = 3;

  private File databaseFile;

  public AppagraphaDatabaseHelper(Context context, String mode) {
    super(context, "appagrapha_storage_" + mode + ".db", null, DATABASE_VERSION);

    // This name must equal the one passed to super, or deleteDatabase would target a different
    // file.
    String databaseName = "appagrapha_storage_" + mode + ".db";
    databaseFile = context.getDatabasePath(databaseName);
  }

  @Override
  public void onCreate(SQLiteDatabase sqLiteDatabase) {
    AppagraphaTable.onCreate(sqLiteDatabase);
  }

  @Override
  public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    AppagraphaTable.onUpgrade(sqLiteDatabase, oldVersion, newVersion);
  }

  /**
   * Removes only the main database file through File.delete, and ignores whether the delete
   * succeeded.
   */
  public void deleteDatabase() {
    databaseFile.delete();
  }

}
