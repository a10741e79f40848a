/*
 * Holds the SQLite schema for stored audio records, a CREATE TABLE statement built from column
 * names kept in a private nested class. Title and url are declared NOT NULL, so SQLite rejects a
 * row inserted without either; the other columns accept nulls.
 */
package com.teltarix.vkm.db;

import android.provider.BaseColumns;

public class VKApiAudioDao {
    /**
     * Joined into one statement ending in a semicolon; under SQLite type rules VARCHAR columns get
     * text affinity and INT columns get integer affinity.
     */
    public static final String TABLE_VK_AUDIO_CREATE = "CREATE TABLE " + VKAudioEntry.TABLE_NAME + " ("
            + VKAudioEntry.COLUMN_ARTIST + " VARCHAR, "
            + VKAudioEntry.COLUMN_TITLE + " VARCHAR NOT NULL, "
            + VKAudioEntry.COLUMN_DURATION + " INT, "
            + VKAudioEntry.COLUMN_URL + " VARCHAR NOT NULL, "
            + VKAudioEntry.COLUMN_LYRICS_ID + " INT, "
            + VKAudioEntry.COLUMN_ALBUM_ID + " INT, "
            + VKAudioEntry.COLUMN_GENRE + " INT, "
            + VKAudioEntry.COLUMN_ACCESS_KEY + " VARCHAR, "
            + VKAudioEntry.COLUMN_LOCAL_PATH + " VARCHAR);";

    /**
     * Private, so outside code sees these names only through the built statement; BaseColumns adds
     * the _ID and _COUNT name constants.
     */
    private static class VKAudioEntry implements BaseColumns {
        public static String TABLE_NAME = "t_vk_audio";
        public static String COLUMN_ARTIST = "artist";
        public static String COLUMN_TITLE = "title";
        public static String COLUMN_DURATION = "duration";
        public static String COLUMN_URL = "url";
        public static String COLUMN_LYRICS_ID = "lyrics_id";
        public static String COLUMN_ALBUM_ID = "album_id";
        public static String COLUMN_GENRE = "genre";
        public static String COLUMN_ACCESS_KEY = "access_key";
        public static String COLUMN_LOCAL_PATH = "local_path";
        public static String COLUMN_DOWNLOAD_STATE = "download_state";

    }


}
