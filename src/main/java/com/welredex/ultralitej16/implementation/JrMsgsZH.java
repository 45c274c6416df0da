/*
 * Fills the shared error-message tables with Chinese-language text. loadErrMsgs builds two
 * parallel arrays, an int code array and a String message array, and installs them in
 * JrMsgs._codes and JrMsgs._msgs. It then writes each code/message pair at the same index.
 * Messages mark argument positions with %1 and %2. Entries are listed in ascending order of code,
 * from -1453 up to the single positive code 111.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.SQLCode;

public final class JrMsgsZH implements SQLCode
{
    /**
     * Static loader that replaces whatever tables JrMsgs currently holds with this set. The arrays
     * are handed to JrMsgs before they are filled. Because only the array references are stored,
     * the entries written afterwards are visible through JrMsgs.
     */
    static void loadErrMsgs() throws JrException{
        int[] codes = null;
        String[] msgs = null;
        int i = 0;
        
        try
        {
            // The length 110 equals exactly the number of pairs written below (indices 0 through
            // 109). Adding a pair without raising both sizes would make the last write throw
            // ArrayIndexOutOfBoundsException.
            msgs = new String[110];
            codes = new int[110];
        }
        catch (OutOfMemoryError e)
        {
            // An allocation failure is reported through JrException.outOfMemory rather than
            // letting the OutOfMemoryError propagate. On this path the arrays stay null.
            JrException.outOfMemory();
        }
        
        
        // Initalize the error message & code arrays
        JrMsgs._msgs = msgs;
        // Both arrays are installed together, so a code at index k always pairs with the message
        // at index k.
        JrMsgs._codes = codes;
        
        
        // Set the error messages
        codes[i] = -1453; msgs[i++] = "空间列 '%1' 不能包括在主键或唯一索引中";
        codes[i] = -1444; msgs[i++] = "不支持从 SRID %1 转换到 %2。";
        codes[i] = -1409; msgs[i++] = "未知空间参照系 (%1)";
        codes[i] = -1382; msgs[i++] = "由于行值无效或不受支持，下载失败";
        codes[i] = -1281; msgs[i++] = "另一个连接已锁定 '%1' 中的行";
        codes[i] = -1280; msgs[i++] = "转换 '%1' 时下溢";
        codes[i] = -1279; msgs[i++] = "操作 '%1' 失败，因为: '%2'";
        codes[i] = -1277; msgs[i++] = "参数 '%1' 不能为空";
        codes[i] = -1276; msgs[i++] = "正在使用时无法修改配置";
        codes[i] = -1275; msgs[i++] = "无效的域 '%1'";
        codes[i] = -1274; msgs[i++] = "索引 '%1' 没有列";
        codes[i] = -1273; msgs[i++] = "表 '%1' 没有列";
        codes[i] = -1272; msgs[i++] = "同步已在进行";
        codes[i] = -1271; msgs[i++] = "同步下载未能完成";
        codes[i] = -1226; msgs[i++] = "外键列与 \"%1\" 中的主键或唯一性约束不匹配";
        codes[i] = -1224; msgs[i++] = "同步配置文件 '%1' 具有无效的参数 '%2'";
        codes[i] = -1223; msgs[i++] = "同步配置文件 '%1' 已经存在";
        codes[i] = -1217; msgs[i++] = "未找到同步配置文件 '%1'";
        codes[i] = -1143; msgs[i++] = "尚未启用加密。";
        codes[i] = -1132; msgs[i++] = "将超出表 '%1' 的最大行大小";
        codes[i] = -1109; msgs[i++] = "无法执行请求的操作，因为此数据库使用无密钥加密";
        codes[i] = -1106; msgs[i++] = "为操作指定的发布过多";
        codes[i] = -1100; msgs[i++] = "因为列 '%1' 的类型不支持流操作，所以该操作失败";
        codes[i] = -1050; msgs[i++] = "无法将 NULL 结果作为所需数据类型返回";
        codes[i] = -1006; msgs[i++] = "无法启动指定的数据库: '%1' 不是有效的数据库文件";
        codes[i] = -1005; msgs[i++] = "无法启动指定的数据库: '%1' 由本软件的另一版本创建";
        codes[i] = -984; msgs[i++] = "无法初始化加密 DLL: '%1'";
        codes[i] = -974; msgs[i++] = "'%1' 的文件 I/O 失败";
        codes[i] = -956; msgs[i++] = "同步信息不完整或无效，请检查 '%1'";
        codes[i] = -954; msgs[i++] = "未找到数据库 '%1'";
        codes[i] = -952; msgs[i++] = "上次同步上载的状态未知";
        codes[i] = -937; msgs[i++] = "对约束 '%1'的引用或操作无效";
        codes[i] = -908; msgs[i++] = "在已关闭的对象上的操作无效";
        codes[i] = -895; msgs[i++] = "加密错误: %1";
        codes[i] = -876; msgs[i++] = "客户端内存不足";
        codes[i] = -873; msgs[i++] = "%1 返回了多个结果集";
        codes[i] = -863; msgs[i++] = "分组查询包含多个不同的集合函数";
        codes[i] = -862; msgs[i++] = "集合表达式 '%1' 必须出现在 SELECT 列表或 HAVING 子句子查询中";
        codes[i] = -861; msgs[i++] = "集合表达式 '%1' 包含多个列，其中的一个或多个列是外部引用";
        codes[i] = -857; msgs[i++] = "由于服务器出错，同步失败: %1";
        codes[i] = -840; msgs[i++] = "加密密钥不正确或遗失";
        codes[i] = -839; msgs[i++] = "由于与表 '%1' 中的现有行（行: %2）冲突，下载失败";
        codes[i] = -831; msgs[i++] = "别名 '%1' 的定义必须显示在其第一个引用之前";
        codes[i] = -830; msgs[i++] = "别名 '%1' 不唯一";
        codes[i] = -822; msgs[i++] = "已包括表 '%1'";
        codes[i] = -816; msgs[i++] = "指定的数据库文件已在使用";
        codes[i] = -812; msgs[i++] = "派生表 '%1' 的 SELECT 列表没有与 '%2' 匹配的表达式";
        codes[i] = -794; msgs[i++] = "同步服务器无法提交上载";
        codes[i] = -755; msgs[i++] = "不能同步或升级未提交的事务";
        codes[i] = -735; msgs[i++] = "无效的参数";
        codes[i] = -710; msgs[i++] = "无效的比较";
        codes[i] = -685; msgs[i++] = "超出 '%1' 的资源调控器";
        codes[i] = -678; msgs[i++] = "索引名 '%1' 不明确";
        codes[i] = -664; msgs[i++] = "数据库处于活动状态";
        codes[i] = -650; msgs[i++] = "'%1' 的索引类型说明无效";
        codes[i] = -644; msgs[i++] = "无效的数据库页面大小";
        codes[i] = -628; msgs[i++] = "除以零";
        codes[i] = -604; msgs[i++] = "某一 dbspace 已达到其文件大小的最大值";
        codes[i] = -602; msgs[i++] = "无法访问文件 '%1' -- %2";
        codes[i] = -300; msgs[i++] = "运行时 SQL 错误 -- %1";
        codes[i] = -299; msgs[i++] = "语句被用户中断";
        codes[i] = -281; msgs[i++] = "表 '%1' 有发布";
        codes[i] = -280; msgs[i++] = "未找到发布 '%1'";
        // The placeholder numbers need not follow their position in the text. Here %2 (the table)
        // appears before %1 (the foreign key), so arguments are matched by number, not by order.
        codes[i] = -251; msgs[i++] = "表 '%2' 的外键 '%1' 与现有外键重复";
        codes[i] = -250; msgs[i++] = "标识符 '%1' 过长";
        codes[i] = -214; msgs[i++] = "表正在使用";
        codes[i] = -211; msgs[i++] = "'%1' 正在使用数据库时不允许此操作";
        codes[i] = -210; msgs[i++] = "用户 '%1' 锁定了 '%2' 中的行";
        codes[i] = -207; msgs[i++] = "INSERT 的值数目错误";
        codes[i] = -201; msgs[i++] = "选项 '%1' 的设置无效";
        codes[i] = -200; msgs[i++] = "无效的选项 '%1' -- 不存在 PUBLIC 设置";
        codes[i] = -197; msgs[i++] = "没有当前的游标行";
        codes[i] = -196; msgs[i++] = "表 '%2' 的索引 '%1' 将不唯一";
        codes[i] = -195; msgs[i++] = "表 '%2' 中的列 '%1' 不能为 NULL";
        codes[i] = -193; msgs[i++] = "表 '%1' 的主键不唯一:主键值 ('%2')";
        codes[i] = -186; msgs[i++] = "子查询不能返回多个行";
        codes[i] = -183; msgs[i++] = "无法找到名为 '%1' 的索引";
        codes[i] = -163; msgs[i++] = "派生表 '%1' 没有列 %2 的名称";
        codes[i] = -159; msgs[i++] = "无效的列号";
        codes[i] = -158; msgs[i++] = "值 %1 超出了目标的范围";
        codes[i] = -157; msgs[i++] = "无法将 %1 转换为 %2";
        codes[i] = -156; msgs[i++] = "'%1' 附近的表达式无效";
        codes[i] = -155; msgs[i++] = "无效的主机变量";
        codes[i] = -154; msgs[i++] = "函数 '%1' 的参数数目错误";
        codes[i] = -153; msgs[i++] = "UNION、INTERSECT 或 EXCEPT 中的 SELECT 列表长度不匹配";
        codes[i] = -152; msgs[i++] = "ORDER BY 说明无效";
        codes[i] = -151; msgs[i++] = "子查询只允许一个 SELECT 列表项";
        codes[i] = -150; msgs[i++] = "集合函数用法无效";
        codes[i] = -149; msgs[i++] = "对 '%1' 的函数或列引用还必须出现在 GROUP BY 中";
        codes[i] = -148; msgs[i++] = "未知函数 '%1'";
        codes[i] = -145; msgs[i++] = "未找到外键名 '%1'";
        codes[i] = -144; msgs[i++] = "列 '%1' 出现在多个表中或在 SELECT 列表中多次使用 – 需要相关名";
        codes[i] = -143; msgs[i++] = "未找到列 '%1'";
        codes[i] = -141; msgs[i++] = "未找到表 '%1'";
        codes[i] = -134; msgs[i++] = "未实现功能 '%1'";
        // %2 again precedes %1 in this message.
        codes[i] = -131; msgs[i++] = "%2 '%1' 附近有语法错误";
        codes[i] = -127; msgs[i++] = "不能变更索引中的列";
        codes[i] = -121; msgs[i++] = "权限被拒绝: %1";
        codes[i] = -118; msgs[i++] = "表 '%1' 无主键";
        codes[i] = -113; msgs[i++] = "外键的列 '%1' 与主键定义不同";
        codes[i] = -112; msgs[i++] = "表已有主键";
        codes[i] = -110; msgs[i++] = "项 '%1' 已经存在";
        codes[i] = -105; msgs[i++] = "无法启动数据库 -- %1";
        codes[i] = -103; msgs[i++] = "无效的用户 ID 或口令";
        codes[i] = -102; msgs[i++] = "超出数据库服务器连接限制";
        // The extra spaces after the short two-digit codes only align the columns and do not
        // affect the stored values.
        codes[i] = -95;  msgs[i++] = "分析错误: %1";
        codes[i] = -85;  msgs[i++] = "通信错误";
        codes[i] = -84;  msgs[i++] = "指定的数据库无效";
        codes[i] = -72;  msgs[i++] = "未指定数据库文件";
        // The last pair lands at index 109, filling the 110-slot arrays exactly. It is the only
        // non-negative code in the table.
        codes[i] = 111;  msgs[i++] = "语句无法执行";
        
    }
   
}
