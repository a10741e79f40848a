/*
 * Constants shared across the app: the page size for the popular list, the VK API method names
 * that PopularFragment sends through VKRequest, and the name MusicStorage uses for its default
 * download folder.
 */
package com.teltarix.vkm.common;

public class Constants {
    public static final int LIST_DEFAULT_COUNT = 100;
    public static final int PLAY_MAG = 1;
    public static final int PAUSE = 2;

    public static final String FILE_DIR_CACHE = "vkMusicCache";


    public static final String API_AUDIO_GET="audio.get";
    public static final String API_AUDIO_ADD="audio.add";
    public static final String API_AUDIO_SEARCH="audio.search";
    public static final String API_AUDIO_GET_RECOMMENDATIONS="audio.getRecommendations";
    public static final String API_AUDIO_GET_POPULAR ="audio.getPopular";
    public static final String APPLICATION_ID = "com.teltarix.vkm";
}
