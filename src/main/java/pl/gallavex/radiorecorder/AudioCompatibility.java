/*
 * Keeps a verified catalog entry only when this phone has a decoder for its format, which is what
 * the search dialog promises with "Audio i format sprawdzone na telefonie". MultiCatalog.verify
 * labels the codec MP3 or AAC from the stream itself.
 */
package pl.gallavex.radiorecorder;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.Locale;

public final class AudioCompatibility {
    static String mime(String codec) {
        String c = codec == null ? "" : codec.toUpperCase(Locale.ROOT);
        return c.startsWith("AAC") ? "audio/mp4a-latm" : c.equals("MP3") ? "audio/mpeg" : null;
    }

    /** Returns the entry, or null when its format is unknown or no decoder on the phone takes it. */
    public static MultiCatalog.Entry check(MultiCatalog.Entry entry) {
        String mime = mime(entry.station.codec);
        if (mime == null) return null;
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) if (type.equalsIgnoreCase(mime)) return entry;
        }
        return null;
    }
}
