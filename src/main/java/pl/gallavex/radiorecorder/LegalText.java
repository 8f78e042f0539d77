/*
 * Supplies the app's Polish-language about, terms, privacy, permissions and support text as one
 * string constant, with no logic around it. The text is organised into upper-case headings
 * separated by blank lines, so whatever renders it gets its structure from line breaks alone.
 * Several statements describe behaviour implemented elsewhere, such as the extra short connection
 * opened during playback to read live programme titles, the test-build listening and recording
 * limits and the favourites cap. Those figures exist here only as prose, so changing a limit in
 * code leaves this text unchanged until it is edited by hand.
 */
package pl.gallavex.radiorecorder;

/**
 * Holds only the constant below. TEXT is a static final String initialised by a text block, which
 * is a compile-time constant. The compiler therefore copies its value into every class that reads
 * LegalText.TEXT, so an edit here reaches those callers only when they are recompiled too.
 */
public final class LegalText {

    public static final String TEXT = """
        RADIO RECORDER
        Wersja 1.0 • Android Auto + wiele źródeł DEMO 107 • 09.11.2026
        Twórca i wydawca: ExampleSoft
        Kontakt: kontakt@radio-recorder.example
        © 2026 ExampleSoft. Wszelkie prawa zastrzeżone w zakresie praw przysługujących do aplikacji.

        WERSJA TESTOWA
        Odsłuch kończy się po 10 minutach od rozpoczęcia odtwarzania. Zmiana stacji i buforowanie nie zerują licznika. Po zatrzymaniu można uruchomić kolejny odsłuch. Każde nagranie trwa najwyżej 3 minuty; dłuższe polecenia głosowe i plany są skracane do tego limitu.

        O APLIKACJI
        Radio internetowe, wyszukiwanie stacji w Radio Browser i Icecast/Xiph, ulubione, własne streamy, nagrywanie na telefon i harmonogram. Nagrywanie działa niezależnie od odsłuchu; można jednocześnie nagrywać i słuchać różnych stacji. Komendy można wpisywać lub wypowiadać. Bez konta, reklam i zakupów w aplikacji.

        WARUNKI KORZYSTANIA
        ExampleSoft zezwala użytkownikowi końcowemu na instalację i korzystanie z oficjalnego, niezmodyfikowanego wydania aplikacji. Prawa do kodu i oznaczeń pozostają przy uprawnionych. Nie podszywaj się pod wydawcę i nie usuwaj informacji o autorstwie. W sprawie modyfikacji lub wykorzystania marki skontaktuj się z ExampleSoft. Warunki nie ograniczają uprawnień wynikających z bezwzględnie obowiązujących przepisów.

        STACJE I NAGRANIA
        Aplikacja jest niezależna od nadawców. Nazwy i logotypy stacji służą identyfikacji i należą do odpowiednich uprawnionych; nie oznaczają partnerstwa. Prawa do audycji i muzyki pozostają przy uprawnionych. Nagranie nie przenosi tych praw ani nie udziela licencji na publikację, sprzedaż lub retransmisję. Korzystaj z legalnych źródeł, przestrzegaj prawa miejsca użycia i warunków nadawcy. Nie obchodź zabezpieczeń.

        Dozwolony użytek osobisty podlega ustawowym warunkom; nie jest ogólną zgodą na każde nagranie lub jego udostępnianie. To nie jest indywidualna porada prawna. Źródło informacji o polskim prawie autorskim: https://api.sejm.gov.pl/eli/acts/DU/2025/24/text.pdf

        PRYWATNOŚĆ
        Nagrania trafiają do Muzyka / Radio Recorder. Lista nagrań, ulubione, adresy logo stacji i plan są przechowywane lokalnie. Obrazy logo są buforowane w pamięci aplikacji. Brak analityki i własnego serwera zbierającego dane. Ostatni wynik odtwarzania, model telefonu i wersja Androida są zapisane lokalnie w diagnostyce. Można je skopiować przyciskiem Kopiuj; aplikacja nie wysyła ich automatycznie. Odtwarzanie korzysta z AndroidX Media3/ExoPlayer i wspólnego modułu HTTP/ICY. Transmisja nie jest udostępniana innym urządzeniom.

        Operatorzy streamów widzą adres IP i dane połączenia. Radio Browser otrzymuje wyszukiwaną nazwę i kraj oraz dane połączenia. Katalog Icecast jest pobierany w całości i filtrowany na telefonie; bufor w pamięci jest odświeżany po 15 minutach. Weryfikacja wyników otwiera krótkie połączenia ze stacjami i odczytuje audio; zużywa dodatkowy transfer. Pobieranie logo łączy telefon z serwerem obrazu wskazanym w katalogu, a przy braku działającego logo także ze stroną nadawcy wskazaną przez stream (icy-url) i jej ikoną. Informacje na żywo są pobierane dodatkowym, krótkim połączeniem ze streamem podczas odtwarzania, również przy wygaszonym ekranie i w Android Auto; zwiększa to zużycie danych. Pokazywany tytuł zależy od metadanych nadawcy; dodatkowym źródłem jest status-json.xsl serwera Icecast, z dopasowaniem konkretnego streamu. HTTP nie jest szyfrowane. Zewnętrzni dostawcy stosują własne zasady prywatności.

        Rozpoznawanie mowy na telefonie uruchamiasz przytrzymaniem mikrofonu. W samochodzie można używać asystenta Android Auto do wyboru zapisanej stacji. Dostępność komend zależy od asystenta. Usługa telefonu może przesyłać głos do swojego dostawcy. Aplikacja nie nasłuchuje stale i nie zapisuje głosu. Udostępnienie nagrania następuje po wybraniu tej funkcji. Kontakt e-mail otwiera pocztę; nic nie wysyła automatycznie.

        Nagrania i ulubione można usuwać w aplikacji. Wyczyszczenie danych lub odinstalowanie usuwa ustawienia; pliki w Muzyka mogą pozostać i można je usunąć menedżerem plików.

        UPRAWNIENIA
        Internet: radio, katalog, logo. Powiadomienia: stan i zatrzymywanie odtwarzania lub zapisu. Alarmy i przypomnienia: godzina nagrania. Usługa w tle i blokada uśpienia: utrzymanie transmisji. Uruchomienie po restarcie: odtworzenie przyszłego planu. Brak żądania kontaktów, lokalizacji i dostępu do całej pamięci telefonu.

        DOSTĘPNOŚĆ I OGRANICZENIA
        Android 10+. Bezpośrednie MP3 i AAC/ADTS przez HTTP/HTTPS. HLS, M3U/PLS, OGG/FLAC, DRM i adresy stron WWW nie są obsługiwane. Jeden plan, jedno nagranie naraz, maksymalnie 3 minuty i 200 ulubionych. Internet, wolne miejsce i działanie stacji są niezbędne. Android, oszczędzanie baterii, przerwy w sieci i opóźnienia transmisji mogą wpływać na nagrania. Dostępność stacji i jej logo nie jest gwarantowana. Przy braku logo widoczna jest ikona zastępcza.

        ŹRÓDŁA I OZNACZENIA
        Katalogi: Radio Browser — https://www.radio-browser.info/ oraz Icecast/Xiph — https://dir.xiph.org/. Icecast nie podaje wiarygodnego kraju ani logo; program odczytujemy na bieżąco od nadawcy, nie ze starszego wpisu katalogowego.
        API: https://docs.radio-browser.info/
        Grafika: kierunek Graffiti dla Radio Recorder, opracowany na potrzeby ExampleSoft z użyciem narzędzi generatywnych. Postacie są syntetyczne. Aplikacja używa AndroidX Media3/ExoPlayer 1.8.0, AndroidX, Guava i Kotlin. Informacje licencyjne są w pliku THIRD-PARTY-NOTICES.txt dołączonym do APK oraz pakietu wydania.

        WSPARCIE
        kontakt@radio-recorder.example
        Podaj wersję aplikacji, model telefonu, wersję Androida i nazwę stacji. Nie przesyłaj haseł ani prywatnych nagrań bez potrzeby.""";
}
