/*
 * Sends HTTP requests to two backend servers and a SIM-card service, and turns their JSON replies
 * into beans or plain values for typed listeners. Each public method builds a JSON body or a query
 * map and passes it to the shared HttpLink through requestAsync, which reports back through a
 * ReqCallBack. Methods that can reach either server read app.getServerType(). When it is 1, they
 * switch both the URL and the last requestAsync argument to 1, the token index that
 * loginPasswordFxft fills with setToken; loginPassword fills index 0. Login, bind, unbind and
 * terminal-search callbacks also write shared state: fields of app.deviceState, SharedPreferences
 * keys such as sp_jg_registerid and the fxft_bind_ and fxft_login_ prefixes, and the local
 * database through DatabaseHelper. Most replies carry Success, Message and Result, and most
 * methods pass a false Success, a parse error or a request error to listener.fail.
 */
package com.jaltato.oupaicar.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.services.core.LatLonPoint;
import com.jaltato.oupaicar.PhoneApplication;
import com.jaltato.oupaicar.bean.DeviceBinding;
import com.jaltato.oupaicar.bean.FenceDetail;
import com.jaltato.oupaicar.bean.FenceRequest;
import com.jaltato.oupaicar.bean.FenceRule;
import com.jaltato.oupaicar.bean.GeoPoint;
import com.jaltato.oupaicar.bean.TripTrack;
import com.jaltato.oupaicar.bean.VehiclePosition;
import com.jaltato.oupaicar.bean.VehicleStatus;
import com.jaltato.oupaicar.db.DBInterfaceCallback;
import com.jaltato.oupaicar.db.DatabaseHelper;
import com.jaltato.oupaicar.http.HttpLink.ReqCallBack;
import com.jaltato.oupaicar.http.interfaces.HttpResultListener;
import com.jaltato.oupaicar.http.interfaces.HttpResultListener.HttpAddFenceListener;
import com.jaltato.oupaicar.http.interfaces.HttpResultListener.HttpBindingDeviceListener;
import com.jaltato.oupaicar.http.interfaces.HttpResultListener.HttpDeleteFenceListener;
import com.jaltato.oupaicar.http.interfaces.HttpResultListener.HttpGetDeviceStatus;
import com.jaltato.oupaicar.http.interfaces.HttpResultListener.HttpLoginListener;
import com.jaltato.oupaicar.http.interfaces.HttpResultListener.HttpModifyPasswordListener;
import com.jaltato.oupaicar.http.interfaces.HttpResultListener.HttpQueryCarLastPosition;
import com.jaltato.oupaicar.http.interfaces.HttpResultListener.HttpQueryVehicleTrackListener;
import com.jaltato.oupaicar.http.interfaces.HttpResultListener.HttpRemoteControlListener;
import com.jaltato.oupaicar.http.interfaces.HttpResultListener.HttpSearchDeviceListener;
import com.jaltato.oupaicar.http.interfaces.HttpResultListener.HttpSearchFenceListener;
import com.jaltato.oupaicar.http.interfaces.HttpResultListener.HttpSearchTripTrackListener;
import com.jaltato.oupaicar.http.interfaces.HttpResultListener.HttpSimInfoListener;
import com.jaltato.oupaicar.http.interfaces.HttpResultListener.HttpUnBindingDeviceListener;
import com.jaltato.oupaicar.http.interfaces.HttpResultListener.HttpgetFenceDetailsListener;
import com.jaltato.oupaicar.log.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance holds the HttpLink and the PhoneApplication. Every request method returns as
 * soon as the request is queued and reports its result later, from the ReqCallBack that HttpLink
 * invokes.
 */
public class HttpManager {
	private static final  String TAG = "HttpManage";
	/**
	 * A compile-time true, so the guarded debug logs in registration, login and terminal search
	 * always run. Setting it to false removes only those guarded lines; the unguarded
	 * LogUtils.debug calls elsewhere still run.
	 */
	private static final   boolean DEBUG = true;
	/**
	 * Assigned once by getInstance and never cleared in this class, so every later getInstance
	 * call returns this object.
	 */
	private static HttpManager instance;
	/**
	 * Holds the context from whichever getInstance call created the instance. It feeds
	 * HttpLink.getInstance, DatabaseHelper.getInstance, the device-id helpers and the application
	 * lookup in the constructor.
	 */
	private  Context context;
	/**
	 * All requests here go through this link, via setRequestFlag and requestAsync. The two login
	 * callbacks store tokens through HttpLink.getInstance(context).setToken instead of this field.
	 */
	private HttpLink httpLink;
	/**
	 * The application cast to PhoneApplication. Callbacks read and write its deviceState, its
	 * SharedPreferences helper, its BLE tools, its server type and its device mode.
	 */
	private PhoneApplication app;

	/**
	 * initHttpLink runs before app is set, which is fine because it only uses context. The cast on
	 * the next lines throws ClassCastException if the application object is not a
	 * PhoneApplication.
	 */
	private HttpManager(Context context) {
		this.context = context;
		initHttpLink();
		app = (PhoneApplication) context.getApplicationContext();
	}

	/**
	 * Picks the identifier by API level: ANDROID_ID from Settings.Secure on Q and above,
	 * TelephonyManager.getDeviceId(0) from M up to P, and getDeviceId() below M. Any exception,
	 * such as a SecurityException when phone-state permission is missing, falls back to
	 * ANDROID_ID. The annotation only silences the lint warning about that permission.
	 */
	@SuppressLint("MissingPermission")
	public static String getAndroidId(Context mContext) {
		// Starts as an empty string, so a device without a TelephonyManager skips every read and
		// returns "" without trying ANDROID_ID.
		String androiId = "";
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			if (tm != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
					androiId = Settings.Secure.getString(mContext.getContentResolver(),
							Settings.Secure.ANDROID_ID);
				else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					androiId = tm.getDeviceId(0);
				else
					androiId = tm.getDeviceId();
			}
			Log.i("xhd", "getAndriodID ---> " + androiId);
			LogUtils.debug(TAG, "getAndriodID ---> " + androiId);
		}catch (Exception w){
			LogUtils.debug(TAG, "getAndriodID ---> " + androiId);
			androiId = Settings.Secure.getString(mContext.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			LogUtils.debug(TAG, "getAndriodID ---> " + androiId);
		}

		// TextUtils.isEmpty treats null and "" alike, so a null from Settings.Secure or
		// getDeviceId comes back as "". Callers can therefore test the result with isEmpty alone.
		return (!TextUtils.isEmpty(androiId))  ?  androiId : "";
	}


	/**
	 * Uses the same API-level choice as getAndroidId, so on Q and above both helpers return
	 * ANDROID_ID. Unlike getAndroidId, the result stays null when there is no TelephonyManager or
	 * when a read returns null, and the ANDROID_ID fallback runs only inside the tm != null
	 * branch.
	 */
	@SuppressLint("MissingPermission")
	public static String getImei(Context mContext) {
		String imei = null;
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {

			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
					imei = Settings.Secure.getString(mContext.getContentResolver(),
							Settings.Secure.ANDROID_ID);
				else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					imei = tm.getDeviceId(0);
				else
					imei = tm.getDeviceId();
			}catch (Exception w){
				LogUtils.debug(TAG, "getIMEI ---> " + imei);
				imei =  Settings.Secure.getString(mContext.getContentResolver(),
						Settings.Secure.ANDROID_ID);
			}
		}
		LogUtils.debug(TAG, "getIMEI ---> " + imei);

		return imei;
	}

	/**
	 * Double-checked creation under the class lock. The context argument matters only on the call
	 * that actually builds the instance; later calls get the existing object whatever context they
	 * pass.
	 */
	public static HttpManager getInstance(Context context) {
		if (instance == null) {
			synchronized (HttpManager.class) {
				if (instance == null) {
					instance = new HttpManager(context);
				}
			}
		}
		return instance;
	}

	/**
	 * The body is empty, so calling it sends no request and changes no state.
	 */
	public void doNothingPair(String phone, String code) {}

	/**
	 * The body is empty; the listener passed here is never called.
	 */
	public void doNothingQuery(String[] params1, HttpQueryCarLastPosition params2) {}

	/**
	 * The body is empty, so the singleton, its HttpLink and its stored context all stay in place
	 * after this call.
	 */
	public void releaseResources() {}

	public void doNothingSync(String first, String second) {}

	/**
	 * Fetches the HttpLink singleton for the stored context. Nothing else in this class reassigns
	 * httpLink.
	 */
	private void initHttpLink() {
		httpLink = HttpLink.getInstance(context);
	}

	/*车辆位置查询*/
	/*num:车辆编号，begintime:开始时间，endtime:结束时间,skip:结果跳过的数目,limit:最多返回结果数*/
	public void queryVehicleTrack(String num, String begintime, String endtime,int skip,int limit, final HttpQueryVehicleTrackListener listener) {
		// Requests one page of position history for vehicle num between begintime and endtime. The
		// server skips skip records and returns at most limit. The body also carries a fixed
		// dataType literal, the same one queryCarLastPosition sends.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.putOpt("num", num);
			jsonObject.putOpt("begintime", begintime);
			jsonObject.putOpt("endtime", endtime);
			jsonObject.putOpt("dataType", "定位数据");
			jsonObject.putOpt("skip", skip);
			jsonObject.putOpt("limit", limit);

			// Sets the shared link's request flag to 0, as most methods here do before sending.
			// sendRemoteCommand, getSettingParam, setSettingParam and the three SIM calls do not
			// set it, so they run with whatever flag the previous call left.
			httpLink.setRequestFlag(0);
			String url = "https://gps.unistep.cn/apis/IOTService/ListPage";
			int type = 0;
			// Server type 1 swaps both the host and the link type, so the request carries the
			// token that loginPasswordFxft stored under index 1. Any other server type keeps the
			// first server and index 0, the slot that loginPassword fills.
			if(app.getServerType() == 1){
				url = "https://www.fxftiot.com/apis/IOTService/ListPage";
				type = 1;
			}
			// Argument 1 goes with a JSON string body and a null map. The SIM methods below pass 0
			// with a null body and a parameter map instead.
			httpLink.requestAsync(url, 1, jsonObject.toString(), null,
					type, new ReqCallBack<String>() {
						@Override
						public void onReqSuccess(String result) {
							try {
								final JSONObject resultObj = new JSONObject(result);
								final boolean success = resultObj.optBoolean("Success");
								final String message = resultObj.optString("Message");
								final JSONObject resultTrackObj = resultObj.optJSONObject("Result");
								// TotalCount is read at the top level of the reply, not from
								// Result, and is passed on unchanged. It counts server records, so
								// it can be larger than the filtered list handed to the listener.
								final int total = resultObj.optInt("TotalCount");



								if (success && resultTrackObj != null) {
									List<VehiclePosition> datas = new ArrayList<>();
									final JSONArray arr = resultTrackObj.optJSONArray("Items");
									for (int i = 0; i < arr.length(); i++) {
										final JSONObject obj = arr.optJSONObject(i);
										final double lat = obj.optDouble("Lat");
										final double lon = obj.optDouble("Lon");
										// replace swaps every T in the string, so a value shaped
										// as date, T, time becomes date, space, time.
										final String locationtime = obj.optString("LocateTime").replace("T", " ");
										final double speed = obj.optDouble("Speed");

										// Only moving points are kept. If Items holds speeds 0, 0
										// and 12.5, datas ends with one VehiclePosition while
										// total still carries the server's count. A missing Speed
										// gives NaN from optDouble, and NaN > 0 is false, so such
										// points are dropped as well.
										if(speed > 0)
											datas.add(new VehiclePosition(locationtime,speed,lon, lat));
									}
									// Called even when the filter removed every item, in which
									// case the list is empty. skip counts server records, so
									// datas.size() is not the number of records this page used up.
									listener.success(datas,total);
								} else {
									LogUtils.i(TAG, "queryVehicleTrack onReqFailed--->" + message);
									listener.fail(message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								listener.fail(e.getMessage());
							}
						}
						@Override
						public void onReqFailed(String errMsg, int errorNo) {
							LogUtils.i(TAG, "queryVehicleTrack onReqFailed--->" + errMsg);
							listener.fail(errMsg);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/*注册用户*/
	public void registerPassword(final String userName, final String password,final HttpResultListener.HttpRegisterListener listener) {
		// Creates an account on the first server from the user name and password. On a successful
		// reply the callback also registers the user in the local database. The DBCustomBack
		// outcome only writes logs and has no effect on what the listener receives.
		final JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.putOpt("UserName", userName);
			jsonObject.putOpt("Password", password);
			httpLink.setRequestFlag(0);
			String url = "https://gps.unistep.cn/apis/AppUserApi/Insert";

			httpLink.requestAsync(url, 1, jsonObject.toString(), null, 0,
					new ReqCallBack<String>() {
						@Override
						public void onReqSuccess(String result) {
							try {
								JSONObject jsonObj = new JSONObject(result);
								String message = jsonObj.optString("Message");
								boolean isSuccess = jsonObj.optBoolean("Success");

								// The user is stored locally only when the server reports success.
								if (isSuccess) DatabaseHelper.getInstance(HttpManager.this.context).registerUser(userName, password, new DBInterfaceCallback.DBCustomBack() {
									@Override
									public void fail(String msg) {
										LogUtils.i(TAG,"rigsterUserDB "+ "fail: ");
									}

									@Override
									public void success() {
										if(DEBUG)
											LogUtils.debug(TAG,"rigsterUserDB "+ "success: ");
									}
								});
								// The listener result depends only on the server's Success flag,
								// not on the database write started just above.
								if (isSuccess) {
									listener.success();
								} else {
									listener.fail(message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								LogUtils.i(TAG, "------getQrCode---erorr--" + e.getMessage());
								listener.fail(e.getMessage());
							}
						}

						@Override
						public void onReqFailed(String errMsg, int errorNo) {
							listener.fail(errMsg);
						}
					});
		} catch (Exception e) {
			// Only logs; the listener is not told when building the body fails here.
			LogUtils.i(TAG, "----registerPassword----" +e.getMessage());
		}
	}

	/*远程下发指令*/
	public void sendRemoteCommand(String terminalNum, String commandType,String commandKey, int commandValue, int timeOut, final HttpRemoteControlListener listener) {
		// Builds the command body. The single argument is wrapped in its own object: commandKey
		// "k" with commandValue 1 gives CommandArg {"k":1}, sent next to Key (the terminal
		// number), CommandType and Timeout.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.putOpt("Key", terminalNum);
			jsonObject.putOpt("CommandType", commandType);
			JSONObject jsonObject1 = new JSONObject();
			jsonObject1.putOpt(commandKey, commandValue);
			jsonObject.putOpt("CommandArg", jsonObject1);
			jsonObject.putOpt("Timeout", timeOut);
			String url = "https://gps.unistep.cn/apis/CommandServer/SendDownMessageWithRet";
			int type = 0;

			if(app.getServerType() == 1) {
				url = "https://www.fxftiot.com/apis/CommandServer/SendDownMessageWithRet";
				type = 1;
			}
			httpLink.requestAsync(url, 1,
					jsonObject.toString(), null, type, new ReqCallBack<String>() {
						@Override
						public void onReqSuccess(String result) {
							try {
								JSONObject resultObj = new JSONObject(result);
								boolean success = resultObj.optBoolean("Success");
								String message = resultObj.optString("Message");
								final JSONObject obj = resultObj.optJSONObject("Result");
								// Success only means the server took the request; the command's
								// outcome is in Result.CommandState. Only the fixed state literal
								// compared below counts as success. Any other state, including ""
								// when the field is missing, is passed to fail as the message.
								if (success && obj != null) {
									String commandstate = obj.optString("CommandState");
									if ("执行成功".equals(commandstate)) {
										listener.success();
									} else {
										listener.fail(commandstate);
									}
								} else {
									listener.fail(message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								listener.fail(e.getMessage());
							}
						}

						@Override
						public void onReqFailed(String errMsg, int errorNo) {
							listener.fail(errMsg);
						}
					});
		} catch (JSONException e) {
			// Only JSONException from building the body lands here. It is printed and the listener
			// is not called.
			e.printStackTrace();
		}
	}

	/*远程查询参数*/
	public void getSettingParam(String terminalKey, final HttpRemoteControlListener listener) {
		// Targets the second server whatever getServerType returns. A successful reply only
		// signals that Result is a JSON object; its contents are neither parsed nor passed on.
		// Every listener call in this method is null-checked, so a null listener is allowed.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.putOpt("terminalKey",terminalKey);
			// terminalType is always 0 here. The request goes with link type 1, the second
			// server's token, as its URL is the second server's.
			jsonObject.putOpt("terminalType", 0);
			httpLink.requestAsync("https://www.fxftiot.com/apis/TerminalApi/GetSettingParam",
					1, jsonObject.toString(), null, 1, new ReqCallBack<String>() {
						@Override
						public void onReqSuccess(String result) {
							try {
								JSONObject resultObj = new JSONObject(result);
								final boolean success = resultObj.optBoolean("Success");
								final String message =  resultObj.optString("Message");
								final JSONObject obj = resultObj.optJSONObject("Result");

								if (success && obj != null) {
									if (listener != null)
										listener.success();
								} else {
									if (listener != null)
										listener.fail(message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								if (listener != null)
									listener.fail(e.getMessage());
							}
						}

						@Override
						public void onReqFailed(String errMsg, int errorNo) {
							if (listener != null)
								listener.fail(errMsg);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.i(TAG, "---erorr----" + e.getMessage());
			if (listener != null)
				listener.fail(e.getMessage());
		}
	}

	/*远程下发参数*/
	public void setSettingParam(String[] imeis, int second, String content, final HttpRemoteControlListener listener) {
		// imeis must hold at least one entry. imeis[0] is read here before the try, so an empty
		// array throws ArrayIndexOutOfBoundsException and a null array throws NullPointerException
		// straight to the caller. Only the first entry is sent, even when more are given.
		LogUtils.debug(TAG, "---remoteControlSetting----" + imeis[0] + "," + content);

		JSONObject jsonObject = new JSONObject();
		JSONArray terminalIdList = new JSONArray();
		try {
			terminalIdList.put(imeis[0]);
			jsonObject.putOpt("TerminalIdList",terminalIdList );
			// SendWay and SendDirectly are fixed at 1, and second goes out as RespondImmediate.
			// content is wrapped as the only Param entry, so "x" becomes Param
			// [{"name":"CustomContent","value":"x"}].
			jsonObject.putOpt("SendWay",1);
			jsonObject.putOpt("RespondImmediate", second);
			jsonObject.putOpt("SendDirectly", 1);
			JSONObject param = new JSONObject();
			param.putOpt("name","CustomContent");
			param.putOpt("value", content);
			JSONArray paramList = new JSONArray();
			paramList.put(param);
			jsonObject.putOpt("Param", paramList);

			httpLink.requestAsync("https://www.fxftiot.com/apis/TerminalApi/SettingParam",
					1, jsonObject.toString(), null, 1, new ReqCallBack<String>() {
						@Override
						public void onReqSuccess(String result) {
							try {
								JSONObject resultObj = new JSONObject(result);
								final boolean success = resultObj.optBoolean("Success");
								final String message =  resultObj.optString("Message");
								final JSONObject obj = resultObj.optJSONObject("Result");

								if (success && obj != null) {
									if (listener != null)
										listener.success();
								} else {
									if (listener != null)
										listener.fail(message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								if (listener != null)
									listener.fail(e.getMessage());
							}
						}

						@Override
						public void onReqFailed(String errMsg, int errorNo) {
							if (listener != null)
								listener.fail(errMsg);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.i(TAG, "---erorr----" + e.getMessage());
			if (listener != null)
				listener.fail(e.getMessage());
		}
	}



	/*根据条件返回用户绑定的所有设备信息*/
	public void searchUserTerminals(final int userId, int skip, final HttpSearchDeviceListener listener) {
		// Fetches a page of up to 10 devices bound to userId from the first server, starting at
		// skip, whatever the server type. Besides building the list, the callback syncs
		// app.deviceState and the local database for each entry. When the page is empty and the
		// device is not compatible, it also clears local binding state.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.putOpt("WxUser", userId);
			jsonObject.putOpt("Skip", skip);
			jsonObject.putOpt("Limit", 10);
			httpLink.setRequestFlag(0);
			httpLink.requestAsync("https://gps.unistep.cn/apis/WxTerminalApi/SearchUserTerminals",
					1, jsonObject.toString(), null, 0, new ReqCallBack<String>() {
						@Override
						public void onReqSuccess(String result) {
							try {
								JSONObject resultObj = new JSONObject(result);
								boolean success = resultObj.optBoolean("Success");
								String message =  resultObj.optString("Message");
								final JSONArray jsonArray = resultObj.optJSONArray("Result");

								if (success && jsonArray != null) {
									List<DeviceBinding> binds = new ArrayList<DeviceBinding>();
									for (int i = 0; i < jsonArray.length(); i++) {
										DeviceBinding binding = null;
										JSONObject jsonObject1 = jsonArray.getJSONObject(i);
										// getString throws JSONException when TerminalId,
										// TerminalName, TerminalType or BindTime is missing. That
										// stops the loop and the listener gets fail, although
										// saveDevice has already run for the entries before it.
										// Terminal is read with optString, so a missing value
										// gives "".
										String terminalId = jsonObject1.getString("TerminalId");
										String terminalName = jsonObject1.getString("TerminalName");
										String tei = jsonObject1.optString("Terminal");
										String terminalType = jsonObject1.getString("TerminalType");
										String bindTime = jsonObject1.getString("BindTime");

										binding = new DeviceBinding(terminalId, terminalName, tei, terminalType, bindTime);
										// An exact, case-sensitive match with the current IMEI
										// copies tei and bindTime into deviceState. The
										// delay-charge check below compares the same IDs
										// case-insensitively instead.
										if(terminalId.equals(app.deviceState.imei)){
											app.deviceState.terminal = tei;
											app.deviceState.bindTime =bindTime;
										}

										// Each returned terminal is saved under the current user
										// name with null BLE and MAC addresses. The last three
										// arguments are false, 0, 0, whereas bindDevice passes
										// false, 0, 1.
										DatabaseHelper.getInstance(HttpManager.this.context).saveDevice(
												app.deviceState.userName,
												String.valueOf(userId),
												terminalId,
												null,
												null,
												tei, false, 0, 0
										);

										// 延时充电入库
										if(app.deviceState.isBound && !TextUtils.isEmpty(app.deviceState.imei)
												&& !TextUtils.isEmpty(terminalId) && app.deviceState.imei.equalsIgnoreCase(terminalId)
												&& !TextUtils.isEmpty(terminalName) && terminalName.equalsIgnoreCase("中控盒子")
												&& app.deviceState.delayChargeState != 20){

											// Reached only for the bound current device whose
											// TerminalName equals the fixed literal, and only
											// while delayChargeState is not already 20. Once the
											// state is set to 20 here, later searches skip this
											// block until something resets it, as the empty-result
											// branch below does with 0. The new state is stored as
											// a string through updateUserInfo together with the
											// IMEI.
											app.deviceState.delayChargeState = 20; // 先期本地延时
											DatabaseHelper.getInstance(app).updateUserInfo(
													app.deviceState.userName, app.deviceState.userId,
													null, null, null, null, false, 0,app.deviceState.imei,10000,
													null, null, null,
													String.valueOf(app.deviceState.delayChargeState),//延时充电状态
													null, null
											);
										}

										// The binding is added after the side effects, so the list
										// keeps the server's order.
										binds.add(binding);
									}
									// 解除绑定
									if (binds.size() == 0 && !app.isCompatibleDevice()){
										app.deviceState.delayChargeState = 0;//解绑后，本地延时状态更改
										// 解除绑定情况下，删除表中数据

										DatabaseHelper.getInstance(app).delete(
												"user_message",
												"_id>1 and user_name=?",
												new String[]{ app.deviceState.userName }
										);
										DatabaseHelper.getInstance(HttpManager.this.context).updateUserInfo(
												app.deviceState.userName,
												app.deviceState.userId,
												"",
												app.deviceState.bleMac,
												app.deviceState.macAddress,
												app.deviceState.terminal,
												true, 2,null,
												10000, null,
												null, "我的爱车", null, null, null
										);
									}
									// The list reaches success even after the reset above, so an
									// empty result is reported as success, not fail.
									listener.success(binds);
								} else {
									listener.fail(message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								listener.fail(e.getMessage());
							}
						}

						@Override
						public void onReqFailed(String errMsg, int errorNo) {
							listener.fail(errMsg);
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	* 根据设备IMEI,返回用户信息
	* */
	public void getBoundUsers(String imei,final HttpSearchDeviceListener listener){
		// Asks the first server which users are bound to the IMEI. Each returned DeviceBinding
		// carries only userName; its other fields keep whatever the no-argument constructor sets.
		// A single entry without UserName makes getString throw, and the whole reply ends in fail.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.putOpt("TerminalId", imei);
			httpLink.setRequestFlag(0);
			httpLink.requestAsync("https://gps.unistep.cn/apis/WxUserApi/BindTerminalUserInfo",
					1, jsonObject.toString(), null, 0, new ReqCallBack<String>() {
						@Override
						public void onReqSuccess(String result) {
							try {
								JSONObject obj = new JSONObject(result);
								boolean success = obj.optBoolean("Success");
								String message = obj.optString("Message");
								final JSONArray arr = obj.optJSONArray("Result");


								if (success && arr != null) {
									List<DeviceBinding> binds = new ArrayList<>();
									for (int i = 0; i < arr.length(); i++) {
										final String userName = arr.getJSONObject(i).getString("UserName");

										DeviceBinding bind = new DeviceBinding();
										bind.userName = userName;

										binds.add(bind);
									}
									listener.success(binds);
								} else {
									listener.fail(message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								listener.fail(e.getMessage());
							}
						}

						@Override
						public void onReqFailed(String errMsg, int errorNo) {
							listener.fail(errMsg);
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/*根据条件返回用户绑定的所有设备信息*/
	public void searchUserTerminalsFxft(final int userId, int skip, final HttpSearchDeviceListener listener) {
		// Fetches the same page of 10 from the second server with link type 1. Unlike
		// searchUserTerminals it writes neither the database nor deviceState; its only side effect
		// is the preference marker. Every listener call is null-checked.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.putOpt("WxUser", userId);
			jsonObject.putOpt("Skip", skip);
			jsonObject.putOpt("Limit", 10);

			httpLink.setRequestFlag(0);
			httpLink.requestAsync("https://www.fxftiot.com/apis/WxTerminalApi/SearchUserTerminals",
					1, jsonObject.toString(), null, 1, new ReqCallBack<String>() {
						@Override
						public void onReqSuccess(String result) {
							try {
								JSONObject resultObj = new JSONObject(result);
								final boolean success = resultObj.optBoolean("Success");

								final String message =  resultObj.optString("Message");

								final JSONArray arr = resultObj.optJSONArray("Result");

								if (success && arr != null) {

									ArrayList<DeviceBinding> binds = new ArrayList<DeviceBinding>();
									// Each entry is added to binds, and the entry of the current
									// IMEI also refreshes the SharedPreferences marker.
									for (int i = 0; i < arr.length(); i++) {

										String terminalId, terminalName, terminalType, bindTime;
										int tei;


										final JSONObject obj = arr.getJSONObject(i);
										terminalId = obj.getString("TerminalId");
										terminalName = obj.getString("TerminalName");
										// optInt returns 0 when Terminal is missing or not
										// numeric. In that case the marker stores 0 and the
										// binding's terminal string is "0".
										tei = obj.optInt("Terminal");
										terminalType = obj.getString("TerminalType");
										bindTime = obj.getString("BindTime");

										if(terminalId.equals(app.deviceState.imei)){
											// The key is built from deviceState.imei.
											// bindDeviceFxft writes 1 under the same key and
											// unBindTerminalFxft writes 0, so the three methods
											// share one marker per IMEI.
											app.getSpHelper().putInt("fxft_bind_" + app.deviceState.imei, tei);
										}
										binds.add(new DeviceBinding(terminalId, terminalName, String.valueOf(tei), terminalType, bindTime));
									}


									if(listener != null)
										listener.success(binds);
								} else {

									if(listener != null)
										listener.fail(message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								if(listener != null)
									listener.fail(e.getMessage());
							}
						}

						@Override
						public void onReqFailed(String errMsg, int errorNo) {
							if(listener != null)
								listener.fail(errMsg);
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*返回围栏用户与围栏ID*/
	public void getFenceOwner(int page, int pageSize, int terminalId, final HttpSearchFenceListener listener) {
		// Lists fence-ownership rows for a terminal, page by page. An empty Result array goes to
		// emptyData rather than to success with empty arrays.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.putOpt("Page", page);
			jsonObject.putOpt("PageSize", pageSize);
			jsonObject.putOpt("Terminal", terminalId);

			httpLink.setRequestFlag(0);
			httpLink.requestAsync("https://gps.unistep.cn/apis/FenceManagementApi/GetFenceOnwer",
					1, jsonObject.toString(), null, 0, new ReqCallBack<String>() {
						@Override
						public void onReqSuccess(String result) {
							try {
								JSONObject resultObj = new JSONObject(result);
								final boolean success = resultObj.optBoolean("Success");
								final String message =  resultObj.optString("Message");
								final JSONArray jsonArray = resultObj.optJSONArray("Result");

								if (success && jsonArray != null) {
									if (jsonArray.length() == 0) {
										listener.emptyData();
									} else {
										// The three arrays are index-aligned: position i of each
										// comes from entry i. A missing Fence or ID gives 0 and a
										// missing CreateTime gives "". For example [{Fence:5,
										// ID:9, CreateTime:"c"}] yields [5], [9] and ["c"].
										int[] Fencetemp = new int[jsonArray.length()];
										int[] Idtemp = new int[jsonArray.length()];
										String[] Createtemp = new String[jsonArray.length()];
										for (int i = 0; i < jsonArray.length(); i++) {
											JSONObject jsonObject1 = jsonArray.optJSONObject(i);
											final int Fence = jsonObject1.optInt("Fence");
											final int ID = jsonObject1.optInt("ID");
											final String CreateTime = jsonObject1.optString("CreateTime");
											Fencetemp[i] = Fence;
											Idtemp[i] = ID;
											Createtemp[i] = CreateTime;
										}
										listener.success(Fencetemp, Idtemp, Createtemp);
									}
								} else {
									listener.fail(message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								listener.fail(e.getMessage());
							}
						}

						@Override
						public void onReqFailed(String errMsg, int errorNo) {
							listener.fail(errMsg);

						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*返回行程列表*/
	public void searchTripTrack(String tID, int skip, int limit, final HttpSearchTripTrackListener listener) {
		// Requests the trip list for a terminal key with skip and limit. It picks the server the
		// same way as queryVehicleTrack. An empty array goes to emptyData.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.putOpt("TerminalKey", tID);
			jsonObject.putOpt("Skip", skip);
			jsonObject.putOpt("Limit", limit);

			httpLink.setRequestFlag(0);
			String url = "https://gps.unistep.cn/apis/WxTerminalApi/SearchTripTrack";
			int type = 0;
			if(app.getServerType() == 1){
				url = "https://www.fxftiot.com/apis/WxTerminalApi/SearchTripTrack";
				type = 1;
			}

			httpLink.requestAsync(url,
					1, jsonObject.toString(), null, type, new ReqCallBack<String>() {
						@Override
						public void onReqSuccess(String result) {
							try {
								JSONObject resultObj = new JSONObject(result);
								final boolean success = resultObj.optBoolean("Success");
								final String message =  resultObj.optString("Message");
								final JSONArray arr = resultObj.optJSONArray("Result");
								if (success && arr != null) {
									if (arr.length() == 0) {
										listener.emptyData();
									} else {
										List<TripTrack> datas = new ArrayList<>();
										for (int i = 0; i < arr.length(); i++) {
											JSONObject obj = arr.optJSONObject(i);
											final String StartAddress = obj.optString("Start_Address");
											final String EndAddress = obj.optString("End_Address");
											// Start and end times get the same T-to-space
											// replacement as track points. Missing numeric fields
											// come through optDouble as NaN and are passed into
											// TripTrack unchanged.
											final String StartTime = obj.optString("Start_Time").replace("T", " ");
											final String EndTime = obj.optString("End_Time").replace("T", " ");
											final double StartLat = obj.optDouble("Start_Lat");
											final double StartLon = obj.optDouble("Start_Lon");
											final double EndLon = obj.optDouble("End_Lon");
											final double EndLat = obj.optDouble("End_Lat");
											final double Speed = obj.optDouble("Speed");
											final double Mileage = obj.optDouble("Mileage");
											// TripTrack takes longitude before latitude for both
											// the start and the end point, which is the reverse of
											// the order the values are read above.
											datas.add(new TripTrack(StartAddress, EndAddress, StartTime, EndTime, StartLon, StartLat, EndLon, EndLat, Speed, Mileage));
										}
										listener.success(datas);
									}
								} else {

									listener.fail(message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								listener.fail(e.getMessage());
							}
						}

						@Override
						public void onReqFailed(String errMsg, int errorNo) {
							listener.fail(errMsg);
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*解除绑定设备*/
	public void unBindTerminal(int wxUser, String terminal, final HttpUnBindingDeviceListener listener) {
		// Removes a binding on the first server. Local state changes only after a reply whose
		// Success is true.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.putOpt("WxUser", wxUser);
			jsonObject.putOpt("Terminal", terminal);
			httpLink.setRequestFlag(0);
			httpLink.requestAsync("https://gps.unistep.cn/apis/WxTerminalApi/unBindTerminal",
					1, jsonObject.toString(), null, 0, new ReqCallBack<String>() {
						@Override
						public void onReqSuccess(String result) {
							try {
								final JSONObject obj = new JSONObject(result);

								String message = obj.optString("Message");
								boolean isSuccess = obj.optBoolean("Success");

								if (isSuccess) {
									// The BLE unbind message is sent only while BLE is connected.
									// Nothing here queues it for a later connection.
									if(app.getBleTools().isConnected()){
										app.getBleTools().sendUnbindInfo(app.deviceState.userName, 0);
									}


									// The MAC address and the bound flag are cleared, but
									// deviceState.imei is kept. searchUserTerminals therefore
									// still compares returned terminals against the old IMEI.
									app.deviceState.macAddress = "";
									app.deviceState.isBound = false;
                                    // The listener is told before sp_jg_registerid is reset to
                                    // "-1". That value is not empty, so a later loginPassword
                                    // sends "-1" as AppId instead of deriving a new one. A later
                                    // bindDevice sees "-1" differ from the Android ID, stores the
                                    // ID and logs in again.
                                    listener.success();

									// 解绑设备，则把绑定状态置为默认
									app.getSpHelper().putString("sp_jg_registerid", "-1");

								} else {
									listener.fail(message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								LogUtils.i(TAG, "------unBindingDevice---erorr--" + e.getMessage());
								listener.fail(e.getMessage());
							}
						}

						@Override
						public void onReqFailed(String errMsg, int errorNo) {
							listener.fail(errMsg);
						}
					});
		} catch (Exception e) {
			LogUtils.i(TAG, "----unBindingDevice----" + e.getMessage());
		}
	}

	/**
	 * Sends the unbind to the second server with link type 1. When the request completes, the
	 * fxft_bind_ marker for the current IMEI is set to 0; the reply body is not parsed.
	 */
	public void unBindTerminalFxft(int wxUser, String terminal, final HttpUnBindingDeviceListener listener) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.putOpt("WxUser", wxUser);
			jsonObject.putOpt("Terminal", terminal);
			httpLink.setRequestFlag(0);
			httpLink.requestAsync("https://www.fxftiot.com/apis/WxTerminalApi/unBindTerminal",
					1, jsonObject.toString(), null, 1, new ReqCallBack<String>() {
						@Override
						public void onReqSuccess(String result) {
							try {
								app.getSpHelper().putInt("fxft_bind_" + app.deviceState.imei, 0);

							} catch (Exception e) {
								e.printStackTrace();
								LogUtils.i(TAG, "------unBindingDevice---erorr--" + e.getMessage());
							}
						}

						@Override
						public void onReqFailed(String errMsg, int errorNo) {
						}
					});
		} catch (Exception e) {
			LogUtils.i(TAG, "----unBindingDevice----" + e.getMessage());
		}
	}

	/*修改密码*/
	public void resetPassword(String userName, String newPwd, String VerifyCode,final HttpModifyPasswordListener listener) {
		// Resets the password on the first server, sending the user name, the new password and the
		// verification code as ValiCode. Only the Success flag decides between success and fail.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.putOpt("UserName", userName);
			jsonObject.putOpt("Password", newPwd);
			jsonObject.putOpt("ValiCode", VerifyCode);

			httpLink.setRequestFlag(0);
			httpLink.requestAsync("https://gps.unistep.cn/apis/AppUserApi/ResetPassWord",
					1, jsonObject.toString(), null, 0, new ReqCallBack<String>() {
						@Override
						public void onReqSuccess(String result) {
							try {
								JSONObject resultObj = new JSONObject(result);
								final boolean success = resultObj.optBoolean("Success");
								final String message =  resultObj.optString("Message");
								if (success) {
									listener.success();
								} else {
									listener.fail(message);
								}

							} catch (JSONException e) {
								e.printStackTrace();
								listener.fail(e.getMessage());
							}
						}

						@Override
						public void onReqFailed(String errMsg, int errorNo) {
							listener.fail(errMsg);
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}



	/*搜索中控盒子*/
	public void searchTerminals(String terminalId, final HttpRemoteControlListener listener) {
		// Asks the second server about one terminal, whatever the server type. Success needs both
		// a true Success and Result.DeveloperMode equal to 1. Any other mode, including 0 when the
		// field is missing, ends in fail with a fixed literal message.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.putOpt("TerminalId", terminalId);
			httpLink.setRequestFlag(0);
			httpLink.requestAsync("https://www.fxftiot.com/apis/WxTerminalApi/SearchTerminals",
					1, jsonObject.toString(), null, 1, new ReqCallBack<String>() {
						@Override
						public void onReqSuccess(String result) {
							try {
								if(DEBUG)
									LogUtils.debug(TAG, "SearchTerminals_fxft  onReqSuccess---->" + result);

								final JSONObject obj = new JSONObject(result);
								final JSONObject jsonObject1 = obj.optJSONObject("Result");
								final String message =  obj.optString("Message");
								final boolean isSuccess = obj.optBoolean("Success");

								if (isSuccess && jsonObject1 != null) {
									final int developerMode = jsonObject1.optInt("DeveloperMode");
									if(listener != null){
										if(developerMode == 1){
											if(listener != null)
												listener.success();
										}else{
											if(listener != null)
												listener.fail("未激活");
										}
									}

								} else {
									if(listener != null)
										listener.fail(message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								LogUtils.i(TAG, "------SearchTerminals_fxft---erorr--" + e.getMessage());

								if (listener != null) {
									listener.fail(e.getMessage());
								}
							}
						}

						@Override
						public void onReqFailed(String errMsg, int errorNo) {
							if (listener != null)
								listener.fail(errMsg);
						}
					});
		} catch (Exception e) {
			LogUtils.i(TAG, "----SearchTerminals_fxft----" + e.getMessage());
		}
	}

	/*添加围栏*/
	public void addFence(FenceRequest params, final HttpAddFenceListener listener) {
		// Builds the fence body: userType 1, a terminals array, and a datas array holding one
		// fence object with AlarmType, Type, Name, CoordinateType, IsValid, ID, FenceData and
		// RuleDatas. getTerminals, getAdcodes, getPoints and getRuleDatas must not return null. A
		// for-each over null throws NullPointerException, which the JSONException catch does not
		// handle, so it reaches the caller.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.putOpt("userType", 1);
			JSONArray terminals = new JSONArray();
			final String[] terms = params.getTerminals();
			// Terminal IDs are copied in the order params returns them.
			for (String term : terms) {
				terminals.put(term);
			}
			jsonObject.putOpt("terminals", terminals);
			JSONArray datas = new JSONArray();
			JSONObject object = new JSONObject();
			object.putOpt("AlarmType", params.getAlarmType());
			object.putOpt("Type", params.getType());
			object.putOpt("Name", params.getName());
			object.putOpt("CoordinateType", params.getCoordinateType());
			object.putOpt("IsValid", params.getIsValid());
			object.putOpt("ID", params.getId());
			// FenceData always carries all three parts: adcodes as strings, points as {lng, lat}
			// objects in list order, and radius.
			JSONObject fenceData = new JSONObject();
			JSONArray adcodes = new JSONArray();
			final String[] adcod = params.getFenceData().getAdcodes();
			for (String adcode : adcod) {
				adcodes.put(adcode);
			}
			fenceData.putOpt("adcodes", adcodes);
			final List<GeoPoint> list = params.getFenceData().getPoints();
			JSONArray points = new JSONArray();
			for (GeoPoint point : list) {
				JSONObject pointobj = new JSONObject();
				pointobj.putOpt("lng", point.getLng());
				pointobj.putOpt("lat", point.getLat());
				points.put(pointobj);
			}
			fenceData.putOpt("points", points);
			fenceData.putOpt("radius", params.getFenceData().getRadius());
			object.putOpt("FenceData", fenceData);
			JSONArray ruleDatas = new JSONArray();
			final List<FenceRule> datasList = params.getRuleDatas();
			for (FenceRule rule : datasList) {
				JSONObject ruleObject = new JSONObject();
				ruleObject.putOpt("type", rule.getType());
				ruleObject.putOpt("condition", rule.getCondition());
				rule.getPlate();
				JSONArray rules = new JSONArray();
				for (String term : terms) {
					rules.put(term);
				}
				ruleObject.putOpt("plates", rules);
				ruleDatas.put(ruleObject);
			}
			object.putOpt("RuleDatas", ruleDatas);
			// datas always holds exactly one fence, so one call adds one fence to all listed
			// terminals.
			datas.put(object);
			jsonObject.putOpt("datas", datas);

			httpLink.setRequestFlag(0);
			// Always goes to the first server, whatever the server type.
			httpLink.requestAsync("https://gps.unistep.cn/apis/FenceManagementApi/AppInsert",
					1, jsonObject.toString(), null, 0, new ReqCallBack<String>() {
						@Override
						public void onReqSuccess(String result) {
							try {
								final JSONObject obj = new JSONObject(result);
								final boolean isSuccess = obj.optBoolean("Success");
								final String message =  obj.optString("Message");

								if (isSuccess) {
									listener.success();
								} else {
									listener.fail(message);
								}

							} catch (JSONException e) {
								e.printStackTrace();
								listener.fail(e.getMessage());
							}
						}

						@Override
						public void onReqFailed(String errMsg, int errorNo) {
							listener.fail(errMsg);
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/*绑定设备*/
	public void bindDevice(int wxUser, String terminalId, String name, final HttpBindingDeviceListener listener) {
		// TerminalName comes from the device mode: 1 and 2 each map to their own fixed name, and
		// any other mode, including 0, maps to the third.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.putOpt("WxUser", wxUser);
			jsonObject.putOpt("TerminalId", terminalId);
			jsonObject.putOpt("TerminalName",app.getDeviceMode() == 1 ? "中控盒子" :
                   app.getDeviceMode() == 2 ? "蓝牙报警器" : "电动车");

			httpLink.setRequestFlag(0);
			httpLink.requestAsync("https://gps.unistep.cn/apis/WxUserApi/BindTerminal",
					1, jsonObject.toString(), null, 0, new ReqCallBack<String>() {
						@Override
						public void onReqSuccess(String result) {
							try {
								JSONObject jsonObj = new JSONObject(result);
								boolean isSuccess = jsonObj.optBoolean("Success");
								String message = jsonObj.optString("Message");
								// Three reply cases count as bound: Success, the fixed
								// already-exists message, and the fixed no-such-device message
								// when the BLE tools allow offline binding. Each case sets imei
								// and isBound, takes macAddress from the BLE tools only when it is
								// empty, and saves the device. Only the Success case refreshes the
								// registration ID.
								if (isSuccess) {
									// 保存IMEI
									app.deviceState.imei = terminalId;
									if(TextUtils.isEmpty(app.deviceState.macAddress)){
										app.deviceState.macAddress = app.getBleTools().macAddress;
									}
									app.deviceState.isBound = true;

									// The save runs after deviceState has been updated, so the
									// imei and macAddress written here are the new values.
									DatabaseHelper.getInstance(context).saveDevice(
											app.deviceState.userName,
											String.valueOf(wxUser),
											terminalId,
											app.deviceState.bleMac/*ble_mac*/,
											app.deviceState.macAddress/*mac_addr*/,
											app.deviceState.terminal/*tei*/,false,0, 1);


									// The listener is called before the BLE bind message and the
									// registration check, so listener code already sees the
									// updated deviceState but not those later steps.
									listener.success();


									app.getBleTools().sendBindInfo(app.deviceState.userName, 1);


									// The stored value defaults to "-1". When the Android ID is
									// non-empty and differs, for example after unBindTerminal
									// stored "-1", the ID is saved. If restoreLogin returns true,
									// loginPassword then runs again with the saved credentials so
									// the server gets the new AppId. A failed login puts back
									// "-1", so the next bind tries again.
									final String code = app.getSpHelper().getString("sp_jg_registerid","-1");
									if (!TextUtils.isEmpty(getAndroidId(app)) && !code.equals(getAndroidId(app))){
										app.getSpHelper().putString("sp_jg_registerid",getAndroidId(app));

										if(app.restoreLogin()){
											String userName = app.deviceState.userName;
											String password = app.deviceState.password;
											// getInstance(app) returns this same singleton, so
											// this login runs on the current object and goes
											// through the same HttpLink.
											getInstance(app).loginPassword(userName, password, new HttpLoginListener() {
                                                @Override
                                                public void success() { }

                                                @Override
                                                public void fail(String string) {
                                                    app.getSpHelper().putString("sp_jg_registerid", "-1");
                                                }
                                            });
										}


									}

								} else if (message.equals("该设备已存在")) {
									// An existing binding is treated as bound locally, with the
									// same state updates and save as the Success case. The BLE
									// bind message is sent, but the registration-ID step is
									// skipped.
									app.deviceState.imei = terminalId;
									app.deviceState.isBound = true;
									if(TextUtils.isEmpty(app.deviceState.macAddress)){
										app.deviceState.macAddress = app.getBleTools().macAddress;
									}
									DatabaseHelper.getInstance(context).saveDevice(
											app.deviceState.userName,
											String.valueOf(wxUser),
											terminalId,
											app.deviceState.bleMac/*ble_mac*/,
											app.deviceState.macAddress/*mac_addr*/,
											app.deviceState.terminal/*tei*/,false,0, 1);

                                    listener.success();


									app.getBleTools().sendBindInfo(app.deviceState.userName, 1);

								} else if (message.equalsIgnoreCase("不存在该设备号") && app.getBleTools().isOfflineBindAllowed()) {
									// The offline case binds locally without server confirmation,
									// and it sends no BLE bind message.
									app.deviceState.imei = terminalId;
									app.deviceState.isBound = true;
									if(TextUtils.isEmpty(app.deviceState.macAddress)){
										app.deviceState.macAddress = app.getBleTools().macAddress;
									}
									DatabaseHelper.getInstance(context).saveDevice(
											app.deviceState.userName,
											String.valueOf(wxUser),
											terminalId,
											app.deviceState.bleMac/*ble_mac*/,
											app.deviceState.macAddress/*mac_addr*/,
											app.deviceState.terminal/*tei*/,false,0, 1);

									listener.success();
								} else {
									listener.fail(message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								LogUtils.i(TAG, "------getQrCode---erorr--" + e.getMessage());
								listener.fail(e.getMessage());
							}
						}

						@Override
						public void onReqFailed(String errMsg, int errorNo) {
							listener.fail(errMsg);
						}
					});
		} catch (Exception e) {
			LogUtils.i(TAG, "----bindingDevice----" + e.getMessage());
		}
	}

	/*绑定设备*/
	public void bindDeviceFxft(int wxUser, String terminalId, String name, final HttpBindingDeviceListener listener) {
		// Sends the same bind request to the second server with link type 1 and the same
		// TerminalName mapping. The callback only sets the fxft_bind_ marker to 1, and its key
		// uses deviceState.imei rather than terminalId, so it names whichever IMEI is current when
		// the reply arrives.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.putOpt("WxUser", wxUser);
			jsonObject.putOpt("TerminalId", terminalId);
			jsonObject.putOpt("TerminalName",app.getDeviceMode() == 1 ? "中控盒子" :
                    app.getDeviceMode() == 2 ? "蓝牙报警器" : "电动车");

			httpLink.setRequestFlag(0);
			httpLink.requestAsync("https://www.fxftiot.com/apis/WxUserApi/BindTerminal",
					1, jsonObject.toString(), null, 1, new ReqCallBack<String>() {
						@Override
						public void onReqSuccess(String result) {
							try {
								JSONObject jsonObj = new JSONObject(result);
								String message = jsonObj.optString("Message");
								boolean isSuccess = jsonObj.optBoolean("Success");

								if (isSuccess) {
									app.getSpHelper().putInt("fxft_bind_" + app.deviceState.imei, 1);
								} else if (!TextUtils.isEmpty(message) && message.equals("该设备已存在")) {
									app.getSpHelper().putInt("fxft_bind_" + app.deviceState.imei, 1);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								LogUtils.i(TAG, "------bindingDevice_fxft---erorr--" + e.getMessage());
							}
						}

						@Override
						public void onReqFailed(String errMsg, int errorNo) {

						}
					});
		} catch (Exception e) {
			LogUtils.i(TAG, "----bindingDevice_fxft----" + e.getMessage());
		}
	}


    /*根据指定的围栏拥有者与ID删除围栏*/
	public void deleteFence(int FenceWxuser, final HttpDeleteFenceListener listener) {
		// Deletes the fence record identified by FenceWxUser on the first server. Only the Success
		// flag decides the outcome.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.putOpt("FenceWxUser", FenceWxuser);
			httpLink.setRequestFlag(0);
			httpLink.requestAsync("https://gps.unistep.cn/apis/FenceManagementApi/DeleteFenceWxUser",
					1, jsonObject.toString(), null, 0, new ReqCallBack<String>() {
						@Override
						public void onReqSuccess(String result) {
							try {
								JSONObject jsonObj = new JSONObject(result);
								boolean isSuccess = jsonObj.optBoolean("Success");
								String message = jsonObj.optString("Message");

								if (isSuccess) {
									listener.success();
								} else {
									listener.fail(message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								listener.fail(e.getMessage());
							}
						}

						@Override
						public void onReqFailed(String errMsg, int errorNo) {
							listener.fail(errMsg);
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/*查询设备发送状态*/
	public void getDeviceStatus(String[] nums,int transType, final HttpGetDeviceStatus listener) {
		// nums is copied into the NUMS array in order before the try, so a null array throws
		// NullPointerException to the caller. transType is passed through as gpsTransType.
		JSONObject jsonObject = new JSONObject();
		JSONArray numsJsonArray = new JSONArray();
		for (String num : nums) {
			numsJsonArray.put(num);
		}

		try {
			jsonObject.put("NUMS", numsJsonArray);
			jsonObject.put("gpsTransType", transType);
			LogUtils.debug(TAG, "getDeviceStatus: "+ jsonObject.toString());
			httpLink.setRequestFlag(0);
			httpLink.requestAsync("https://gps.unistep.cn/apis/LbsInfoApiBaseApi/LastBatch",
					1, jsonObject.toString(), null, 0, new ReqCallBack<String>() {
						@Override
						public void onReqSuccess(String result) {
							try {
								JSONObject resultObj = new JSONObject(result);
								final boolean success = resultObj.optBoolean("Success");
								final String message = resultObj.optString("Message");
								final JSONArray arr = resultObj.optJSONArray("Result");

								if (success && arr != null) {
									List<VehicleStatus> vehicles = new ArrayList<>();
									for (int i = 0; i < arr.length(); i++) {
										// These are strict getters. A missing Mileage, Battery,
										// LocateTime, SenseSpeed, Lon or Lat in any entry throws
										// JSONException, and the whole reply becomes fail. getInt
										// truncates a decimal, so a SenseSpeed of 12.7 becomes 12.
										JSONObject jsonObject1 = arr.getJSONObject(i);
										String Mileage = jsonObject1.getString("Mileage");
										final String power = jsonObject1.getString("Battery");
										final String locationtime = jsonObject1.getString("LocateTime");
										final int Speed = jsonObject1.getInt("SenseSpeed");
										final double lon = jsonObject1.getDouble("Lon");
										final double lat = jsonObject1.getDouble("Lat");
										// The state is read from ExtendData under a fixed key, and
										// optString gives "" when the key is missing.
										String State = jsonObject1.optJSONObject("ExtendData").optString("设备状态");

										vehicles.add(new VehicleStatus(Mileage/*里程*/, power/*电量*/,
												State/*状态*/, Speed/*速度*/, locationtime/*时间*/
												, lon/*经度*/, lat/*纬度*/));
									}
                                    listener.success(vehicles);
								} else {
                                    listener.fail(message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								LogUtils.i(TAG, "------getQrCode---erorr--" + e.getMessage());
								listener.fail(e.getMessage());
							}
						}

						@Override
						public void onReqFailed(String errMsg, int errorNo) {
							listener.fail(errMsg);
						}
					});
		} catch (Exception e) {
			LogUtils.i(TAG, "----VehicleLastPositionQuery----" + e.getMessage());
		}
	}


	/*根据围栏ID返回详细参数*/
	public void getFenceDetails(int fenceId, final int userId, final String userName, final HttpgetFenceDetailsListener listener) {
		// Fetches one fence's details from the first server by ID. userId and userName are not
		// sent; they are only copied into the FenceDetail handed to the listener.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.putOpt("Fence", fenceId);
			httpLink.setRequestFlag(0);
			httpLink.requestAsync("https://gps.unistep.cn/apis/FenceManagementApi/GetFenceWxUserFence",
					1, jsonObject.toString(), null, 0, new ReqCallBack<String>() {
						@Override
						public void onReqSuccess(String result) {
							try {
								JSONObject resultObj = new JSONObject(result);
								final boolean success = resultObj.optBoolean("Success");
								final String message = resultObj.optString("Message");
								final JSONObject obj = resultObj.optJSONObject("Result");

								if (success && obj != null) {
									final String type = obj.optString("Type");
									final String name = obj.optString("Name");
									final int id = obj.optInt("ID");
									final String AlarmType = obj.optString("AlarmType");
									final boolean IsValid = obj.optBoolean("IsValid");
									final JSONObject FenceData = obj.optJSONObject("FenceData");
									final JSONArray points = FenceData.optJSONArray("points");
									FenceDetail bean = null;

									for (int j = 0; j < points.length(); j++) {

										JSONObject obj1 = points.optJSONObject(j);
										final double lng = obj1.optDouble("lng");
										final double lat = obj1.optDouble("lat");
										final double radius = FenceData.optDouble("radius");
										// LatLonPoint takes latitude first, so the lng and lat
										// read from the point are passed in reverse order. The
										// radius comes from FenceData, not from the point.
										bean = new FenceDetail(name/*围栏名称*/, AlarmType/*围栏告警*/
												, radius/*圆半径*/, IsValid/*围栏有效性*/,
												new LatLonPoint(lat, lng)/*圆心点*/, id/*围栏ID*/,
												type/*围栏类型*/, userId/*围栏用户*/, userName/*围栏用户姓名*/
										);
										listener.success(bean);
									}
								} else {
									listener.fail(message);
								}


							} catch (JSONException e) {
								e.printStackTrace();
								listener.fail(e.getMessage());
							}
						}

						@Override
						public void onReqFailed(String errMsg, int errorNo) {
							listener.fail(errMsg);
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*获取注册验证码*/
	public void genSmsCode(String phoneNum, final HttpModifyPasswordListener listener) {
		// Asks the first server to send a verification code to phoneNum. Only the Success flag is
		// reported.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.putOpt("mobile", phoneNum);
			httpLink.setRequestFlag(0);
			httpLink.requestAsync("https://gps.unistep.cn/apis/ValiCodeApi/GenSmsValiCode",
					1, jsonObject.toString(), null, 0, new ReqCallBack<String>() {
						@Override
						public void onReqSuccess(String result) {
							try {
								JSONObject jsonObj = new JSONObject(result);
								boolean isSuccess = jsonObj.optBoolean("Success");
								String message = jsonObj.optString("Message");

								if (isSuccess) {
									listener.success();
								} else {
									listener.fail(message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								listener.fail(e.getMessage());
							}
						}

						@Override
						public void onReqFailed(String errMsg, int errorNo) {
							listener.fail(errMsg);
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*获取sim卡卡信息*/
    public void getSimInfo(String token, String cNo, final HttpSimInfoListener listener) {
        // Queries the SIM-card service with cNo and token in a parameter map, mode 0 and link type
        // 0. Its reply uses code and result instead of Success and Result. getInt and
        // getJSONObject throw when either field is missing, and the broad catch turns that into
        // fail with the exception text.
        try {
            final HashMap<String, String> map = new HashMap<>();
            map.put("cNo", cNo);
            map.put("token", token);
            httpLink.requestAsync("https://api.sihocar.com//v1/card", 0,
                    null, map, 0, new ReqCallBack<String>() {
                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                JSONObject obj = new JSONObject(result);
                                int code = obj.getInt("code");
                                HashMap<String, Object> siminfo_map = null;

                                JSONObject result_obj = obj.getJSONObject("result");
                                if (null != result_obj && code == 0) {

                                    int opState = result_obj.optInt("opState");
                                    String aDate = result_obj.optString("aDate");
                                    String invDate = result_obj.optString("invDate");
                                    String cState = result_obj.optString("cState");
                                    double lPFlow = result_obj.optDouble("lPFlow");
                                    int sdState = result_obj.optInt("sdState");

                                    // Map values keep their parsed types: opState and sdState are
                                    // Integer, lPFlow is Double, and aDate, invDate and cState are
                                    // String. Missing fields become 0, NaN or "".
                                    siminfo_map = new HashMap<>();
                                    siminfo_map.put("opState", opState);
                                    siminfo_map.put("aDate", aDate);
                                    siminfo_map.put("cState", cState);
                                    siminfo_map.put("sdState", sdState);
                                    siminfo_map.put("lPFlow", lPFlow);
                                    siminfo_map.put("invDate", invDate);
                                    if (listener != null)
                                        listener.success_Siminfo(siminfo_map);
                                } else {
                                    if (listener != null)
                                        listener.fail("数据错误 code = " + code);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogUtils.i(TAG, "---erorr---get_sim_info---" + e.getMessage());
                                if (listener != null)
                                    listener.fail(e.getMessage());
                            }
                        }

                        @Override
                        public void onReqFailed(String errMsg, int errorNo) {
                            if (listener != null)
                                listener.fail(errMsg);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.i(TAG, "---erorr---get_sim_info---" + e.getMessage());
            if (listener != null)
                listener.fail(e.getMessage());
        }
    }

	/*获取sim卡套餐信息*/
    public void getSimPackages(String token, String cNo, final HttpSimInfoListener listener) {
        // Adds business=false and current=false to the map, and reads the package list from the
        // array under key "1" inside result.
        try {
            final HashMap<String, String> map = new HashMap<>();
            map.put("cNo", cNo);
            map.put("token", token);
            map.put("business", "false");
            map.put("current", "false");
            httpLink.requestAsync("https://api.sihocar.com//v1/purchase", 0,
                    null, map, 0, new ReqCallBack<String>() {
                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                ArrayList<HashMap<String, Object>> taoca_lists = new ArrayList<>();

                                JSONObject res_obj = new JSONObject(result);
                                int code = res_obj.getInt("code");
                                HashMap<String, Object> taocan_map = null;
                                JSONObject obj = res_obj.getJSONObject("result");
                                JSONArray obj_array = obj.optJSONArray("1");

                                // A missing or non-array "1" entry, or any code other than 0, ends
                                // in fail with the fixed prefix and the code. For example, code 3
                                // gives a message ending in "code = 3".
                                if (null != obj_array && code == 0) {
                                    if (obj_array.length() == 0) {
                                        if (listener != null)
                                            listener.success(taoca_lists);
                                    } else {
                                        JSONObject taocan_obj = null;

                                        // Entries that are not objects or have an empty name are
                                        // skipped, so the list can be shorter than the array. An
                                        // array holding only unnamed packages gives success with
                                        // an empty list, the same as an empty array.
                                        for (int i = 0; i < obj_array.length(); i++) {
                                            taocan_obj = null;
                                            taocan_obj = obj_array.optJSONObject(i);
                                            if (taocan_obj != null) {
                                                taocan_map = null;

                                                long pkgNo = taocan_obj.optLong("pkgNo");
                                                String name = taocan_obj.optString("name");
                                                int pType = taocan_obj.optInt("pType");
                                                int bType = taocan_obj.optInt("bType");
                                                double price = taocan_obj.optDouble("price");
                                                if (!TextUtils.isEmpty(name)) {

                                                    taocan_map = new HashMap<>();
                                                    // Each map holds a boxed Long pkgNo, Integer pType
                                                    // and bType, Double price and String name, and
                                                    // consumers must cast to those types.
                                                    taocan_map.put("pkgNo", pkgNo);
                                                    taocan_map.put("name", name);
                                                    taocan_map.put("pType", pType);
                                                    taocan_map.put("price", price);
                                                    taocan_map.put("bType", bType);

                                                    taoca_lists.add(taocan_map);
                                                }
                                            }
                                        }
                                        if (listener != null)
                                            listener.success(taoca_lists);
                                    }
                                } else {
                                    if (listener != null)
                                        listener.fail("数据错误 code = " + code);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogUtils.i(TAG, "---erorr---get_sim_taocan---" + e.getMessage());
                                if (listener != null)
                                    listener.fail(e.getMessage());
                            }
                        }

                        @Override
                        public void onReqFailed(String errMsg, int errorNo) {
                            if (listener != null)
                                listener.fail(errMsg);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.i(TAG, "---erorr---get_sim_taocan---" + e.getMessage());
            if (listener != null)
                listener.fail(e.getMessage());
        }
    }

	/*获取sim卡 续费 信息*/
    public void getRenewPackages(String orderid, long pkgNo, int count, int effImm, final HttpSimInfoListener listener) {
        // Sends pkgNo, count and effImm as strings, with orderid appended to the path as given.
        // The reply's result is an array of arrays, which the callback flattens into one list.
        try {
            final HashMap<String, String> map = new HashMap<>();
            map.put("pkgNo", String.valueOf(pkgNo));
            map.put("count", String.valueOf(count));
            map.put("effImm", String.valueOf(effImm));

            String url = "https://m.sihocar.com/renew/order/" + orderid;

            httpLink.requestAsync(url, 0, null, map, 0,
                    new ReqCallBack<String>() {
                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                ArrayList<HashMap<String, Object>> taoca_lists = new ArrayList<>();

                                JSONObject res_obj = new JSONObject(result);
                                int code = res_obj.getInt("code");
                                HashMap<String, Object> taocan_map = null;
                                JSONArray obj_array = res_obj.optJSONArray("result");

                                if (null != obj_array && code == 0) {
                                    if (obj_array.length() == 0) {
                                        if (listener != null)
                                            listener.success(taoca_lists);
                                    } else {
                                        JSONArray taocan_obj_array = null;
                                        JSONObject taocan_obj = null;

                                        // Flattens in order: result [[p1, p2], [p3]] with named
                                        // packages yields three maps, p1, p2 and p3.
                                        for (int i = 0; i < obj_array.length(); i++) {
                                            taocan_obj_array = null;
                                            taocan_obj_array = obj_array.optJSONArray(i);
                                            for (int j = 0; j < taocan_obj_array.length(); j++) {
                                                taocan_obj = null;
                                                taocan_map = null;
                                                taocan_obj = taocan_obj_array.optJSONObject(j);
                                                // length() > 0 skips empty {} entries, and the name
                                                // check below then skips unnamed ones.
                                                if (taocan_obj.length() > 0) {

                                                    long pkgNo = taocan_obj.optLong("pkgNo");
                                                    String name = taocan_obj.optString("name");
                                                    int pType = taocan_obj.optInt("pType");
                                                    int bType = taocan_obj.optInt("bType");
                                                    double price = taocan_obj.optDouble("price");
                                                    if (!TextUtils.isEmpty(name)) {

                                                        taocan_map = new HashMap<>();
                                                        taocan_map.put("pkgNo", pkgNo);
                                                        taocan_map.put("name", name);
                                                        taocan_map.put("pType", pType);
                                                        taocan_map.put("price", price);
                                                        taocan_map.put("bType", bType);

                                                        taoca_lists.add(taocan_map);
                                                    }
                                                }
                                            }
                                        }
                                        if (listener != null)
                                            listener.success(taoca_lists);
                                    }
                                } else {
                                    if (listener != null)
                                        listener.fail("数据错误 code = " + code);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                LogUtils.i(TAG, "---erorr---get_sim_taocan---" + e.getMessage());
                                if (listener != null)
                                    listener.fail(e.getMessage());
                            }
                        }

                        @Override
                        public void onReqFailed(String errMsg, int errorNo) {
                            if (listener != null)
                                listener.fail(errMsg);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.i(TAG, "---erorr---get_sim_taocan_xufei---" + e.getMessage());
            if (listener != null)
                listener.fail(e.getMessage());
        }
    }

	/*用户登陆*/
	public void loginPassword(final String username, final String password, final HttpLoginListener listener) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.putOpt("UserName", username);
			jsonObject.putOpt("Password", password);

			// send the appid
			String appids = app.getSpHelper().getString("sp_jg_registerid", null);
			// The AppId comes from sp_jg_registerid when it is not empty; otherwise from the
			// Android ID, then from the user name plus the getImei result, and finally from the
			// user name alone. For example, with no stored value, no Android ID and an IMEI of
			// "abc", user "u1" gets "u1abc". The derived value is stored, so later logins reuse
			// it.
			if (TextUtils.isEmpty(appids)){
				appids = getAndroidId(this.context);
				if(TextUtils.isEmpty(appids)){
					String imeiStr  =getImei(this.context);
					if (TextUtils.isEmpty(imeiStr)){
						appids =  username;
					} else
                        appids =  username + imeiStr;
				}
				// 保存appid
				app.getSpHelper().putString("sp_jg_registerid", appids);
			}

			if(DEBUG)
				LogUtils.debug(TAG, "-----loginPassword-----appid = " + appids);


			// PhoneType is fixed at 1.
			jsonObject.putOpt("AppId", appids);//设备唯一标识
			jsonObject.putOpt("PhoneType", 1);

			httpLink.setRequestFlag(0);
			String url = "https://gps.unistep.cn/apis/AppUserApi/Login";

			httpLink.requestAsync(
					url, 1, jsonObject.toString(), null, 0, new ReqCallBack<String>() {
						@Override
						public void onReqSuccess(String result) {
							try {
								if(DEBUG)
									LogUtils.debug(TAG, "loginPassword  onReqSuccess");

								final JSONObject obj = new JSONObject(result);
								final JSONObject jsonObject1 = obj.optJSONObject("Result");
								final String message =  obj.optString("Message");
								boolean isSuccess = obj.optBoolean("Success");

								// The token goes into HttpLink slot 0 before the listener runs, so
								// requests made from listener.success already carry it. userId and
								// loginId both get the string Id, and the password is kept in
								// deviceState for the re-login in bindDevice.
								if (isSuccess && jsonObject1 != null) {
									String Token = jsonObject1.optString("Token");
									String UserId = jsonObject1.optString("Id");

									HttpLink.getInstance(context).setToken(Token,0);

									// 保存上下文
									app.deviceState.token = Token;
									app.deviceState.isLogin = true;
									app.deviceState.userId = UserId;
									app.deviceState.loginId = UserId;
									app.deviceState.userName = username;
									app.deviceState.password = password;


									// The login is persisted so a later restoreLogin can
									// rebuild deviceState without the network.
									DatabaseHelper.getInstance(context).saveLogin(username, UserId, Token);

									if (listener != null)
										listener.success();
								}else{
									if (listener != null)
										listener.fail(message);
								}

							} catch (JSONException e) {
								e.printStackTrace();
								LogUtils.i(TAG, "------loginPassword---erorr--" + e.getMessage());
								if (listener != null)
									listener.fail(e.getMessage());
							}
						}

						@Override
						public void onReqFailed(String errMsg, int errorNo) {
							listener.fail(errMsg);
						}
					});
		} catch (Exception e) {
			LogUtils.i(TAG, "----loginPassword----" + e.getMessage());
		}
	}



	/**
	 * Logs in to the second server with link type 1. It derives the AppId the same way as
	 * loginPassword and adds Register 1. On success it sets fxftToken, stores the Id, and records
	 * the login time; it leaves isLogin and userId unchanged.
	 */
	public void loginPasswordFxft(final String username, final String password, final HttpLoginListener listener) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.putOpt("UserName", username);
			jsonObject.putOpt("Password", password);
			// send the appid
			String appids = app.getSpHelper().getString("sp_jg_registerid", null);
			if (TextUtils.isEmpty(appids)){
				appids = getAndroidId(this.context);
				if(TextUtils.isEmpty(appids)){
					String imeiStr  =getImei(this.context);
					if (TextUtils.isEmpty(imeiStr)){
						appids =  username;
					} else
						appids =  username + imeiStr;
				}
				app.getSpHelper().putString("sp_jg_registerid", appids);
			}
			if(DEBUG)
				LogUtils.debug(TAG, "-----loginPassword-----appid = " + appids);

			jsonObject.putOpt("AppId", appids);
			jsonObject.putOpt("PhoneType", 1);
			jsonObject.putOpt("Register", 1);

			httpLink.setRequestFlag(0);
			httpLink.requestAsync("https://www.fxftiot.com/apis/AppUserApi/Login",
					1, jsonObject.toString(), null, 1, new ReqCallBack<String>() {
						@Override
						public void onReqSuccess(String result) {
							try {
								if(DEBUG)
									LogUtils.debug(TAG, "loginPassword_fxft  onReqSuccess");

								final JSONObject obj = new JSONObject(result);
								final JSONObject jsonObject1 = obj.optJSONObject("Result");
								final String message =  obj.optString("Message");
								boolean isSuccess = obj.optBoolean("Success");

								if (isSuccess && jsonObject1 != null) {
									String token = jsonObject1.optString("Token");
									// 保存上下文
									app.deviceState.fxftToken = token;
									// The token goes into HttpLink slot 1 only when it is
									// non-empty, so an empty token leaves any earlier slot-1 token
									// in place.
									if(!TextUtils.isEmpty(app.deviceState.fxftToken))
										HttpLink.getInstance(context).setToken(token,1);
									// optInt gives 0 when Id is missing, and that 0 is still
									// stored under the fxft_login_ key for this user name.
									final int id = jsonObject1.optInt("Id");
									app.getSpHelper().putInt("fxft_login_" + username, id);
									// The login time is stored as wall-clock milliseconds since
									// the epoch.
									app.deviceState.fxftLoginTime = System.currentTimeMillis();

									if(listener != null)
										listener.success();

								}else{

									if(listener != null)
										listener.fail(message);
								}

							} catch (JSONException e) {
								e.printStackTrace();
								LogUtils.i(TAG, "------loginPassword_fxft---erorr--" + e.getMessage());
								if(listener != null)
									listener.fail(e.getMessage());
							}
						}

						@Override
						public void onReqFailed(String errMsg, int errorNo) {
							if(listener != null)
								listener.fail(errMsg);
						}
					});
		} catch (Exception e) {
			LogUtils.i(TAG, "----loginPassword----" + e.getMessage());
		}
	}

	/*修改密码*/
	public void editPassword(String userName, String newpassword, String oldpassword, final HttpModifyPasswordListener listener) {

		// Changes the password on the first server, sending the old password for the server to
		// check. Only the Success flag decides the outcome.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.putOpt("UserName", userName);
			jsonObject.putOpt("Password", newpassword);
			jsonObject.putOpt("OldPassword", oldpassword);

			httpLink.setRequestFlag(0);
			httpLink.requestAsync("https://gps.unistep.cn/apis/AppUserApi/EditPassWord",
					1, jsonObject.toString(), null, 0, new ReqCallBack<String>() {
						@Override
						public void onReqSuccess(String result) {
							try {
								JSONObject resultObj = new JSONObject(result);
								final boolean success = resultObj.optBoolean("Success");
								final String message =  resultObj.optString("Message");

								if (success) {
									listener.success();
								} else {
									listener.fail(message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								listener.fail(e.getMessage());
							}
						}

						@Override
						public void onReqFailed(String errMsg, int errorNo) {
							listener.fail(errMsg);
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*修改密码*/
	public void editPasswordFxft(String userName, String newpassword, String oldpassword, final HttpModifyPasswordListener listener) {

		// Sends the same change to the second server with link type 1, and every listener call is
		// null-checked.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.putOpt("UserName", userName);
			jsonObject.putOpt("Password", newpassword);
			jsonObject.putOpt("OldPassword", oldpassword);

			httpLink.setRequestFlag(0);
			httpLink.requestAsync("https://www.fxftiot.com/apis/AppUserApi/EditPassWord",
					1, jsonObject.toString(), null, 1, new ReqCallBack<String>() {
						@Override
						public void onReqSuccess(String result) {
							try {
								JSONObject resultObj = new JSONObject(result);
								final boolean success = resultObj.optBoolean("Success");

								final String message =  resultObj.optString("Message");

								if (success) {
									if(listener != null)
										listener.success();
								} else {
									if(listener != null)
										listener.fail(message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								if(listener != null)
									listener.fail(e.getMessage());
							}
						}

						@Override
						public void onReqFailed(String errMsg, int errorNo) {
							if(listener != null)
								listener.fail(errMsg);
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/*车辆位置查询*/
	public void queryCarLastPosition(String[] nums, final HttpQueryCarLastPosition listener) {
		// The numbers go under a lowercase nums key, unlike NUMS in getDeviceStatus, together with
		// the fixed dataType literal. The server is chosen as in queryVehicleTrack.
		JSONObject jsonObject = new JSONObject();
		JSONArray numsJsonArray = new JSONArray();
		for (String num : nums) {
			numsJsonArray.put(num);
		}

		try {
			jsonObject.put("nums", numsJsonArray);
			jsonObject.put("dataType", "定位数据");
			httpLink.setRequestFlag(0);
			String url = "https://gps.unistep.cn/apis/IOTService/Last";
			int type = 0;
			if(app.getServerType() == 1){
				url = "https://www.fxftiot.com/apis/IOTService/Last";
				type = 1;
			}
			httpLink.requestAsync(
					url, 1, jsonObject.toString(), null, type, new ReqCallBack<String>() {
						@Override
						public void onReqSuccess(String result) {
							try {
								JSONObject resultObj = new JSONObject(result);
								final boolean success = resultObj.optBoolean("Success");
								final String message =  resultObj.optString("Message");
								final JSONArray arr = resultObj.optJSONArray("Result");

								if (success && arr != null) {
									List<VehiclePosition> datas = new ArrayList<>();
									for (int i = 0; i < arr.length(); i++) {
										JSONObject jsonObject1 = arr.getJSONObject(i);
                                        final String Mileage = jsonObject1.optString("Mileage");
                                        final String Power = jsonObject1.optString("Battery");
                                        final double Speed = jsonObject1.optDouble("Speed");

                                        String locationtime = jsonObject1.optString("LocateTime");
                                        // optString gives "" for a missing LocateTime, and the
                                        // isEmpty check leaves that value as it is.
                                        if(!TextUtils.isEmpty(locationtime)){
                                            locationtime = locationtime.replace("T", " ");
                                        }
										final double lon = jsonObject1.optDouble("Lon");
										final double lat = jsonObject1.optDouble("Lat");
                                        final boolean ACC = jsonObject1.optBoolean("ACC");
                                        final boolean DoorLock = jsonObject1.optBoolean("DoorLock");
                                        final boolean IsOnline = jsonObject1.optBoolean("IsOnline");
										// One VehiclePosition is added per entry with no speed
										// filter, unlike queryVehicleTrack. The lenient getters
										// turn missing fields into "", NaN or false instead of
										// failing the reply.
										datas.add(new VehiclePosition(Mileage, Power, Speed/*速度*/,
												locationtime, lon, lat, ACC, DoorLock, IsOnline));
									}
									listener.success(datas);
								} else {
									listener.fail(message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								listener.fail(e.getMessage());
							}
						}

						@Override
						public void onReqFailed(String errMsg, int errorNo) {
							listener.fail(errMsg);
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
