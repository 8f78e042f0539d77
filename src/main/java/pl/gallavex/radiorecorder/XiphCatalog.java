/*
 * Searches stations from the Xiph directory XML by name. search keeps the parsed list in a static
 * cache shared under a class lock and refreshes it after fifteen minutes. It then matches an
 * accent- and case-insensitive form of the query against an equally normalised station name. parse
 * streams the XML through SAX and keeps only MP3 or AAC entries that have a listen URL, one per
 * distinct URL.
 */
package pl.gallavex.radiorecorder;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public final class XiphCatalog {
    /**
     * Shared between calls; only read or written inside the synchronized search.
     */
    private static List<Station> cache; private static long loaded;

    public static synchronized List<Station> search(String query) throws Exception {
        // Reloads when empty or older than 15 minutes (900000 ms).
        if (cache == null || System.currentTimeMillis() - loaded > 15 * 60_000) {
            cache = parse(RadioHttp.get("https://dir.xiph.org/yp.xml", 16_777_216, 25_000));
            loaded = System.currentTimeMillis();
        }
        List<Station> result = new ArrayList<>(); String q = normalize(query);
        // Returns at most 120 matches in directory order; an empty query matches every station
        // because every string contains "".
        for (Station item : cache) if (normalize(item.name).contains(q)) { result.add(item); if (result.size() >= 120) break; }
        return result;
    }

    /**
     * NFD splits accented letters into base plus mark, and the marks are then removed. ł does not
     * decompose, so it is mapped by hand; "Łódź" becomes "lodz".
     */
    static String normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD)
            .replaceAll("\\p{M}", "").replace('ł', 'l').replace('Ł', 'L')
            .toLowerCase(Locale.ROOT).trim();
    }

    public static List<Station> parse(String xml) throws Exception {
        // Rejects any DOCTYPE or ENTITY declaration before parsing, checked case-insensitively.
        if (xml.length() > 16_777_216 || xml.toUpperCase(Locale.ROOT).contains("<!DOCTYPE") || xml.toUpperCase(Locale.ROOT).contains("<!ENTITY")) throw new IOException("Niedozwolona deklaracja XML");
        List<Station> result = new ArrayList<>(); Set<String> urls = new HashSet<>();
        SAXParserFactory factory = SAXParserFactory.newInstance(); factory.setNamespaceAware(false);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        // Any external entity lookup aborts the parse.
        reader.setEntityResolver((publicId, systemId) -> { throw new SAXException("External entities disabled"); });
        reader.setContentHandler(new DefaultHandler() {
            Map<String,String> entry; String tag = ""; StringBuilder text = new StringBuilder();
            @Override public void startElement(String uri, String localName, String qName, Attributes attributes) { tag = qName; text.setLength(0); if (qName.equals("entry")) entry = new HashMap<>(); }
            // Caps each element's collected text at 8192 characters, however many chunks arrive.
            @Override public void characters(char[] ch, int start, int length) { if (text.length() < 8192) text.append(ch, start, Math.min(length, 8192 - text.length())); }
            @Override public void endElement(String uri, String localName, String qName) {
                // Elements outside an entry are ignored.
                if (entry == null) return;
                // Each child's trimmed text is stored under its tag name; a repeated tag keeps the
                // last value.
                if (!qName.equals("entry")) { entry.put(qName, text.toString().trim()); return; }
                String url = entry.getOrDefault("listen_url", ""), type = entry.getOrDefault("server_type", "");
                // Matched by substring, so "audio/mpeg" gives MP3 and "audio/aacp" gives AAC;
                // other types are dropped.
                String format = type.contains("mpeg") ? "MP3" : type.contains("aac") ? "AAC" : "";
                // Only the first entry for a given URL is kept.
                if (!format.isEmpty() && !url.isEmpty() && urls.add(url)) try {
                    // A name-based UUID of the URL gives the same id on every reload.
                    result.add(new Station("xiph-" + UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)), entry.getOrDefault("server_name", ""), url, format, "Kraj niepodany"));
                } catch (Exception ignored) { }
                entry = null;
            }
        });
        reader.parse(new InputSource(new StringReader(xml)));
        return result;
    }
}
