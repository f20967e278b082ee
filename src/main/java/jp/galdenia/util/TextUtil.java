/*
 * Provides static helpers for streams, UTF-8, MD5 names, integer parsing and DOM traversal.
 * HTTPClient uses decodeUTF8 for bodies, url2name for cache file names and xml_document to parse a
 * downloaded file.
 */
package jp.galdenia.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TextUtil {
	static final Charset UTF8 = Charset.forName("UTF-8");

	// ストリームを最後まで読む。close=true なら読んだ後で閉じる
	public static byte[] loadStream(boolean close,InputStream in) throws IOException{
		try{
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for(;;){
				int delta = in.read(buf);
				if( delta < 0 ) break;
				bao.write(buf,0,delta);
			}
			return bao.toByteArray();
		}finally{
			if(close) in.close();
		}
	}

	// 不正なUTF-8は IllegalArgumentException になる
	public static String decodeUTF8(byte[] data){
		try{
			// A fresh CharsetDecoder reports malformed input as an error, where new String(bytes)
			// would replace it silently.
			return UTF8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
		}catch(CharacterCodingException ex){
			throw new IllegalArgumentException("invalid UTF-8 data",ex);
		}
	}

	public static byte[] encodeUTF8(String s){
		return s.getBytes(UTF8);
	}

	// UTF-8 でエンコードした文字列のMD5を16進数で返す
	public static String digestMD5(String s){
		try{
			byte[] digest = MessageDigest.getInstance("MD5").digest(encodeUTF8(s));
			StringBuilder sb = new StringBuilder();
			// b & 255 turns the signed byte into 0..255, so -1 becomes "ff". The 16-byte digest
			// gives 32 hex characters.
			for( byte b : digest ) sb.append(String.format("%02x",b & 255));
			return sb.toString();
		}catch(Exception ex){
			throw new RuntimeException(ex);
		}
	}

	// XMLファイルを読んでルート要素を返す。解析できなければ例外
	public static Element xml_document(File file) throws Exception{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
	}

	// 属性がなければnull
	public static String getAttrValue(NamedNodeMap attrs,String name){
		Node node = attrs.getNamedItem(name);
		return node == null ? null : node.getNodeValue();
	}

	// 子孫のテキストを連結して返す。nullは返さない
	public static String getTextContent(Node node,boolean trim){
		String s = node.getTextContent();
		// Node.getTextContent returns null for document and doctype nodes, so that case becomes an
		// empty string.
		if( s == null ) s = "";
		return trim ? s.trim() : s;
	}

	public static Iterable<Node> childNodes(Node node){
		final NodeList list = node.getChildNodes();
		return new Iterable<Node>(){
			@Override public Iterator<Node> iterator(){
				return new Iterator<Node>(){
					// Each call to iterator starts again at index 0. The length is read on every
					// hasNext, so nodes added or removed during iteration are reflected.
					int idx = 0;
					@Override public boolean hasNext(){
						return idx < list.getLength();
					}
					@Override public Node next(){
						if( !hasNext() ) throw new NoSuchElementException();
						return list.item(idx++);
					}
					@Override public void remove(){
						throw new UnsupportedOperationException();
					}
				};
			}
		};
	}

	// 文字列中の「\n」を改行に戻す
	public static String unescape_lf(String s){
		// Replaces the two characters backslash and n; any other escape is left as it is.
		return s == null ? null : s.replace("\\n","\n");
	}

	// URLからキャッシュファイルの名前を作る
	public static String url2name(String url){
		return digestMD5(url);
	}

	public static int parse_int(String s,int def){
		try{
			// Null, empty, non-numeric or out-of-range input gives def. For example, "08" gives 8
			// and "1.5" gives def.
			return Integer.parseInt(s,10);
		}catch(Throwable ex){
			return def;
		}
	}
}
