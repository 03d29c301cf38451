/*
 * Plain data holder for one article, every field a string. Id, title and cover can be read and
 * written. Type, author id and name, add and update times and content URL have only setters, so
 * outside code can set them but not read them back.
 */
package com.welbefen.jtt.bean;

/**
 * 百科文章
 */
public class BaiKeWebBean {
	private String articleId;
	private String title;
	private String cover;
	private String type;
	private String authorId;
	private String authorName;
	private String addTime;
	private String updateTime;
	private String contentUrl;

	public String getArticleId() {
		return articleId;
	}

	public void setArticleId(String articleId) {
		this.articleId = articleId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setAuthorId(String authorId) {
		this.authorId = authorId;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public void setContentUrl(String contentUrl) {
		this.contentUrl = contentUrl;
	}
}
