/*
 * Keeps a word list in a private SQLite file unpacked from a gzipped asset named after the
 * dictionary, and hands out random batches of words from it. At construction the file is checked:
 * if it opens and its version is below the app's version code, the words listed in per-version
 * diff assets are deleted from it; if it does not open, the asset is unpacked into place. Each
 * public operation opens the file with openDataBase and releases it with close, so db is only
 * usable between those two calls. Banned words stay in the table but are flagged deleted and never
 * drawn again.
 */
package com.evvotor.hat;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

public class Dictionary extends SQLiteOpenHelper {
  private static final String FILE_EXTENSION = ".dat";
  private static final String TABLE_WORDS = "words";
  private static final int READ_BUFFER_SIZE = 16384;
  private static final boolean FORCE_FILE_REWRITE = false;
  protected SQLiteDatabase db;
  protected Context context;
  protected String name;
  private String dbPath;

  public Dictionary(Context context, String dictionaryName) {
    super(context, dictionaryName, null, 1);
    name = dictionaryName;
    this.context = context;

    // The working copy uses the dictionary name plus .dat, the same extension as the assets it
    // comes from.
    dbPath = context.getDatabasePath(name + FILE_EXTENSION).getPath();
    db = null;

    try {
      createDataBase();
      openDataBase();
      close();
    } catch (IOException e) {
      db = null;
      Crashlytics.logException(e);
    }
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    if (newVersion > oldVersion) {
      // Applies one diff per version step, so upgrading from 3 to 5 reads diff3.dat and then
      // diff4.dat; a missing or unreadable diff is skipped with only a stack trace.
      for (int ver = oldVersion; ver < newVersion; ver++) {

        // each diff asset lists the words to remove when upgrading from that version
        String fileName = "diff" + ver;
        InputStream myInput;
        try {
          Log.d("onUpdate", ver + "");
          myInput = context.getAssets().open(fileName + FILE_EXTENSION);
          GZIPInputStream zipMyInput = new GZIPInputStream(myInput);
          ByteArrayOutputStream toDelete = new ByteArrayOutputStream();
          byte buff[] = new byte[READ_BUFFER_SIZE];
          int count = 0;
          while ((count = zipMyInput.read(buff)) > 0) {
            toDelete.write(buff, 0, count);
          }
          zipMyInput.close();
          myInput.close();
          // The unpacked diff holds one word per CRLF-separated line; blank lines are skipped
          // below and single quotes doubled so each word is a valid SQL string literal.
          String[] del = toDelete.toString().split("\r\n");
          StringBuilder sql = new StringBuilder();
          sql.append("delete from ").append(TABLE_WORDS).append(" where word in (");
          for (String d : del) {
            if (d.length() > 0) sql.append("'").append(d.replace("'", "''")).append("',");
          }
          // The closing empty literal absorbs the trailing comma, so words a and b give delete
          // from words where word in ('a','b',''); and a diff with no words still yields valid
          // SQL.
          sql.append("'');");
          Log.d("onUpdate", sql.toString());
          db.execSQL(sql.toString());
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      try {
        // Stamping the new version keeps the same diffs from being applied again on the next
        // check.
        db.setVersion(newVersion);
      } catch (Exception e) {
        Crashlytics.logException(e);
      }
    }
  }

  public Hat draw(int wordCount) {
    openDataBase();
    Hat words = new Hat();
    // Picks up to wordCount random rows not flagged deleted; fewer come back when fewer remain.
    Cursor res = db.query(TABLE_WORDS, new String[]{"_id", "word"}, "deleted=0", null, null, null, "RANDOM()", String.valueOf(wordCount));
    res.moveToFirst();
    int id = res.getColumnIndex("_id");
    int word = res.getColumnIndex("word");
    // The list starts with 0 so the IN clause is never empty and each id can be added with a
    // leading comma; ids 5 and 9 give 0,5,9.
    StringBuilder update = new StringBuilder("0");
    // getCount guards the do-while, which would otherwise read a row from an empty cursor.
    if (res.getCount() > 0) do {
      String currentId = res.getString(id);
      String currentWord = res.getString(word);
      words.add(currentWord);
      update.append(",").append(currentId);
    } while (res.moveToNext());
    // ids are integers read from the table, so they can be inlined into the list
    db.execSQL("UPDATE " + TABLE_WORDS + " SET freq = freq + 1 WHERE _id in (" + update.toString() + ")");
    res.close();
    close();
    return words;
  }

  public String getName() {
    return name;
  }

  /**
   * Flags every row holding exactly this word as deleted, which the deleted=0 filter in draw then
   * excludes.
   */
  public void ban(String word) {
    openDataBase();
    String[] args = {word};
    ContentValues banned = new ContentValues();
    banned.put("deleted", 1);
    db.update(TABLE_WORDS, banned, "word=?", args);
    close();
  }

  public void createDataBase() throws IOException {
    // Only a file that fails to open triggers the copy; a copy failure is logged, not thrown.
    boolean dbExist = checkDataBase();
    if (!dbExist) {
      // The helper's own open works on the bare dictionary name, not the .dat path the copy
      // writes.
      getReadableDatabase();
      try {
        copyDataBase();
      } catch (IOException e) {
        Crashlytics.setBool("FORCE_FILE_REWRITE", FORCE_FILE_REWRITE);
        Crashlytics.logException(e);
      }
    }
  }

  private boolean checkDataBase() {
    SQLiteDatabase checkDB = null;
    int app_ver = 0;
    try {
      // The installed version code is the target version; if it cannot be read it stays 0 and no
      // upgrade runs.
      app_ver = context.getPackageManager().getPackageInfo(Dictionary.class.getPackage().getName(), 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      Crashlytics.log(Log.WARN, "DB", "app version unavailable, no upgrade possible");
      Crashlytics.logException(e);
    }
    try {
      // A missing file makes this throw, leaving checkDB null, which is how the method reports
      // that a copy is needed.
      checkDB = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
      int db_ver = checkDB.getVersion();
      if (db_ver < app_ver)
        onUpgrade(checkDB, db_ver, app_ver);
    } catch (SQLiteException e) {
      e.printStackTrace();
    }
    if (checkDB != null) {
      checkDB.close();
    }
    return checkDB != null;
  }

  private void copyDataBase() throws IOException {
    InputStream myInput = context.getAssets().open(name + FILE_EXTENSION);
    GZIPInputStream zipMyInput = new GZIPInputStream(myInput);
    // Overwrites any file at dbPath with the unpacked asset, 16 KB at a time.
    OutputStream myOutput = new FileOutputStream(dbPath);
    byte buff[] = new byte[READ_BUFFER_SIZE];
    int count = 0;
    while ((count = zipMyInput.read(buff)) > 0) {
      myOutput.write(buff, 0, count);
    }
    myOutput.flush();
    myOutput.close();
    zipMyInput.close();
    myInput.close();
  }

  public void openDataBase() throws SQLException {
    db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
  }

  /**
   * Releases the handle from openDataBase before the helper's own.
   */
  @Override
  public synchronized void close() {
    if (db != null) {
      db.close();
    }
    super.close();
  }
}
