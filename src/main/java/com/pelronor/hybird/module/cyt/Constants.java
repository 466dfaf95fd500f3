/*
 * Holds the fixed names, version and defaults of the drug catalogue module: the local database
 * file and table, the fallback date, and the query filter values and row limit.
 */
package com.pelronor.hybird.module.cyt;

public class Constants {

    private Constants() {
    }

    /** 本地无数据时使用的默认最大时间 **/
    public static final String DEFAULT_MAX_DATE = "2000-01-01 00:00:00";

    public static final String DRUG_DATABASE_NAME = "CYT_DRUG.db";

    /** 数据库版本号 **/
    public static final int DRUG_DATABASE_VERSION = 2;

    /**
     * getMaxDate and clearAll refer to the table through this name.
     */
    public static final String DRUG_TABLE_NAME = "kf01";

    /** 药品查询的默认条件：bke017默认为1 **/
    public static final String DEFAULT_QUERY_BKE017 = "1";

    /** 药品查询的默认条件：bke131默认为0 **/
    public static final String DEFAULT_QUERY_BKE131 = "0";

    /** 药品查询的默认条件：查询记录数默认为25 **/
    public static final String DEFAULT_QUERY_LIMIT = "25";

}
