/*
 * Fills a German-language table that pairs numeric result codes with message texts. The table is
 * held as two parallel arrays in static fields of JrMsgs. The single static method allocates a
 * String array and an int array of equal length and hands both references to JrMsgs. It then
 * writes one code and one message per statement at the same index, advancing a shared cursor.
 * Codes run in strictly ascending order, negative codes from -1625 up to -75 first and then
 * positive codes from 100 to 151, and many texts carry numbered markers such as %1 and %2 for
 * values that vary per occurrence.
 */
package com.welredex.ultralitejni16.implementation;

import com.welredex.ultralitejni16.SQLCode;

/**
 * Declared final, and its one member is static, so callers reach it as JrMsgsDE.loadErrMsgs()
 * without needing an instance of this class.
 */
public final class JrMsgsDE implements SQLCode
{
    // The various messages that can be returned to the client
    static void loadErrMsgs() throws JniException
    {
        // Both locals start as null so that the compiler treats them as definitely assigned after
        // the try/catch; without these initializers the later uses of msgs and codes would not
        // compile.
        String[] msgs = null;
        int[] codes = null;
        // pos is the single write cursor for both arrays: each entry writes codes[pos] first and
        // then msgs[pos++], so the pair lands at one index and the cursor moves once. After the
        // first entry pos is 1, and after the last it is 187.
        int pos = 0;
        
        try
        {
            // The capacity 187 equals exactly the number of entries written below. Adding a
            // message therefore means raising this size and the one on the next line together, or
            // the extra write throws ArrayIndexOutOfBoundsException. Removing one leaves a
            // trailing null message paired with a code of 0.
            msgs = new String[187];
            // Same length as msgs, and the two arrays are parallel: codes[i] is the code whose
            // text is msgs[i], so both must be edited at the same position.
            codes = new int[187];
        }
        catch(OutOfMemoryError e)
        {
            // An allocation failure is routed to JniException.outOfMemory() instead of letting the
            // raw OutOfMemoryError propagate out of this method.
            JniException.outOfMemory();
        }
        
        // The static fields receive the array references before any slot is filled. Because Java
        // arrays are shared by reference, every write below becomes visible through JrMsgs._msgs
        // and JrMsgs._codes with no further assignment.
        JrMsgs._msgs = msgs;
        JrMsgs._codes = codes;
        
    	// First pair, written at index 0: the lowest code, -1625, with two markers, %1 for a code
    	// and %2 for a file. Every later entry has a higher code than the one before it, and no
    	// code repeats. An entry inserted out of place breaks that ordering.
    	codes[ pos ] = -1625; msgs[ pos++ ] = "Die Bereitstellungsdatei der UltraLite-Datenbank ist ungültig (Code: %1, Datei: %2)";
	codes[ pos ] = -1506; msgs[ pos++ ] = "Unbekannte Kollatierung '%1'";
	codes[ pos ] = -1498; msgs[ pos++ ] = "'%1' ist eine unbekannte Eigenschaft";
	// Two markers, one for the status and one for the value that the synchronization reported
	// back, so both must be supplied for the text to read fully.
	codes[ pos ] = -1497; msgs[ pos++ ] = "Synchronisation ist fehlgeschlagen, da MobiLink den Authentifizierungsstatus '%1' mit Wert '%2' zurückgegeben hat";
	codes[ pos ] = -1496; msgs[ pos++ ] = "LOAD TABLE-Fehler: Ungültiger Inhalt in Zeile %1 der Datendatei gefunden";
        codes[ pos ] = -1453; msgs[ pos++ ] = "Räumliche Spalte '%1' kann nicht in einen Primärschlüssel oder eindeutigen Index einbezogen werden";
	codes[ pos ] = -1444; msgs[ pos++ ] = "Transformation von SRID %1 zu %2 wird nicht unterstützt.";
	codes[ pos ]= -1409; msgs[ pos++ ] = "Unbekanntes räumliches Bezugssystem (%1)";
	codes[ pos ] = -1382; msgs[ pos++ ] = "Download ist aufgrund eines ungültigen oder nicht unterstützten Zeilenwerts fehlgeschlagen";
	// The statement is split after pos++ across two lines; it is still a single assignment to msgs
	// at the index just used for codes, and the same layout recurs throughout the list.
	codes[ pos ] = -1328; msgs[ pos++
        ] = "Tabelle '%1' muss synchronisiert werden, um in Publikation '%2' zu sein";
	// The backslash-escaped quotes place literal double quotes around go inside the message text.
	codes[ pos ] = -1315; msgs[ pos++
        ] = "In der Skriptdatei fehlt der \"go\"-Befehl für die Anweisung in einer eigenen Zeile";
	codes[ pos ] = -1313; msgs[ pos++ ] = "Maximale Zeichenfolgenlänge überschritten";
	codes[ pos ] = -1305; msgs[ pos++ ] = "MobiLink-Kommunikationsfehler, Code: %1, Parameter: %2, Systemcode: %3";
	codes[ pos ] = -1277; msgs[ pos++ ] = "Parameter '%1' kann nicht Null sein";
	// -1267 through -1263 are consecutive event-related codes, each naming the parameter, queue or
	// object concerned through %1.
	codes[ pos ] = -1267; msgs[ pos++ ] = "Ereignisparameter '%1' nicht gefunden";
	codes[ pos ] = -1266; msgs[ pos++ ] = "Keine Benachrichtigung innerhalb des Zeitablaufs in der Warteschlange '%1'";
	codes[ pos ] = -1265; msgs[ pos++ ] = "Ereignisobjekt namens '%1' ist bereits vorhanden";
	codes[ pos ] = -1264; msgs[ pos++ ] = "Ereignisobjektname '%1' ist nicht gültig";
	codes[ pos ] = -1263; msgs[ pos++
        ] = "Warteschlange '%1' für die Ereignisbenachrichtigung nicht gefunden";
	codes[ pos ] = -1230; msgs[ pos++ ] = "Zu viele offene Cursor";
	codes[ pos ] = -1224; msgs[ pos++ ] = "Synchronisationsprofil '%1' hat ungültigen Parameter '%2'";
	codes[ pos ] = -1223; msgs[ pos++ ] = "Synchronisationsprofil '%1' ist bereits vorhanden";
	codes[ pos ] = -1217; msgs[ pos++ ] = "Synchronisationsprofil '%1' nicht gefunden";
	// Unlike most entries, which wrap %1 in single quotes, -1198 wraps it in escaped double
	// quotes.
	codes[ pos ] = -1198; msgs[ pos++ ] = "Benutzer \"%1\" ist bereits vorhanden";
	codes[ pos ] = -1186; msgs[ pos++ ] = "Validierung der Datenbankseite ist fehlgeschlagen mit Code: %1";
	codes[ pos ] = -1185; msgs[ pos++
        ] = "Indexvalidierung für Tabelle %1, Index %2 ist fehlgeschlagen, Code: %3";
	codes[ pos ] = -1138; msgs[ pos++
        ] = "Die Spiegeldatei '%1' passt nicht zu Datenbank '%2'";
	codes[ pos ] = -1132; msgs[ pos++
        ] = "Maximale Zeilengröße für Tabelle '%1' würde überschritten";
	codes[ pos ] = -1118; msgs[ pos++
        ] = "Die entfernte MobiLink-ID kann nicht geändert werden, wenn der Status des letzten Uploads unbekannt ist";
	codes[ pos ] = -1117; msgs[ pos++
        ] = "Eine Zeile kann nicht gespeichert werden, da sie die Seitengröße der Datenbank überschreitet";
	codes[ pos ] = -1111; msgs[ pos++
        ] = "Informationen für die Synchronisation wurden nicht übergeben";
	codes[ pos ] = -1110; msgs[ pos++
        ] = "UltraLite kann nicht synchronisiert werden, weil bereits eine Synchronisation läuft";
	codes[ pos ] = -1109; msgs[ pos++
        ] = "Der angeforderte Vorgang kann nicht ausgeführt werden, weil diese Datenbank eine schlüssellose Chiffrierung verwendet";
	codes[ pos ] = -1107; msgs[ pos++
        ] = "Zu viele Referenzen auf ein BLOB";
	codes[ pos ] = -1106; msgs[ pos++
        ] = "Zu viele Publikationen für Vorgang angegeben";
	codes[ pos ] = -1104; msgs[ pos++ ] = "Zu viele Datenbankbenutzer angemeldet";
	codes[ pos ] = -1103; msgs[ pos++
        ] = "Kein Teil-Download gefunden";
	codes[ pos ] = -1102; msgs[ pos++
        ] = "Download kann nicht erneut versucht werden, weil Upload noch nicht abgeschlossen ist";
	codes[ pos ] = -1101; msgs[ pos++ ] = "Spalte '%1' ist nicht Teil eines Indexes in der sie beinhaltenden Tabelle";
	codes[ pos ] = -1100; msgs[ pos++
        ] = "Vorgang fehlgeschlagen, weil Typ von Spalte '%1' Datenströme nicht unterstützt";
	codes[ pos ] = -1092; msgs[ pos++
        ] = "Die Methode, die Sie aufzurufen versuchten, wurde nicht für Ihre Anwendung aktiviert";
	codes[ pos ] = -1053; msgs[ pos++
        ] = "'%1' ist ein ungültiger Wert für '%2'";
	// -1006, -1005 and -1004 share the same failed-start prefix and differ only in the stated
	// reason, each naming the file through %1.
	codes[ pos ] = -1006; msgs[ pos++
        ] = "Angegebene Datenbank konnte nicht gestartet werden: '%1' ist keine gültige Datenbankdatei";
	codes[ pos ] = -1005; msgs[ pos++
        ] = "Angegebene Datenbank konnte nicht gestartet werden: '%1' wurde mit einer anderen Softwareversion erstellt";
	codes[ pos ] = -1004; msgs[ pos++
        ] = "Angegebene Datenbank konnte nicht gestartet werden: '%1' ist keine Datenbank";
	codes[ pos ] = -1002; msgs[ pos++
        ] = "Die Option '%1' ist nicht bekannt";
	codes[ pos ] = -984; msgs[ pos++
        ] = "Verschlüsselungs-DLL konnte nicht initialisiert werden: '%1'";
	codes[ pos ] = -975; msgs[ pos++
        ] = "Falsche Datenträger-ID für '%1'";
	codes[ pos ] = -974; msgs[ pos++
        ] = "Datei-I/O für '%1' fehlgeschlagen";
	codes[ pos ] = -960; msgs[ pos++ ] = "Dekomprimierungsfehler: %1";
	codes[ pos ] = -959; msgs[ pos++
        ] = "Komprimierungsfehler: %1";
	codes[ pos ] = -956; msgs[ pos++
        ] = "Informationen für Synchronisation sind unvollständig oder ungültig, prüfen Sie '%1'";
	codes[ pos ] = -955; msgs[ pos++
        ] = "Diese Verbindung ist bereits vorhanden";
	codes[ pos ] = -954; msgs[ pos++
        ] = "Die Datenbank '%1' wurde nicht gefunden";
	codes[ pos ] = -953; msgs[ pos++
        ] = "Ein Schema-Upgrade ist derzeit nicht gestattet";
	codes[ pos ] = -952; msgs[ pos++
        ] = "Status des letzten Synchronisations-Uploads ist unbekannt";
	codes[ pos ] = -937; msgs[ pos++
        ] = "Ungültige Referenz oder Operationen im Zusammenhang mit Integritätsregel '%1'";
	codes[ pos ] = -934; msgs[ pos++
        ] = "Angegebene Datenbank konnte nicht gestartet werden: Server muss einem Upgrade unterzogen werden, um die Datenbank %1 zu starten";
	codes[ pos ] = -929; msgs[ pos++
        ] = "Integritätsregel '%1' nicht gefunden";
	codes[ pos ] = -908; msgs[ pos++
        ] = "Ungültiger Vorgang für ein geschlossenes Objekt";
	// -876 has no marker, so its text is complete as written and needs no substituted values.
	codes[ pos ] = -876; msgs[ pos++
        ] = "Client hat keinen Speicher mehr";
	codes[ pos ] = -873; msgs[ pos++
        ] = "%1 gab mehrere Ergebnismengen zurück";
	codes[ pos ] = -863; msgs[ pos++
        ] = "Gruppierte Abfrage enthält mehr als eine unterschiedliche Aggregatfunktion";
	codes[ pos ] = -861; msgs[ pos++
        ] = "Aggregatausdruck '%1' enthält mehrere Spalten, von denen eine oder mehrere äußere Referenzen darstellen";
	codes[ pos ] = -857; msgs[ pos++
        ] = "Synchronisation aufgrund eines Fehlers auf dem Server fehlgeschlagen: %1";
	codes[ pos ] = -853; msgs[ pos++
        ] = "Cursor nicht in einem gültigen Status";
	codes[ pos ] = -851; msgs[ pos++
        ] = "Entschlüsselungsfehler: %1";
	codes[ pos ] = -840; msgs[ pos++
        ] = "Fehlerhafter oder fehlender Chiffrierschlüssel";
	codes[ pos ] = -839; msgs[ pos++
        ] = "Download wegen Konflikt mit bestehenden Zeilen in Tabelle '%1' fehlgeschlagen (Zeile: %2)";
	codes[ pos ] = -831; msgs[ pos++
        ] = "Definition für Alias '%1' muss vor seiner ersten Referenz stehen";
	codes[ pos ] = -830; msgs[ pos++
        ] = "Alias '%1' ist nicht eindeutig";
	codes[ pos ] = -822; msgs[ pos++
        ] = "Tabelle '%1' ist bereits einbezogen";
	codes[ pos ] = -817; msgs[ pos++
        ] = "Zu viele temporäre Tabellen in der Verbindung";
	codes[ pos ] = -816; msgs[ pos++
        ] = "Angegebene Datenbankdatei wird bereits verwendet";
	codes[ pos ] = -813; msgs[ pos++
        ] = "FOR UPDATE wurde fälschlicherweise für einen READ ONLY-Cursor angegeben.";
	codes[ pos ] = -812; msgs[ pos++
        ] = "Die SELECT-Liste für die abgeleitete Tabelle '%1' enthält keine mit '%2' übereinstimmenden Ausdrücke";
	codes[ pos ] = -794; msgs[ pos++
        ] = "Synchronisationsserver konnte das Einlesen der Daten nicht festschreiben";
	codes[ pos ] = -771; msgs[ pos++
        ] = "Ereignis '%1' nicht gefunden";
	codes[ pos ] = -760; msgs[ pos++
        ] = "Ungültiger SQL-Bezeichner";
	codes[ pos ] = -749; msgs[ pos++
        ] = "Merkmal steht bei UltraLite nicht zur Verfügung";
	codes[ pos ] = -735; msgs[ pos++
        ] = "Ungültiger Parameter";
	codes[ pos ] = -689; msgs[ pos++
        ] = "Eingabeparameter-Index außerhalb des zulässigen Bereichs";
	codes[ pos ] = -685; msgs[ pos++
        ] = "Ressource-Governor für '%1' überschritten";
	codes[ pos ] = -683; msgs[ pos++
        ] = "Cursorname '%1' existiert bereits";
	codes[ pos ] = -678; msgs[ pos++
        ] = "Indexname '%1' ist mehrdeutig";
	codes[ pos ] = -651; msgs[ pos++
        ] = "Versuchtes Löschen der Datenbank '%1' fehlgeschlagen";
	codes[ pos ] = -650; msgs[ pos++
        ] = "Indextyp-Angabe von '%1' ist ungültig";
	codes[ pos ] = -645; msgs[ pos++
        ] = "Datenbankerstellung ist fehlgeschlagen: %1";
	codes[ pos ] = -644; msgs[ pos++
        ] = "Ungültige Datenbank-Seitengröße";
	codes[ pos ] = -642; msgs[ pos++
        ] = "Ungültiger SQL-Deskriptorname";
	// -642, -641 and -640 are close neighbours about descriptors and allocation, and none of them
	// carries a marker.
	codes[ pos ] = -641; msgs[ pos++
        ] = "Zuordnungsfehler";
	codes[ pos ] = -640; msgs[ pos++
        ] = "Ungültiger Deskriptor-Index";
	codes[ pos ] = -638; msgs[ pos++
        ] = "Zeichenfolgendaten rechtsseitig gekürzt";
	codes[ pos ] = -628; msgs[ pos++
        ] = "Nullteilungsfehler";
	codes[ pos ] = -624; msgs[ pos++
        ] = "Ausdruck hat einen nicht unterstützten Datentyp";
	codes[ pos ] = -621; msgs[ pos++
        ] = "'%1' konnte in der dynamischen Bibliothek '%2' nicht gefunden werden";
	codes[ pos ] = -620; msgs[ pos++
        ] = "Dynamische Bibliothek '%1' konnte nicht geladen werden";
	codes[ pos ] = -604; msgs[ pos++
        ] = "Ein DBSpace hat seine maximale Dateigröße erreicht";
	codes[ pos ] = -602; msgs[ pos++
        ] = "Kein Zugriff auf Datei '%1' - %2";
	// The step from -602 to -309 is the largest gap among the negative codes. -309, -305 and -301
	// all end with the notice that the transaction was rolled back, and the latter two put a
	// detail value in %1.
	codes[ pos ] = -309; msgs[ pos++
        ] = "Speicherfehler - Transaktion wurde zurückgesetzt";
	codes[ pos ] = -305; msgs[ pos++
        ] = "I/O-Fehler %1 - Transaktion wurde zurückgesetzt";
	codes[ pos ] = -301; msgs[ pos++
        ] = "Interner Datenbankfehler %1 - Transaktion wurde zurückgesetzt";
	// -300 carries its whole runtime detail in %1, while -299 on the next line has no marker at
	// all.
	codes[ pos ] = -300; msgs[ pos++ ] = "Laufzeit-SQL-Fehler - %1";
        codes[ pos ] = -299; msgs[ pos++ ] = "Anweisung vom Benutzer unterbrochen";
	codes[ pos ] = -281; msgs[ pos++
        ] = "Tabelle '%1' hat Publikationen";
	codes[ pos ] = -280; msgs[ pos++
        ] = "Publikation '%1' nicht gefunden";
	codes[ pos ] = -251; msgs[ pos++
        ] = "Fremdschlüssel '%1' für Tabelle '%2' dupliziert einen bestehenden Fremdschlüssel";
	codes[ pos ] = -250; msgs[ pos++
        ] = "Bezeichner '%1' ist zu lang";
	codes[ pos ] = -214; msgs[ pos++
        ] = "Tabelle wird benutzt";
	codes[ pos ] = -210; msgs[ pos++
        ] = "Benutzer '%1' hat die Zeile in '%2' gesperrt";
	codes[ pos ] = -208; msgs[ pos++
        ] = "Zeile seit dem letzten Lesen geändert - Vorgang abgebrochen";
	codes[ pos ] = -207; msgs[ pos++
        ] = "Falsche Anzahl von Werten für INSERT";
	codes[ pos ] = -201; msgs[ pos++
        ] = "Ungültige Einstellung für Option '%1'";
	codes[ pos ] = -200; msgs[ pos++
        ] = "Ungültige Option '%1' - keine PUBLIC-Einstellung vorhanden";
	codes[ pos ] = -199; msgs[ pos++
        ] = "INSERT/DELETE auf Cursor kann nur eine Tabelle ändern";
	// -198 uses three markers: the referenced table, the foreign key and the referencing table, in
	// that order.
	codes[ pos ] = -198; msgs[ pos++
        ] = "Primärschlüssel in der Tabelle '%1' wird vom Fremdschlüssel '%2' in der Tabelle '%3' referenziert";
	codes[ pos ] = -197; msgs[ pos++ ] = "Keine aktuelle Cursorzeile";
	codes[ pos ] = -196; msgs[ pos++
        ] = "Index '%1' für Tabelle '%2' würde nicht eindeutig sein";
	codes[ pos ] = -195; msgs[ pos++
        ] = "Spalte '%1' in Tabelle '%2' kann nicht NULL sein";
	codes[ pos ] = -194; msgs[ pos++
        ] = "Kein Primärschlüsselwert für Fremdschlüssel '%1' in Tabelle '%2'";
	// -193 quotes both the table name in %1 and the duplicated key value in %2.
	codes[ pos ] = -193; msgs[ pos++
        ] = "Primärschlüssel für Tabelle '%1' ist nicht eindeutig: Primärschlüsselwert ('%2')";
	codes[ pos ] = -190; msgs[ pos++
        ] = "Ausdruck kann nicht aktualisiert werden";
	codes[ pos ] = -187; msgs[ pos++
        ] = "Unzulässiger Cursorvorgang wurde versucht";
	codes[ pos ] = -186; msgs[ pos++
        ] = "Unterabfrage kann nicht mehr als eine Zeile zurückgeben";
	codes[ pos ] = -183; msgs[ pos++
        ] = "Index '%1' kann nicht gefunden werden";
	codes[ pos ] = -181; msgs[ pos++
        ] = "Keine Indikator-Variable für NULL-Ergebnis geliefert";
	codes[ pos ] = -180; msgs[ pos++ ] = "Cursor nicht offen";
	codes[ pos ] = -172; msgs[ pos++ ] = "Cursor bereits geöffnet";
	codes[ pos ] = -170; msgs[ pos++ ] = "Cursor wurde nicht deklariert";
	codes[ pos ] = -163; msgs[ pos++
        ] = "Abgeleitete Tabelle '%1' hat keinen Namen für die Spalte %2";
	// -162 carries the most markers of any entry, four. They hold the source type, the target
	// type, the column and the line number in the data file.
	codes[ pos ] = -162; msgs[ pos++
        ] = "Konvertierung von %1 in %2 nicht möglich. Ein fehlerhafter Wert wurde für Spalte '%3' in der Zeile %4 der Datendatei übergeben";
	codes[ pos ] = -158; msgs[ pos++
        ] = "Wert %1 für Ziel außerhalb des Bereichs";
	codes[ pos ] = -157; msgs[ pos++
        ] = "Umwandeln von %1 auf %2 nicht möglich";
	codes[ pos ] = -156; msgs[ pos++
        ] = "Ungültiger Ausdruck bei '%1'";
	codes[ pos ] = -155; msgs[ pos++ ] = "Ungültige Hostvariable";
	codes[ pos ] = -154; msgs[ pos++
        ] = "Falsche Anzahl von Parametern für Funktion '%1'";
	codes[ pos ] = -153; msgs[ pos++
        ] = "SELECT-Listen in UNION, INTERSECT oder EXCEPT passen längenmäßig nicht zueinander";
	codes[ pos ] = -152; msgs[ pos++ ] = "Ungültige ORDER BY-Angabe";
	codes[ pos ] = -151; msgs[ pos++
        ] = "Unterabfrage nur in einem Element der SELECT-Liste zulässig";
	codes[ pos ] = -150; msgs[ pos++ ] = "Ungültiger Gebrauch einer Aggregatfunktion";
	codes[ pos ] = -149; msgs[ pos++
        ] = "Funktion oder Spaltenreferenz auf '%1' muss auch in einer GROUP BY-Klausel erscheinen";
	codes[ pos ] = -148; msgs[ pos++ ] = "Unbekannte Funktion '%1'";
	codes[ pos ] = -145; msgs[ pos++ ] = "Fremdschlüsselname '%1' nicht gefunden";
	codes[ pos ] = -144; msgs[ pos++
        ] = "Spalte '%1' in mehr als einer Tabelle gefunden oder mehrmals in der SELECT-Liste verwendet - Korrelationsname erforderlich";
	codes[ pos ] = -143; msgs[ pos++ ] = "Spalte '%1' nicht gefunden";
	codes[ pos ] = -141; msgs[ pos++ ] = "Tabelle '%1' nicht gefunden";
	codes[ pos ] = -140; msgs[ pos++
        ] = "Benutzer-ID '%1' ist nicht vorhanden";
	codes[ pos ] = -134; msgs[ pos++ ] = "Funktion '%1' ist nicht eingerichtet";
	codes[ pos ] = -132; msgs[ pos++ ] = "Fehler in der SQL-Anweisung";
	codes[ pos ] = -131; msgs[ pos++ ] = "Syntaxfehler bei '%1' %2";
	codes[ pos ] = -130; msgs[ pos++ ] = "Ungültige Anweisung";
	codes[ pos ] = -127; msgs[ pos++
        ] = "Änderung der Spalte in einem Index nicht möglich";
	codes[ pos ] = -126; msgs[ pos++
        ] = "Tabelle kann nicht zwei Primärschlüssel haben";
	codes[ pos ] = -121; msgs[ pos++ ] = "Berechtigung verweigert: %1";
	codes[ pos ] = -118; msgs[ pos++
        ] = "Tabelle '%1' hat keinen Primärschlüssel";
	codes[ pos ] = -113; msgs[ pos++
        ] = "Spalte '%1' im Fremdschlüssel hat eine andere Definition als der Primärschlüssel";
	codes[ pos ] = -112; msgs[ pos++
        ] = "Tabelle hat bereits einen Primärschlüssel";
	codes[ pos ] = -111; msgs[ pos++
        ] = "Indexname '%1' ist nicht eindeutig";
	codes[ pos ] = -110; msgs[ pos++ ] = "Element '%1' ist bereits vorhanden";
	codes[ pos ] = -108; msgs[ pos++ ] = "Verbindung nicht gefunden";
	codes[ pos ] = -106; msgs[ pos++ ] = "Transaktionslogdatei kann nicht geöffnet werden - %1.";
	codes[ pos ] = -105; msgs[ pos++ ] = "Datenbank kann nicht gestartet werden - %1";
	codes[ pos ] = -103; msgs[ pos++ ] = "Ungültige Benutzer-ID bzw. ungültiges Kennwort";
	codes[ pos ] = -102; msgs[ pos++ ] = "Grenzwert für Anzahl der Verbindungen zum Datenbankserver überschritten";
	codes[ pos ] = -101; msgs[ pos++ ] = "Keine Verbindung zu einer Datenbank vorhanden";
	codes[ pos ] = -100; msgs[ pos++ ] = "Datenbankserver nicht gefunden";
	codes[ pos ] = -96; msgs[ pos++ ] = "Datenbankserver läuft bereits";
	// The two spaces before %1 belong to the string literal and remain part of the stored text.
	codes[ pos ] = -95; msgs[ pos++ ] = "Fehler bei der syntaktischen Analyse:  %1";
	codes[ pos ] = -87; msgs[ pos++ ] = "Zum Start des Servers ist der Datenbankname erforderlich";
	codes[ pos ] = -82; msgs[ pos++ ] = "Angegebene Datenbank konnte nicht gestartet werden: %1";
	codes[ pos ] = -78; msgs[ pos++ ] = "Dynamischer Speicher erschöpft";
	codes[ pos ] = -75; msgs[ pos++ ] = "Angeforderter Start/Stopp der Datenbank abgelehnt";
        // The first positive code, 100, is the 173rd entry and lands at index 172. The 172
        // negative codes occupy indexes 0 to 171, and the 15 positive ones, 100 to 151, fill
        // indexes 172 to 186.
        codes[ pos ] = 100; msgs[ pos++
        ] = "Zeile nicht gefunden";
	codes[ pos ] = 101; msgs[ pos++ ] = "Wert abgeschnitten";
	codes[ pos ] = 111; msgs[ pos++ ] = "Anweisung kann nicht ausgeführt werden";
	codes[ pos ] = 130; msgs[ pos++
        ] = "Eine Zeile wurde gelöscht, da sie nicht in das neue Schema-Format konvertiert werden konnte.";
        // 137 names the affected table through %1 without quotes, unlike most table-name entries
        // in this list.
        codes[ pos ] = 137; msgs[ pos++
        ] = "Zeile wurde aus Tabelle %1 gelöscht, um referenzielle Integrität zu bewahren";
	codes[ pos ] = 138; msgs[ pos++ ] = "Publikationsprädikate wurden nicht ausgewertet";
	codes[ pos ] = 139; msgs[ pos++ ] = "Option '%1' mehr als einmal angegeben";
	codes[ pos ] = 143; msgs[ pos++ ] = "Erneuter Versuch, von einer beschädigten Seite zu lesen (Seite '%1')";
	codes[ pos ] = 144; msgs[ pos++ ] = "Spiegeldatei erfordert höheren checksum_level-Wert";
	codes[ pos ] = 145; msgs[ pos++ ] = "Download von zwei Zeilen mit demselben Primärschlüssel für Tabelle '%1'";
	codes[ pos ] = 146; msgs[ pos++ ] = "Warteschlange '%1' für die Ereignisbenachrichtigung ist voll, Benachrichtigung verworfen";
	codes[ pos ] = 147; msgs[ pos++ ] = "Ereignisbenachrichtigung verloren auf Warteschlange '%1'";
	// 148 repeats the text of -1263 with a warning word in front, so the same missing-queue
	// condition exists under both a negative and a positive code.
	codes[ pos ] = 148; msgs[ pos++ ] = "Warnung: Warteschlange '%1' für die Ereignisbenachrichtigung nicht gefunden";
	codes[ pos ] = 150; msgs[ pos++ ] = "Datenbank enthält keine zu synchronisierenden Tabellen";
	// Last pair: pos is 186 when this statement runs and 187 afterwards, equal to the array
	// length, so every slot of both arrays holds a code and a message.
	codes[ pos ] = 151; msgs[ pos++ ] = "UltraLite hat die Datenbank(en) beim Start wiederhergestellt.";
    }
}
