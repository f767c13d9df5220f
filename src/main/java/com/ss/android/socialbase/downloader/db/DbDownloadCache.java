/*
 * Stores download infos and their chunks in a SQLite database, downloader.db at version 1, and
 * reloads them into in-memory SparseArrays on init. Infos are written whole, as an
 * insert-or-replace keyed on id. Chunks are written recursively, so each host chunk's sub-chunks
 * follow it. Single offset or index columns are patched in place through the three-part key of id,
 * host index and chunk index. The helper reads DownloadComponents' app context when it is
 * constructed, so that context must be set before the cache is built.
 */
package com.ss.android.socialbase.downloader.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.HttpHeader;
import com.xiaomi.gamecenter.sdk.DownloadComponents;
import com.xiaomi.gamecenter.sdk.RemoteDownloadCache;
import com.xiaomi.gamecenter.sdk.SyncCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The SQLite cache: one row per download info, one row per chunk. A host chunk's row has
 * host_chunk_index -1; a sub-chunk's row carries the index of its host chunk.
 */
public class DbDownloadCache implements RemoteDownloadCache {
    private static final String INFO_TABLE = "download_info";
    private static final String CHUNK_TABLE = "download_chunk";
    /**
     * This matches exactly one row, because it is the full primary key. Host chunks are addressed
     * with host_chunk_index -1.
     */
    private static final String CHUNK_KEY = "id = ? AND host_chunk_index = ? AND chunk_index = ?";
    /**
     * SQLiteOpenHelper opens the database on the first getReadableDatabase or getWritableDatabase
     * call and reuses it after that.
     */
    private final SQLiteOpenHelper helper;

    public DbDownloadCache() {
        // Raising the version number triggers onUpgrade, which drops both tables and so loses
        // every stored download.
        this.helper = new SQLiteOpenHelper(DownloadComponents.getAppContext(), "downloader.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // extra_headers holds a JSON array of {name, value} objects. updateDownloadInfo
                // writes it and readInfo parses it.
                db.execSQL("CREATE TABLE " + INFO_TABLE + " (id INTEGER PRIMARY KEY, url TEXT, save_path TEXT,"
                        + " name TEXT, status INTEGER, cur_bytes INTEGER, total_bytes INTEGER, retry_count INTEGER,"
                        + " chunk_count INTEGER, sync_key TEXT, error_message TEXT, etag TEXT, extra_headers TEXT)");
                // The three-part key lets sub-chunks reuse chunk indexes. For id 5, (5, -1, 0) is
                // host chunk 0, and (5, 0, 0) is that host's first sub-chunk.
                db.execSQL("CREATE TABLE " + CHUNK_TABLE + " (id INTEGER, chunk_index INTEGER, host_chunk_index INTEGER,"
                        + " start_offset INTEGER, end_offset INTEGER, current_offset INTEGER,"
                        + " PRIMARY KEY (id, host_chunk_index, chunk_index))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Both tables are dropped first, because onCreate's plain CREATE TABLE would fail
                // on a table that already exists.
                db.execSQL("DROP TABLE IF EXISTS " + INFO_TABLE);
                db.execSQL("DROP TABLE IF EXISTS " + CHUNK_TABLE);
                onCreate(db);
            }
        };
    }

    /**
     * Loads every stored info and chunk into the given maps on the thread executor, then calls
     * back. Each map is filled under its own lock, with only the ids it doesn't hold yet, so what
     * was written meanwhile stays.
     */
    public void init(final SparseArray<DownloadInfo> infoMap, final SparseArray<List<DownloadChunk>> chunkMap, final SyncCallback callback) {
        // All reads run on the executor's thread, and onSynced is called there too, not on the
        // caller's thread.
        DownloadComponents.getThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = helper.getReadableDatabase();
                Cursor cursor = db.query(INFO_TABLE, null, null, null, null, null, null);
                try {
                    while (cursor.moveToNext()) {
                        DownloadInfo info = readInfo(cursor);
                        synchronized (infoMap) {
                            if (infoMap.get(info.getId()) == null) {
                                infoMap.put(info.getId(), info);
                            }
                        }
                    }
                } finally {
                    cursor.close();
                }
                // Host rows (-1) come first, so every sub-chunk finds its host already loaded.
                cursor = db.query(CHUNK_TABLE, null, null, null, null, null, "host_chunk_index, chunk_index");
                // Chunk lists are built in a local array and merged under one lock. The chunkMap
                // lock is therefore held only for the merge, not during the query, and other
                // threads never see a half-built list.
                SparseArray<List<DownloadChunk>> loaded = new SparseArray<>();
                try {
                    while (cursor.moveToNext()) {
                        addLoadedChunk(loaded, readChunk(cursor));
                    }
                } finally {
                    cursor.close();
                }
                synchronized (chunkMap) {
                    for (int i = 0; i < loaded.size(); i++) {
                        if (chunkMap.get(loaded.keyAt(i)) == null) {
                            chunkMap.put(loaded.keyAt(i), loaded.valueAt(i));
                        }
                    }
                }
                // Called after both maps are merged, also when both tables are empty.
                callback.onSynced();
            }
        });
    }

    /**
     * Host chunks are appended in the order the query returns them. A sub-chunk goes to every host
     * in the id's list whose chunk index equals its host index. For rows (5,-1,0), (5,-1,1),
     * (5,0,0), (5,1,0), id 5 gets [host0, host1], and each host gets one sub-chunk. A sub-chunk
     * with no matching host is dropped without notice, and an id with only sub-chunk rows keeps an
     * empty list.
     */
    private static void addLoadedChunk(SparseArray<List<DownloadChunk>> chunkMap, DownloadChunk chunk) {
        List<DownloadChunk> chunks = chunkMap.get(chunk.getId());
        if (chunks == null) {
            chunks = new ArrayList<>();
            chunkMap.put(chunk.getId(), chunks);
        }
        if (chunk.isHostChunk()) {
            chunks.add(chunk);
            return;
        }
        for (DownloadChunk host : chunks) {
            if (host.getChunkIndex() == chunk.getHostChunkIndex()) {
                host.getSubChunks().add(chunk);
            }
        }
    }

    /**
     * Builds the info from id, url, save_path and name, then sets the other columns one by one.
     * getColumnIndexOrThrow throws IllegalArgumentException if a column is missing from the table.
     */
    private static DownloadInfo readInfo(Cursor c) {
        DownloadInfo info = new DownloadInfo(c.getInt(c.getColumnIndexOrThrow("id")), c.getString(c.getColumnIndexOrThrow("url")),
                c.getString(c.getColumnIndexOrThrow("save_path")), c.getString(c.getColumnIndexOrThrow("name")));
        info.setStatus(c.getInt(c.getColumnIndexOrThrow("status")));
        info.setCurBytes(c.getLong(c.getColumnIndexOrThrow("cur_bytes")));
        info.setTotalBytes(c.getLong(c.getColumnIndexOrThrow("total_bytes")));
        info.setRetryCount(c.getInt(c.getColumnIndexOrThrow("retry_count")));
        info.setChunkCount(c.getInt(c.getColumnIndexOrThrow("chunk_count")));
        info.setSyncKey(c.getString(c.getColumnIndexOrThrow("sync_key")));
        info.setErrorMessage(c.getString(c.getColumnIndexOrThrow("error_message")));
        info.setETag(c.getString(c.getColumnIndexOrThrow("etag")));
        String headers = c.getString(c.getColumnIndexOrThrow("extra_headers"));
        // A null column leaves the headers as the constructor set them. Malformed JSON is printed
        // and the headers are left unset, but the rest of the info still loads, because
        // setExtraHeaders runs only after the whole array has parsed.
        if (headers != null) {
            try {
                JSONArray json = new JSONArray(headers);
                List<HttpHeader> list = new ArrayList<>();
                for (int i = 0; i < json.length(); i++) {
                    JSONObject header = json.getJSONObject(i);
                    list.add(new HttpHeader(header.getString("name"), header.getString("value")));
                }
                info.setExtraHeaders(list);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    private static DownloadChunk readChunk(Cursor c) {
        DownloadChunk chunk = new DownloadChunk(c.getInt(c.getColumnIndexOrThrow("id")), c.getInt(c.getColumnIndexOrThrow("chunk_index")),
                c.getLong(c.getColumnIndexOrThrow("start_offset")), c.getLong(c.getColumnIndexOrThrow("end_offset")));
        chunk.setHostChunkIndex(c.getInt(c.getColumnIndexOrThrow("host_chunk_index")));
        chunk.setCurrentOffset(c.getLong(c.getColumnIndexOrThrow("current_offset")));
        return chunk;
    }

    @Override
    public void clear() {
        // Empties both tables but keeps them, so later writes need no onCreate.
        SQLiteDatabase db = this.helper.getWritableDatabase();
        db.delete(INFO_TABLE, null, null);
        db.delete(CHUNK_TABLE, null, null);
    }

    @Override
    public boolean updateDownloadInfo(DownloadInfo info) {
        ContentValues values = new ContentValues();
        values.put("id", info.getId());
        values.put("url", info.getUrl());
        values.put("save_path", info.getSavePath());
        values.put("name", info.getName());
        values.put("status", info.getStatus());
        values.put("cur_bytes", info.getCurBytes());
        values.put("total_bytes", info.getTotalBytes());
        values.put("retry_count", info.getRetryCount());
        values.put("chunk_count", info.getChunkCount());
        values.put("sync_key", info.getSyncKey());
        values.put("error_message", info.getErrorMessage());
        values.put("etag", info.getETag());
        List<HttpHeader> headers = info.getExtraHeaders();
        if (headers != null) {
            JSONArray json = new JSONArray();
            try {
                for (HttpHeader header : headers) {
                    json.put(new JSONObject().put("name", header.getName()).put("value", header.getValue()));
                }
            } catch (JSONException e) {
                // A JSONException stops the loop early. The headers added before it are still
                // saved, because the array is stored after the catch.
                e.printStackTrace();
            }
            values.put("extra_headers", json.toString());
        }
        // Returns false only when insertWithOnConflict reports an error by returning -1.
        return this.helper.getWritableDatabase().insertWithOnConflict(INFO_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /**
     * Replaces the stored chunks of the id with the given ones and their sub-chunks.
     */
    @Override
    public void syncChunks(int id, List<DownloadChunk> chunks) {
        SQLiteDatabase db = this.helper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(CHUNK_TABLE, "id = ?", new String[]{String.valueOf(id)});
            for (DownloadChunk chunk : chunks) {
                insertChunk(db, chunk);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void addChunk(DownloadChunk chunk) {
        SQLiteDatabase db = this.helper.getWritableDatabase();
        db.beginTransaction();
        try {
            insertChunk(db, chunk);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Recurses, so sub-chunks of sub-chunks are written too. It holds the sub-chunk list's monitor
     * while iterating, so writers that lock the same list wait until its rows are written.
     * CONFLICT_REPLACE lets the same chunk be written again, overwriting its earlier row.
     */
    private static void insertChunk(SQLiteDatabase db, DownloadChunk chunk) {
        ContentValues values = new ContentValues();
        values.put("id", chunk.getId());
        values.put("chunk_index", chunk.getChunkIndex());
        values.put("host_chunk_index", chunk.getHostChunkIndex());
        values.put("start_offset", chunk.getStartOffset());
        values.put("end_offset", chunk.getEndOffset());
        values.put("current_offset", chunk.getCurrentOffset());
        db.insertWithOnConflict(CHUNK_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        synchronized (chunk.getSubChunks()) {
            for (DownloadChunk subChunk : chunk.getSubChunks()) {
                insertChunk(db, subChunk);
            }
        }
    }

    @Override
    public void updateChunkOffset(int id, int chunkIndex, long offset) {
        // Host chunks sit under host_chunk_index -1, so this touches only the host row, never its
        // sub-chunks.
        updateChunk(id, -1, chunkIndex, "current_offset", offset);
    }

    @Override
    public void updateSubChunkIndex(int id, int chunkIndex, int subIndex, int value) {
        // This rewrites a key column. After changing (5, 0, 2) to value 1, the row is (5, 0, 1),
        // and later offset updates must pass 1 as subIndex.
        updateChunk(id, chunkIndex, subIndex, "chunk_index", value);
    }

    @Override
    public void updateSubChunkOffset(int id, int chunkIndex, int subIndex, long offset) {
        updateChunk(id, chunkIndex, subIndex, "current_offset", offset);
    }

    /**
     * When no row matches the key, nothing changes and nothing is reported, because update's row
     * count is discarded.
     */
    private void updateChunk(int id, int hostChunkIndex, int chunkIndex, String column, long value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        this.helper.getWritableDatabase().update(CHUNK_TABLE, values, CHUNK_KEY,
                new String[]{String.valueOf(id), String.valueOf(hostChunkIndex), String.valueOf(chunkIndex)});
    }

    @Override
    public boolean removeDownloadInfo(int id) {
        // True only when an info row was deleted. The id's chunk rows are left alone.
        return this.helper.getWritableDatabase().delete(INFO_TABLE, "id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    @Override
    public void removeChunks(int id) {
        this.helper.getWritableDatabase().delete(CHUNK_TABLE, "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Removes the info and its chunks.
     */
    @Override
    public boolean clearDownloadInfo(int id) {
        // Chunks go first. The result reflects only the info row, so it is false when no info
        // existed, even if chunk rows were deleted.
        removeChunks(id);
        return removeDownloadInfo(id);
    }
}
