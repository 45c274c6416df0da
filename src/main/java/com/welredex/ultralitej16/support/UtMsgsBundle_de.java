/*
 * Supplies German text for the UltraLiteJ command-line tools' messages: error reports, usage and
 * option help, database information labels, and progress lines for loading and unloading. All of
 * it is one static key/value table. The standard ResourceBundle machinery reads that table through
 * getContents the first time a key is looked up. Callers then fetch strings by key and fill in the
 * numbered placeholders themselves.
 */
package com.welredex.ultralitej16.support;

import java.util.ListResourceBundle;

/**
 * The _de suffix lets ResourceBundle.getBundle pick this class for German locales. A key missing
 * here is looked up in the parent bundle, which by the usual naming is the one without a locale
 * suffix, if it exists. Implementing the two interfaces brings their constants into scope, so the
 * ERR_ keys below can be written without a qualifier. ListResourceBundle casts every key to
 * String, so those constants must be strings, or loading the bundle fails.
 */
public final class UtMsgsBundle_de extends ListResourceBundle implements
        UtErrorCodes, UtHelpMsgs {

    /**
     * ListResourceBundle calls this lazily and copies each pair into its own hash map on the first
     * lookup, so later lookups do not touch the array again. A null key or value in the table
     * makes that load throw NullPointerException. A key listed twice keeps only the value that
     * appears later.
     */
    public Object[][] getContents() {
        // Returns the shared static array itself, not a copy, so the bundle's map is built
        // straight from _contents.
        return _contents;
    }

    static final Object[][] _contents = {
            {ERR_OUT_OF_MEMORY,
                    "UltraLiteJ-Fehler [{0}]: Kein Speicher mehr"},
            {ERR_ILLEGAL_SWITCH,
                    "UltraLiteJ-Fehler [{0}]: Unzul\u00E4ssiger Parameter gefunden: {1}"},
            {ERR_NO_VALUE_FOR_SWITCH,
                    "UltraLiteJ-Fehler [{0}]: Kein Wert f\u00FCr Parameter: {1}"},
            {ERR_UNEXPECTED_SWITCH_VALUE,
                    "UltraLiteJ-Fehler [{0}]: Unerwarteter Wert f\u00FCr Parameter: {1}"},
            {ERR_VALUE_REQUIRED,
                    "UltraLiteJ-Fehler [{0}]: Wert erforderlich f\u00FCr Parameter: {1}"},
            {ERR_REQUIRED_SWITCH_MISSING,
                    "UltraLiteJ-Fehler [{0}]: Erforderlicher Parameter fehlt: {1}"},
            {ERR_MISSING_OUTPUT_FILE,
                    "UltraLiteJ-Fehler [{0}]: Ausgabedatei fehlt"},
            {ERR_CONFLICTING_SWITCHES,
                    "UltraLiteJ-Fehler [{0}]: Parameter in Konflikt: {1}"},
            {ERR_ILLEGAL_VALUE,
                    "UltraLiteJ-Fehler [{0}]: Unzul\u00E4ssiger Wert gefunden: {1}"},
            {ERR_FILE_ALREADY_EXISTS,
                    "UltraLiteJ-Fehler [{0}]: Das w\u00FCrde ''{1}'' \u00FCberschreiben"},
            {ERR_TYPE_NOT_FOUND,
                    "UltraLiteJ-Fehler [{0}]: Typ ''{1}'' ist nicht vorhanden"},
            {ERR_INPUT_FILE_NOT_FOUND,
                    "UltraLiteJ-Fehler [{0}]: Eingabedatei ''{1}'' ist nicht vorhanden"},
            {ERR_MISSING_INPUT_FILE,
                    "UltraLiteJ-Fehler [{0}]: Fehlende Eingabedatei"},
            {
                    ERR_GENERATED_FILENAME_TOO_LONG,
                    "UltraLiteJ-Fehler [{0}]: Generierte Dateinamen f\u00FCr blobfile-Spalte zu lang; verl\u00E4ngern Sie die Dateinamenspalte"},

            {"USAGE_ULJLOAD",
                    "SQL Anywhere UltraLiteJ-Dienstprogramm zum Laden von Datenbanken"},
            {"USAGE_ULJUNLOAD",
                    "SQL Anywhere UltraLiteJ-Dienstprogramm zum Entladen von Datenbanken"},
            {"USAGE_ULJINFO",
                    "SQL Anywhere UltraLiteJ-Dienstprogramm f\u00FCr Datenbankinformationen"},

            {"USAGE_LOADCLI",
                    "Syntax: uljload [Optionen] <XML-Datei>\n\t"
                            + "Neue UltraLiteJ-Datenbank erstellen und Daten aus der <XML-Datei> einlesen."},
            {"USAGE_UNLOADCLI",
                    "Syntax: uljunload [Optionen] <XML-Datei>\n\t"
                            + "UltraLiteJ-Datenbank in die <XML-Datei> entladen."},

            {"USAGE_OPTHEAD", "Optionen:"},
            {"USAGE_ARG_A", "\t-a\tZu einer bestehenden Datenbank hinzuf\u00FCgen."},
            {"USAGE_ARG_B", "\t-b <Max. Blobgr\u00F6\u00DFe>\n\t\t"
                    + "Maximale Gr\u00F6\u00DFe der Blob-/Zeichendatenausgabe in XML."},
            {"USAGE_ARG_C", "\t-c <Datei> Datenbankdatei."},
            {"USAGE_ARG_D", "\t-d\tNur Daten - Schema ignorieren."},
            {"USAGE_ARG_E", "\t-e Tabelle,...\n\t\t"
                    + "Daten f\u00FCr in der Liste aufgef\u00FChrte Tabellen."},
            {"USAGE_ARG_EK", "\t-ek <Schl\u00FCssel> Chiffrierschl\u00FCssel."},
            {"USAGE_ARG_F", "\t-f <Verzeichnis>\n\t\t"
                    + "Verzeichnis zum Speichern von Spalten, die gr\u00F6\u00DFer sind als <max. Blobgr\u00F6\u00DFe>."},
            {"USAGE_ARG_F_LOAD","\t-f <Verzeichnis>\n\t\t"+"Verzeichnis zum Laden von .File-Pfaden."},
            {"USAGE_ARG_I",
                    "\t-i\tZeilen f\u00FCr die Upload-Synchronisation einf\u00FCgen."},
            {"USAGE_ARG_N", "\t-n\tNur Schema - Daten ignorieren."},
            {"USAGE_ARG_P",
                    "\t-p\tKennwort f\u00FCr die Verbindung mit der Datenbank."},
            { "USAGE_ARG_Q", "\t-q\tStiller Modus: Keine Meldungen ausgeben"},
            {"USAGE_ARG_T", "\t-t Tabelle,...\n\t\tNur Daten f\u00FCr die in der Liste enthaltenen Tabellen ausgeben."},
            {"USAGE_ARG_V", "\t-v\tMeldungen ausf\u00FChrlich ausgeben."},
            {"USAGE_ARG_Y",
                    "\t-y\tDatei \u00FCberschreiben, wenn bereits vorhanden."},
            {
                    "USAGE_ARG_Z",
                    "\t-z <Seitengr\u00F6\u00DFe>\n\t\tSeitengr\u00F6\u00DFe f\u00FCr die Erstellung der Datenbank."},

            {"INFO_DBNAME", "Datenbankname: {0}"},
            {"INFO_FILENAME", "Festplattendatei: ''{0}''"},
            {"INFO_DBID", "Datenbank-ID: {0}"},
            {"INFO_PGSIZE", "Seitengr\u00F6\u00DFe: {0}"},
            {"INFO_ROWSFORUL", "{0} Zeilen f\u00FCr den n\u00E4chsten Upload"},
            {"INFO_DATE_FORMAT", "Datumsformat: {0}"},
            {"INFO_DATE_ORDER", "Datumsreihenfolge: {0}"},
            {"INFO_NEAREST_CENTURY", "N\u00E4chstes Jahrhundert: {0}"},
            {"INFO_PRECISION", "Anzahl Gesamtstellen: {0}"},
            {"INFO_SCALE", "Dezimalstellen: {0}"},
            {"INFO_TIME_FORMAT", "Zeitformat: {0}"},
            {"INFO_TIMESTAMP_FORMAT", "Zeitstempelformat: {0}"},
            {"INFO_TIMESTAMP_INCREMENT", "Zeitstempel-Inkrementierungsstufe: {0}"},
            {"INFO_NUM_TABLES", "Anzahl von Tabellen: {0}"},
            {"INFO_NUM_COLUMNS", "Anzahl von Spalten: {0}"},
            {"INFO_NUM_PUBLICATIONS", "Anzahl von Publikationen: {0}"},
            {"INFO_NUM_TABLESFORUL",
                    "Anzahl der Tabellen, die in Publikationen enthalten sind: {0}"},
            {"INFO_NUM_NOSYNC_TABLES",
                    "Anzahl von Tabellen, die nie synchronisiert werden: {0}"},
            {"INFO_NUM_PRIME_KEYS", "Anzahl von Prim\u00E4rschl\u00FCsseln: {0}"},
            {"INFO_NUM_FOREIGN_KEYS", "Anzahl von Fremdschl\u00FCsseln: {0}"},
            {"INFO_NUM_INDEXES", "Anzahl von Indizes: {0}"},
            {"INFO_LAST_DOWNLOAD", "Letzter Download am {0}"},
            {"INFO_UPLOAD_OK", "Upload OK: {0}"},
            {"INFO_TIMESTAMP_WITH_TIME_ZONE_FORMAT", "Zeitstempel mit Zeitzonenformat: {0}"},

            {"VERB_LOAD", "UltraLite J-Datenbank wird geladen."},
            {"VERB_LOADSCHEMA", "Schema wird geladen."},
            {"VERB_LOADTABLE", "Tabelle ''{0}'' wird erstellt"},
            {"VERB_LOADXTAB", "{0} Tabellen erstellt."},
            {"VERB_LOADDATA", "Daten f\u00FCr Tabelle ''{0}'' werden geladen."},
            {"VERB_LOADROWS",
                    "{0} Zeilen in Tabelle ''{1}'' erfolgreich geladen."},
            {"VERB_DONELOAD", "Ladevorgang abgeschlossen."},
            {"VERB_UNLOAD", "UltraLite J-Datenbank wird entladen."},
            {"VERB_UNLOADSCHEMA", "Schema wird entladen."},
            {"VERB_UNLOADTABLE", "Tabelle ''{0}'' wird gespeichert."},
            {"VERB_UNLOADXTAB", "{0} Tabellen gespeichert."},
            {"VERB_UNLOADDATA",
                    "Daten f\u00FCr Tabelle ''{0}'' werden entladen."},
            {"VERB_UNLOADROWS",
                    "{0} Zeilen erfolgreich in Tabelle ''{1}'' entladen."},
            {"VERB_DONEUNLOAD", "Entladevorgang abgeschlossen."},

    };
}
