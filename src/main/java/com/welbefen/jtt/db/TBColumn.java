/*
 * Column-name constants for the tables named in TB, one nested class per table. DBHelper uses them
 * both to build its CREATE TABLE statements and to find cursor columns by name. Renaming a
 * constant changes the schema only on fresh installs, because IF NOT EXISTS leaves existing tables
 * alone, and getJGList would then look up a name that older tables lack.
 */
package com.welbefen.jtt.db;

public class TBColumn {
	public static class AD{
		public static final String AD_ID 	= "ad_id";
		/**
		 * Not part of the first CREATE TABLE for tb_ad; DBHelper.onCreate_2 adds it with ALTER
		 * TABLE.
		 */
		public static final String AD_TYPE 	= "ad_type";
		public static final String SRC_URL 	= "src_url";
		public static final String LINK_URL = "link_url";
	}
	
	public static class JIUGUI{
		public static final String JG_ID 	= "jg_id";
		public static final String JG_NAME 	= "jg_name";
		public static final String JG_PIC_URL 	= "jg_pic_url";
		public static final String JG_ROW 	= "jg_row";
		public static final String JG_COLUMN 	= "jg_column";
		public static final String JG_ORDER 	= "jg_order";
	}
	
	public static class JG_TEMPLET{
		public static final String TEMP_ID 	= "temp_id";
		public static final String TEMP_NAME 	= "temp_name";
		public static final String TEMP_ROW 	= "temp_row";
		public static final String TEMP_COLUMN 	= "temp_column";
		public static final String TEMP_IMG 	= "temp_img";
		/**
		 * The stored column is temp_preview, which is shorter than the constant's name.
		 */
		public static final String TEMP_PREVIEW_IMG 	= "temp_preview";
		public static final String TEMP_ADD_DATE 	= "temp_add_date";
		public static final String TEMP_UPDATE_DATE 	= "temp_update_date";
	}
	
	/**
	 * Columns of tb_user_info. In the CREATE statement the text fields default to '', user_type to
	 * '0' and the four counters to 0.
	 */
	public static class USER_INFO{
		public static final String USER_NAME 				= "user_name";
		public static final String USER_ACCOUNT 			= "user_account";
		public static final String HEAD_IMAGE_URL 	= "head_image_url";
		public static final String INVITE_CODE	= "invite_code";
		public static final String USER_TYPE 	= "user_type";
		public static final String COUNT_SYS_NOTICE 	= "count_sys_notice";
		public static final String COUNT_FAV 	= "count_fav";
		public static final String COUNT_FOCUS 	= "count_focus";
		public static final String COUNT_COMMENT 	= "count_document";
	}
}
