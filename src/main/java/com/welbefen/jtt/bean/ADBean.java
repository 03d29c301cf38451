/*
 * Holds one advertisement entry; ADRspData carries a list of these next to an error code, message
 * and result flag. The public fields and the accessors use different names: getId, getSrcUrl and
 * getLinkUrl read and write ad_id, cover and winestoreurl.
 */
package com.welbefen.jtt.bean;

public class ADBean {
	public String ad_id;//广告id
	public String cover;//图片链接
	public String name;//广告名称
	public String winestoreurl;//广告连接
	
	public String operatortype;//类别
	
	
	public String getOperatortype() {
		return operatortype;
	}
	public void setOperatortype(String operatortype) {
		this.operatortype = operatortype;
	}
	public String getId() {
		return ad_id;
	}
	public void setId(String id) {
		this.ad_id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSrcUrl() {
		return cover;
	}
	public void setSrcUrl(String srcUrl) {
		this.cover = srcUrl;
	}
	public String getLinkUrl() {
		return winestoreurl;
	}
	public void setLinkUrl(String linkUrl) {
		this.winestoreurl = linkUrl;
	}
	
	@Override
	public String toString() {
		// Prints id, cover, link and type, but leaves out name.
		return "aid: "+this.ad_id+" cover: "+this.cover+" winestoreurl:"+this.winestoreurl +"  operatortype: "+operatortype;
	}
	
}
