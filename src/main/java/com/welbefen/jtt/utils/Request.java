/*
 * Collects the server endpoints as URL templates in which each "$" marks a parameter, and turns
 * them into concrete request URLs. Most templates are built on REQUEST_URL, so the jtt.server
 * property moves them all together, while the share and shop links carry their own hosts. Callers
 * pick a template and pass it with its values to buildRequestUrl, which fills the placeholders
 * from left to right with URL-encoded values. Adding a wine needs too many fields for a template,
 * so the two buildAddWine overloads concatenate the query from a WineItem and append its images as
 * an inline JSON array.
 */
package com.welbefen.jtt.utils;

import com.welbefen.jtt.bean.WineImage;
import com.welbefen.jtt.bean.WineItem;

import java.net.URLEncoder;

public class Request {

	// 服务器地址可由系统属性 jtt.server 设置
	private static final String REQUEST_URL = System.getProperty("jtt.server", "http://203.0.113.10:8080") + "/ajbwine/jf";

	// 带密码的请求（登录、注册、检验和修改密码）由 RequestExecutor.executorPost 以表单提交
	public static final String REQUEST_LOGIN = REQUEST_URL
			+ "/wine/login?user_name=$&password=$&flag=app";
	// 注册
	public static final String REQUEST_REGISTER = REQUEST_URL
			+ "/wine/register?user_name=$&password=$&invite_code=$&flag=app&security_code=$";
	// 获取验证码
	public static final String REQUEST_GET_CHECKWORD = REQUEST_URL
			+ "/wine/securitycode?phone_number=$&flag=app&action=$";

	// 检验密码是否正确
	public static final String REQUEST_CHECK_PWD = REQUEST_URL
			+ "/user/checkpassword?user_name=$&password=$";

	// 修改密码
	public static final String REQUEST_MODIFY_PWD = REQUEST_URL
			+ "/user/changepassword?user_name=$&password=$&security_code=$";

	// 改变用户名
	public static final String REQUEST_EDITE_USER_NAME = REQUEST_URL
			+ "/user/modify?user_id=$&user_name=$";
	// 改变头像
	public static final String REQUEST_EDITE_USER_HEAD_IMAGE = REQUEST_URL
			+ "/user/modify?user_id=$&image_url=$";
	// 添加酒格
	public static final String REQUEST_ADD_CAB = REQUEST_URL
			+ "/wine/addcab?user_id=$&cab_name=$&cab_row=$&cab_column=$&image_url=$&background={\"images\":[{\"image_url\":\"$\"}]}";

	// 删除酒格
	public static final String REQUEST_DELETE_CAB = REQUEST_URL
			+ "/wine/deletecab?user_id=$&cab_id=$";

	// 获取酒格列表
	public static final String REQUEST_GET_WINE_CAB = REQUEST_URL
			+ "/wine/cab?user_id=$&flag=app";

	// 查询某一具体的酒格的信息
	public static final String REQUEST_JG_WINE = REQUEST_URL
			+ "/wine/wine?user_id=$&type=1&cab_id=$";
	
	// 删除酒
	public static final String REQUEST_WINE_DELETE = REQUEST_URL
			+ "/wine/deletewine?user_id=$&wine_id=$";
	// 获取不同类型的酒
	public static final String REQUEST_WINE_HISTORY = REQUEST_URL
			+ "/wine/wine?flag=app&user_id=$&type=$";

	// 开酒操作信息
	public static final String REQUEST_WINE_OPEN = REQUEST_URL
			+ "/wine/openwine?user_id=$&wine_id=$&overdue_time=$";

	// 条形码查询信息
	public static final String REQUEST_SCAN_CODE_SEARCH = REQUEST_URL
			+ "/wine/sys?code=$";

	// 关注，正在关注，想喝，已喝
	public static final String REQUEST_WINE_FAV_STATE = REQUEST_URL
			+ "/wine/actionwine?user_id=$&action_type=$&wine_id=$";

	// 获取模板数据
	public static final String REQUEST_JG_TEMPLET = REQUEST_URL
			+ "/common/loadData/loadDictDataSql?jdata={\"dictDataName\":\"TEMPLETE_Q_A\"}";

	// 用户详情信息
	public static final String REQUEST_USER_INFO = REQUEST_URL
			+ "/user/userdeatail?user_id=$";

	// 检验更新
	public static final String REQUEST_CHECK_UPDATE = REQUEST_URL
			+ "/wine/getappversion?version=$&client=android";

	// 查看邀请码
	public static final String REQUEST_INVITE_CODE_DETAIL = REQUEST_URL
			+ "/invite/agentdeatail?user_id=$";
	
	// 查看邀请码使用情况
	public static final String REQUEST_INVITE_CODE_USING_DETAIL = REQUEST_URL
			+ "/invite/invitecodeusedeatail?agent_id=$&page=$&page_size=$";
	
	// 修改邀请码
	public static final String REQUEST_MODIFY_INVITE_CODE = REQUEST_URL
			+ "/invite/changeinvitecode?user_id=$&invite_code=$";

	// 检验验证码
	public static final String REQUEST_CHECK_CHECKWORD = REQUEST_URL
			+ "/wine/checkSecurityCode?user_name=$&security_code=$";

	// 上传图片
	public static final String REQUEST_UPLOAD_IMAGE = REQUEST_URL
			+ "/wine/upload";

	// 获取广告
	public static final String REQUEST_GET_AD = REQUEST_URL+"/ad/getad";
	
	//广告详情
	public static final String REQUEST_AD_DETAIL = REQUEST_URL+"/ad/";
	
	//百科分类
	public static final String REQUEST_GET_BAIKE_TYPE = REQUEST_URL+"/article/articletype";
	
	//根据分类获取百科文章
	public static final String REQUEST_GET_BAIKE_ARTICLE = REQUEST_URL+"/article/getarticle?type=$";
	
	//获取百科文章的链接地址
	public static final String REQUEST_GET_BAIKE_WEB = REQUEST_URL+"/article/$";
	
	//获取酒点评
	public static final String REQUEST_GET_COMMENT = REQUEST_URL+"/comment/getwinecomment?user_id=$&page=$&page_size=$";
	
	//根据酒名获取酒点评
	public static final String REQUEST_GET_WINE_COMMENT = REQUEST_URL+"/comment/getwinecomment_w?wine_name=$&page=$&page_size=$";
	
	//添加酒评
	public static final String REQUEST_ADD_WINE_COMMENT = REQUEST_URL+"/comment/addwinecomment";
	
	//查看分享酒点评分享链接
	public static final String REQUEST_SHARE_COMMENT_URL = "http://share.shop.example:8080/ajbwine/jf/comment/";
	
	/**
	 * Uses a fixed host outside REQUEST_URL, so the jtt.server property does not move it; its two
	 * placeholders take the user name and then the password.
	 */
	public static final String REQUEST_9TT_TEST = "http://www.shop.example/mobile/app_jump.php?act=jump&user_name=$&password=$&url=/mobile/index.php";

	/**
	 * Like the template above but with a third placeholder for the target url, which
	 * buildRequestUrl URL-encodes, so a path with its own ? and & still arrives as one parameter
	 * value.
	 */
	public static final String REQUEST_9TT_PRODUCT_TEST  = "http://www.shop.example/mobile/app_jump.php?act=jump&user_name=$&password=$&url=$";
	
	/**
	 * Carries a fixed server code for each wine list kind; read it through value(), since
	 * ordinal() would give 0 and 1 instead of 2 and 3.
	 */
	public enum RequestWineType {
		TYPE_WINE_FOCUS(2), // 正在关注
		TYPE_WINE_DRUNK(3);

		private int value;

		public int value() {
			return value;
		}

		private RequestWineType(int i) {
			value = i;
		}
	}

	/**
	 * Fills the "$" placeholders of a template from left to right, one element of params per
	 * placeholder. For example REQUEST_DELETE_CAB with {"7", "12"} becomes
	 * .../wine/deletecab?user_id=7&cab_id=12. Extra params are ignored, and if params runs out the
	 * remaining "$" signs stay in the returned URL; a template with no "$", such as
	 * REQUEST_JG_TEMPLET, comes back unchanged.
	 */
	public static String buildRequestUrl(String url, String[] params) {
		int index = 0;
		String request = url;

		// Stops when params is used up or no placeholder remains after the first character; an
		// encoded value never adds a new "$", because URLEncoder turns it into %24, so each pass
		// consumes exactly one placeholder.
		while (index < params.length && request.indexOf("$") > 0) {
			try {
				// Encoding first also keeps the replacement free of "$" and backslash, which
				// replaceFirst would otherwise read as group references; a space becomes "+". In
				// REQUEST_ADD_CAB the sixth value lands inside the background JSON.
				request = request.replaceFirst("\\$",
						URLEncoder.encode(params[index], "utf-8"));
				index++;
			} catch (Exception e) {
				// Encoding failures, including a null element, surface as an unchecked exception
				// carrying only the message, so callers need no throws clause.
				throw new RuntimeException(e.getMessage());
			}
		}

		return request;
	}

	/**
	 * Builds the actionwine request that adds a wine at a JG position: action_type=1, the user and
	 * JG ids, the wine's text fields URL-encoded one by one, row and column, then an images JSON
	 * array. Any exception while building, such as a null field reaching URLEncoder or a null
	 * image list, is swallowed and the empty string is returned, so an empty result means the URL
	 * could not be built.
	 */
	public static String buildAddWine(String userID, String jgID,
			WineItem wine, int row, int column) {
		String request = "";
		try {

			// userID, jgID, row and column go in unencoded while each text field is encoded;
			// trademark is always sent empty, and the images parameter is left open for the loop
			// below to fill.
			String base = REQUEST_URL + "/wine/actionwine?action_type=1&user_id="
					+ userID
					+ "&cab_id="
					+ jgID
					+ ""
					+ "&type="
					+ URLEncoder.encode(wine.getType(), "utf-8")
					+ "&year="
					+ URLEncoder.encode(wine.getYear(), "utf-8")
					+ "&wine_name="
					+ URLEncoder.encode(wine.getWineName(), "utf-8")
					+ "&brand_name="
					+ URLEncoder.encode(wine.getBrandName(), "utf-8")
					+ "&grapes_variety="
					+ URLEncoder.encode(wine.getGrapesVariery(), "utf-8")
					+ "&product_area="
					+ URLEncoder.encode(wine.getProductArea(), "utf-8")
					+ "&grade="
					+ URLEncoder.encode(wine.getGrade(), "utf-8")
					+ "&alcohol="
					+ URLEncoder.encode(wine.getAlcohol(), "utf-8")
					+ "&capacity="
					+ URLEncoder.encode(wine.getCapacity(), "utf-8")
					+ "&fragrance="
					+ URLEncoder.encode(wine.getFragrance(), "utf-8")
					+ "&color="
					+ URLEncoder.encode(wine.getColor(), "utf-8")
					+ "&is_sale="
					+ URLEncoder.encode(wine.getIsSale(), "utf-8")
					+ "&goods_sn="
					+ URLEncoder.encode(wine.getGoodsSn(), "utf-8")
					+ "&bar_code="
					+ URLEncoder.encode(wine.getBarCode(), "utf-8")
					+ "&is_drunk="
					+ URLEncoder.encode(wine.getIsDrunk(), "utf-8")
					+ "&is_want_drink="
					+ URLEncoder.encode(wine.getIsWantDrink(), "utf-8")
					+ "&wine_name_en="
					+ URLEncoder.encode(wine.getWineNameEn(), "utf-8")
					+ "&trademark=&cab_row="+ row + "&cab_column=" + column
					+ "&nick_name="
					+ URLEncoder.encode(wine.getNickName(), "utf-8")
					+ "&images={\"images\":[";
			String end = "]}";

			// Each image is written with a leading comma, so entries join without tracking which
			// one is first; the image URL is encoded but type is written as it is.
			StringBuffer buff = new StringBuffer();
			WineImage image;
			for (int index = 0; index < wine.getImages().size(); index++) {
				image = wine.getImages().get(index);

				buff.append(",{");
				buff.append("\"image_url\":");
				buff.append("\"" + URLEncoder.encode(image.getImageUrl(), "utf-8") + "\",");
				buff.append("\"type\":");
				buff.append("\"" + image.getType() + "\"");
				buff.append("}");
			}

			// substring(1) drops the comma before the first entry. Two images give {...},{...}
			// inside images={"images":[...]}, and no images give the empty array
			// images={"images":[]}.
			request = base + (buff.toString().length() > 0 ? buff.toString()
					.substring(1) + end : end);

		} catch (Exception e) {
		}

		return request;
	}

	/**
	 * Same request as the overload above but without cab_id, cab_row and cab_column, so the wine
	 * is added without a JG position; it likewise returns the empty string on any exception.
	 */
	public static String buildAddWine(String userID, WineItem wine) {
		String request = "";
		try {

			String base = REQUEST_URL + "/wine/actionwine?action_type=1&user_id="
					+ userID
					+ ""
					+ "&type="
					+ URLEncoder.encode(wine.getType(), "utf-8")
					+ "&year="
					+ URLEncoder.encode(wine.getYear(), "utf-8")
					+ "&wine_name="
					+ URLEncoder.encode(wine.getWineName(), "utf-8")
					+ "&brand_name="
					+ URLEncoder.encode(wine.getBrandName(), "utf-8")
					+ "&grapes_variety="
					+ URLEncoder.encode(wine.getGrapesVariery(), "utf-8")
					+ "&product_area="
					+ URLEncoder.encode(wine.getProductArea(), "utf-8")
					+ "&grade="
					+ URLEncoder.encode(wine.getGrade(), "utf-8")
					+ "&alcohol="
					+ URLEncoder.encode(wine.getAlcohol(), "utf-8")
					+ "&capacity="
					+ URLEncoder.encode(wine.getCapacity(), "utf-8")
					+ "&fragrance="
					+ URLEncoder.encode(wine.getFragrance(), "utf-8")
					+ "&color="
					+ URLEncoder.encode(wine.getColor(), "utf-8")
					+ "&is_sale="
					+ URLEncoder.encode(wine.getIsSale(), "utf-8")
					+ "&goods_sn="
					+ URLEncoder.encode(wine.getGoodsSn(), "utf-8")
					+ "&bar_code="
					+ URLEncoder.encode(wine.getBarCode(), "utf-8")
					+ "&is_drunk="
					+ URLEncoder.encode(wine.getIsDrunk(), "utf-8")
					+ "&is_want_drink="
					+ URLEncoder.encode(wine.getIsWantDrink(), "utf-8")
					+ "&wine_name_en="
					+ URLEncoder.encode(wine.getWineNameEn(), "utf-8")
					+ "&trademark="
					+ "&nick_name="
					+ URLEncoder.encode(wine.getNickName(), "utf-8")
					+ "&images={\"images\":[";
			String end = "]}";

			StringBuffer buff = new StringBuffer();
			WineImage image;
			for (int index = 0; index < wine.getImages().size(); index++) {
				image = wine.getImages().get(index);

				buff.append(",{");
				buff.append("\"image_url\":");
				buff.append("\"" + URLEncoder.encode(image.getImageUrl(), "utf-8") + "\",");
				buff.append("\"type\":");
				buff.append("\"" + image.getType() + "\"");
				buff.append("}");
			}

			// Same comma trimming as the other overload: a list of one image yields exactly one
			// {...} entry between the brackets.
			request = base + (buff.toString().length() > 0 ? buff.toString()
					.substring(1) + end : end);

		} catch (Exception e) {
		}

		return request;
	}
}
