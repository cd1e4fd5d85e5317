package music.player.ruansong.music33.e_utils;

import java.util.Locale;

/**
 * Shared settings and the filters that keep unwanted keywords, titles and singers out of the
 * result lists.
 */
public class Constants {
    /** Jamendo API client id, sent with every Jamendo search. */
    private static final String JMD_ID = "jamendo_client_id";

    /** A keyword or title holding one of these words, in any case, is refused. */
    private static final String[] FILTER_WORDS = {"karaoke", "ringtone"};

    /** A singer holding one of these names, in any case, is refused. */
    private static final String[] FILTER_SINGERS = {"various artists", "unknown artist"};

    public static String getJmd_ID() {
        return JMD_ID;
    }

    /** True when the keyword or title is not blank and holds no filtered word. */
    public static boolean isMatch(String text) {
        return !text.trim().isEmpty() && holdsNone(text, FILTER_WORDS);
    }

    /** True when the singer holds no filtered singer. */
    public static boolean isMatchSinger(String singer) {
        return holdsNone(singer, FILTER_SINGERS);
    }

    private static boolean holdsNone(String text, String[] filters) {
        String lower = text.toLowerCase(Locale.ROOT);
        for (String filter : filters) {
            if (lower.contains(filter)) {
                return false;
            }
        }
        return true;
    }
}
