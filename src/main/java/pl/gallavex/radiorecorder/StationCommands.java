/*
 * Finds a favourite station named inside a typed or spoken command and hands the rest of the text
 * to CommandParser. "nagraj Radio Łódź przez 3 minuty" gives that station and "nagraj przez 3
 * minuty"; a bare name, or "wybierz" with a name, only selects and tunes the station.
 */
package pl.gallavex.radiorecorder;

import java.util.List;

public final class StationCommands {
    public static final class Result {
        /** Null when no station is named; the caller then uses the selected one. */
        public final Station station; public final boolean selectOnly; public final String command;
        Result(Station station, boolean selectOnly, String command) { this.station = station; this.selectOnly = selectOnly; this.command = command; }
    }

    /** The longest name wins, so "Radio Doxa Kids" is not taken for "Radio Doxa"; names match as whole words only. */
    public static Result resolve(String raw, List<Station> stations) {
        // CommandParser's folding, so names and commands meet in one form.
        String text = " " + CommandParser.clean(raw) + " ";
        Station found = null; String name = "";
        for (Station station : stations) {
            String candidate = CommandParser.clean(station.name);
            if (!candidate.isEmpty() && candidate.length() > name.length() && text.contains(" " + candidate + " ")) { found = station; name = candidate; }
        }
        if (found == null) return new Result(null, false, raw);
        String rest = text.replaceFirst(" " + java.util.regex.Pattern.quote(name) + " ", " ").trim().replaceAll("\\s+", " ");
        return new Result(found, rest.isEmpty() || rest.matches("(wybierz|przelacz( na)?|zmien na)( stacje)?"), rest);
    }
}
