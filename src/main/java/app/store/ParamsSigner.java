/*
 * Builds signed request bodies by merging caller parameters with cached device and app parameters,
 * adding an MD5 signature over them under "sign", and encoding the result as JSON. buildRequest
 * runs that path. getCommonParams builds its map once and later refreshes only the launcher and
 * order id, so fields like timemillis keep their first value.
 */
package app.store;

import android.os.Build;

import com.evrirel.stroe.model.SysInfo;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

public class ParamsSigner {

	private static Map<String, String> params;
	private static ParamsSigner instance;

	private ParamsSigner() {
		AppLog.getInstance();
	}

	public static synchronized ParamsSigner getInstance() {
		if (instance == null) {
			instance = new ParamsSigner();
		}
		return instance;
	}

	/**
	 * Adds the common parameters into the caller's own map, overwriting any keys that clash; with
	 * a null or empty map, the shared common map itself gets signed and so gains a sign entry.
	 */
	public String buildRequest(Map<String, String> source) {
		Map<String, String> p = source;
		if (p == null || p.size() == 0) {
			p = getCommonParams();
		} else {
			p.putAll(getCommonParams());
		}
		return signParams(p);
	}

	private String signParams(Map<String, String> params) {
		String sign = computeSign(params);
		params.put("sign", sign);
		String encodedSignedParams = encode(params, 2);
		return encodedSignedParams;
	}

	// format: 0 = XML, 1 = query string, 2 = JSON
	public String encode(Map<String, String> params,
			int format) {
		// Removes any md5 entry from the caller's map before encoding; the output follows the
		// map's own key order, and any other format returns null.
		params.remove("md5");
		Set<String> keySet = params.keySet();
		StringBuilder sb = new StringBuilder();
		if (format == 0) {
			sb.append("<xml version=\"1.0\" encoding=\"UTF-8\">");
			for (String key : keySet) {
				sb.append("<").append(key).append(">");
				sb.append("<![CDATA[").append(params.get(key));
				sb.append("]]></").append(key).append(">");
			}
			sb.append("</xml>");
			return sb.toString();
		} else if (format == 1) {
			for (String key : keySet) {
				sb.append(key).append("=").append(params.get(key)).append("&");
			}
			String result = sb.toString();
			// Trims the trailing &, so {a=1, b=2} gives a=1&b=2.
			result = result.substring(0, result.lastIndexOf("&"));
			return result;
		} else if (format == 2) {
			JSONObject json = new JSONObject(params);
			return json.toString();
		}
		return null;
	}

	public String computeSign(Map<String, String> params) {
		// Any old sign is dropped first so the signature never covers itself. Entries are sorted
		// by key and blank values are skipped, so {b=2, a=1, c=" "} hashes "a=1&b=2&key=" followed
		// by the launcher package. Failures are printed and give an empty string.
		params.remove("sign");
		String key = AppContext.launcherPackage;
		try {
			Map<String, String> sortedParams = new TreeMap<String, String>(
					params);
			Set<Map.Entry<String, String>> entrys = sortedParams.entrySet();
			StringBuilder baseString = new StringBuilder();
			for (Map.Entry<String, String> param : entrys) {
				if (param.getValue() != null
						&& !param.getValue().trim().isEmpty()) {
					baseString.append(param.getKey()).append("=")
							.append(param.getValue()).append("&");
				}
			}
			baseString.append("key=").append(key);

			MessageDigest md = null;
			byte[] thedigest = null;
			try {
				md = MessageDigest.getInstance("MD5");
				thedigest = md.digest(baseString.toString().getBytes("UTF-8"));
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
			return toHex(thedigest);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; ++i) {
			// Masking with 0xFF keeps negative bytes positive, and single digits get a leading
			// zero, so 0x0A gives 0a and 16 bytes give 32 characters.
			String hex = Integer.toHexString(bytes[i] & 0xFF);
			if (hex.length() == 1) {
				sb.append("0");
			}
			sb.append(hex);
		}
		return sb.toString().toLowerCase();
	}

	public static Map<String, String> getCommonParams() {
		// A missing SysInfo becomes an empty one, so getOrderid can still be called.
		SysInfo sysInfo = AppDatabase.getInstance().getSysInfo();
		if (sysInfo == null) {
			sysInfo = new SysInfo();
		}
		if (params == null || params.size() <= 0) {
			params = new HashMap<String, String>();
			params.put("brand", Build.BRAND);
			params.put("system", Build.VERSION.RELEASE);
			params.put("model", Build.MODEL);
			params.put("launcher", AppContext.launcherPackage);
			params.put("launches", AppInstaller.getLauncherPackages());
			params.put("serial", AppContext.getCpuSerial());
			params.put("mac", AppContext.getEthernetMac());
			params.put("wifimac", AppContext.getMacAddress2());
			params.put("versioncode", AppContext.getVersionCode());
			params.put("versionname", AppContext.getVersionName());
			params.put("pkgname", AppContext.getPackageName2());
			params.put("orderid", sysInfo.getOrderid());
			params.put("clienttype", "1");
			params.put("timemillis", String.valueOf(System.currentTimeMillis()));
		} else {
			params.put("launcher", AppContext.launcherPackage);
			params.put("orderid", sysInfo.getOrderid());
		}
		return params;
	}

}
