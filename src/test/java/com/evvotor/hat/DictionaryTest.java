/*
 * Checks Dictionary under Robolectric. Each shipped dictionary is copied into the app's database
 * directory as name.dat when it is constructed. Drawn words are counted in a freq column, and
 * banned words stay out of later draws. An older stored user_version brings in the diff asset.
 * queryInt opens the copied file itself, so the assertions see what Dictionary wrote to disk.
 */
package com.evvotor.hat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void eachShippedDictionaryIsCopiedAndDrawsCountedWords() {
    for (String name : context.getResources().getStringArray(R.array.pref_dictionary_values)) {
      Dictionary dictionary = new Dictionary(context, name);
      assertTrue(context.getDatabasePath(name + ".dat").exists());
      Hat hat = dictionary.draw(20);
      assertEquals(20, new HashSet<>(hat).size());
      // The sum matches the draw size, and the set above holds 20 distinct words, so one freq
      // increment is expected per drawn word.
      assertEquals(20, queryInt(name, "SELECT SUM(freq) FROM words"));
    }
  }

  @Test
  public void bannedWordIsNeverDrawnAndDrawTakesWhatIsLeft() {
    Dictionary dictionary = new Dictionary(context, "russian-easy");
    int total = queryInt("russian-easy", "SELECT COUNT(*) FROM words");
    String banned = dictionary.draw(1).get(0);
    dictionary.ban(banned);
    // A second Dictionary on the same file asks for ten more words than the table holds. The ban
    // must therefore persist in the file, and an oversized draw returns every remaining word
    // rather than failing.
    Hat all = new Dictionary(context, "russian-easy").draw(total + 10);
    assertEquals(total - 1, all.size());
    assertFalse(all.contains(banned));
  }

  @Test
  public void newerAppVersionAppliesTheDiffAsset() {
    new Dictionary(context, "russian-easy");
    SQLiteDatabase db = open("russian-easy");
    // A user_version of 0 makes the stored copy look older, so the next constructor applies the
    // diff. It is expected to exclude two words and to set the version to 1.
    db.setVersion(0);
    db.close();
    int total = queryInt("russian-easy", "SELECT COUNT(*) FROM words");

    Hat all = new Dictionary(context, "russian-easy").draw(total);
    assertEquals(total - 2, all.size());
    assertFalse(all.contains("кошка"));
    assertFalse(all.contains("собака"));
    assertEquals(1, queryInt("russian-easy", "PRAGMA user_version"));
  }

  private SQLiteDatabase open(String name) {
    return SQLiteDatabase.openDatabase(
        context.getDatabasePath(name + ".dat").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
  }

  private int queryInt(String name, String sql) {
    SQLiteDatabase db = open(name);
    Cursor cursor = db.rawQuery(sql, null);
    cursor.moveToFirst();
    int value = cursor.getInt(0);
    cursor.close();
    db.close();
    return value;
  }
}
