/*
 * Shared base for the header configs. It holds the raw except-URL string that each subclass's
 * initParam stores, and getWhitelists turns that string into UriPattern entries.
 */
package com.iflytek.seclib.httphead.entity;

import com.iflytek.seclib.common.entity.UriPattern;

import java.util.ArrayList;
import java.util.List;

public class BaseConfig {
	/**
	 * 需要排除的URLS的全局变量,默认为空
	 */
	public volatile String exceptUrlsStr = null;
	
	/**
	 * 需过滤白名单URLS初始化参数
	 */
	public final String EXCEPT_URLS = "EXCEPT_URLS";
	
	/**
	 * 获取所有的白名单列表
	 * @return
	 */
	public  List<UriPattern> getWhitelists(){ 
		List<UriPattern> li = new ArrayList<UriPattern>();
		if(exceptUrlsStr!=null){ 
			// Splits on semicolons, so "a;b;" gives two patterns because split drops trailing
			// empty pieces. A null string yields an empty list, and a new list is built on every
			// call.
			String[] temp = exceptUrlsStr.split(";"); 
			for(String p : temp){ 
				UriPattern up = new UriPattern(p, null);
				li.add(up);
			} 
			return li;
		}
		return li;
	}
}
