package com.iflytek.seclib;

/**
 * Secure library version number.
 */
public final class Version {
	public static final byte VERSION_MAJOR = 1;
	public static final byte VERSION_MINOR = 0;
	public static final byte VERSION_PATCH = 2;
	
	private Version(){}
	
	public static final String versionNumber(){
		// Each byte widens to int when appended, so it prints as a number, and the dots join the
		// parts: 1, 0 and 2 give "1.0.2".
		return new StringBuilder()
			.append(VERSION_MAJOR).append('.')
			.append(VERSION_MINOR).append('.')
			.append(VERSION_PATCH).toString();
	}
	
	public static final String tagLine(){
		return new StringBuilder("[SecureLib] version ")
			.append(versionNumber())
			.append(" - web application firewall and secure library")
			.toString();
	}
	
	public static final String copyRight(){
		return "Copyright (C)2017, Example Co,. Ltd. All Rights Reserved.";
	}
	
	public static final String info(){
		return new StringBuilder()
			.append(tagLine()).append('\n')
			.append(copyRight()).append('\n')
			.toString();
	}
	
	public static final void main(String[] args){
		System.out.println(info());
	}
}
