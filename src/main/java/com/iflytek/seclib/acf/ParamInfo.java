/*
 * Holds the parallel argument types and values used to find and then call a checker method.
 */
package com.iflytek.seclib.acf;

/**
 * 
 * 参数信息
 * 参数值有些是字符串，有些是CheckerMethod对象，需要调用它的check方法。
 * 因此类型不能定义成一个统一的。
 * 
 *
 */
class ParamInfo {
	/** 参数类型 */
	public Class<?>[] types;
	
	/** 参数值 */
	public Object[] values;
	
	ParamInfo(Class<?>[] types, Object[] values) {
		this.types = types;
		this.values = values;
	}
}
