package com.aldevo.appcontrol.util;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
	
	private static final String TAG = StringUtil.class.getSimpleName();
	public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
	public static final DecimalFormat DF_P_1 = new DecimalFormat("0.0");
	public static final DecimalFormat DF_P_2 = new DecimalFormat("0.00");
	public static final DecimalFormat DF_2 = new DecimalFormat("00");
	
	
	/**
	 * Returns the text after the last '/', e.g. "a/b/c.bin" gives "c.bin". Null or a string with
	 * no '/' is returned unchanged.
	 */
	public static String getFileNameFromUrl(String url){
		if(url==null || url.lastIndexOf("/")==-1){
			return url;
		}
		return url.substring(url.lastIndexOf("/")+1);
	}
	
	/**
	 * Needs exactly 11 digits starting with 1, e.g. "13812345678". Null or empty gives false.
	 */
	public static boolean checkPhoneNum(String text){
		boolean result = false;
		if (TextUtils.isEmpty(text)) {
			result = false;
		}else {
			  Pattern p = Pattern
	                    .compile("^((1[3456789]))\\d{9}$");
			  Matcher m = p.matcher(text);
			  result = m.matches();
		}
		return result;
	}
	
	public static boolean checkAppName(String text)
	{
		boolean result = false;
		// Accepts 1 to 32 characters. Null or empty gives false.
		if (TextUtils.isEmpty(text)||text.length() < 1 || text.length() > 32) {
			result = false;
		}else {
			result = true;
		}
		return result;
	}
	
	/**
	 * Five groups of two hex digits, 14 characters with the 4 commas, e.g. "aa,bb,cc,dd,0e".
	 */
	public static boolean checkPhoneIdentity(String text) {
		return text.matches("[0-9a-fA-F]{2}(,[0-9a-fA-F]{2}){4}");
	}

	/**
	 * Format the device name, delete the device name can not see some characters.
	 * Such as "fds/d * / f < >"
	 * @param deviceName
	 * @return
	 */
	public static String formatDeviceName(String deviceName) {
		String dest = null;
		if (deviceName != null) {
			// Strips every listed ASCII and full-width symbol, then trims. Null input returns
			// null.
			String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#\ufffd\ue009\uf8f5￥%……&*（）——+|{}【】‘；：”“’。，、？]";
			Pattern p = Pattern.compile(regEx);
			Matcher m = p.matcher(deviceName);
			dest = m.replaceAll("").trim();
		} 
		return dest;
    }
	
	/**
	 * Format the MCU ID to a readable string
	 * @param identity
	 * @return
	 */
	public static String formatPhoneIdentity(byte[] identity){
		// Lowercase hex with no zero padding, comma separated: {0x0A, 0xFF} gives "a,ff". An empty
		// array gives "".
		StringBuffer sb1 = new StringBuffer();
		for (int i = 0; i < identity.length; i++) {
			sb1.append(Integer.toHexString(identity[i]&0xFF));
			if (i < identity.length - 1) {
				sb1.append(",");
			}
		}
		return sb1.toString();
	}
	

	
	/**
	 * Convert a string to byte, support 0x/0X/no prefix
	 * @param str
	 * @return
	 */
	public static byte str2Byte(String str){
	   // Upper-cased so both "0x" and "0X" prefixes are removed: "0x1F" gives 31. Only the low 8
	   // bits are kept: "1FF" gives (byte) 0xFF, i.e. -1.
	   str = str.toUpperCase();
	   int i = 0;
	   if(str.startsWith("0X")){
		   str = str.substring(2);
	   }
	   i = Integer.valueOf(str, 16);
	   return (byte)i;
	}
	
	/**
	 * Define some constants for convert byte data to string
	 */
	private static final String HEX = "0123456789abcdef";

	/**
	 * Only lowercase hex digits map to 0..15, e.g. 'a' gives 10. Any other char gives -1.
	 */
	public static byte charToByte(char c) {
		return (byte) HEX.indexOf(c);
	}
	
	/**
	 * 将字节数组转化为String类型的数据
	 * @param b 字节数组
	 * @return String类型
	 */
	public static String bytes2Str(byte[] b, int l) {
        // Two lowercase digits per byte, each followed by a space, including the last: {0x05,
        // 0xAB} with l=2 gives "05 ab ". The & 0xf masks away sign extension from >> 4.
        StringBuilder sb = new StringBuilder("");
        for (int n = 0; n != l; n++) {
            if ((b[n] & 0xf0) == 0) {
                sb.append("0");
                sb.append(HEX.charAt(b[n] & 0xf));
            } else {
                sb.append(HEX.charAt((b[n] >> 4) & 0xf));
                sb.append(HEX.charAt(b[n] & 0xf));
            }
            sb.append(" ");
        }
        return sb.toString();
    }
}
