/*
 * Supplies French text for the UltraLiteJ load, unload and info utilities as a resource bundle
 * keyed by error code or message name. ResourceBundle.getBundle can pick this class for a French
 * locale through the _fr suffix on its name, then answers each key lookup from the table returned
 * by getContents. Any key missing here is looked up in the parent bundle, if one is set. The class
 * holds no state besides the static table.
 */
package com.welredex.ultralitej16.support;

import java.util.ListResourceBundle;

/**
 * The ERR_ constants used as keys come from the implemented UtErrorCodes interface.
 * ListResourceBundle requires every key to be a String, so those constants must be String values
 * for lookups by error code to find these entries.
 */
public final class UtMsgsBundle_fr extends ListResourceBundle
 implements UtErrorCodes, UtHelpMsgs{

	/**
	 * ListResourceBundle calls this when it first needs a key and builds its key-to-value map from
	 * the rows. A null key or value in any row makes that build fail with a NullPointerException.
	 * If a key appeared twice, the later row would replace the earlier one.
	 */
	public Object[][] getContents() {
		// Hands back the shared static array itself rather than a copy, so every instance of this
		// bundle reads the same rows.
		return _contents;
	}

		
	/**
	 * Each row is a key followed by its French text, grouped as error messages, usage and help
	 * lines, database information lines, and progress messages. Accented letters are written as
	 * Unicode escapes. The {0} and {1} placeholders and the doubled apostrophes follow
	 * java.text.MessageFormat pattern syntax, where two apostrophes print as one. For example,
	 * formatting the ERR_TYPE_NOT_FOUND text with {1} set to Foo gives "le type 'Foo' n'existe
	 * pas". The final keyword fixes only the array reference, so its rows stay writable.
	 */
	final static Object[][] _contents = {

		// Error messages

		{ERR_OUT_OF_MEMORY,								"Erreur UltraLiteJ [{0}] : m\u00e9moire satur\u00e9e"},
		{ERR_ILLEGAL_SWITCH, 							"Erreur UltraLiteJ [{0}] : option incorrecte : {1}"},
		{ERR_NO_VALUE_FOR_SWITCH, 						"Erreur UltraLiteJ [{0}] : aucune valeur pour l''option : {1}"},
		{ERR_UNEXPECTED_SWITCH_VALUE, 					"Erreur UltraLiteJ [{0}] : valeur inattendue pour l''option : {1}"},
		{ERR_VALUE_REQUIRED, 							"Erreur UltraLiteJ [{0}] : valeur obligatoire pour l''option : {1}"},
		{ERR_REQUIRED_SWITCH_MISSING, 					"Erreur UltraLiteJ [{0}] : option requise manquante : {1}"},
		{ERR_MISSING_OUTPUT_FILE, 						"Erreur UltraLiteJ [{0}] : fichier de r\u00e9sultat manquant"},					
		{ERR_CONFLICTING_SWITCHES,						"Erreur UltraLiteJ [{0}] : options en conflit : {1}"},
		{ERR_ILLEGAL_VALUE, 							"Erreur UltraLiteJ [{0}] : valeur incorrecte : {1}"},
		{ERR_FILE_ALREADY_EXISTS, 						"Erreur UltraLiteJ [{0}] : Cela \u00e9craserait ''{1}''"},
		{ERR_TYPE_NOT_FOUND, 							"Erreur UltraLiteJ [{0}] : le type ''{1}'' n''existe pas"},
		{ERR_INPUT_FILE_NOT_FOUND, 						"Erreur UltraLiteJ [{0}] : le fichier d''entr\u00e9e ''{1}'' n''existe pas"},
		{ERR_MISSING_INPUT_FILE, 						"Erreur UltraLiteJ [{0}] : fichier d''entr\u00e9e manquant"},
		{ERR_GENERATED_FILENAME_TOO_LONG,				"Erreur UltraLiteJ [{0}] : les noms de fichier g\u00e9n\u00e9r\u00e9s pour la colonne blobFile sont trop longs ; essayez d''\u00e9largir la colonne des noms de fichier"},
		

		// General information
		{"USAGE_ULJLOAD", "SQL Anywhere UltraLiteJ - Utilitaire de chargement de bdd"},
		{"USAGE_ULJUNLOAD", "SQL Anywhere UltraLiteJ - Utilitaire de d\u00e9chargement de bdd"},
		{"USAGE_ULJINFO", "SQL Anywhere UltraLiteJ - Utilitaire Informations de bdd"},

		{"USAGE_LOADCLI", "Syntaxe : uljload [options] <fich. XML>\n\tCr\u00e9er et charger les donn\u00e9es dans une nouvelle base de donn\u00e9es UltraLiteJ depuis <fich. XML>."},
		{"USAGE_UNLOADCLI", "Syntaxe : uljunload [options] <fich. XML>\n\tD\u00e9charger une base de donn\u00e9es UltraLiteJ dans <fich. XML>."},

		{"USAGE_OPTHEAD", "Opts :"},
		{"USAGE_ARG_A", "\t-a\tAjouter dans une base de donn\u00e9es existante."},
		{"USAGE_ARG_B", "\t-b <taille blob max.>\n\t\tTaille maximale des donn\u00e9es blob/char r\u00e9cup\u00e9r\u00e9es en XML."},
		{"USAGE_ARG_C", "\t-c <fichier> Fichier de base de donn\u00e9es."},
		{"USAGE_ARG_D", "\t-d\tDonn\u00e9es uniquement -- ignorer le sch\u00e9ma."},
		{"USAGE_ARG_E", "\t-e table,...\n\t\tExclure les donn\u00e9es des tables nomm\u00e9es dans la liste."},
		{"USAGE_ARG_EK", "\t-ek <cl\u00e9> Cl\u00e9 de cryptage."},
		{"USAGE_ARG_F", "\t-f <r\u00e9pertoire>\n\t\tR\u00e9pertoire de stockage des colonnes d\u00e9passant <taille blob max.>."},
		{"USAGE_ARG_F_LOAD", "\t-f <r\u00e9pertoire>\n\t\tIR\u00e9pertoire de chargement. Chemins d'acc\u00e8s aux fich."},
		{"USAGE_ARG_I", "\t-i\tIns\u00e9rer des lignes pour la synchronisation avec t\u00e9l\u00e9chargement."},
		{"USAGE_ARG_N", "\t-n\tSch\u00e9ma uniquement -- ignorer les donn\u00e9es."},
		{"USAGE_ARG_P", "\t-p\tMot de passe pour se connecter \u00e0 la base de donn\u00e9es."},
		{"USAGE_ARG_Q", "\t-q\tNon d\u00e9taill\u00e9 : ne pas afficher les messages."},
		{"USAGE_ARG_T", "\t-t table,...\n\t\tExtraire uniq. les donn\u00e9es pour les tables de la liste."},
		{"USAGE_ARG_V", "\t-v\tMessages d\u00e9taill\u00e9s."},
		{"USAGE_ARG_Y", "\t-y\tEcraser le fichier s'il existe d\u00e9j\u00e0."},
		{"USAGE_ARG_Z", "\t-z <taille>\n\t\tTaille de page \u00e0 utiliser pour cr\u00e9er la base de donn\u00e9es."},

		{"INFO_DBNAME", "Nom de la base de donn\u00e9es : {0}"},
		{"INFO_FILENAME","Fichier disque : ''{0}''"},
		{"INFO_DBID", "ID de la base de donn\u00e9es : {0}"},
		{"INFO_PGSIZE", "Taille des pages : {0}"},
		{"INFO_ROWSFORUL", "{0} lignes pour le prochain t\u00e9l\u00e9chargement"},
		{"INFO_DATE_FORMAT", "Format de date : {0}"},
		{"INFO_DATE_ORDER", "Ordre des dates : {0}"}, 
		{"INFO_NEAREST_CENTURY", "Si\u00e8cle le plus proche : {0}"},
		{"INFO_PRECISION", "Pr\u00e9cision num\u00e9rique : {0}"},
		{"INFO_SCALE", "Echelle num\u00e9rique : {0}"},
		{"INFO_TIME_FORMAT", "Format d''heure : {0}"},
		{"INFO_TIMESTAMP_FORMAT", "Format d''estampille : {0}"},
		{"INFO_TIMESTAMP_INCREMENT", "Incr\u00e9mentation d''estampille : {0}"},
        {"INFO_NUM_TABLES",	"Nombre de tables : {0}"},
        {"INFO_NUM_COLUMNS", "Nombre de colonnes : {0}"},
        {"INFO_NUM_PUBLICATIONS", "Nombre de publications : {0}"},
        {"INFO_NUM_TABLESFORUL", "Nombre de tables dans des publications : {0}"},
        {"INFO_NUM_NOSYNC_TABLES", "Nombre de tables qui ne sont jamais synchronis\u00e9es : {0}"},
        {"INFO_NUM_PRIME_KEYS", "Nombre de cl\u00e9s primaires : {0}"},
        {"INFO_NUM_FOREIGN_KEYS", "Nombre de cl\u00e9s \u00e9trang\u00e8res : {0}"},
        {"INFO_NUM_INDEXES", "Nombre d''index : {0}"},
        {"INFO_LAST_DOWNLOAD", "Dernier transfert : {0}"},
        {"INFO_UPLOAD_OK", "T\u00e9l\u00e9chargement REUSSI : {0}"},
        {"INFO_TIMESTAMP_WITH_TIME_ZONE_FORMAT", "Format d''estampille avec fuseau horaire : {0}"},

		// INFORMATIONAL MESSAGES
		{"VERB_LOAD", "Chargement de la base de donn\u00e9es UltraLiteJ."},
		{"VERB_LOADSCHEMA", "Chargement du sch\u00e9ma."},
		{"VERB_LOADTABLE", "Cr\u00e9ation de la table ''{0}''."},
		{"VERB_LOADXTAB", "{0} tables ont \u00e9t\u00e9 cr\u00e9\u00e9es."},
		{"VERB_LOADDATA", "Chargement des donn\u00e9es pour la table ''{0}''."},
		{"VERB_LOADROWS", "{0} lignes charg\u00e9es avec succ\u00e8s pour la table''{1}''."},
		{"VERB_DONELOAD", "Chargement termin\u00e9."},

		{"VERB_UNLOAD", "D\u00e9chargement de la base de donn\u00e9es UltraLiteJ."},
		{"VERB_UNLOADSCHEMA", "D\u00e9chargement du sch\u00e9ma."},
		{"VERB_UNLOADTABLE", "Enregistrement de la table ''{0}''."},
		{"VERB_UNLOADXTAB", "{0} tables ont \u00e9t\u00e9 enregistr\u00e9es."},
		{"VERB_UNLOADDATA", "D\u00e9chargement des donn\u00e9es pour la table ''{0}''."},
		{"VERB_UNLOADROWS", "{0} lignes d\u00e9charg\u00e9es avec succ\u00e8s dans la table ''{1}''."},
		{"VERB_DONEUNLOAD", "D\u00e9chargement termin\u00e9."},
		
	};
		
}
