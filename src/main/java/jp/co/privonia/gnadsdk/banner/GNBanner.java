/*
 * Turns ad-server JSON into GNBanner objects and works out what kind of tag each one carries.
 * fromJson reads an "ads" array into a list the caller passes in. It reuses entries by index,
 * appends new ones and trims any extra. extractMediationBanner flattens a "zones" array into one
 * mediation banner per ad network. Banners built from a tag go through setGNBanner, which clamps
 * the refresh cycle, converts it to milliseconds and looks for the YDN or mediation marker. A
 * mediation tag is then parsed by getMediationInfo, and requestImp sends a GET to the impression
 * URL on a background thread, only logging the outcome.
 */
package jp.co.privonia.gnadsdk.banner;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import jp.co.privonia.gnadsdk.common.GNAdConstants;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.common.GNSHttpConnection;
import jp.co.privonia.gnadsdk.internal.mediation.GNSAladdinApiUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GNBanner {

	/**
	 * Percent signs are doubled so that String.format emits a single "%" in the CSS, and %s
	 * receives the ad tag.
	 */
	protected static final String HTML_FORMAT ="<html><head><style type=\"text/css\">html, body{height: 100%%;} body{padding: 0px; margin: 0px;}img{width:100%%; height: auto;} </style></head><body>%s</body></html>";
	private static final String KEY_ADS = "ads";
	private static final String KEY_JS_TAG = "js_tag";
	private static final String KEY_CYCLE = "cycle";
	private static final String KEY_BROWSER_TYPE = "browser_type";
	/**
	 * The server key is spelled "detectblank", and this constant must match that exact spelling
	 * for getBoolean to find it.
	 */
	private static final String KEY_DETECTABLE = "detectblank";
	private static final String TAG = "GNBanner";
	/**
	 * These three fields are filled only by the mediation constructor and default to empty
	 * strings; requestImp does nothing while impURL is empty.
	 */
	public String externalLinkId="";
	public String externalLinkMediaId="";
	public String impURL="";
	private String mediationClassName = "";
	private String mediationParameter = "";
	private String mediationLabel = "";

	/**
	 * Holds GNAdConstants tag ids: 0 for none, 1 for YDN and 2 for mediation, with the subtype set
	 * to 3 only for the AdMob adapter.
	 */
	private int tag_type = 0;
	private int tag_subtype = 0;
	/**
	 * Stays null unless set, and isCustomEntry treats any non-null value, even "", as a custom
	 * entry.
	 */
	private String customEntryId = null;
	private String adSourceId = null;

	// 閉じるボタン表示設定
	public Boolean showCloseButton = false;
	/**
	 * Width, height and color keep these defaults until fromJson finds a close_button object.
	 */
	public int closeButtonWidth = 0;
	public int closeButtonHeight = 0;
	public String closeButtonColor = "";

	/**
	 * The tag must be non-null, because setGNBanner calls tag.indexOf on it; zoneid stays null
	 * with this constructor.
	 */
	public GNBanner(int cycle, int browserTypeId, String tag, boolean isDetectable) {
		this.setGNBanner(cycle, browserTypeId, tag, isDetectable);
	}

	public GNBanner(String zoneid, int cycle, int browserTypeId, String tag, boolean isDetectable) {
		this.zoneid = zoneid;
		this.setGNBanner(cycle, browserTypeId, tag, isDetectable);
	}

	/**
	 * Skips setGNBanner, so cycle stays 0, browserType and tag stay null and the tag type stays 0
	 * until the caller sets them.
	 */
	public GNBanner(String zoneid, String className, String linkId, String linkMediaId, String impURL) {
		this.zoneid = zoneid;
		this.mediationClassName = className;
		this.externalLinkId = linkId;
		this.externalLinkMediaId = linkMediaId;
		this.impURL = impURL;
	}

	/**
	 * After setGNBanner this is in milliseconds, for example 30 from the server becomes 30000.
	 */
	int cycle;
	GNBrowserType browserType;
	String tag;
	String zoneid;

	/** 空白検知の有無 */
	boolean isDetectable;

	/**
	 *  アドネットワークからADたぐを含む応答を受けた場合に、それをRequest毎に分解するために使用するメソッド
	 */
	public static ArrayList<GNBanner> extractMediationBanner (String responseString) throws GNSException{
		//フォーマット：
		/*
		"zones":[
		 * 	{"zoneid":"zone1", "mediation_adnws": [		//アドネットワーク
		 *            {"class": "GADAdMediationAdaper",		//アドネットワーク指定
		 *             "parameter": {		//メディエーションID取得
		 *                    "external_link_id": "GNZ200000002",		//メディエーションID
		 *                    "external_link_media_id": "s"
		 *                        },
		 *             "imps": ["..."],		//インプレッションURL
		 *             "asid": "..."		//AdSourceID（任意）
		 *   }]},
		 * ...
		],
		 */
		ArrayList<GNBanner> resultData = new ArrayList<GNBanner>();
		String zone;
		String className;
		String linkId;
		String linkMediaId;
		String impUrl;
		String asid;

		try {
			JSONObject jsonObject = null;
			//Rootを取得
			jsonObject = new JSONObject(responseString.toString());
			// A missing key here or below ("zoneid", "mediation_adnws", "class", "parameter",
			// either link id, "imps") throws JSONException. That becomes GNSException 30002, and
			// banners already collected are dropped.
			JSONArray zones = jsonObject.getJSONArray("zones");
			//1Zoneずづ分析
			for(int i = 0; i < zones.length(); i++) {
				zone = zones.getJSONObject(i).getString("zoneid");
				JSONArray adnws = zones.getJSONObject(i).getJSONArray("mediation_adnws");
				// Zoneの中にAD配信データが複数ある可能性が有る
				for (int j = 0; j < adnws.length(); j++) {
					className = adnws.getJSONObject(j).getString("class");
					JSONObject jsonParameter = adnws.getJSONObject(j).getJSONObject("parameter");
					linkId = jsonParameter.getString("external_link_id");
					linkMediaId = jsonParameter.getString("external_link_media_id");
					JSONArray imps =  adnws.getJSONObject(j).getJSONArray("imps");
					// Only the first impression URL is kept, and an empty array yields "", which
					// makes requestImp a no-op.
					if(imps.length()>0){
						impUrl = imps.getString(0);
					}else{
						impUrl ="";
					}
					// "asid" is optional; when it is absent or empty, adSourceId keeps its null
					// default.
					asid = adnws.getJSONObject(j).optString("asid", "");

					// The server sends a bare adapter name, so "GADAdMediationAdaper" becomes
					// "jp.co.privonia.gnsbanneradapter.GADAdMediationAdaper".
					className = "jp.co.privonia.gnsbanneradapter." + className;
					GNBanner data = new GNBanner(zone, className, linkId, linkMediaId, impUrl);
					// The mediation constructor does not classify the tag, so the type must be set
					// here.
					data.setTagType(GNAdConstants.GN_TAG_TYPE_ID_MEDIATION);
					if (!asid.isEmpty()){
						data.setAdSourceId(asid);
					}
					resultData.add(data);
				}
			}
		} catch (JSONException e) {
			throw new GNSException(30002, e.getMessage());
		}
		return resultData;
	}

	/*
	 * {
	 * 		"ads":
	 * 		[
	 * 			{"cycle":15,"browser_type":1,"js_tag":"privonia_sdk_tagtype_ydn&source_id=8162479&media_id=34013119","detectblank":false,"close_button":{"color":"blue","width":30,"height":30}},
	 * 			{"cycle":0,"browser_type":1,"js_tag":"privonia_sdk_tagtype_ydn&source_id=1234567&media_id=34013119","detectblank":false}
	 *		]
	 * }
	 */
	public static ArrayList<GNBanner> fromJson(String response,
            ArrayList<GNBanner> bannerList) throws GNSException  {

		JSONArray jsonArray;
		try {
			JSONObject jsonObject = new JSONObject(response);
			jsonArray = jsonObject.getJSONArray(KEY_ADS);
		} catch (JSONException e) {
			throw new GNSException(30002, e.getMessage());
		}

		int adsCount = jsonArray.length();

		// An empty "ads" array is rejected with 30003 before bannerList is touched.
		if (adsCount < 1)
			throw new GNSException(30003);

		// Captured before the loop, so banners appended below are never treated as reusable; the
		// same count drives the trimming after the loop.
		int bannerListSize = bannerList.size();

		try {

			JSONObject object;

			for (int index = 0; index < adsCount; index++) {
				object = jsonArray.getJSONObject(index);
				// The tag, cycle, browser type and detectblank are read for every entry, even one
				// that reuses an existing banner. A missing key therefore fails the whole call,
				// possibly after earlier entries were already updated.
				String html = "<html><head><style type=\"text/css\">html, body{height: 100%;} body{padding: 0px; margin: 0px;}img{width:100%; height: auto;} </style></head><body>"
						+ URLDecoder.decode(object.getString(KEY_JS_TAG), "UTF-8")
						+ "</body></html>";
				int cycle = object.getInt(KEY_CYCLE);
				int browserType = object.getInt(KEY_BROWSER_TYPE);
				boolean isDetectable = object.getBoolean(KEY_DETECTABLE);
				// 閉じるボタン表示設定
				JSONObject closeButton = object.optJSONObject("close_button");
				if (closeButton != null) {
					String c = closeButton.optString("color", "");
					int w = closeButton.optInt("width", 0);
					int h = closeButton.optInt("height", 0);
					// An existing banner at this index is reused, but only its close-button fields
					// change; its cycle, tag and browser type stay as they were.
					if (index < bannerListSize) {
						GNBanner banner = bannerList.get(index);
						banner.closeButtonColor = c;
						banner.closeButtonWidth = w;
						banner.closeButtonHeight = h;
						// For example, color "blue" with 30x30 gives true, while width 0 or an
						// empty color gives false.
						banner.showCloseButton = (!c.isEmpty() && h > 0 && w > 0) ? true : false;
					} else {
						GNBanner banner = new GNBanner(cycle, browserType, html, isDetectable);
						banner.closeButtonColor = c;
						banner.closeButtonWidth = w;
						banner.closeButtonHeight = h;
						banner.showCloseButton = (!c.isEmpty() && h > 0 && w > 0) ? true : false;
						bannerList.add(banner);
					}
				} else {
					// Without close_button, the button is hidden, but a reused banner keeps its
					// earlier color and size values.
					if (index < bannerListSize) {
						GNBanner banner = bannerList.get(index);
						banner.showCloseButton = false;
					} else {
						GNBanner banner = new GNBanner(cycle, browserType, html, isDetectable);
						banner.showCloseButton = false;
						bannerList.add(banner);
					}
				}
			}

			// Example: a list of 3 with 2 ads reuses indices 0 and 1, then removes index 2. A list
			// of 1 with 3 ads reuses index 0 and appends 2 entries, so nothing is removed.
			while (bannerListSize > adsCount)
				bannerList.remove(--bannerListSize);

		} catch (JSONException e) {
			throw new GNSException(30002, e.getMessage());
		} catch (UnsupportedEncodingException e) {
			throw new GNSException(30002, e.getMessage());
		}

		return bannerList;
	}
	/**
	 * メディエーション情報を取得してセットする
	 * @param tag メディエーション情報が含まれているjavascriptタグ
	 */
	private void getMediationInfo(String tag){
		// The tag is split on the mediation marker, and the JSON must sit between its first two
		// occurrences. "a<M>%7B...%7D<M>b" gives three parts, and part 1 is decoded. split drops
		// trailing empty strings, so a tag ending exactly with the second marker gives two parts
		// and is ignored.
		JSONObject jsonObject = null;
		String description = null;

		//メディエーションの場合、広告情報が付いていることから、その部分を切り出し
		String[] dataSeparate = tag.split(GNAdConstants.GN_TAG_TYPE_TEXT_MEDIATION);

		//格納情報が合っているか
		if(dataSeparate.length>2){
			description = dataSeparate[1];

			try {
				description = java.net.URLDecoder.decode(description, "UTF-8");
			} catch (UnsupportedEncodingException e) {

				Log.w(TAG, "error: urldecode mediation json!");
				description = null;
			}

			try {
				jsonObject = new JSONObject(description);
			} catch (JSONException e) {
				Log.w(TAG, "error: new mediation json object!");
			}

			//本処理時には、作成済みのJSONObjectが存在すること
			if(jsonObject!=null){
				// Each field is read in its own try, so a missing "class" leaves the class name
				// empty while parameter and label are still read.
				try {
					mediationClassName = jsonObject.getString("class");
				} catch (JSONException e) {
				}
				try {
					setMediationParameter(jsonObject.getString("parameter"));
				} catch (JSONException e) {
				}
				try {
					setMediationLabel(jsonObject.getString("label"));
				} catch (JSONException e) {
				}

				//Admobの場合は、Subtypeを3に、そうじゃない場合は0にする。
				setTagType(GNAdConstants.GN_TAG_TYPE_ID_MEDIATION);
				// Only this exact class name gets the AdMob subtype; any other class, including an
				// empty one, gets 0.
				if (mediationClassName.equals("jp.co.privonia.gnadsdk.mediation.GNAdMediationAdmobAdapter")) {
					setTagSubtype(GNAdConstants.GN_TAG_TYPE_ID_MEDIATION_ADMOB);
				} else {
					setTagSubtype(0);
				}
			}
		}
	}

	private void setGNBanner(int cycle, int browserType, String tag, boolean isDetectable) {
		// Example: -5 becomes 0, 5 becomes 15, 60 stays 60 and 200 becomes 120, so the stored
		// value is 0 or between 15000 and 120000 milliseconds.
		if (cycle < 0)
			cycle = 0;
		else if (cycle > 0 && cycle < 15)
			cycle = 15;
		else if (cycle > 120)
			cycle = 120;

		this.cycle = cycle > 0 ? cycle * 1000 : 0;
		this.browserType = GNBrowserType.fromId(browserType);
		this.tag = tag;
		this.isDetectable = isDetectable;
		// メディエーションの場合は後でセットする。
		mediationClassName = "";
		mediationParameter = "";
		mediationLabel = "";
		// The mediation fields and both tag ids are reset before classification, so a tag with no
		// recognised marker leaves the type at NONE.
		tag_type = GNAdConstants.GN_TAG_TYPE_ID_NONE;
		tag_subtype = GNAdConstants.GN_TAG_TYPE_ID_NONE;
		//タグの種類を判断、ydnかメディエーションかのみ。
		int iTmp = tag.indexOf("privonia_sdk_tagtype_");

		// The YDN marker is checked first and wins if both appear. When it is missing, iTmp is -1,
		// which indexOf treats as 0, so the mediation search covers the whole tag.
		if (iTmp != -1) {
			iTmp = tag.indexOf(GNAdConstants.GN_TAG_TYPE_TEXT_YDN, iTmp);
            if (iTmp == -1){
                iTmp = tag.indexOf(GNAdConstants.GN_TAG_TYPE_TEXT_MEDIATION, iTmp);
                if (iTmp != -1) {
					getMediationInfo(tag);
				} else{
					//認識不明のトークン
				}
            }else{
	            //YDN
	            setTagType(GNAdConstants.GN_TAG_TYPE_ID_YDN);
				setTagSubtype(GNAdConstants.GN_TAG_TYPE_ID_NONE);
            }
        }
	}

	public String getMediationClassName() {
		return mediationClassName;
	}

	public void setMediationClassName(String mediationClassName) {
		this.mediationClassName = mediationClassName;
	}

	public String getMediationParameter() {
		return mediationParameter;
	}

	public void setMediationParameter(String mediationParameter) {
		this.mediationParameter = mediationParameter;
	}

	public String getMediationLabel() {
		return mediationLabel;
	}

	public void setMediationLabel(String mediationLabel) {
		this.mediationLabel = mediationLabel;
	}

	/** タグ種別を取得します。
	 * @return タグ種別（0：その他、1：YDN、2:メディエーション）
	 */
	public int getTagType() {
		return tag_type;
	}

	public void setTagType(int tagType) {
		this.tag_type = tagType;
	}

    /** タグサブ種別を取得します。
	 * @return タグサブ種別（0：その他、3：AdMob)
	 */
	public int getTagSubtype() {
		return tag_subtype;
	}

	public void setTagSubtype(int tagSubtype) {
		this.tag_subtype = tagSubtype;
	}

	/**
	 * Custom Entryかどうかを取得します。
	 * @return Customエントリーの場合はtrue,そうでない場合はfalse
	 */
	public boolean isCustomEntry() {
		if(customEntryId != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Custom Entry IDを取得します。
	 * @return Custom Entry ID
	 */
	public String getCustomEntryId() {
		return customEntryId;
	}

	/**
	 * Custom Entry IDを設定します。
	 * @param customEntryId Custom Entry ID
	 */
	public void setCustomEntryId(String customEntryId) {
		this.customEntryId = customEntryId;
	}

	/** AdSourceIDを取得します.
	 * 
	 * @return AdSourceID
	 */
	public String getAdSourceId() {
		return adSourceId;
	}

	/**
	 * AdSourceIDを設定します.
	 * 
	 * @param adSourceId AdSourceID
	 */
	public void setAdSourceId(String adSourceId) {
		this.adSourceId = adSourceId;
	}

	/**
	 * Returns at once when impURL is null or empty; otherwise each call starts its own thread, and
	 * nothing is returned to the caller.
	 */
	public void requestImp(){
	  	//インプレッションリンク(imp_url)にGETリクエストをかけて
	  	//レスポンスをログに出すのみ

	  	//インプレッションリンクがなかったらそのままactionなし
	  	if (impURL == null || "".equals(impURL)){
	  		return;
	  	}

	  	//強制非同期
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The run method reads impURL from the banner when the thread runs, so a value
				// changed before then is what gets requested.
				try {
		            GNSAladdinApiUtil.WebAPIResult apiResult = new GNSAladdinApiUtil.WebAPIResult();

		            GNSHttpConnection http = null;
	                http = new GNSHttpConnection();
	                http.setUrl(impURL);
	                // Connect and read timeouts of 5000 ms each limit how long the thread can
	                // block.
	                http.setConnectTimeout(5000)
	                		.setReadTimeout(5000);

	                //発行
	                http.execGet();

	                //レスポンス取得
	                apiResult.returnCode = http.getStatusCode();
	                // The body is logged only for HTTP_OK; any other status is logged as an error,
	                // and a GNSException from the request is caught and logged.
	                switch (apiResult.returnCode) {
	                case GNSHttpConnection.HTTP_OK:
	                	apiResult.response = http.getBody();
	                	Log.d(TAG, "requestImp apiResult.response = " + apiResult.response);
	                	break;
	                default:
	                	//応答ヘッダーが200以外の場合
	                	Log.e(TAG, "requestImp STATUS_CODE=" + apiResult.returnCode);
	                	break;
	                }
		        } catch (GNSException e1) {
					Log.e(TAG, e1.getMessage());
				} 
			}
		}).start(); 
    	
	}

}
