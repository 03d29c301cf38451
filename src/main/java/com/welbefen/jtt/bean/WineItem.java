/*
 * Holds one wine record: display text, an image list and three plain int fields for status colour
 * and grid position. Every string field starts as "", and every string getter except getWineNameEn
 * returns "" when the stored text is the word "null". getDrawable is static and picks an icon from
 * a numeric status code, separate from the status field, which is a String and must be parsed to
 * an int first.
 */
package com.welbefen.jtt.bean;

import com.welbefen.jtt.R;

import java.io.Serializable;
import java.util.ArrayList;

public class WineItem implements Serializable{
	/**
	 * The "" defaults mean a fresh item never returns null from a getter, but a setter given null
	 * stores null, and since "null".equals(null) is false the getter then returns null.
	 */
	private String goodsSn = "";
	private String capacity = "";
	private String overdueTime = "";
	private String wineName = "";//酒名称
	private String wineNameEn = "";//酒英文名称
	private String nickName = "";//酒别名
	private String status = "";//酒状态
	private String grade = "";//等级
	private String fragrance = "";//香型
	private String type = "";//类型
	private String brandName = "";//品牌
	private String barCode = "";
	private String isSale = "";
	private String isDrunk = "";
	private String isWantDrink = "";
	private String isLike = "";
	private String year = "";//年代
	private String openTime = "";
	private String grapesVariery = "";//葡萄品种
	private String wineId = "";//酒id
	private String updateTime = "";//更新时间
	private String color = "";//颜色
	private String productArea = "";//产区
	private String alcohol = "";//酒精度
	private String buyAddress = "";
	/**
	 * Starts as an empty list. getImages returns this same list, so changes a caller makes to it
	 * change the item, and setImages swaps in the caller's list, which may be null.
	 */
	private ArrayList<WineImage> images = new ArrayList<WineImage>();
	
	/**
	 * Not filtered like the strings, and 0 until set.
	 */
	private int statusColor;
	private int row;   
	private int column;
	
	/**
	 * Maps like and unlike to the text codes "001" and "002". value() returns the code as a
	 * String, the same type as the isLike field.
	 */
	public enum IsLike{
		LIKE("001"),UNLIKE("002");
		
		private String value = "";
		
		IsLike(String value){
			this.value = value;
		}
		
		public String value(){
			return value;
		}
	}
	
	/**
	 * Maps a status number to a mipmap drawable id: 1 gives wine_open, 2 wine_going_bad, 3
	 * wine_bad. Any other value, such as 0, -1 or 5, falls to default and gives wine_unopen, so an
	 * unknown status shows the unopened image.
	 */
	public static int getDrawable(int status){
		int drawable;
		switch (status) {
		case 1:
			drawable = R.mipmap.wine_open;
			break;
		case 2:
			drawable = R.mipmap.wine_going_bad;
			break;
		case 3:
			drawable = R.mipmap.wine_bad;
			break;
		default:
			drawable = R.mipmap.wine_unopen;
			break;
		}
		return drawable;
	}
	
	public String getNickName() {
		// The check is case-sensitive and exact: "null" becomes "", but "Null" or " null" come
		// back unchanged. The string getters below use the same rule.
		return "null".equals(nickName)?"":nickName;
	}
	
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getFragrance() {
		return "null".equals(fragrance)?"":fragrance;
	}
	
	public void setFragrance(String fragrance) {
		this.fragrance = fragrance;
	}
	
	public String getBuyAddress() {
		return "null".equals(buyAddress)?"":buyAddress;
	}

	public void setBuyAddress(String buyAddress) {
		this.buyAddress = buyAddress;
	}

	public String getType() {
		return  "null".equals(type)?"":type;
	}
	
	public void setType(String type) {
		this.type = type;
	}


	public String getBrandName() {
		return  "null".equals(brandName)?"":brandName;
	}

	
	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	
	public String getOpenTime() {
		return  "null".equals(openTime)?"":openTime;
	}
	
	public void setOpenTime(String openTime) {
		this.openTime = openTime;
	}
	
	
	public String getOverdueTime() {
		return  "null".equals(overdueTime)?"":overdueTime;
	}
	
	public void setOverdueTime(String overdueTime) {
		this.overdueTime = overdueTime;
	}
	
	
	public String getCapacity() {
		return  "null".equals(capacity)?"":capacity;
	}
	
	public void setCapacity(String capacity) {
		this.capacity = capacity;
	}
	
	
	public String getGrade() {
		return  "null".equals(grade)?"":grade;
	}
	
	public void setGrade(String grade) {
		this.grade = grade;
	}

	public String getYear() {
		return  "null".equals(year)?"":year;
	}
	
	public void setYear(String year) {
		this.year = year;
	}
	
	public String getWineName() {
		return  "null".equals(wineName)?"":wineName;
	}
	
	public void setWineName(String wineName) {
		this.wineName = wineName;
	}
	
	public String getIsSale() {
		return  "null".equals(isSale)?"":isSale;
	}
	public void setIsSale(String isSale) {
		this.isSale = isSale;
	}
	
	public String getGoodsSn() {
		return  "null".equals(goodsSn)?"":goodsSn;
	}
	
	public void setGoodsSn(String goodsSn) {
		this.goodsSn = goodsSn;
	}
	
	public int getStatusColor() {
		return statusColor;
	}

	public void setStatusColor(int statusColor) {
		this.statusColor = statusColor;
	}
	
	public String getIsDrunk() {
		return  "null".equals(isDrunk)?"":isDrunk;
	}
	public void setIsDrunk(String isDrunk) {
		this.isDrunk = isDrunk;
	}
	
	public String getBarCode() {
		return  "null".equals(barCode)?"":barCode;
	}

	public void setBarCode(String barCode) {
		this.barCode = barCode;
	}
	
	/**
	 * Returns the status as text. To choose an icon it has to be parsed and passed to getDrawable,
	 * e.g. "2" becomes 2, which gives wine_going_bad.
	 */
	public String getStatus() {
		return  "null".equals(status)?"":status;
	}

	public void setStatus(String status) {
		this.status = status;
	} 
	
	public String getIsWantDrink() {
		return  "null".equals(isWantDrink)?"":isWantDrink;
	}

	public void setIsWantDrink(String isWantDrink) {
		this.isWantDrink = isWantDrink;
	}
	
	/**
	 * Returns the raw stored text, with "null" as "". Compare it with IsLike.LIKE.value() or
	 * IsLike.UNLIKE.value(), not with the enum constant.
	 */
	public String getIsLike() {
		return  "null".equals(isLike)?"":isLike;
	}

	public void setIsLike(String isLike) {
		this.isLike = isLike;
	}
	

	 public int getRow() {
			return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getColumn() {
		return column;
	}

	public void setColumn(int column) {
		this.column = column;
	}

	public String getWineNameEn() {
		// This getter does not turn the text "null" into "", unlike the other string getters, so
		// the word "null" comes back as is.
		return wineNameEn;
	} 

	public void setWineNameEn(String wineNameEn) {
		this.wineNameEn = wineNameEn;
	} 
	

	public String getGrapesVariery() {
		return "null".equals(grapesVariery)?"":grapesVariery;
	}

	public void setGrapesVariery(String grapesVariery) {
		this.grapesVariery = grapesVariery;
	}
	
	 
	 
	public String getWineId() {
		return "null".equals(wineId)?"":wineId;
	}

	public void setWineId(String wineId) {
		this.wineId = wineId;
	}
	

	public String getUpdateTime() {
		return "null".equals(updateTime)?"":updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
	

	public String getColor() {
		return "null".equals(color)?"":color;
	}
	
	public void setColor(String color) {
		this.color = color;
	}
	
	public String getProductArea() {
		return "null".equals(productArea)?"":productArea;
	}

	public void setProductArea(String productArea) {
		this.productArea = productArea;
	}
	
	public String getAlcohol() {
		return "null".equals(alcohol)?"":alcohol;
	}

	public void setAlcohol(String alcohol) {
		this.alcohol = alcohol;
	}
	
	 
	public ArrayList<WineImage> getImages() {
		return images;
	}

	public void setImages(ArrayList<WineImage> images) {
		this.images = images;
	}

	 
}
