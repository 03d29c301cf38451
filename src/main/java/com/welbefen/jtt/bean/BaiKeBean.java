/*
 * Plain data holder for one category with id, name, image and a sort index; the sort index has
 * only a setter, so it can be written but not read back.
 */
package com.welbefen.jtt.bean;

/**
 * 百科分类
 */
public class BaiKeBean {
	private int id;
	private int orderIndex;
	private String name;
	private String image;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}
}
