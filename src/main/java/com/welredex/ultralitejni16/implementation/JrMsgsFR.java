/*
 * Builds a French table of database error and warning messages keyed by numeric SQL code, and
 * installs it in JrMsgs. loadErrMsgs allocates two parallel arrays of 187 slots and hands both to
 * JrMsgs' static fields at once. It then writes each code into codes[i] and its text into msgs[i]
 * with one shared running index, so slot i of one array always pairs with slot i of the other.
 * Codes run in ascending order from -1625 to 151: negative values for errors, and positive values
 * for warnings and statuses such as 100. Texts carry numbered placeholders from %1 up to %4 and
 * spell accented letters with Unicode escapes.
 */
package com.welredex.ultralitejni16.implementation;

import com.welredex.ultralitejni16.SQLCode;

/**
 * Has no fields of its own and a single static method, so all of its work happens through
 * loadErrMsgs writing into JrMsgs; the annotation only suppresses javadoc warnings for the class.
 */
@SuppressWarnings ("javadoc")
public final class JrMsgsFR implements SQLCode {

    // Builds the whole table in one pass and has no parameters or return value, so its only effect
    // is on JrMsgs._msgs and JrMsgs._codes. Calling it again allocates fresh arrays and replaces
    // the earlier ones rather than adding to them. JniException is declared because the allocation
    // failure path goes through JniException.outOfMemory.
    static void loadErrMsgs() throws JniException {
        // Running slot index shared by both arrays. It starts at 0 and advances only in the
        // msgs[i++] step, once per pair, so after the last pair it equals 187, the number of
        // entries written.
        int i = 0;
        // Both start as null so that they are definitely assigned after the try block, even when
        // an allocation fails and the catch runs instead.
        String[] msgs = null;
        int[] codes = null;

        // Allocation is wrapped so that an OutOfMemoryError is caught here and reported through
        // the JNI layer's own out-of-memory call instead of propagating as a raw Error.
        try {
            // The size 187 must equal the number of code/message pairs below. There are exactly
            // 187, so every slot is filled. Adding a pair without raising both sizes would throw
            // ArrayIndexOutOfBoundsException at the first write past index 186, and removing one
            // would leave a trailing null message with code 0.
            msgs = new String[187];
            codes = new int[187];
        }
        catch (OutOfMemoryError ex) {
            // On this path codes is still null. msgs is also null if its own allocation was the
            // one that failed.
            JniException.outOfMemory();
        }
        // The arrays are handed to JrMsgs before any slot is written. Because Java arrays are
        // shared by reference, every write below lands in the arrays JrMsgs now holds. Until the
        // method returns, the slots not yet reached hold null messages and 0 codes.
        JrMsgs._msgs = msgs;
        // Whatever these two fields held before is replaced here, so a table loaded earlier is not
        // merged with this one.
        JrMsgs._codes = codes;

        // Each pair writes the code with i unchanged, then stores the message at the same i and
        // increments it, so codes[0] is -1625 and msgs[0] is its text. Writing codes[i++] instead
        // would shift every code one slot away from its message. Pairs stay in ascending code
        // order from here to 151 at the end.
        codes[i] = -1625;
        msgs[i++] =
            "Le fichier de d\u00e9ploiement de la base de donn\u00e9es UltraLite est incorrect (code : %1, fichier : %2)";

        codes[i] = -1506;
        msgs[i++] = "Classement inconnu '%1'";

        codes[i] = -1498;
        msgs[i++] = "'%1' est une propri\u00e9t\u00e9 inconnue";

        codes[i] = -1497;
        // -1497 takes two values, %1 for the authentication status and %2 for its value. The text
        // continues on the next line only for width; the string itself is a single literal.
        msgs[i++] =
            "La synchronisation a \u00e9chou\u00e9 car MobiLink a renvoy\u00e9 l'\u00e9tat d'authentification '%1' avec la valeur '%2'";

        codes[i] = -1496;
        msgs[i++] =
            "Erreur LOAD TABLE : Contenu incorrect trouv\u00e9 \u00e0 la ligne %1 du fichier de donn\u00e9es";

        codes[i] = -1453;
        msgs[i++] =
            "La colonne spatiale '%1' ne peut pas \u00eatre incluse dans une cl\u00e9 primaire, ni dans un index unique";

        codes[i] = -1444;
        // Trailing punctuation is part of the stored string: this entry ends with a full stop
        // while most others do not.
        msgs[i++] =
            "La transformation du SRID %1 en %2 n'est pas support\u00e9e.";

        codes[i] = -1409;
        msgs[i++] =
            "Syst\u00e8me de r\u00e9f\u00e9rence spatiale inconnu (%1)";

        codes[i] = -1382;
        msgs[i++] =
            "Le transfert a \u00e9chou\u00e9 en raison d'une valeur de ligne incorrecte ou non support\u00e9e";

        codes[i] = -1328;
        msgs[i++] =
            "La table '%1' doit \u00eatre synchronis\u00e9e pour figurer dans la publication '%2'";

        codes[i] = -1315;
        // The backslash-quote sequences put literal double quotes around go inside the Java
        // string; the same escape appears in -1198 below.
        msgs[i++] =
            "Le fichier de script ne contient pas de d\u00e9limiteur \"go\" d'instruction sur une ligne distincte";

        codes[i] = -1313;
        msgs[i++] = "Longueur de cha\u00eene maximale d\u00e9pass\u00e9e";

        // -1305 carries three markers, %1 through %3. Entries range from no markers, as in -1313
        // just above, to four in -162 further down.
        codes[i] = -1305;
        msgs[i++] =
            "Erreur de communication MobiLink -- code : %1, param\u00e8tre : %2, code syst\u00e8me : %3";

        codes[i] = -1277;
        msgs[i++] = "Le param\u00e8tre '%1' ne peut pas \u00eatre NULL";

        codes[i] = -1267;
        msgs[i++] = "Le param\u00e8tre d'\u00e9v\u00e9nement '%1' est introuvable";

        codes[i] = -1266;
        msgs[i++] =
            "Aucune notification dans le d\u00e9lai imparti pour la file d'attente '%1'";

        codes[i] = -1265;
        msgs[i++] = "L'objet d'\u00e9v\u00e9nement nomm\u00e9 '%1' existe d\u00e9j\u00e0";

        codes[i] = -1264;
        msgs[i++] = "Nom d'objet d'\u00e9v\u00e9nement '%1' incorrect";

        codes[i] = -1263;
        msgs[i++] =
            "La file d'attente des notifications d'\u00e9v\u00e9nement '%1' est introuvable";

        codes[i] = -1230;
        msgs[i++] = "Trop de curseurs sont ouverts";

        codes[i] = -1224;
        // Marker numbers here are out of sentence order: %2, the parameter, comes before %1, the
        // profile name. -210 and -163 below do the same, so a reworded text may move markers
        // around but must keep each number attached to its meaning.
        msgs[i++] =
            "Le param\u00e8tre '%2' du profil de synchronisation '%1' est incorrect";

        codes[i] = -1223;
        msgs[i++] = "Le profil de synchronisation '%1' existe d\u00e9j\u00e0";

        codes[i] = -1217;
        msgs[i++] = "Le profil de synchronisation '%1' est introuvable";

        codes[i] = -1198;
        // The double quotes around %1 need escaping; most other entries quote markers with
        // apostrophes, which need no escape in a Java string.
        msgs[i++] = "L'utilisateur \"%1\" existe d\u00e9j\u00e0";

        codes[i] = -1186;
        msgs[i++] = "Echec de la validation de page de base de donn\u00e9es, code : %1";

        codes[i] = -1185;
        msgs[i++] = "Echec de la validation d'index pour la table %1, index %2, code : %3";

        codes[i] = -1138;
        msgs[i++] = "Le miroir '%1' ne correspond pas \u00e0 la base de donn\u00e9es '%2'";

        codes[i] = -1132;
        msgs[i++] = "Risque de d\u00e9passement de la taille de ligne maximale pour la table '%1'";

        codes[i] = -1118;
        msgs[i++] = "Impossible de modifier l'identificateur distant MobiLink lorsque l'\u00e9tat du dernier t\u00e9l\u00e9chargement est inconnu";

        codes[i] = -1117;
        msgs[i++] = "Une ligne ne peut pas \u00eatre stock\u00e9e car sa taille est sup\u00e9rieure \u00e0 la taille de page de la base de donn\u00e9es";

        codes[i] = -1111;
        msgs[i++] = "Les informations sur la synchronisation n'ont pas \u00e9t\u00e9 fournies";

        codes[i] = -1110;
        msgs[i++] = "La synchronisation UltraLite ne peut pas aboutir car une autre synchronisation est en cours";

        codes[i] = -1109;
        msgs[i++] = "Impossible d'effectuer l'op\u00e9ration demand\u00e9e depuis que cette base de donn\u00e9es utilise le cryptage sans cl\u00e9";

        codes[i] = -1107;
        msgs[i++] = "Trop de r\u00e9f\u00e9rences \u00e0 un objet BLOB";

        codes[i] = -1106;
        msgs[i++] = "Trop de publications sp\u00e9cifi\u00e9es pour l'op\u00e9ration";

        codes[i] = -1104;
        msgs[i++] = "Il y a trop d'utilisateurs dans la base de donn\u00e9es";

        codes[i] = -1103;
        msgs[i++] = "Aucun transfert partiel n'a \u00e9t\u00e9 trouv\u00e9";

        codes[i] = -1102;
        msgs[i++] = "Impossible de retenter le transfert car le t\u00e9l\u00e9chargement n'est pas termin\u00e9";

        codes[i] = -1101;
        msgs[i++] = "La colonne '%1' n'appartient \u00e0 aucun index de la table qui la contient";

        codes[i] = -1100;
        msgs[i++] = "L'op\u00e9ration a \u00e9chou\u00e9 car le type de la colonne '%1' ne prend pas en charge les flux en continu";

        codes[i] = -1092;
        msgs[i++] = "La m\u00e9thode que vous avez tent\u00e9 d'appeler n'a pas \u00e9t\u00e9 activ\u00e9e pour votre application";

        codes[i] = -1053;
        msgs[i++] = "'%1' est une valeur incorrecte pour '%2'";

        codes[i] = -1006;
        msgs[i++] = "Impossible de d\u00e9marrer la base de donn\u00e9es sp\u00e9cifi\u00e9e : '%1' n'est pas un fichier de base de donn\u00e9es correct";

        codes[i] = -1005;
        msgs[i++] = "Impossible de d\u00e9marrer la base de donn\u00e9es sp\u00e9cifi\u00e9e : '%1' a \u00e9t\u00e9 cr\u00e9\u00e9 dans une autre version du logiciel";

        codes[i] = -1004;
        msgs[i++] = "Impossible de d\u00e9marrer la base de donn\u00e9es sp\u00e9cifi\u00e9e : '%1' n'est pas une base de donn\u00e9es";

        codes[i] = -1002;
        msgs[i++] = "L'option '%1' n'est pas reconnue";

        codes[i] = -984;
        msgs[i++] = "La DLL de cryptage '%1' n'a pas pu \u00eatre initialis\u00e9e";

        codes[i] = -975;
        msgs[i++] = "ID de volume incorrect pour '%1'";

        codes[i] = -974;
        msgs[i++] = "L'E/S du fichier a \u00e9chou\u00e9 pour '%1'";

        codes[i] = -960;
        msgs[i++] = "Erreur de d\u00e9compactage : %1";

        codes[i] = -959;
        msgs[i++] = "Erreur de compactage : %1";

        codes[i] = -956;
        msgs[i++] = "Les informations relatives \u00e0 la synchronisation sont incompl\u00e8tes ou incorrectes, v\u00e9rifiez '%1'";

        codes[i] = -955;
        msgs[i++] = "Cette connexion existe d\u00e9j\u00e0";

        codes[i] = -954;
        msgs[i++] = "Impossible de trouver la base de donn\u00e9es '%1'";

        codes[i] = -953;
        msgs[i++] = "La mise \u00e0 jour d'un sch\u00e9ma n'est actuellement pas autoris\u00e9e";

        codes[i] = -952;
        msgs[i++] = "L'\u00e9tat du dernier t\u00e9l\u00e9chargement de synchronisation est inconnu";

        codes[i] = -937;
        msgs[i++] = "R\u00e9f\u00e9rence ou op\u00e9ration incorrecte pour la contrainte '%1'";

        codes[i] = -934;
        msgs[i++] = "Impossible de d\u00e9marrer la base de donn\u00e9es sp\u00e9cifi\u00e9e : le serveur doit \u00eatre mis \u00e0 niveau pour d\u00e9marrer la base %1";

        codes[i] = -929;
        msgs[i++] = "La contrainte '%1' est introuvable";

        codes[i] = -908;
        msgs[i++] = "Une op\u00e9ration incorrecte a \u00e9t\u00e9 effectu\u00e9e sur un objet ferm\u00e9";

        codes[i] = -876;
        msgs[i++] = "M\u00e9moire insuffisante sur le client";

        codes[i] = -873;
        msgs[i++] = "%1 a renvoy\u00e9 plusieurs jeux de r\u00e9sultats";

        codes[i] = -863;
        msgs[i++] = "La requ\u00eate group\u00e9e contient plusieurs fonctions d'agr\u00e9gat DISTINCT";

        codes[i] = -861;
        msgs[i++] = "L'expression d'agr\u00e9gat '%1' contient plusieurs colonnes dont certaines sont des r\u00e9f\u00e9rences externes";

        codes[i] = -857;
        msgs[i++] = "La synchronisation a \u00e9chou\u00e9 en raison d'une erreur sur le serveur: %1";

        codes[i] = -853;
        msgs[i++] = "L'\u00e9tat du curseur n'est pas correct";

        codes[i] = -851;
        msgs[i++] = "Erreur de d\u00e9cryptage : %1";

        codes[i] = -840;
        msgs[i++] = "Cl\u00e9 de cryptage incorrecte ou manquante";

        codes[i] = -839;
        msgs[i++] = "Le transfert a \u00e9chou\u00e9 en raison de conflits avec les lignes existantes sur la table '%1' (ligne : %2)";

        codes[i] = -831;
        msgs[i++] = "La d\u00e9finition pour l'alias '%1' doit appara\u00eetre avant sa premi\u00e8re r\u00e9f\u00e9rence";

        codes[i] = -830;
        msgs[i++] = "L'alias '%1' n'est pas unique";

        codes[i] = -822;
        msgs[i++] = "La table '%1' est d\u00e9j\u00e0 incluse";

        codes[i] = -817;
        msgs[i++] = "Trop de tables temporaires dans la connexion";

        codes[i] = -816;
        msgs[i++] = "Le fichier de base de donn\u00e9es sp\u00e9cifi\u00e9 est d\u00e9j\u00e0 en cours d'utilisation.";

        codes[i] = -813;
        msgs[i++] = "FOR UPDATE a \u00e9t\u00e9 incorrectement sp\u00e9cifi\u00e9 pour un curseur READ ONLY.";

        codes[i] = -812;
        msgs[i++] = "La liste SELECT de la table sous-jacente '%1' ne contient aucune expression correspondant \u00e0 '%2'";

        codes[i] = -794;
        msgs[i++] = "La validation du t\u00e9l\u00e9chargement par le serveur de synchronisation a \u00e9chou\u00e9";

        codes[i] = -771;
        msgs[i++] = "L'\u00e9v\u00e9nement '%1' est introuvable";

        codes[i] = -760;
        msgs[i++] = "Identificateur SQL incorrect";

        codes[i] = -749;
        msgs[i++] = "Fonctionnalit\u00e9 non disponible avec UltraLite";

        codes[i] = -735;
        msgs[i++] = "Le param\u00e8tre est incorrect";

        codes[i] = -689;
        msgs[i++] = "L'index du param\u00e8tre d'entr\u00e9e se situe hors de l'intervalle admis";

        codes[i] = -685;
        msgs[i++] = "La limite du gestionnaire de ressources de '%1' a \u00e9t\u00e9 d\u00e9pass\u00e9e";

        codes[i] = -683;
        msgs[i++] = "Le curseur nomm\u00e9 '%1' existe d\u00e9j\u00e0";

        codes[i] = -678;
        msgs[i++] = "Le nom d'index '%1' est ambigu";

        codes[i] = -651;
        msgs[i++] = "Une tentative de suppression de la base de donn\u00e9es '%1' a \u00e9chou\u00e9";

        codes[i] = -650;
        msgs[i++] = "La sp\u00e9cification de type d'index de '%1' est incorrecte";

        codes[i] = -645;
        msgs[i++] = "Impossible de cr\u00e9er la base de donn\u00e9es : %1";

        codes[i] = -644;
        msgs[i++] = "La taille de page de la base de donn\u00e9es est incorrecte";

        codes[i] = -642;
        msgs[i++] = "Le nom de descripteur SQL est incorrect";

        codes[i] = -641;
        msgs[i++] = "Une erreur est survenue dans l'affectation";

        codes[i] = -640;
        msgs[i++] = "L'index de descripteur est incorrect";

        codes[i] = -638;
        msgs[i++] = "Des donn\u00e9es de type cha\u00eene sont tronqu\u00e9es \u00e0 droite";

        codes[i] = -628;
        msgs[i++] = "Une division par z\u00e9ro a \u00e9t\u00e9 effectu\u00e9e";

        codes[i] = -624;
        msgs[i++] = "Le type de donn\u00e9es de l'expression n'est pas support\u00e9";

        codes[i] = -621;
        msgs[i++] = "'%1' est introuvable dans la biblioth\u00e8que dynamique '%2'";

        codes[i] = -620;
        msgs[i++] = "La biblioth\u00e8que dynamique '%1' n'a pas pu \u00eatre charg\u00e9e";

        codes[i] = -604;
        msgs[i++] = "Un dbspace a atteint sa taille de fichier maximale";

        codes[i] = -602;
        msgs[i++] = "Impossible d'ouvrir le fichier '%1' -- %2";

        codes[i] = -309;
        msgs[i++] = "Erreur de m\u00e9moire -- transaction annul\u00e9e";

        codes[i] = -305;
        msgs[i++] = "Erreur d'E/S %1 -- la transaction a \u00e9t\u00e9 annul\u00e9e";

        codes[i] = -301;
        msgs[i++] = "Une erreur interne est survenue dans la base de donn\u00e9es %1 -- la transaction a \u00e9t\u00e9 annul\u00e9e";

        codes[i] = -300;
        // The doubled spaces around the dashes are part of the stored text, so any output built
        // from this entry contains them exactly as written.
        msgs[i++] = "Une erreur SQL est survenue \u00e0 l'ex\u00e9cution  --  %1";

        codes[i] = -299;
        msgs[i++] = "L'instruction a \u00e9t\u00e9 interrompue par l'utilisateur";

        codes[i] = -281;
        msgs[i++] = "La table '%1' contient des publications";

        codes[i] = -280;
        msgs[i++] = "La publication '%1' est introuvable";

        codes[i] = -251;
        msgs[i++] = "La cl\u00e9 \u00e9trang\u00e8re '%1' de la table '%2' est le double d'une cl\u00e9 \u00e9trang\u00e8re existante";

        codes[i] = -250;
        msgs[i++] = "L'identificateur '%1' est trop long";

        codes[i] = -214;
        msgs[i++] = "Cette table est actuellement utilis\u00e9e";

        codes[i] = -210;
        // %2 again precedes %1: by the wording, %2 is the table and %1 the user.
        msgs[i++] = "La ligne dans '%2' de l'utilisateur '%1' est verrouill\u00e9e";

        codes[i] = -208;
        msgs[i++] = "La ligne a \u00e9t\u00e9 modifi\u00e9e depuis sa derni\u00e8re lecture -- l'op\u00e9ration est annul\u00e9e";

        codes[i] = -207;
        msgs[i++] = "Le nombre de valeurs sp\u00e9cifi\u00e9es pour INSERT est erron\u00e9";

        codes[i] = -201;
        msgs[i++] = "La configuration de l'option '%1' est incorrecte";

        codes[i] = -200;
        msgs[i++] = "L'option '%1' est incorrecte -- il n'existe aucun param\u00e8tre PUBLIC";

        codes[i] = -199;
        msgs[i++] = "INSERT/DELETE sur le curseur ne peut modifier qu'une seule table";

        codes[i] = -198;
        msgs[i++] = "La cl\u00e9 primaire de la ligne de la table '%1' est r\u00e9f\u00e9renc\u00e9e par la cl\u00e9 \u00e9trang\u00e8re '%2' dans la table '%3'";

        codes[i] = -197;
        msgs[i++] = "Aucune ligne de curseur n'est actuellement s\u00e9lectionn\u00e9e";

        codes[i] = -196;
        msgs[i++] = "L'index '%1' de la table '%2' ne serait pas unique";

        codes[i] = -195;
        msgs[i++] = "La colonne '%1' de la table '%2' ne peut pas contenir la valeur NULL";

        codes[i] = -194;
        msgs[i++] = "Aucune valeur n'a \u00e9t\u00e9 sp\u00e9cifi\u00e9e pour la cl\u00e9 primaire de la cl\u00e9 \u00e9trang\u00e8re '%1' dans la table '%2'";

        codes[i] = -193;
        msgs[i++] = "La cl\u00e9 primaire de la table '%1' n'est pas unique : valeur de la cl\u00e9 primaire '%2'";

        codes[i] = -190;
        msgs[i++] = "Une expression ne peut pas \u00eatre mise \u00e0 jour";

        codes[i] = -187;
        msgs[i++] = "Tentative d'op\u00e9ration sur le curseur incorrecte";

        codes[i] = -186;
        msgs[i++] = "Une sous-requ\u00eate ne peut pas renvoyer plusieurs lignes";

        codes[i] = -183;
        msgs[i++] = "L'index '%1' est introuvable";

        codes[i] = -181;
        msgs[i++] = "Aucune variable d'indicateur n'a \u00e9t\u00e9 fournie pour le r\u00e9sultat NULL";

        codes[i] = -180;
        msgs[i++] = "Le curseur n'est pas ouvert";

        codes[i] = -172;
        msgs[i++] = "Le curseur est d\u00e9j\u00e0 ouvert";

        codes[i] = -170;
        msgs[i++] = "Le curseur n'a pas \u00e9t\u00e9 d\u00e9clar\u00e9";

        codes[i] = -163;
        msgs[i++] = "La colonne %2 de la table sous-jacente '%1' n'a pas de nom";

        codes[i] = -162;
        // -162 is the only entry with four markers, %1 through %4, and the only one with two
        // sentences. Its first sentence repeats -157, two entries below; the second adds the
        // column (%3) and the data-file line (%4).
        msgs[i++] = "Impossible de convertir %1 en %2. La valeur incorrecte a \u00e9t\u00e9 fournie pour la colonne '%3' de la ligne %4 du fichier de donn\u00e9es.";

        codes[i] = -158;
        msgs[i++] = "La valeur %1 se situe hors de l'intervalle admis pour la cible";

        codes[i] = -157;
        msgs[i++] = "Impossible de convertir %1 en %2";

        codes[i] = -156;
        msgs[i++] = "L'expression pr\u00e8s de '%1' est incorrecte";

        codes[i] = -155;
        msgs[i++] = "La variable d'h\u00f4te est incorrecte";

        codes[i] = -154;
        msgs[i++] = "Le nombre de param\u00e8tres de la fonction '%1' est incorrect";

        codes[i] = -153;
        msgs[i++] = "Les listes de s\u00e9lection dans UNION, INTERSECT ou EXCEPT ne sont pas de la m\u00eame longueur";

        codes[i] = -152;
        msgs[i++] = "Sp\u00e9cification d'ORDER BY incorrecte";

        codes[i] = -151;
        msgs[i++] = "La sous-requ\u00eate ne permet de choisir qu'un seul \u00e9l\u00e9ment dans la liste SELECT";

        codes[i] = -150;
        msgs[i++] = "L'utilisation de la fonction d'agr\u00e9gat est incorrecte";

        codes[i] = -149;
        msgs[i++] = "La fonction ou la r\u00e9f\u00e9rence de colonne \u00e0 '%1' doit \u00e9galement figurer dans la clause GROUP BY";

        codes[i] = -148;
        msgs[i++] = "La fonction '%1' est inconnue";

        codes[i] = -145;
        msgs[i++] = "La cl\u00e9 \u00e9trang\u00e8re '%1' est introuvable";

        codes[i] = -144;
        msgs[i++] = "La colonne '%1' a \u00e9t\u00e9 trouv\u00e9e dans plusieurs tables ou elle est utilis\u00e9e plusieurs fois dans la liste SELECT -- un alias est requis";

        codes[i] = -143;
        msgs[i++] = "La colonne '%1' est introuvable";

        codes[i] = -141;
        msgs[i++] = "La table '%1' est introuvable";

        codes[i] = -140;
        msgs[i++] = "L'ID utilisateur '%1' n'existe pas";

        codes[i] = -134;
        msgs[i++] = "La fonction '%1' n'est pas impl\u00e9ment\u00e9e";

        codes[i] = -132;
        msgs[i++] = "L'instruction SQL est erron\u00e9e";

        codes[i] = -131;
        msgs[i++] = "Il y a une erreur de syntaxe pr\u00e8s de '%1' %2";

        codes[i] = -130;
        msgs[i++] = "L'instruction est incorrecte";

        codes[i] = -127;
        msgs[i++] = "Impossible de modifier une colonne qui fait partie d'un index";

        codes[i] = -126;
        msgs[i++] = "La table ne peut pas avoir deux cl\u00e9s primaires";

        codes[i] = -121;
        // A single %1 after a colon carries the whole detail as one value, the same pattern as
        // -959, -960, -851 and -95.
        msgs[i++] = "Autorisation refus\u00e9e : %1";

        codes[i] = -118;
        msgs[i++] = "La table '%1' ne poss\u00e8de pas de cl\u00e9 primaire";

        codes[i] = -113;
        msgs[i++] = "La d\u00e9finition de la colonne '%1' de la cl\u00e9 \u00e9trang\u00e8re est diff\u00e9rente de celle de la cl\u00e9 primaire";

        codes[i] = -112;
        msgs[i++] = "La table poss\u00e8de d\u00e9j\u00e0 une cl\u00e9 primaire";

        codes[i] = -111;
        msgs[i++] = "Le nom d'index '%1' n'est pas unique";

        codes[i] = -110;
        msgs[i++] = "L'\u00e9l\u00e9ment '%1' existe d\u00e9j\u00e0";

        codes[i] = -108;
        msgs[i++] = "La connexion est introuvable";

        codes[i] = -106;
        msgs[i++] = "Impossible d'ouvrir le journal de transactions -- %1";

        codes[i] = -105;
        msgs[i++] = "Impossible de d\u00e9marrer la base de donn\u00e9es -- %1";

        codes[i] = -103;
        msgs[i++] = "Le mot de passe ou l'ID utilisateur est incorrect";

        codes[i] = -102;
        msgs[i++] = "La limite de connexion au serveur de base de donn\u00e9es est d\u00e9pass\u00e9e";

        codes[i] = -101;
        msgs[i++] = "Il n'y a pas de connexion \u00e0 une base de donn\u00e9es";

        codes[i] = -100;
        msgs[i++] = "Le serveur de base de donn\u00e9es est introuvable";

        codes[i] = -96;
        msgs[i++] = "Le serveur de base de donn\u00e9es est d\u00e9j\u00e0 en cours d'ex\u00e9cution";

        codes[i] = -95;
        msgs[i++] = "Erreur d'analyse : %1";

        codes[i] = -87;
        msgs[i++] = "Le nom de la base de donn\u00e9es est requis pour pouvoir d\u00e9marrer le serveur";

        codes[i] = -82;
        msgs[i++] = "Impossible de d\u00e9marrer la base de donn\u00e9es sp\u00e9cifi\u00e9e : %1";

        codes[i] = -78;
        msgs[i++] = "La m\u00e9moire dynamique est \u00e9puis\u00e9e";

        codes[i] = -75;
        msgs[i++] = "La demande de d\u00e9marrage/d'arr\u00eat de la base de donn\u00e9es a \u00e9t\u00e9 refus\u00e9e";

        // Codes from here on are positive, following the usual SQLCODE convention: negative values
        // are errors, and positive ones are warnings or statuses, with 100 meaning a row was not
        // found. The ascending order crosses zero between -75 and 100, and no entry exists for 0.
        codes[i] = 100;
        msgs[i++] = "La ligne est introuvable";

        codes[i] = 101;
        msgs[i++] = "La valeur est tronqu\u00e9e";

        codes[i] = 111;
        msgs[i++] = "L'instruction ne peut pas \u00eatre ex\u00e9cut\u00e9e";

        codes[i] = 130;
        msgs[i++] = "Une ligne a \u00e9t\u00e9 supprim\u00e9e car elle n'a pas pu \u00eatre convertie dans le nouveau format de sch\u00e9ma";

        codes[i] = 137;
        msgs[i++] = "La ligne a \u00e9t\u00e9 supprim\u00e9e de la table %1 pour pr\u00e9server l'int\u00e9grit\u00e9 r\u00e9f\u00e9rentielle";

        codes[i] = 138;
        msgs[i++] = "Les pr\u00e9dicats de publication n'ont pas \u00e9t\u00e9 \u00e9valu\u00e9s";

        codes[i] = 139;
        msgs[i++] = "L'option '%1' est sp\u00e9cifi\u00e9e plusieurs fois";

        codes[i] = 143;
        msgs[i++] = "Nouvelle tentative de lecture de la page alt\u00e9r\u00e9e (page '%1')";

        codes[i] = 144;
        msgs[i++] = "Le fichier miroir n\u00e9cessite un niveau_checksum plus \u00e9lev\u00e9.";

        codes[i] = 145;
        msgs[i++] = "Deux lignes associ\u00e9es \u00e0 la m\u00eame cl\u00e9 primaire ont \u00e9t\u00e9 transf\u00e9r\u00e9es pour la table '%1'";

        codes[i] = 146;
        msgs[i++] = "La file d'attente des notifications d'\u00e9v\u00e9nement '%1' est satur\u00e9e ; la notification est ignor\u00e9e";

        codes[i] = 147;
        msgs[i++] = "Des notifications d'\u00e9v\u00e9nement pr\u00e9sentes dans la file d'attente '%1' ont \u00e9t\u00e9 perdues";

        // 148 words a missing notification queue as a warning, while -1263 near the top reports a
        // missing queue as an error. They are distinct codes and so occupy distinct slots.
        codes[i] = 148;
        msgs[i++] = "Avertissement relatif \u00e0 la file d'attente des notifications d'\u00e9v\u00e9nement '%1' introuvable";

        codes[i] = 150;
        msgs[i++] = "La base de donn\u00e9es ne contient aucune table \u00e0 synchroniser";

        // 151 is the largest code and the last pair. After it, i equals 187 and every slot of both
        // arrays is set, so JrMsgs holds the full table when the method returns.
        codes[i] = 151;
        msgs[i++] = "UltraLite a restaur\u00e9 la base de donn\u00e9es au d\u00e9marrage";
    }
}
