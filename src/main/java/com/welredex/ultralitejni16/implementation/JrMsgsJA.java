/*
 * Builds the Japanese message table for SQL codes as two parallel arrays, one of int codes and one
 * of message strings, and installs both in JrMsgs' static _codes and _msgs fields. loadErrMsgs
 * allocates both arrays at a fixed size of 187 and hands them to JrMsgs. It then writes each code
 * and its text at the same index, advancing one shared cursor after each text. Index k of _codes
 * always pairs with index k of _msgs. The entries run in strictly ascending code order, from the
 * most negative error code up to the highest positive one.
 */
package com.welredex.ultralitejni16.implementation;

import com.welredex.ultralitejni16.SQLCode;

//
// Japanese
//
public final class JrMsgsJA implements SQLCode
{
  //
  // Fills JrMsgs with parallel arrays of SQL codes and their
  // Japanese message texts.
  //
  static void loadErrMsgs() throws JniException
  {
    // Shared cursor for both arrays: each entry writes its code at i, then writes its text at i
    // and post-increments, so a code and its text always share an index. After the final entry i
    // is 187, exactly the array length, so adding an entry without raising both allocation sizes
    // would throw ArrayIndexOutOfBoundsException.
    int i = 0;

    // These are declared outside the try so they stay in scope after the allocation block. They
    // start as null because the catch path leaves them unassigned, and Java's definite-assignment
    // rule would otherwise reject the later reads.
    String[] tmp_msgs = null;
    int[]    tmp_codes = null;

    // Both allocations share one guarded block, so an OutOfMemoryError from either array is
    // handled by calling JniException.outOfMemory instead of escaping as an Error.
    try
    {
      // The two sizes must equal each other and the number of entries below: 187 is the exact
      // count of code/text pairs written.
      tmp_msgs  = new String[187];
      tmp_codes = new int[187];
    }
    catch( OutOfMemoryError err )
    {
        JniException.outOfMemory();
    }

    // The arrays are installed before any entry is written. Because JrMsgs holds these same array
    // objects, each write below fills JrMsgs' table directly and nothing is copied back
    // afterwards.
    JrMsgs._msgs  = tmp_msgs;
    JrMsgs._codes = tmp_codes;

        // Entries start at the most negative code, -1625, and climb. This text takes %1 and %2
        // markers, and the Japanese comma between them is written as a Unicode escape rather than
        // a literal character.
        tmp_codes[i] = -1625;
        tmp_msgs[i++] = "Ultra Light データベース展開ファイルが無効です (コード : %1\u3001ファイル :  %2)";

        tmp_codes[i] = -1506;
        tmp_msgs[i++] = "照合 '%1' を認識できません。";

        tmp_codes[i] = -1498;
        tmp_msgs[i++] = "'%1' は認識できないプロパティです。";

        tmp_codes[i] = -1497;
        tmp_msgs[i++] = "Mobile Link が値 '%2' の認証ステータス '%1' を返したため、同期に失敗しました。";

        tmp_codes[i] = -1496;
        tmp_msgs[i++] = "LOAD TABLE エラー : データファイルのロー %1 で無効なコンテンツが検出されました";

        tmp_codes[i] = -1453;
        tmp_msgs[i++] = "空間カラム '%1' はプライマリキーまたはユニークインデックスに含めることはできません";

        tmp_codes[i] = -1444;
        tmp_msgs[i++] = "SRID %1 から %2 への変換はサポートされていません。";

        tmp_codes[i] = -1409;
        tmp_msgs[i++] = "空間参照系が認識できません (%1)。";

        tmp_codes[i] = -1382;
        tmp_msgs[i++] = "ローの値が無効またはサポートされていないため、ダウンロードに失敗しました。";

        tmp_codes[i] = -1328;
        tmp_msgs[i++] = "テーブル '%1' をパブリケーション '%2' に含めるには同期する必要があります。";

        tmp_codes[i] = -1315;
        // The quotes around go are escaped Java quotes, so the stored message contains the word go
        // inside literal double quotes.
        tmp_msgs[i++] = "スクリプトファイルの行の区切りに文デリミタ \"go\" がありません";

        tmp_codes[i] = -1313;
        tmp_msgs[i++] = "最大文字列長を超えました。";

        tmp_codes[i] = -1305;
        // Three numbered markers, %1 through %3, each stand for a separate value, and the same
        // Unicode-escaped comma separates them as in the first entry.
        tmp_msgs[i++] = "Mobile Link 通信エラー : コード : %1\u3001パラメータ : %2\u3001システムコード : %3";

        tmp_codes[i] = -1277;
        tmp_msgs[i++] = "パラメータ '%1' に NULL は指定できません";

        tmp_codes[i] = -1267;
        tmp_msgs[i++] = "イベントパラメータ '%1' が見つかりません";

        tmp_codes[i] = -1266;
        tmp_msgs[i++] = "タイムアウトするまでに、キュー '%1' で通知がありませんでした";

        tmp_codes[i] = -1265;
        tmp_msgs[i++] = "'%1' という名前のイベントオブジェクトはすでに存在します";

        tmp_codes[i] = -1264;
        tmp_msgs[i++] = "イベントオブジェクト名 '%1' は無効です";

        tmp_codes[i] = -1263;
        tmp_msgs[i++] = "イベント通知キュー '%1' が見つかりません";

        tmp_codes[i] = -1230;
        tmp_msgs[i++] = "オープンカーソルが多すぎます";

        tmp_codes[i] = -1224;
        tmp_msgs[i++] = "同期プロファイル '%1' に無効なパラメータ '%2' があります";

        tmp_codes[i] = -1223;
        tmp_msgs[i++] = "同期プロファイル '%1' はすでに存在します";

        tmp_codes[i] = -1217;
        tmp_msgs[i++] = "同期プロファイル '%1' が見つかりません";

        tmp_codes[i] = -1198;
        tmp_msgs[i++] = "ユーザ '%1' はすでに存在します";

        tmp_codes[i] = -1186;
        tmp_msgs[i++] = "データベースページの検証は次のコードで失敗しました : %1";

        tmp_codes[i] = -1185;
        // Here the markers appear in numeric order (%1, %2, %3). In some later texts the order of
        // markers in the sentence differs from their numbers.
        tmp_msgs[i++] = "テーブル %1\u3001インデックス %2 のインデックスの検証は次のコードで失敗しました : %3";

        tmp_codes[i] = -1138;
        tmp_msgs[i++] = "ミラー '%1' がデータベース '%2' と一致しません。";

        tmp_codes[i] = -1132;
        tmp_msgs[i++] = "テーブル '%1' の最大ローサイズを超過します。";

        tmp_codes[i] = -1118;
        tmp_msgs[i++] = "前回のアップロードのステータスが不明の場合、Mobile Link リモート ID は変更できません。";

        tmp_codes[i] = -1117;
        tmp_msgs[i++] = "ローがデータベースのページサイズを超えているため、ローを格納できません。";

        tmp_codes[i] = -1111;
        tmp_msgs[i++] = "同期の情報が指定されていません";

        tmp_codes[i] = -1110;
        tmp_msgs[i++] = "同期がすでに進行中のため、Ultra Light は同期できません";

        tmp_codes[i] = -1109;
        tmp_msgs[i++] = "このデータベースはキー不使用の暗号化を使用するため、要求された操作を実行できません";

        tmp_codes[i] = -1107;
        tmp_msgs[i++] = "BLOB への参照が多すぎます";

        tmp_codes[i] = -1106;
        tmp_msgs[i++] = "オペレーションに指定されているパブリケーションが多すぎます";

        tmp_codes[i] = -1104;
        tmp_msgs[i++] = "データベースのユーザが多すぎます";

        tmp_codes[i] = -1103;
        tmp_msgs[i++] = "部分ダウンロードが見つかりませんでした";

        tmp_codes[i] = -1102;
        tmp_msgs[i++] = "ダウンロードをリトライできません。アップロードが完了していません";

        tmp_codes[i] = -1101;
        tmp_msgs[i++] = "カラム '%1' は、それを含んでいるテーブルのどのインデックスにも属していません";

        tmp_codes[i] = -1100;
        tmp_msgs[i++] = "操作が失敗しました。カラム '%1' のタイプがストリーミングをサポートしていません";

        tmp_codes[i] = -1092;
        tmp_msgs[i++] = "呼び出そうとしたメソッドは、お使いのアプリケーションでは使用できません。";

        tmp_codes[i] = -1053;
        tmp_msgs[i++] = "'%1' は '%2' に対して無効な値です。";

        tmp_codes[i] = -1006;
        tmp_msgs[i++] = "指定されたデータベースを開始できません。'%1' は有効なデータベースファイルではありません。";

        tmp_codes[i] = -1005;
        tmp_msgs[i++] = "指定されたデータベースを開始できません。'%1' は異なるバージョンのソフトウェアで作成されています。";

        tmp_codes[i] = -1004;
        tmp_msgs[i++] = "指定されたデータベースを開始できません。'%1' はデータベースではありません。";

        tmp_codes[i] = -1002;
        tmp_msgs[i++] = "オプション '%1' が認識されません";

        // The codes cross from four digits to three here. Ordering is by numeric value, so -984
        // follows -1002 because it is greater.
        tmp_codes[i] = -984;
        tmp_msgs[i++] = "暗号化 DLL を初期化できませんでした : '%1'";

        tmp_codes[i] = -975;
        tmp_msgs[i++] = "'%1' のボリューム ID が不正です。";

        tmp_codes[i] = -974;
        tmp_msgs[i++] = "'%1' のファイル I/O に失敗しました。";

        tmp_codes[i] = -960;
        tmp_msgs[i++] = "解凍エラー : %1";

        tmp_codes[i] = -959;
        tmp_msgs[i++] = "圧縮エラー : %1";

        tmp_codes[i] = -956;
        tmp_msgs[i++] = "同期の情報が不完全か無効です。'%1' を確認してください。";

        tmp_codes[i] = -955;
        tmp_msgs[i++] = "この接続はすでに存在します。";

        tmp_codes[i] = -954;
        tmp_msgs[i++] = "データベース '%1' が見つかりませんでした。";

        tmp_codes[i] = -953;
        tmp_msgs[i++] = "スキーマのアップグレードは現在有効ではありません。";

        tmp_codes[i] = -952;
        tmp_msgs[i++] = "最後の同期アップロードのステータスは不明です。";

        tmp_codes[i] = -937;
        tmp_msgs[i++] = "制約 '%1' への参照または操作が無効です。";

        tmp_codes[i] = -934;
        tmp_msgs[i++] = "指定されたデータベースを起動できません : データベース %1 を起動するにはサーバをアップグレードする必要があります。";

        tmp_codes[i] = -929;
        tmp_msgs[i++] = "制約 '%1' が見つかりません。";

        tmp_codes[i] = -908;
        tmp_msgs[i++] = "閉じられたオブジェクトに対する操作は無効です";

        tmp_codes[i] = -876;
        tmp_msgs[i++] = "クライアントでメモリが不足しています。";

        tmp_codes[i] = -873;
        tmp_msgs[i++] = "%1 から複数の結果セットが返されました。";

        tmp_codes[i] = -863;
        tmp_msgs[i++] = "グループ化されたクエリに、複数の異なる集合関数が含まれています。";

        tmp_codes[i] = -861;
        tmp_msgs[i++] = "集約式 '%1' に複数のカラムが含まれ、その 1 つ以上が外部参照です。";

        tmp_codes[i] = -857;
        tmp_msgs[i++] = "サーバ %1 でエラーが発生したため、同期に失敗しました。";

        tmp_codes[i] = -853;
        tmp_msgs[i++] = "カーソルが有効な状態にありません。";

        tmp_codes[i] = -851;
        tmp_msgs[i++] = "復号化エラー : %1";

        tmp_codes[i] = -840;
        tmp_msgs[i++] = "暗号化キーが不正であるか、見つかりません。";

        tmp_codes[i] = -839;
        tmp_msgs[i++] = "テーブル '%1' の既存のロー (ロー : %2) と競合しているため、ダウンロードに失敗しました";

        tmp_codes[i] = -831;
        tmp_msgs[i++] = "エイリアス '%1' の定義は、最初の参照前に記述する必要があります。";

        tmp_codes[i] = -830;
        tmp_msgs[i++] = "エイリアス '%1' がユニークではありません。";

        tmp_codes[i] = -822;
        tmp_msgs[i++] = "テーブル '%1' はすでにインクルードされています。";

        tmp_codes[i] = -817;
        tmp_msgs[i++] = "接続しているテンポラリテーブルが多すぎます。";

        tmp_codes[i] = -816;
        tmp_msgs[i++] = "指定されたデータベースファイルはすでに使用されています。";

        tmp_codes[i] = -813;
        tmp_msgs[i++] = "FOR UPDATE が READ ONLY カーソルに誤って指定されました";

        tmp_codes[i] = -812;
        tmp_msgs[i++] = "派生テーブル '%1' の SELECT リストに '%2' と一致する式がありません";

        tmp_codes[i] = -794;
        tmp_msgs[i++] = "同期サーバがアップロードのコミットに失敗しました。";

        tmp_codes[i] = -771;
        tmp_msgs[i++] = "イベント '%1' が見つかりません。";

        tmp_codes[i] = -760;
        tmp_msgs[i++] = "SQL の識別子が無効です。";

        tmp_codes[i] = -749;
        tmp_msgs[i++] = "Ultra Light では使用できない機能です。";

        tmp_codes[i] = -735;
        tmp_msgs[i++] = "不正なパラメータです。";

        tmp_codes[i] = -689;
        tmp_msgs[i++] = "入力パラメータインデックスが範囲外です。";

        tmp_codes[i] = -685;
        tmp_msgs[i++] = "%1 のリソースガバナーが制限を超えています。";

        tmp_codes[i] = -683;
        tmp_msgs[i++] = "カーソル名 '%1' はすでに存在します。";

        tmp_codes[i] = -678;
        tmp_msgs[i++] = "インデックス名 '%1' があいまいです。";

        tmp_codes[i] = -651;
        tmp_msgs[i++] = "データベース '%1' の削除に失敗しました。";

        tmp_codes[i] = -650;
        tmp_msgs[i++] = "'%1' のインデックスの型の指定は不正です。";

        tmp_codes[i] = -645;
        tmp_msgs[i++] = "データベースの作成に失敗しました : %1";

        tmp_codes[i] = -644;
        tmp_msgs[i++] = "無効なデータベースページサイズです。";

        tmp_codes[i] = -642;
        tmp_msgs[i++] = "SQL 記述子名が正しくありません。";

        tmp_codes[i] = -641;
        tmp_msgs[i++] = "割り当てのエラー";

        tmp_codes[i] = -640;
        tmp_msgs[i++] = "記述子のインデックスが正しくありません。";

        tmp_codes[i] = -638;
        tmp_msgs[i++] = "文字列データの右側がトランケートされます。";

        tmp_codes[i] = -628;
        tmp_msgs[i++] = "ゼロで除算しようとしました。";

        tmp_codes[i] = -624;
        tmp_msgs[i++] = "式にサポートされていないデータ型があります。";

        tmp_codes[i] = -621;
        // In this text %2 appears before %1, so the marker number, not its position in the
        // sentence, tells which value each marker stands for.
        tmp_msgs[i++] = "ダイナミックライブラリ '%2' に '%1' が見つかりませんでした。";

        tmp_codes[i] = -620;
        tmp_msgs[i++] = "ダイナミックライブラリ '%1' をロードできませんでした。";

        tmp_codes[i] = -604;
        tmp_msgs[i++] = "DB 領域が最大ファイルサイズに達しています。";

        tmp_codes[i] = -602;
        tmp_msgs[i++] = "ファイル '%1' にアクセスできません -- %2";

        // The table is sparse: gaps in the numbering, such as the jump from -602 to -309, have no
        // entry here.
        tmp_codes[i] = -309;
        tmp_msgs[i++] = "メモリエラー -- トランザクションはロールバックされました。";

        tmp_codes[i] = -305;
        tmp_msgs[i++] = "I/O エラーです。%1 -- トランザクションはロールバックされました。";

        tmp_codes[i] = -301;
        tmp_msgs[i++] = "データベースの内部エラー %1 -- トランザクションはロールバックされました。";

        tmp_codes[i] = -300;
        tmp_msgs[i++] = "実行時 SQL エラーです -- %1";

        tmp_codes[i] = -299;
        tmp_msgs[i++] = "文の実行がユーザによって中断させられました。";

        tmp_codes[i] = -281;
        tmp_msgs[i++] = "テーブル '%1' はパブリケーションを持っています。";

        tmp_codes[i] = -280;
        tmp_msgs[i++] = "パブリケーション '%1' が見つかりません。";

        tmp_codes[i] = -251;
        tmp_msgs[i++] = "テーブル '%2' の外部キー '%1' は、既存の外部キーと重複しています。";

        tmp_codes[i] = -250;
        tmp_msgs[i++] = "識別子 '%1' が長すぎます。";

        tmp_codes[i] = -214;
        tmp_msgs[i++] = "テーブルは使用されています。";

        tmp_codes[i] = -210;
        // Another text whose %2 comes before %1 in the sentence, for the same reason as the
        // dynamic-library entry above.
        tmp_msgs[i++] = "'%2' のローは、ユーザ '%1' によってロックされています。";

        tmp_codes[i] = -208;
        tmp_msgs[i++] = "最後に読み込まれた後で、ローは更新されています。操作はキャンセルされました。";

        tmp_codes[i] = -207;
        tmp_msgs[i++] = "INSERT 文に指定した値の数が正しくありません。";

        tmp_codes[i] = -201;
        tmp_msgs[i++] = "オプション '%1' の設定が無効です。";

        tmp_codes[i] = -200;
        tmp_msgs[i++] = "オプション '%1' が無効です -- PUBLIC 設定がありません。";

        tmp_codes[i] = -199;
        tmp_msgs[i++] = "カーソルの INSERT/DELETE は、1 つのテーブルしか変更できません。";

        tmp_codes[i] = -198;
        tmp_msgs[i++] = "テーブル '%1' 内のローのプライマリキーがテーブル '%3' 内の外部キー '%2' によって参照されています。";

        tmp_codes[i] = -197;
        tmp_msgs[i++] = "カーソルの現在のローがありません。";

        tmp_codes[i] = -196;
        tmp_msgs[i++] = "テーブル '%2' のインデックス '%1' はユニークでなければなりません。";

        tmp_codes[i] = -195;
        tmp_msgs[i++] = "テーブル '%2' のカラム '%1' を NULL にすることはできません。";

        tmp_codes[i] = -194;
        tmp_msgs[i++] = "テーブル '%2' の外部キー '%1' に対応するプライマリキーの値がありません。";

        // The %2 marker sits inside quotes and parentheses in the text, so whatever value it
        // stands for appears quoted in the final message.
        tmp_codes[i] = -193;
        tmp_msgs[i++] = "テーブル '%1' のプライマリキーがユニークではありません : プライマリキー値 ('%2')";

        tmp_codes[i] = -190;
        tmp_msgs[i++] = "式を更新できません。";

        tmp_codes[i] = -187;
        tmp_msgs[i++] = "不正なカーソル処理をしようとしました。";

        tmp_codes[i] = -186;
        tmp_msgs[i++] = "サブクエリは複数行を返すことはできません。";

        tmp_codes[i] = -183;
        tmp_msgs[i++] = "インデックス '%1' が見つかりません。";

        tmp_codes[i] = -181;
        tmp_msgs[i++] = "NULL に対して、インジケータ変数が用意されていません。";

        tmp_codes[i] = -180;
        tmp_msgs[i++] = "カーソルが開きません。";

        tmp_codes[i] = -172;
        tmp_msgs[i++] = "カーソルはすでに開いています。";

        tmp_codes[i] = -170;
        tmp_msgs[i++] = "カーソルが宣言されていません。";

        tmp_codes[i] = -163;
        tmp_msgs[i++] = "派生テーブル '%1' にはカラム %2 に対する名前がありません。";

        tmp_codes[i] = -162;
        // The only entry using four markers; %4 is the highest marker number anywhere in the
        // table.
        tmp_msgs[i++] = "%1 を %2 に変換できません。データファイルのロー %4 のカラム '%3' に不正な値が指定されています";

        tmp_codes[i] = -158;
        tmp_msgs[i++] = "値 %1 は、対象先にとって大きすぎます。";

        tmp_codes[i] = -157;
        tmp_msgs[i++] = "値 %1 をデータ型 %2 に変換できません。";

        tmp_codes[i] = -156;
        tmp_msgs[i++] = "'%1' 付近に無効な式があります。";

        tmp_codes[i] = -155;
        tmp_msgs[i++] = "無効なホスト変数です。";

        tmp_codes[i] = -154;
        tmp_msgs[i++] = "関数 '%1' のパラメータ数が誤りです。";

        // Two Unicode-escaped commas separate the three set-operator keywords in this text.
        tmp_codes[i] = -153;
        tmp_msgs[i++] = "UNION\u3001INTERSECT\u3001または EXCEPT の Select リストの長さが一致していません。";

        tmp_codes[i] = -152;
        tmp_msgs[i++] = "ORDER BY 句の指定が不正です。";

        tmp_codes[i] = -151;
        tmp_msgs[i++] = "SELECT リストの中にカラムが 2 つ以上指定されています";

        tmp_codes[i] = -150;
        tmp_msgs[i++] = "集合関数の使用が無効です。";

        tmp_codes[i] = -149;
        tmp_msgs[i++] = "'%1' に対する関数またはカラムの参照も GROUP BY 句に記述する必要があります。";

        tmp_codes[i] = -148;
        tmp_msgs[i++] = "関数 '%1' は不明です。";

        tmp_codes[i] = -145;
        tmp_msgs[i++] = "外部キー '%1' は見つかりません。";

        tmp_codes[i] = -144;
        tmp_msgs[i++] = "カラム '%1' が複数のテーブルで見つかったか、SELECT リストの中に 2 つ以上使用されています。相関名が必要です";

        tmp_codes[i] = -143;
        tmp_msgs[i++] = "カラム '%1' が見つかりません。";

        tmp_codes[i] = -141;
        tmp_msgs[i++] = "テーブル '%1' が見つかりません。";

        tmp_codes[i] = -140;
        tmp_msgs[i++] = "'%1' というユーザ ID はありません。";

        tmp_codes[i] = -134;
        tmp_msgs[i++] = "'%1' の機能は実装されていません。";

        tmp_codes[i] = -132;
        tmp_msgs[i++] = "SQL 文にエラーがあります。";

        tmp_codes[i] = -131;
        tmp_msgs[i++] = "'%1' %2 の近くに構文エラーがあります。";

        tmp_codes[i] = -130;
        tmp_msgs[i++] = "文が無効です。";

        tmp_codes[i] = -127;
        tmp_msgs[i++] = "インデックスのカラムを変更することはできません。";

        tmp_codes[i] = -126;
        tmp_msgs[i++] = "テーブルに 2 つのプライマリキーを定義することはできません。";

        tmp_codes[i] = -121;
        tmp_msgs[i++] = "パーミッションがありません : %1";

        tmp_codes[i] = -118;
        tmp_msgs[i++] = "テーブル '%1' にはプライマリキーが定義されていません。";

        tmp_codes[i] = -113;
        tmp_msgs[i++] = "外部キーのカラム '%1' にプライマリキーと異なる定義があります。";

        tmp_codes[i] = -112;
        tmp_msgs[i++] = "テーブルにはすでにプライマリキーが定義されています。";

        tmp_codes[i] = -111;
        tmp_msgs[i++] = "インデックス名 '%1' はユニークではありません。";

        tmp_codes[i] = -110;
        tmp_msgs[i++] = "アイテム '%1' はすでに存在しています。";

        tmp_codes[i] = -108;
        tmp_msgs[i++] = "接続が見つかりません。";

        tmp_codes[i] = -106;
        tmp_msgs[i++] = "トランザクションログファイルを開けません -- %1";

        tmp_codes[i] = -105;
        tmp_msgs[i++] = "データベースが起動できません -- %1";

        tmp_codes[i] = -103;
        tmp_msgs[i++] = "ユーザ ID またはパスワードが無効です。";

        tmp_codes[i] = -102;
        tmp_msgs[i++] = "データベースサーバに接続できる限界数を超えています。";

        tmp_codes[i] = -101;
        tmp_msgs[i++] = "データベースに接続されていません。";

        // -100 is distinct from the positive 100 further down. Entries are keyed by signed value,
        // so the two codes never collide even though their magnitudes match.
        tmp_codes[i] = -100;
        tmp_msgs[i++] = "データベースサーバが見つかりません。";

        tmp_codes[i] = -96;
        tmp_msgs[i++] = "データベースサーバはすでに起動しています。";

        tmp_codes[i] = -95;
        tmp_msgs[i++] = "解析エラー : %1";

        tmp_codes[i] = -87;
        tmp_msgs[i++] = "サーバを起動するには、データベース名が必要です。";

        tmp_codes[i] = -82;
        tmp_msgs[i++] = "指定されたデータベースを起動できません : %1";

        tmp_codes[i] = -78;
        tmp_msgs[i++] = "動的メモリが足りません。";

        tmp_codes[i] = -75;
        tmp_msgs[i++] = "データベースの起動／停止の要求は拒否されました。";

        // First non-negative code: the negative run ends at -75 and the positive run starts at
        // 100, with no entry for zero. The positive codes' texts report conditions such as a row
        // not being found or a value being truncated.
        tmp_codes[i] = 100;
        tmp_msgs[i++] = "ローが見つかりません。";

        tmp_codes[i] = 101;
        tmp_msgs[i++] = "値がトランケートされました。";

        tmp_codes[i] = 111;
        tmp_msgs[i++] = "文を実行することができませんでした。";

        tmp_codes[i] = 130;
        tmp_msgs[i++] = "ローが新しいスキーマフォーマットに変換されなかったため、ローは削除されました。";

        tmp_codes[i] = 137;
        tmp_msgs[i++] = "参照整合性を保つためにテーブル %1 からローが削除されました。";

        tmp_codes[i] = 138;
        tmp_msgs[i++] = "パブリケーションの述部は評価されませんでした";

        tmp_codes[i] = 139;
        tmp_msgs[i++] = "オプション '%1' が複数回指定されています";

        tmp_codes[i] = 143;
        tmp_msgs[i++] = "破損したページ (ページ '%1') の読み込みをリトライしています。";

        tmp_codes[i] = 144;
        tmp_msgs[i++] = "ミラーファイルには、これより高い checksum_level が必要です。";

        tmp_codes[i] = 145;
        tmp_msgs[i++] = "同じプライマリキーを持つ 2 つのローが、テーブル '%1' 用にダウンロードされています";

        tmp_codes[i] = 146;
        tmp_msgs[i++] = "イベント通知キュー '%1' が満杯なため、通知は破棄されました";

        tmp_codes[i] = 147;
        tmp_msgs[i++] = "キュー '%1' でイベント通知が失われました";

        tmp_codes[i] = 148;
        tmp_msgs[i++] = "イベント通知キュー '%1' に警告は見つかりません";

        tmp_codes[i] = 150;
        tmp_msgs[i++] = "同期するテーブルがデータベースに含まれていません。";

        // Last entry and highest code. After it i equals 187, so every slot of both arrays has
        // been written and no trailing null text or zero code is left.
        tmp_codes[i] = 151;
        tmp_msgs[i++] = "Ultra Light の起動時にデータベースリカバリが実行されました";

    }
}
