/*
 * Turns a Polish voice or typed command into a Command holding an action and epoch-millisecond
 * times. clean lowercases and strips diacritics and punctuation, numbers rewrites number words as
 * digits, and parse then tries fixed phrases for stop, cancel and play. After those it tries the
 * recording forms: an od–do clock interval, a za delay with a przez duration, or a bare record-now
 * verb. Every rejection is an IllegalArgumentException whose message is meant for the user.
 */
package pl.gallavex.radiorecorder;

import java.text.Normalizer;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CommandParser {
    public static final class Command {
        /**
         * start and end are epoch milliseconds, 0 when unused; RECORD from the bare form has end
         * 0.
         */
        public final String action; public final long start, end;
        Command(String a, long s, long e) { action = a; start = s; end = e; }
    }
    /**
     * ł needs its own replace because NFD does not decompose it; "Nagraj, od 14:00!" becomes
     * "nagraj od 14:00".
     */
    static String clean(String s) { return Normalizer.normalize(s.toLowerCase(new Locale("pl")), Normalizer.Form.NFD).replaceAll("\\p{M}", "").replace('ł', 'l').replaceAll("[!?.,]", " ").trim().replaceAll("\\s+", " "); }
    /**
     * Any unit not starting with godz or sek counts as minutes.
     */
    private static long unit(String u) { return u.startsWith("godz") ? 3_600_000L : u.startsWith("sek") ? 1_000L : 60_000L; }
    private static String numbers(String s) {
        String[] tens={"dwadziescia","trzydziesci","czterdziesci","piecdziesiat"}, ones={"jeden","dwa","trzy","cztery","piec","szesc","siedem","osiem","dziewiec"};
        // Compound tens go first: trzydziesci piec has t=1, o=4, giving (1+2)*10+4+1 = 35.
        String r=s; for (int t=0;t<4;t++) for (int o=0;o<9;o++) r=r.replaceAll("\\b"+tens[t]+" "+ones[o]+"\\b", String.valueOf((t+2)*10+o+1));
        // Longer phrases precede their prefixes, so dwudziestej trzeciej becomes 23 before
        // dwudziestej alone could become 20; word boundaries keep dwa inside dwanascie intact.
        for (String[] p:new String[][]{{"dwudziestej trzeciej","23"},{"dwudziesta trzecia","23"},{"dwudziestej drugiej","22"},{"dwudziesta druga","22"},{"dwudziestej pierwszej","21"},{"dwudziesta pierwsza","21"},{"dwudziestej","20"},{"dwudziesta","20"},{"dziewietnastej","19"},{"dziewietnasta","19"},{"osiemnastej","18"},{"osiemnasta","18"},{"siedemnastej","17"},{"siedemnasta","17"},{"szesnastej","16"},{"szesnasta","16"},{"pietnastej","15"},{"pietnasta","15"},{"czternastej","14"},{"czternasta","14"},{"trzynastej","13"},{"trzynasta","13"},{"dwunastej","12"},{"dwunasta","12"},{"jedenastej","11"},{"jedenasta","11"},{"dziesiatej","10"},{"dziesiata","10"},{"dziewiatej","9"},{"dziewiata","9"},{"osmej","8"},{"osma","8"},{"siodmej","7"},{"siodma","7"},{"szostej","6"},{"szosta","6"},{"piatej","5"},{"piata","5"},{"czwartej","4"},{"czwarta","4"},{"trzeciej","3"},{"trzecia","3"},{"drugiej","2"},{"druga","2"},{"pierwszej","1"},{"pierwsza","1"},{"piecdziesiat","50"},{"czterdziesci","40"},{"trzydziesci","30"},{"dwadziescia","20"},{"dziewietnascie","19"},{"osiemnascie","18"},{"siedemnascie","17"},{"szesnascie","16"},{"pietnascie","15"},{"czternascie","14"},{"trzynascie","13"},{"dwanascie","12"},{"jedenascie","11"},{"dziesiec","10"},{"dziewiec","9"},{"osiem","8"},{"siedem","7"},{"szesc","6"},{"piec","5"},{"cztery","4"},{"trzy","3"},{"dwie","2"},{"dwa","2"},{"jedna","1"},{"jeden","1"},{"zero","0"}}) r=r.replaceAll("\\b"+p[0]+"\\b", p[1]);
        return r;
    }
    private static LocalTime clock(String raw) {
        String value = raw.replace("godzina", "").replace("godziny", "").replace("godzinie","").trim();
        // Handles a spoken zero-padded minute: "14 0 5" becomes "14 5", read as 14:05.
        value = value.replaceAll("^(\\d{1,2}) 0 (\\d)$", "$1 $2");
        Matcher m = Pattern.compile("^(\\d{1,2})(?:[: ](\\d{1,2}))?$").matcher(value);
        if (!m.matches()) throw new IllegalArgumentException("Podaj godzinę, np. 14:05. Możesz też użyć formularza planowania.");
        try {
            // A missing minute means :00. Hour 24 or minute 60 makes LocalTime.of throw, which
            // becomes the format message.
            return LocalTime.of(Integer.parseInt(m.group(1)), m.group(2) == null ? 0 : Integer.parseInt(m.group(2)));
        } catch (DateTimeException e) { throw new IllegalArgumentException("Niepoprawna godzina. Użyj formatu 00:00–23:59."); }
    }
    public static Command parse(String original, ZonedDateTime now) {
        String s=numbers(clean(original)); long t=now.toInstant().toEpochMilli();
        // These are whole-string matches, so extra words fall through to the record check and its
        // error.
        if (s.matches("(stop|zatrzymaj|zakoncz)( nagrywanie| nagranie)?")) return new Command("STOP_RECORD",0,0);
        if (s.matches("(anuluj|usun)( plan| harmonogram| nagrywanie| nagranie)")) return new Command("CANCEL_PLAN",0,0);
        if (s.matches("(stop radio|wylacz( radio| doxe| doxa| odsluch)?|zatrzymaj (radio|odsluch))")) return new Command("STOP_PLAY",0,0);
        if (s.matches("(sluchaj|odtworz|wlacz|graj)( radio)?( doxa| doxe)?")) return new Command("PLAY",0,0);
        if (!s.matches("^(nagraj|nagrywaj|wlacz nagrywanie|rozpocznij nagrywanie)\\b.*")) throw new IllegalArgumentException("Użyj: „nagraj”, „stop”, „włącz radio” lub „nagraj od 14:00 do 14:05”.");
        // Explicit wall-clock interval wins over relative phrases inside the same command.
        if (s.contains("od ") || s.contains(" do ")) {
            // The lazy group takes the text up to the first following do, so od 9 do 10 gives 9
            // and 10.
            Matcher am = Pattern.compile("\\bod (.+?) do (.+)$").matcher(s);
            if (!am.find()) throw new IllegalArgumentException("Podaj obie godziny: od 14:00 do 14:05.");
            // jutro anywhere moves both times to tomorrow; otherwise the day is today.
            LocalDate day = now.toLocalDate().plusDays(s.contains("jutro") ? 1 : 0);
            String startRaw = am.group(1).replace("dzisiaj","").replace("dzis","").replace("jutro","").trim();
            String endRaw = am.group(2).replace("dzisiaj","").replace("dzis","").replace("jutro","").trim();
            LocalTime from = clock(startRaw), to = clock(endRaw);
            if (from.equals(to)) throw new IllegalArgumentException("Godzina zakończenia musi różnić się od rozpoczęcia.");
            // An end earlier than the start crosses midnight: od 23:30 do 0:15 ends the next day,
            // 45 minutes later.
            LocalDate endDay = to.isBefore(from) ? day.plusDays(1) : day;
            ZonedDateTime fromAt = unambiguous(day.atTime(from), now.getZone());
            ZonedDateTime toAt = unambiguous(endDay.atTime(to), now.getZone());
            // Only the start must lie in the future; bounded checks the end.
            if (fromAt.toInstant().toEpochMilli() <= t) throw new IllegalArgumentException("Ta godzina już minęła. Dopisz „jutro” lub wybierz przyszłą godzinę.");
            return bounded(fromAt.toInstant().toEpochMilli(), toAt.toInstant().toEpochMilli());
        }
        Matcher start=Pattern.compile("\\bza (\\d+) (sekund\\w*|minut\\w*|godzin\\w*)").matcher(s);
        Matcher dur=Pattern.compile("\\bprzez (\\d+) (sekund\\w*|minut\\w*|godzin\\w*)").matcher(s);
        // za 5 minut przez 10 minut gives start t+300000 and end start+600000.
        long a=t; if (start.find()) a+=Long.parseLong(start.group(1))*unit(start.group(2));
        if (dur.find()) return bounded(a, a+Long.parseLong(dur.group(1))*unit(dur.group(2)));
        // A delay without a duration is rejected rather than recording with no end.
        if (a!=t) throw new IllegalArgumentException("Dodaj czas trwania, np. „nagraj za 5 minut przez 10 minut”.");
        // With neither delay nor duration, only the plain verb phrase is accepted, and recording
        // starts at t with end 0.
        if (!s.matches("(nagraj|nagrywaj|wlacz nagrywanie|rozpocznij nagrywanie)( radio)?( doxa| doxe)?( teraz)?"))
            throw new IllegalArgumentException("Nie rozumiem czasu nagrania. Przykład: „nagraj przez 5 minut”.");
        return new Command("RECORD",t,0);
    }

    private static ZonedDateTime unambiguous(LocalDateTime value, ZoneId zone) {
        java.time.zone.ZoneRules rules = zone.getRules();
        // Zero offsets means a skipped spring-forward time and two means an autumn repeat; both
        // are rejected so the instant is never guessed.
        if (rules.getValidOffsets(value).size() != 1)
            throw new IllegalArgumentException("Ta godzina wypada przy zmianie czasu. Wybierz inny przedział.");
        return value.atZone(zone);
    }

    private static Command bounded(long a, long b) {
        // The length must be over zero and at most 18,000,000 ms, with exactly five hours allowed.
        if (b <= a || b - a > 5*60*60*1000L) throw new IllegalArgumentException("Długość jednego nagrania: od 1 sekundy do 5 godzin.");
        return new Command("RECORD", a, b);
    }
}
