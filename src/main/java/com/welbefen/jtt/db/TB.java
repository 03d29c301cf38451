/*
 * Names of the four SQLite tables that DBHelper creates in jtt.db.
 */
package com.welbefen.jtt.db;

public class TB {
	public final static String TB_AD = "tb_ad";
	public final static String TB_JIUGUI = "tb_jiugui";
	public final static String TB_JG_TEMPLET="tb_jg_templet";
	public final static String TB_USER_INFO="tb_user_info";
}
