/*
 * Plain data holder for one wine review: author, score, time, wine details and image URLs. Every
 * value except the image list is kept as a string, as received.
 */
package com.welbefen.jtt.bean;

import java.util.ArrayList;

/**
 * 酒评
 */
public class CommentBean {
	private String commentId;
	private String content;
	private String username;
	/**
	 * Kept as text; no numeric form or range is checked here.
	 */
	private String score;// 评分
	private String addTime;
	private String headImgUrl;// 头像
	private String wineName;
	/**
	 * Year and price are free text too; nothing here parses or checks them.
	 */
	private String year;
	private String price;
	private String location;
	/**
	 * Created empty with the object and never replaced. getImageUrl therefore returns this same
	 * list, never null, and images are added by changing the returned list, which changes this
	 * bean directly.
	 */
	private ArrayList<String> imageUrl = new ArrayList<String>();// 酒评图片

	public String getCommentId() {
		return commentId;
	}

	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public String getHeadImgUrl() {
		return headImgUrl;
	}

	public void setHeadImgUrl(String headImgUrl) {
		this.headImgUrl = headImgUrl;
	}

	public String getWineName() {
		return wineName;
	}

	public void setWineName(String wineName) {
		this.wineName = wineName;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public ArrayList<String> getImageUrl() {
		return imageUrl;
	}
}
