/*
 * One favourite or catalog station. The constructor is the only gate into the model: it trims the
 * name, passes the stream address through StreamRules.validate and drops an unusable logo, so
 * every Station in the store, an intent or a catalog list is playable by address. Callers such as
 * XiphCatalog and StationDialogs.manual catch its IllegalArgumentException to skip an entry or to
 * show the message.
 */
package pl.gallavex.radiorecorder;

import java.net.URI;

public final class Station {
    public final String id, name, url, codec, country, logo;

    public Station(String id, String name, String url, String codec, String country) {
        this(id, name, url, codec, country, "");
    }

    public Station(String id, String name, String url, String codec, String country, String logo) {
        if (id == null || id.trim().isEmpty()) throw new IllegalArgumentException("Brak identyfikatora stacji.");
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.isEmpty()) throw new IllegalArgumentException("Podaj nazwę stacji.");
        this.id = id; this.name = trimmed; this.url = StreamRules.validate(url);
        this.codec = codec == null ? "" : codec; this.country = country == null ? "" : country;
        this.logo = validLogo(logo);
    }

    /** Adres logo HTTP/HTTPS z hostem, bez hasła, do 2048 znaków; w przeciwnym razie pusty tekst. */
    public static String validLogo(String value) {
        String address = value == null ? "" : value.trim();
        try {
            URI uri = new URI(address);
            String scheme = uri.getScheme();
            if (address.length() > 2048 || scheme == null || uri.getHost() == null || uri.getUserInfo() != null
                    || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) return "";
            return uri.toASCIIString();
        } catch (Exception invalid) { return ""; }
    }
}
