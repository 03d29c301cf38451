/*
 * Holds one JG template: id, name, grid size, two image links and add and update times. Each field
 * matches a column of tb_jg_templet by meaning, and every value, even the grid size, is kept as a
 * String.
 */
package com.welbefen.jtt.bean;

public class JGTemplete {
	private String tempID;//模板id
	private String tempName;//模板名称
	/**
	 * The table declares temp_row and temp_column as INTEGER, but here they are text, so a caller
	 * must parse them, e.g. "3" to 3, before using them as numbers.
	 */
	private String tempRow;//模板行数
	private String tempColumn;//模板列数
	/**
	 * The two image fields start as "" while the other fields start as null, so an unset image
	 * link reads back empty, not null.
	 */
	private String tempIMG = "";//模板图片
	private String tempPreverIMG = "";//模板预览图片
	private String addDate;//添加时间
	private String updateDate;//更新时间

	public String getTempColumn() {
		return tempColumn;
	}

	public void setTempColumn(String tempColumn) {
		this.tempColumn = tempColumn;
	}	
	public String getTempIMG() {
		return tempIMG;
	}
	public void setTempIMG(String tempIMG) {
		this.tempIMG = tempIMG;
	}
	public String getTempPreverIMG() {
		return tempPreverIMG;
	}
	public void setTempPreverIMG(String tempPreverIMG) {
		this.tempPreverIMG = tempPreverIMG;
	}
	public String getAddDate() {
		return addDate;
	}
	public void setAddDate(String addDate) {
		this.addDate = addDate;
	}
	public String getUpdateDate() {
		return updateDate;
	}
	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}
	public String getTempRow() {
		return tempRow;
	}
	public void setTempRow(String tempRow) {
		this.tempRow = tempRow;
	}
	public String getTempName() {
		return tempName;
	}
	public void setTempName(String tempName) {
		this.tempName = tempName;
	}
	public String getTempID() {
		return tempID;
	}
	public void setTempID(String tempID) {
		this.tempID = tempID;
	}
	
}
