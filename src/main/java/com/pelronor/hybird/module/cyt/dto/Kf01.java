/*
 * Holds one row of the kf01 table as a mutable object. id and hotstore are ints, and every other
 * column is a String, including those the table declares numeric or timestamp. Each setter returns
 * this, so fields can be chained, as in new Kf01().setAke005(a).setAka061(b). toValues turns the
 * object into ContentValues keyed by the column names that DrugDbUtils.onCreate declares, and
 * insertKf01List hands that to SQLiteDatabase.insert. deleteKf01List writes hotstore back into the
 * object before the matching row is removed.
 */
package com.pelronor.hybird.module.cyt.dto;

import android.content.ContentValues;

public class Kf01 {
    // android指定主键必须是叫_id
    private int id = 0;
    // 常用程度标记，查询时按此值降序排列
    // 删除记录时记录旧的值，保存时一并写入db
    private int hotstore = 1;

    /**
     * aaz231 goes into a numeric(20) column; SQLite's numeric affinity stores text that reads as a
     * number as a number, so "123" becomes integer 123 while "12a" stays text.
     */
    private String aaz231 = null;     // 全国唯一编码
    private String baz039 = null;     // 基传药品-全国唯一编码
    /**
     * bke001 is not null in the table, so leaving it null makes the insert of this object fail.
     */
    private String bke001 = null;     // BD_二级目录分类数据类型
    private String ake001 = null;     // 内部产品代码(自定义编码)
    private String aaz107 = null;     // 三目录序号
    private String akb020 = null;     // 医疗机构编号(H上传)
    /**
     * ake005 is also not null and is the key deleteKf01List deletes by and queryHotstore looks up.
     */
    private String ake005 = null;     // 三目录库代码
    private String ake006 = null;     // 三目录名称
    private String bke002 = null;     // 三目录数据类型
    private String ake003 = null;     // 三目录内部分级
    private String aka063 = null;     // 医保药品等级
    private String aka065 = null;     // 医保剂型
    private String ake004 = null;     // 管理级别
    private String aka036 = null;     // 中分类
    private String aka064 = null;     // 包装材料
    /**
     * aka020 is the second sort key of every query and the column queryWithPy searches after
     * uppercasing.
     */
    private String aka020 = null;     // 拼音码
    private String aka021 = null;     // 医保流水号(三目录项目编号)
    private String bke009 = null;     // 基传注册证编号
    /**
     * aka061 is the column queryWithName matches with a substring LIKE.
     */
    private String aka061 = null;     // 项目名称(中文名称)
    private String bke008 = null;     // 批准文号(无转换规则时，三目录注册证编号)
    private String aka062 = null;     // 规格
    private String aka074 = null;     // 包装单位2中文名称
    private String bke019 = null;     // 包装数量
    private String bke021 = null;     // 包装单位1密码
    private String bke020 = null;     // 包装单位1中文名称
    private String aka070 = null;     // 包装单位2中文名称
    private String bke007 = null;     // 生产厂家
    private String aka067 = null;     // 单位
    private String bke006 = null;     // 批准文号类别
    /**
     * Declared numeric(10, 2), so a String such as "12.50" is stored as the real 12.5 and read
     * back in that form.
     */
    private String bke010 = null;     // 基传零最小包装-包装数量
    private String bke011 = null;     // 基传总会编码
    private String bke012 = null;     // 基传总会系统名称
    private String bke003 = null;     // 基传数据类型
    /**
     * aae030 and aae031 go into numeric(8) columns, so only digit strings are turned into
     * integers; other text is kept as text.
     */
    private String aae030 = null;     // 开始日期
    private String aae031 = null;     // 终止日期
    private String aka022 = null;     // 医疗类别
    private String aja006 = null;     // 编码对照类型
    private String ala011 = null;     // 编码对照状态
    private String ama011 = null;     // 拼写码
    private String bke013 = null;     // 盒单位零售价
    private String bke014 = null;     // 零最小包装单位零售价
    /**
     * The timestamp column gets numeric affinity in SQLite, so a value that does not read as a
     * number, such as a formatted date, is stored as text unchanged.
     */
    private String aae035 = null;     // 日期戳
    private String aaa027 = null;     // 本位币
    private String aae013 = null;     // 备注
    private String ake002 = null;     // 三目录打印类名
    private String aae100 = null;     // 有效标志
    /**
     * bke116 is the last column and the last put in toValues; a new column must follow the same
     * pattern in all three places.
     */
    private String bke116 = null;     // 特殊标记:(1麻醉,2精神1,3毒性药,4精神2)

    public int getId() {
        return id;
    }

    /**
     * Because toValues skips id, setting it only matters to code that reads getId.
     */
    public Kf01 setId(int id) {
        this.id = id;
        return this;
    }

    public int getHotstore() {
        return hotstore;
    }

    /**
     * deleteKf01List calls this with the stored value just before the row is deleted, overwriting
     * whatever the caller had set.
     */
    public Kf01 setHotstore(int hotstore) {
        this.hotstore = hotstore;
        return this;
    }

    public String getAaz231() {
        return aaz231;
    }

    public Kf01 setAaz231(String aaz231) {
        this.aaz231 = aaz231;
        return this;
    }

    public String getBaz039() {
        return baz039;
    }

    public Kf01 setBaz039(String baz039) {
        this.baz039 = baz039;
        return this;
    }

    public String getBke001() {
        return bke001;
    }

    public Kf01 setBke001(String bke001) {
        this.bke001 = bke001;
        return this;
    }

    public String getAke001() {
        return ake001;
    }

    public Kf01 setAke001(String ake001) {
        this.ake001 = ake001;
        return this;
    }

    public String getAaz107() {
        return aaz107;
    }

    public Kf01 setAaz107(String aaz107) {
        this.aaz107 = aaz107;
        return this;
    }

    public String getAkb020() {
        return akb020;
    }

    public Kf01 setAkb020(String akb020) {
        this.akb020 = akb020;
        return this;
    }

    /**
     * Read twice by deleteKf01List, once for the hotstore lookup and once for the delete filter,
     * which turns null into "".
     */
    public String getAke005() {
        return ake005;
    }

    public Kf01 setAke005(String ake005) {
        this.ake005 = ake005;
        return this;
    }

    public String getAke006() {
        return ake006;
    }

    public Kf01 setAke006(String ake006) {
        this.ake006 = ake006;
        return this;
    }

    public String getBke002() {
        return bke002;
    }

    public Kf01 setBke002(String bke002) {
        this.bke002 = bke002;
        return this;
    }

    public String getAke003() {
        return ake003;
    }

    public Kf01 setAke003(String ake003) {
        this.ake003 = ake003;
        return this;
    }

    public String getAka063() {
        return aka063;
    }

    public Kf01 setAka063(String aka063) {
        this.aka063 = aka063;
        return this;
    }

    public String getAka065() {
        return aka065;
    }

    public Kf01 setAka065(String aka065) {
        this.aka065 = aka065;
        return this;
    }

    public String getAke004() {
        return ake004;
    }

    public Kf01 setAke004(String ake004) {
        this.ake004 = ake004;
        return this;
    }

    public String getAka036() {
        return aka036;
    }

    public Kf01 setAka036(String aka036) {
        this.aka036 = aka036;
        return this;
    }

    public String getAka064() {
        return aka064;
    }

    public Kf01 setAka064(String aka064) {
        this.aka064 = aka064;
        return this;
    }

    public String getAka020() {
        return aka020;
    }

    /**
     * A lowercase value still matches an uppercase search key, because queryWithPy compares
     * upper(aka020).
     */
    public Kf01 setAka020(String aka020) {
        this.aka020 = aka020;
        return this;
    }

    public String getAka021() {
        return aka021;
    }

    public Kf01 setAka021(String aka021) {
        this.aka021 = aka021;
        return this;
    }

    public String getBke009() {
        return bke009;
    }

    public Kf01 setBke009(String bke009) {
        this.bke009 = bke009;
        return this;
    }

    public String getAka061() {
        return aka061;
    }

    /**
     * The search pattern wraps the key in %, so any substring of the value set here is enough to
     * match.
     */
    public Kf01 setAka061(String aka061) {
        this.aka061 = aka061;
        return this;
    }

    public String getBke008() {
        return bke008;
    }

    public Kf01 setBke008(String bke008) {
        this.bke008 = bke008;
        return this;
    }

    public String getAka062() {
        return aka062;
    }

    public Kf01 setAka062(String aka062) {
        this.aka062 = aka062;
        return this;
    }

    public String getAka074() {
        return aka074;
    }

    public Kf01 setAka074(String aka074) {
        this.aka074 = aka074;
        return this;
    }

    public String getBke019() {
        return bke019;
    }

    public Kf01 setBke019(String bke019) {
        this.bke019 = bke019;
        return this;
    }

    public String getBke021() {
        return bke021;
    }

    public Kf01 setBke021(String bke021) {
        this.bke021 = bke021;
        return this;
    }

    public String getBke020() {
        return bke020;
    }

    public Kf01 setBke020(String bke020) {
        this.bke020 = bke020;
        return this;
    }

    public String getAka070() {
        return aka070;
    }

    public Kf01 setAka070(String aka070) {
        this.aka070 = aka070;
        return this;
    }

    public String getBke007() {
        return bke007;
    }

    public Kf01 setBke007(String bke007) {
        this.bke007 = bke007;
        return this;
    }

    public String getAka067() {
        return aka067;
    }

    public Kf01 setAka067(String aka067) {
        this.aka067 = aka067;
        return this;
    }

    public String getBke006() {
        return bke006;
    }

    public Kf01 setBke006(String bke006) {
        this.bke006 = bke006;
        return this;
    }

    public String getBke010() {
        return bke010;
    }

    public Kf01 setBke010(String bke010) {
        this.bke010 = bke010;
        return this;
    }

    public String getBke011() {
        return bke011;
    }

    public Kf01 setBke011(String bke011) {
        this.bke011 = bke011;
        return this;
    }

    public String getBke012() {
        return bke012;
    }

    public Kf01 setBke012(String bke012) {
        this.bke012 = bke012;
        return this;
    }

    public String getBke003() {
        return bke003;
    }

    public Kf01 setBke003(String bke003) {
        this.bke003 = bke003;
        return this;
    }

    public String getAae030() {
        return aae030;
    }

    public Kf01 setAae030(String aae030) {
        this.aae030 = aae030;
        return this;
    }

    public String getAae031() {
        return aae031;
    }

    public Kf01 setAae031(String aae031) {
        this.aae031 = aae031;
        return this;
    }

    public String getAka022() {
        return aka022;
    }

    public Kf01 setAka022(String aka022) {
        this.aka022 = aka022;
        return this;
    }

    public String getAja006() {
        return aja006;
    }

    public Kf01 setAja006(String aja006) {
        this.aja006 = aja006;
        return this;
    }

    public String getAla011() {
        return ala011;
    }

    public Kf01 setAla011(String ala011) {
        this.ala011 = ala011;
        return this;
    }

    public String getAma011() {
        return ama011;
    }

    public Kf01 setAma011(String ama011) {
        this.ama011 = ama011;
        return this;
    }

    public String getBke013() {
        return bke013;
    }

    public Kf01 setBke013(String bke013) {
        this.bke013 = bke013;
        return this;
    }

    public String getBke014() {
        return bke014;
    }

    public Kf01 setBke014(String bke014) {
        this.bke014 = bke014;
        return this;
    }

    public String getAae035() {
        return aae035;
    }

    public Kf01 setAae035(String aae035) {
        this.aae035 = aae035;
        return this;
    }

    public String getAaa027() {
        return aaa027;
    }

    public Kf01 setAaa027(String aaa027) {
        this.aaa027 = aaa027;
        return this;
    }

    public String getAae013() {
        return aae013;
    }

    public Kf01 setAae013(String aae013) {
        this.aae013 = aae013;
        return this;
    }

    public String getAke002() {
        return ake002;
    }

    public Kf01 setAke002(String ake002) {
        this.ake002 = ake002;
        return this;
    }

    public String getAae100() {
        return aae100;
    }

    public Kf01 setAae100(String aae100) {
        this.aae100 = aae100;
        return this;
    }

    public String getBke116() {
        return bke116;
    }

    public Kf01 setBke116(String bke116) {
        this.bke116 = bke116;
        return this;
    }

    /**
     * Builds a fresh ContentValues on every call. The keys must match the column names in
     * DrugDbUtils.onCreate exactly, so a new column needs a field, a put here and an entry in the
     * create statement.
     */
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        // hotstore is a primitive and so never null; every insert writes it: 1 unless setHotstore
        // or deleteKf01List changed it, e.g. 3 after deleting a row stored with 3.
        values.put("hotstore", hotstore);
        // A null String is put as SQL NULL instead of being left out, so a nullable column ends up
        // NULL.
        values.put("aaz231", aaz231);
        values.put("baz039", baz039);
        // A null here fails the not null constraint on bke001, and insertKf01List then loses this
        // row.
        values.put("bke001", bke001);
        values.put("ake001", ake001);
        values.put("aaz107", aaz107);
        values.put("akb020", akb020);
        // Same rule for ake005: a null rejects the whole row, not just this column.
        values.put("ake005", ake005);
        values.put("ake006", ake006);
        values.put("bke002", bke002);
        values.put("ake003", ake003);
        values.put("aka063", aka063);
        values.put("aka065", aka065);
        values.put("ake004", ake004);
        values.put("aka036", aka036);
        values.put("aka064", aka064);
        values.put("aka020", aka020);
        values.put("aka021", aka021);
        values.put("bke009", bke009);
        values.put("aka061", aka061);
        values.put("bke008", bke008);
        values.put("aka062", aka062);
        values.put("aka074", aka074);
        values.put("bke019", bke019);
        values.put("bke021", bke021);
        values.put("bke020", bke020);
        values.put("aka070", aka070);
        values.put("bke007", bke007);
        values.put("aka067", aka067);
        values.put("bke006", bke006);
        // bke010 is passed as text, and the column's numeric affinity converts it when it reads as
        // a number.
        values.put("bke010", bke010);
        values.put("bke011", bke011);
        values.put("bke012", bke012);
        values.put("bke003", bke003);
        values.put("aae030", aae030);
        values.put("aae031", aae031);
        values.put("aka022", aka022);
        values.put("aja006", aja006);
        values.put("ala011", ala011);
        values.put("ama011", ama011);
        values.put("bke013", bke013);
        values.put("bke014", bke014);
        // aae035 is passed as-is; no date parsing or formatting happens in this method.
        values.put("aae035", aae035);
        values.put("aaa027", aaa027);
        values.put("aae013", aae013);
        values.put("ake002", ake002);
        values.put("aae100", aae100);
        values.put("bke116", bke116);
        // Holds one entry per table column except _id, which SQLite fills in on insert.
        return values;
    }
}
