/*
 * Stores playback outcome counts in the SQLite table play_record, one row per player type, mime,
 * codec, profile, level, width and height, and uses those rows to judge player types.
 * savePlayRecord looks up the matching row, bumps its success or fail count and then updates it or
 * inserts it. checkPlayerType and getBestPlayerType read rows back through queryBySql and score
 * each type by the share of its rows that are not pure failures. A single lazily created instance
 * holds the ijk check counter and interval for all callers, and database errors are logged rather
 * than thrown.
 */
package com.dratatix.stream.rapid.player;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.annotation.NonNull;

import com.dratatix.stream.rapid.player.utils.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public final class PlayRecordManager {
    private static final String TAG = "PlayRecordManager";

    /**
     * One play_record row in memory; an id of -1 marks a record that has not been read from the
     * table.
     */
    public static class Record {
        public int id;
        public int playerType;
        @NonNull
        public String mime;
        public String codec;
        public int profile;
        public int level;
        public int width;
        public int height;
        public int successCount;
        public int failCount;

        /**
         * Gives the record id -1, so toContentValues leaves out the id column and savePlayRecord
         * inserts rather than updates.
         */
        public Record(int playerType, @NonNull String mime, @NonNull String codec, int profile, int level, int width, int height, int successCount, int failCount) {
            this(-1, playerType, mime, codec, profile, level, width, height, successCount, failCount);
        }

        public Record(int id, int playerType, @NonNull String mime, @NonNull String codec, int profile, int level, int width, int height, int successCount, int failCount) {
            this.id = id;
            this.playerType = playerType;
            this.mime = mime;
            this.codec = codec;
            this.profile = profile;
            this.level = level;
            this.width = width;
            this.height = height;
            this.successCount = successCount;
            this.failCount = failCount;
        }

        public ContentValues toContentValues() {
            ContentValues cv = new ContentValues();
            // A non-positive id is left out of the values, so inserting a new record sends no id,
            // while update reads the id back from these values.
            if (id > 0)
                cv.put("id", id);
            cv.put("play_type", playerType);
            cv.put("mime", mime);
            cv.put("codec", codec);
            cv.put("profile", profile);
            cv.put("level", level);
            cv.put("width", width);
            cv.put("height", height);
            cv.put("success_count", successCount);
            cv.put("fail_count", failCount);
            return cv;
        }

        @Override
        @NonNull
        public String toString() {
            return "Record{" +
                    "id=" + id +
                    ", playerType=" + playerType +
                    ", mime='" + mime + '\'' +
                    ", codec='" + codec + '\'' +
                    ", profile=" + profile +
                    ", level=" + level +
                    ", width=" + width +
                    ", height=" + height +
                    ", successCount=" + successCount +
                    ", failCount=" + failCount +
                    '}';
        }
    }

    private static PlayRecordManager sInstance;
    private PlayRecordManager() {

    }

    /**
     * Double-checked locking creates the instance once, even if several threads make the first
     * call together.
     */
    public static PlayRecordManager getInstance() {
        if (sInstance == null) {
            synchronized (PlayRecordManager.class) {
                if (sInstance == null) {
                    sInstance = new PlayRecordManager();
                }
            }
        }
        return sInstance;
    }

    // Every forceUsingIjkInterval-th check of ijk passes regardless of its records,
    // so that ijk keeps collecting play records.
    private int forceUsingIjkInterval = 5;
    /**
     * Counts checkPlayerType calls for type 1 only; other types never advance it.
     */
    private int checkIjkCount = 0;

    /**
     * The value must be positive, because checkPlayerType takes the counter modulo it and zero
     * would throw ArithmeticException on the next type-1 check.
     */
    public void setForceUsingIjkInterval(int forceUsingIjkInterval) {
        this.forceUsingIjkInterval = forceUsingIjkInterval;
        Log.i(TAG, "setForceUsingIjkInterval " + forceUsingIjkInterval);
    }

    /**
     * Synchronized so that the lookup, the count change and the write run as one step against
     * other saves on this instance.
     */
    public synchronized void savePlayRecord(int playerType, @NonNull String mime, @NonNull String codec, int profile, int level, int width, int height, boolean success) {
        List<Record> list = query(playerType, mime, codec, profile, level, width, height);
        Record record;
        if (list.isEmpty()) {
            record = new Record(playerType, mime, codec, profile, level, width, height, 0, 0);
        } else {
            // Only the first matching row is changed if the table holds more than one with the
            // same key.
            record = list.get(0);
        }
        if (success) {
            record.successCount++;
        } else {
            record.failCount++;
        }
        // A positive id means the record came from the table, so its row is updated; a fresh
        // record is inserted with one count already set.
        if (record.id > 0) {
            update(record);
            Log.i(TAG, "updatePlayRecord " + record.toString());
        } else {
            insert(record);
            Log.i(TAG, "insertPlayRecord " + record.toString());
        }
    }

    public List<Record> getAllRecord() {
        return query();
    }

    public List<Record> getAllRecord(int playerType) {
        return query(playerType);
    }

    // Check if This playerType is OK for play?
    public boolean checkPlayerType(int playerType) {
        // The post-increment makes the first call pass; with an interval of 5, type-1 calls number
        // 0, 5, 10 and so on return true without reading any records.
        if (playerType == 1 && checkIjkCount++ % forceUsingIjkInterval == 0) {
            return true;
        }
        List<Record> list = getAllRecord(playerType);
        float score = getPlayerTypeScore(list);
        // A score of at least 1 needs every row of the type to have a success or no failure, or
        // the type to have no rows at all.
        return score >= 1.f;
    }

    // Score of Ijk, exo & android
    // higher is better
    public int getBestPlayerType() {
        List<Record> list = getAllRecord();
        List<Record> listIjk = new ArrayList<>();
        List<Record> listExo = new ArrayList<>();
        List<Record> listAndroid = new ArrayList<>();
        // Types other than 1, 2 and 3 fall through the switch and are ignored.
        for (Record r : list) {
            switch (r.playerType) {
                case 1:
                    listIjk.add(r);
                    break;
                case 2:
                    listExo.add(r);
                    break;
                case 3:
                    listAndroid.add(r);
                    break;
            }
        }
        float scoreIjk = getPlayerTypeScore(listIjk);
        float scoreExo = getPlayerTypeScore(listExo);
        float scoreAndroid = getPlayerTypeScore(listAndroid);

        // Strict less-than comparisons starting from 0 mean a tie keeps the earlier type in the
        // order 1, 3, 2. For example, scores of 1.0, 1.0 and 0.5 for types 1, 3 and 2 give 1, and
        // an empty table gives every type 1 and so returns 1.
        float maxScore = 0;
        int bestPlayer = 1;
        if (maxScore < scoreIjk) {
            maxScore = scoreIjk;
            bestPlayer = 1;
        }
        if (maxScore < scoreAndroid) {
            maxScore = scoreAndroid;
            bestPlayer = 3;
        }
        if (maxScore < scoreExo) {
            // maxScore needs no update here because no comparison follows.
            bestPlayer = 2;
        }
        return bestPlayer;
    }

    /**
     * Scores rows, not plays: a row counts as a failure only when it has no success and at least
     * one failure. For example, rows (0 success, 2 fail), (1, 5) and (4, 0) give 2 of 3 rows,
     * about 0.67. An empty list scores 1.
     */
    private float getPlayerTypeScore(List<Record> recordList) {
        int success = 0;
        int fail = 0;

        for (Record r : recordList) {
            if (r.successCount == 0 && r.failCount > 0) {
                fail++;
            } else {
                success++;
            }
        }
        if (success + fail == 0) {
            return 1;
        }
        return (success * 1.f / (success + fail));
    }

    private synchronized void update(Record record) {
        // try-with-resources closes the database after each single write.
        try (SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase()) {
            ContentValues cv = record.toContentValues();
            // The id is taken back as a string from the values built above, which always hold it
            // here because update is only called for ids above zero.
            db.update("play_record", cv, "id=?", new String[] { cv.getAsString("id") });
        } catch (DatabaseHelper.InvalidContextException e) {
            Log.i(TAG, "update error: " + e.getMessage());
        } catch ( Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void insert(Record record) {
        try (SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase()) {
            ContentValues cv = record.toContentValues();
            db.insert("play_record", null, cv);
        } catch (DatabaseHelper.InvalidContextException e) {
            Log.i(TAG, "insert error: " + e.getMessage());
        } catch ( Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized List<Record> query() {
        String querySql = "select * from play_record";
        return queryBySql(querySql, null);
    }

    private synchronized List<Record> query(int playerType) {
        // The integer player type is joined into the SQL text, so this query passes no selection
        // arguments.
        String querySql = "select * from play_record WHERE "
                + "play_type = " + playerType;
        return queryBySql(querySql, null);
    }

    private synchronized List<Record> query(int playerType, String mime, String codec, int profile, int level, int width, int height) {
        String querySql = "select * from play_record WHERE "
                + "play_type = " + playerType + " AND "
                + "mime = ? AND "
                + "codec = ? AND "
                + "profile = " + profile + " AND "
                + "level = " + level + " AND "
                + "width = " + width + " AND "
                + "height = " + height;
        // mime and codec are bound to the two ? placeholders in that order, while the integer
        // fields are written into the SQL text.
        return queryBySql(querySql, new String[] { mime, codec });
    }

    @SuppressLint("Range")
    private synchronized List<Record> queryBySql(String querySql, String[] selectionArgs) {
        // The list starts empty, so a failed open or query returns whatever rows were read before
        // the error, possibly none.
        List<Record> list = new ArrayList<>();
        try (SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
             Cursor cursor = db.rawQuery(querySql, selectionArgs)) {
            while (cursor.moveToNext()) {
                // Each column is looked up by name, so the code does not depend on the table's
                // column order.
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                int playerType = cursor.getInt(cursor.getColumnIndex("play_type"));
                String mime = cursor.getString(cursor.getColumnIndex("mime"));
                String codec = cursor.getString(cursor.getColumnIndex("codec"));
                int profile = cursor.getInt(cursor.getColumnIndex("profile"));
                int level = cursor.getInt(cursor.getColumnIndex("level"));
                int width = cursor.getInt(cursor.getColumnIndex("width"));
                int height = cursor.getInt(cursor.getColumnIndex("height"));
                int successCount = cursor.getInt(cursor.getColumnIndex("success_count"));
                int failCount = cursor.getInt(cursor.getColumnIndex("fail_count"));

                list.add(new Record(id, playerType, mime, codec, profile, level, width, height, successCount, failCount));
            }
        } catch (DatabaseHelper.InvalidContextException e) {
            Log.i(TAG, "queryBySql error: " + e.getMessage());
        } catch ( Exception e) {
            e.printStackTrace();
        }

        // Callers always get a list, never null; an empty list scores as 1 in getPlayerTypeScore.
        return list;
    }


}
