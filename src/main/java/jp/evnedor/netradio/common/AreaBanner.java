/*
 * Builds banner entries from an area_extra XML document. parseList walks the root's banner child
 * elements, copies the img, link, desc, type and browser attributes into a new AreaBanner, and
 * keeps only entries with a non-empty img and link. DeviceType.parse and BrowserType.parse turn
 * attribute text into enums, and the field defaults stay in place for missing attributes.
 */
package jp.evnedor.netradio.common;

import java.util.ArrayList;

import jp.galdenia.util.LogCategory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * SPサイトXMLのバナーエントリ
 */
public class AreaBanner {
	
	/**
	 * このエントリが有効なデバイスタイプ
	 */
	public enum DeviceType{
		/**
		 * このエントリはスマートフォンのみで有効
		 */
		SmartPhone
		,
		/**
		 * このエントリはタブレットのみで有効
		 */
		Tablet
		,
		/**
		 * このエントリはすべてのデバイスで有効
		 */
		All
		;
		
		/**
		 * デバイスタイプ判定文字列を解析する
		 */
		public static DeviceType parse(String v){
			// Matching ignores case, so "SP" gives SmartPhone and "Tab" gives Tablet; null or any
			// other text gives All.
			if( v != null ){
				v = v.toLowerCase();
				if( v.equals("sp") ){
					return DeviceType.SmartPhone;
				}else if( v.equals("tab") ){
					return DeviceType.Tablet;
				}
			}
			return DeviceType.All;
		}
	}
	
	/**
	 * このエントリがアプリ内WebViewや外部ブラウザのどちらで開くべき物かを示す。
	 */
	public BrowserType browser = BrowserType.External;
	
	/**
	 * このエントリが有効なデバイスタイプ
	 */
	public DeviceType type = DeviceType.All;
	
	/**
	 * バナーイメージのURL
	 */
	public String img;
	
	/**
	 * リンク先のURL
	 */
	public String link;
	
	/**
	 * バナーの目的(ログ用)
	 */
	public String desc = "";
	
	
	/**
	 * バナーエントリのリストをXMLから生成する。
	 * @param root root要素
	 * @param log エラーが発生した時に出力するログの送り先
	 * @return 読めたエントリのリスト。root要素がarea_extraでなければnull
	 */
	public static ArrayList<AreaBanner> parseList(Element root, LogCategory log){
		ArrayList<AreaBanner> dst_list = null;
		// A different root element logs an error and returns null rather than an empty list.
		if( ! "area_extra".equals(root.getNodeName()) ){
			log.e("not area_extra xml");
		}else{
			dst_list = new ArrayList<AreaBanner>();
			NodeList src_list = root.getChildNodes();
			int nBanner = 0;
			for(int i=0,ie=src_list.getLength();i<ie;++i){
				Node src = src_list.item(i);
				if( !"banner".equals(src.getNodeName()) ) continue;
				// The counter includes banners that are later rejected, so the logged number is
				// the 1-based position among banner elements.
				++nBanner;
				try{
					AreaBanner dst = new AreaBanner();
					NamedNodeMap attr = src.getAttributes();
					for(int j=0,je=attr.getLength();j<je;++j){
						Node a = attr.item(j);
						String name = a.getNodeName();
						// Values are trimmed, so an attribute of only spaces counts as empty for
						// img and link; unrecognised attribute names are ignored.
						String v = a.getNodeValue().trim();
						if( "img".equals(name) ){
							dst.img = v;
						}else if( "link".equals(name) ){
							dst.link = v;
						}else if( "desc".equals(name) ){
							dst.desc = v;
						}else if( "type".equals(name) ){
							dst.type = DeviceType.parse(v);
						}else if( "browser".equals(name) ){
							dst.browser = BrowserType.parse(v);
						}
					}
					if( dst.img == null || dst.img.length() == 0 ){
						log.d("banner#%s has incorrect img attr.",nBanner);
					}else if( dst.link == null || dst.link.length() == 0 ){
						log.d("banner#%s has incorrect link attr.",nBanner);
					}else{
						dst_list.add(dst);
					}
				}catch(Throwable ex){
					ex.printStackTrace();
				}
			}
		}
		return dst_list;
	}
	
}
