package com.welbefen.jtt.bean;

import java.util.List;

public class ADRspData {
	public String error_code;//错误代码
	public String message;//错误描述
	public String result;//有无数据
	/**
	 * The list of ADBean items is carried in the field named object.
	 */
	public List<ADBean> object;//数据
}
