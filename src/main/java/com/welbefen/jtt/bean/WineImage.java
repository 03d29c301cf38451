/*
 * Serializable data holder for one wine picture: its URL, a display order that can only be set,
 * and a type code string.
 */
package com.welbefen.jtt.bean;

import java.io.Serializable;

/**
 * 酒的图片
 */
public class WineImage implements Serializable {
	private String imageUrl;// 图片链接
	private int order;// 顺序
	private String type;// 1 正面, 2 背面, 3 其它

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
