/*
 * Serializable holder for one tb_jiugui row. DBHelper.getJGList creates one per cursor row,
 * copying jg_id, jg_name and jg_pic_url as strings and jg_row, jg_column and jg_order as ints.
 */
package com.welbefen.jtt.bean;

import java.io.Serializable;

	public class JGItem implements Serializable{				
		private String jgID;//类属id
		private String jgName;//名称
		private String jgImgUrl;//图片链接地址
		
		/**
		 * Row, column and order are plain ints with no range check; until set they are 0.
		 */
		private int jgRow;
		private int jgColumn;
		private int jgOrder;
		public String getJgID() {
			return jgID;
		}
		public void setJgID(String jgID) {
			this.jgID = jgID;
		}
		public String getJgName() {
			return jgName;
		}
		public void setJgName(String jgName) {
			this.jgName = jgName;
		}
		public String getJgImgUrl() {
			return jgImgUrl;
		}
		public void setJgImgUrl(String jgImgUrl) {
			this.jgImgUrl = jgImgUrl;
		}
		public int getJgRow() {
			return jgRow;
		}
		public void setJgRow(int jgRow) {
			this.jgRow = jgRow;
		}
		public int getJgColumn() {
			return jgColumn;
		}
		public void setJgColumn(int jgColumn) {
			this.jgColumn = jgColumn;
		}
		public int getJgOrder() {
			return jgOrder;
		}
		public void setJgOrder(int jgOrder) {
			this.jgOrder = jgOrder;
		}
		
}
