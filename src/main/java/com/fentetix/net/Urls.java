/*
 * Static state shared across the app. The MAC, QR address and user pictures are set at run time,
 * and one constant endpoint serves the qrcode, userInfo and delete requests.
 */
package com.fentetix.net;

import com.fentetix.data.PicBean;

import java.util.List;
import java.util.Map;

public class Urls {
	/** 本机MAC地址 */
	public static String MAC;
	/** 绑定二维码图片地址 */
	public static String QRCODE;
	/** 用户 → 该用户上传的图片 */
	public static Map<String, List<PicBean>> picBeans;
	/** 二维码、用户图片、删除图片的接口 */
	public static final String GALLERY = "http://api.gallery.example/index.php/Api/Index/index";
}
