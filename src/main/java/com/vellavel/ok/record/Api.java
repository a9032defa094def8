/*
 * Turns JSON reply strings from the server into the app's entity objects. Most parsers start with
 * defaults (code and eCode -1, strings empty), overwrite only the keys present, and return an
 * object even for an empty reply, so callers test code and eCode for 0 rather than null.
 * getSmsCode, getSendMessage and the two order parsers read code, and where they read it eCode,
 * with getInt, so a missing key throws JSONException. getPath is the only method with a side
 * effect: it writes media paths to preferences.
 */
package com.vellavel.ok.record;

import android.content.Context;
import android.text.TextUtils;

import com.vellavel.ok.entity.JsonValues;
import com.vellavel.ok.entity.OrderDetail;
import com.vellavel.ok.entity.OrderDetails;
import com.vellavel.ok.entity.Orders;
import com.vellavel.ok.entity.UserInfo;
import com.vellavel.ok.entity.VersionInfo;
import com.vellavel.ok.tool.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析服务器数据
 */
public class Api {
	private static final String TAG = Api.class.getSimpleName();

	private static Api api;

	private Api() {
	}

	/**
	 * Api has no instance fields, so every instance behaves the same.
	 */
	public static Api newInstance() {
		if (api == null) {
			api = new Api();
		}
		return api;
	}

	/**
	 * App更新检查
	 * 
	 * @throws JSONException
	 */
	public VersionInfo checkAppUpdate(Context context, String result)throws JSONException {
		// newVersion becomes true only when the reply has url. An empty reply returns code and
		// eCode of -1 and nothing else set.
		VersionInfo versionInfo = new VersionInfo();
		int code = -1;
		int eCode = -1;
		if (!TextUtils.isEmpty(result)) {
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject.has("url")) {
				versionInfo.setNewVersion(true);
				versionInfo.setDownLoadUrl(jsonObject.getString("url"));
			}
			if (jsonObject.has("remark")) {
				versionInfo.setRemark(jsonObject.getString("remark"));
			}
			if (jsonObject.has("updateEnforce")) {
				versionInfo.setUpgrade(jsonObject.getInt("updateEnforce"));
			}
			if (jsonObject.has("code")) {
				code = jsonObject.getInt("code");
			}
			if (jsonObject.has("eCode")) {
				eCode = jsonObject.getInt("eCode");
			}
		}
		versionInfo.seteCode(eCode);
		versionInfo.setCode(code);
		return versionInfo;
	}

	/**
	 * 获取验证码
	 * 
	 * @throws JSONException
	 */
	public int getSmsCode(String response) throws JSONException {
		// There are no defaults here: an empty or malformed reply, or one without code, throws
		// JSONException.
		JSONObject jsonObject = new JSONObject(response);
		return jsonObject.getInt("code");
	}

	/**
	 * publicService
	 */
	public JsonValues getPublic(String response) throws JSONException {
		JsonValues jsonValues = new JsonValues();
		String userNo = "";
		String msg = "";
		int code = -1;
		int eCode = -1;
		if (!TextUtils.isEmpty(response)) {
			JSONObject jsonObject = new JSONObject(response);
			if (jsonObject.has("code")) {
				code = jsonObject.getInt("code");
			}
			if (jsonObject.has("eCode")) {
				eCode = jsonObject.getInt("eCode");
			}
			if (jsonObject.has("data")) {
				// data is read as a string and parsed again, so it works whether the server sends
				// an object or a JSON-encoded string. When data is absent, typeCode and
				// customService are never set.
				JSONObject json1 = new JSONObject(jsonObject.getString("data"));
				if (json1.has("code")) {
					jsonValues.setTypeCode(json1.getInt("code"));
				}
				if (json1.has("content")) {
					jsonValues.setCustomService(json1.getString("content"));
				}
			}
			if (jsonObject.has("userNo")) {
				userNo = jsonObject.getString("userNo");
			}
			if (jsonObject.has("msg")) {
				msg = jsonObject.getString("msg");
			}
		}
		jsonValues.setUserNo(userNo);
		jsonValues.setCode(code);
		jsonValues.seteCode(eCode);
		jsonValues.setMsg(msg);
		return jsonValues;
	}

	/**
	 * 获取用户信息
	 * 
	 * @throws JSONException
	 */
	public JsonValues getUserInfo(String mobile,String response) throws JSONException {
		JsonValues jsonValues = new JsonValues();
		// mobile comes from the caller, not the reply. The UserInfo is attached even for an empty
		// reply, holding that mobile with an empty id and nickname. The id is taken from
		// data.userNo.
		UserInfo userInfo = new UserInfo();
		String userNo = "";
		String nickName = "";
		String msg = "";
		int code = -1;
		int eCode = -1;
		if (!TextUtils.isEmpty(response)) {
			JSONObject jsonObject = new JSONObject(response);
			if (jsonObject.has("code")) {
				code = jsonObject.getInt("code");
			}
			if (jsonObject.has("eCode")) {
				eCode = jsonObject.getInt("eCode");
			}
			if (jsonObject.has("msg")) {
				msg = jsonObject.getString("msg");
			}
			if (jsonObject.has("data")) {
				JSONObject json = new JSONObject(jsonObject.getString("data"));
				if (json.has("nickName")) {
					nickName = json.getString("nickName");
				}
				if (json.has("userNo")) {
					userNo = json.getString("userNo");
				}
			}
		}
		userInfo.setId(userNo);
		userInfo.setMobile(mobile);
		userInfo.setNickName(nickName);
		jsonValues.setUserInfo(userInfo);
		jsonValues.setCode(code);
		jsonValues.seteCode(eCode);
		jsonValues.setMsg(msg);
		return jsonValues;
	}

	/**
	 *聊天界面发送消息
	 * 
	 * @throws JSONException
	 */
	public JsonValues getSendMessage(String response) throws JSONException {
		// Reads only code. eCode and msg keep the JsonValues defaults of 0 and null, not -1 and
		// "".
		JsonValues jsonValues = new JsonValues();
		JSONObject jsonObject = new JSONObject(response);
		jsonValues.setCode(jsonObject.getInt("code"));
		return jsonValues;
	}

	/**
	 * im上传接口
	 * 
	 * @throws JSONException
	 */
	public JsonValues getImUpload(String response) throws JSONException {
		JsonValues jsonValues = new JsonValues();
		String fname = "";
		String msg = "";
		int code = -1;
		int eCode = -1;
		if (!TextUtils.isEmpty(response)) {
			JSONObject jsonObject = new JSONObject(response);
			if (jsonObject.has("code")) {
				code = jsonObject.getInt("code");
			}
			if (jsonObject.has("eCode")) {
				eCode = jsonObject.getInt("eCode");
			}
			if (jsonObject.has("fname")) {
				fname = jsonObject.getString("fname");
			}
			if (jsonObject.has("msg")) {
				msg = jsonObject.getString("msg");
			}
		}
		jsonValues.setFname(fname);
		jsonValues.setCode(code);
		jsonValues.seteCode(eCode);
		jsonValues.setMsg(msg);
		return jsonValues;
	}

	/**
	 * Parse errors are only printed. Nothing is saved unless both code and eCode equal 0. A
	 * missing key is stored as "": for example, {"code":0,"eCode":0,"imImg":"x"} saves imImg "x"
	 * and overwrites imAudio with "".
	 */
	public void getPath(Context context, String response) {
		if (!TextUtils.isEmpty(response)) {
			int code = -1;
			int eCode = -1;
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(response);
				if (jsonObject.has("code")) {
					code = jsonObject.getInt("code");
				}
				if (jsonObject.has("eCode")) {
					eCode = jsonObject.getInt("eCode");
				}
				if (code == 0 && eCode == 0) {
					String imImage = "";
					String imAudio = "";
					if (jsonObject.has("imImg")) {
						imImage = jsonObject.getString("imImg");
					}
					if (jsonObject.has("imAudio")) {
						imAudio = jsonObject.getString("imAudio");
					}
					save2Preferences(context, imImage, imAudio);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void save2Preferences(Context context, String imImage,String imAudio) {
		PreferenceUtils.setPrefString(context, "imImg", imImage);
		PreferenceUtils.setPrefString(context, "imAudio", imAudio);
	}
	
	/**
	 * 方法描述 this method is used to 获取订单列表信息
	 * @throws JSONException
	 */
	public Orders getMyOrderList(String response) throws JSONException{
		// code and eCode are required. orderList is set only when both are 0, and then it is an
		// empty list if result is absent; otherwise it keeps the Orders default.
		Orders orders = new Orders();
		List<OrderDetail> list = new ArrayList<OrderDetail>();
		if (!TextUtils.isEmpty(response)) {
			JSONObject jsonObject = new JSONObject(response);
			String msg = "";
			int code = jsonObject.getInt("code");
			int eCode = jsonObject.getInt("eCode");
			if (jsonObject.has("msg")) {
				msg = jsonObject.getString("msg");
			}
			if (code == 0 && eCode == 0) {
				if (jsonObject.has("result")) {
					JSONArray jsonArray = jsonObject.getJSONArray("result");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json = jsonArray.getJSONObject(i);
						OrderDetail ordDetail = new OrderDetail();
						if (json.has("summary")) {
							ordDetail.setTheme(json.getString("summary"));
						}
						if (json.has("price")) {
							// The price is read as text and parsed, so both 12.5 and "12.5" work.
							// Non-numeric text throws NumberFormatException, which is not a
							// JSONException.
							ordDetail.setOrderPrice(Float.valueOf(json.getString("price")));
							}
						if (json.has("status")) {
							// For a JSON null, getString yields "null", which isNull turns into
							// "", so orderStatus stays unset. Non-numeric text is caught and
							// skipped here. payStatus below has no try block, so bad text there
							// throws JSONException out of the method.
							String status = isNull(json.getString("status"));
							try {
								if (!"".equals(status)) {
									ordDetail.setOrderStatus(json.getInt("status"));
								}
							} catch (Exception e) {
							}
						}
						if (json.has("payStatus")) {
							String payStatus = isNull(json.getString("payStatus"));
							if (!"".equals(payStatus)) ordDetail.setPayStatus(json.getInt("payStatus"));
						}
						if (json.has("orderNo")) {
							ordDetail.setOrderId(json.getString("orderNo"));
						}
						list.add(ordDetail);
					}
				}
				orders.setOrderList(list);
			}
			orders.setCode(code);
			orders.seteCode(eCode);
			orders.setMsg(msg);
		}
		return orders;
	}
	/**
	 * 方法描述 this method is used to 获取订单详情
	 * @throws JSONException
	 */
	public OrderDetails getMyOrderDetail(String response) throws JSONException{
		OrderDetails orderDetails = new OrderDetails();
		// Stays null when the reply succeeds without data, so getOrderDetail then returns null.
		// This parser also reads detail into remark and createTime into time, which the list
		// parser skips.
		OrderDetail ordDetail = null;
		int code = -1;
		int eCode=-1;
		if (!TextUtils.isEmpty(response)) {
			JSONObject jsonObject = new JSONObject(response);
			code = jsonObject.getInt("code");
			eCode = jsonObject.getInt("eCode");
			if (code == 0 && eCode == 0) {
				if (jsonObject.has("data")) {
					JSONObject json = new JSONObject(jsonObject.getString("data"));
					ordDetail = new OrderDetail();
					if (json.has("summary")) {
						ordDetail.setTheme(json.getString("summary"));
					}
					if (json.has("price")) {
						ordDetail.setOrderPrice(Float.valueOf(json.getString("price")));
						}
					if (json.has("status")) {
						String status = isNull(json.getString("status"));
						if (!"".equals(status)) ordDetail.setOrderStatus(json.getInt("status"));
					}
					if (json.has("detail")) {
						ordDetail.setRemark(json.getString("detail"));
					}
					if (json.has("createTime")) {
						ordDetail.setTime(json.getString("createTime"));
					}
					if (json.has("orderNo")) {
						ordDetail.setOrderId(json.getString("orderNo"));
					}
					if (json.has("payStatus")) {
						String payStatus = isNull(json.getString("payStatus"));
						if (!"".equals(payStatus)) {
							ordDetail.setPayStatus(json.getInt("payStatus"));
						}
					}
				}
				orderDetails.setOrderDetail(ordDetail);
			}
		}	
		orderDetails.setCode(code);
		orderDetails.seteCode(eCode);
		return orderDetails;
	}
	 
	/**
	 * Turns both a real null and the text "null" that getString returns for JSON null into "". For
	 * example, isNull(null) and isNull("null") give "", and isNull("2") gives "2".
	 */
	public static String isNull(String pa){
		if (pa == null||"null".equals(pa)) {
			return "";
		}
		return pa;
	}
}
