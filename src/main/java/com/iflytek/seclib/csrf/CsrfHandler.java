/*
 * Decides whether a servlet request must carry a CSRF token, and checks that token against one
 * kept in the HTTP session. init loads one or more rule files into a CsrfConfig and picks
 * blacklist or whitelist mode. check then uses those rules, an optional Referer test and a
 * constant-time token compare. getSessionCsrfToken creates the session token on first use, and the
 * JSP tags call it to render the token. That path never reads config, so it also works on a
 * handler whose init never ran.
 */
package com.iflytek.seclib.csrf;

import com.iflytek.seclib.common.CryptoUtil;
import com.iflytek.seclib.common.RequestUtil;
import com.iflytek.seclib.common.entity.UriPattern;

import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class CsrfHandler 
{
	private static Logger logger = Logger.getLogger(CsrfHandler.class); 
	/**
	 * Shared by all instances; only seeds new session tokens.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Null until init runs; check and tokenInRespHeader depend on it.
	 */
	private CsrfConfig config;
	
	/**
	 * Returns false as soon as one file fails to load, and config then keeps only the files loaded
	 * before it.
	 */
	public boolean init(String confFileNames, boolean tokenInRespHeader, boolean checkReferer)
	{
		config = new CsrfConfig();
		config.setCheckReferer(checkReferer);
		config.setTokenInRespHeader(tokenInRespHeader);
		
		String[] confFileNameArr = confFileNames.split(CsrfConstant.FILTERCONF_CONFIGFILESEP);
		int blackListCount = 0;

		for (String confFileName : confFileNameArr)
		{
			CsrfCompConfig compConfig = CsrfConfigLoader.loadConfig(confFileName);
			if (compConfig == null)
			{
				logger.error("Load configuration file " + confFileName + " failed");
				return false;
			}
			else
			{
				config.addCompConfig(confFileName, compConfig);
				// A file counts toward blacklist mode when it lists any protected URI, exact or
				// wildcard.
				if (compConfig.getHardProtectedUris().size() > 0 || compConfig.getWildcardProtectedUris().size() > 0) 
				{
					blackListCount++;
				}
			}
		}
		
		// With no protected URI in any file, every path not on a not-protected list needs a token.
		// For example, two files holding only not-protected rules give whitelist mode.
		if (blackListCount == 0)
		{
			config.setWhiteListMode();
		}
		
		return true;
	}

	public Result check(HttpServletRequest request) 
	{
		// A token in a GET request is refused outright, before any rule lookup.
		if (CsrfConstant.HTTP_GET.equals(request.getMethod()) && request.getParameter(CsrfConstant.CSRFTOKEN) != null) 
		{
			logger.error("Do not pass CSRF token in request via GET method");
			return Result.FAIL;
		}

		// Other GETs are not checked at all; every other method, HEAD included, goes on to the
		// rules.
		if (CsrfConstant.HTTP_GET.equals(request.getMethod())) 
		{
			return Result.NOTHING;
		}
		
		String path = RequestUtil.getPath(request);
		Map<String, String[]> reqParams = request.getParameterMap();
		
		// Unprotected paths pass without a Referer or token check.
		if (!isNeedCsrfProtection(path, reqParams)) 
		{
			return Result.SUCCESS;
		}
		
		if (config.isCheckReferer())
		{
			if (!isRefererValid(request)) 
			{
				logger.error("Invalid Referer header");
				return Result.FAIL;
			}
		}
		
		// Get CSRF token from request parameter, falling back to header
		String csrfToken = request.getParameter(CsrfConstant.CSRFTOKEN);
		
		// The header is looked up under the parameter name lower-cased.
		if (csrfToken == null) 
		{
			csrfToken = request.getHeader(CsrfConstant.CSRFTOKEN.toLowerCase());
		}
		
		if (csrfToken == null) 
		{
			logger.error("No CSRF Token in parameter");
			return Result.FAIL;
		}
		
		// Get valid CSRF token
		try 
		{
			// Creates and stores a fresh token when the session has none, so a request on a new
			// session cannot match it.
			String validCsrfToken = getValidCsrfToken(request);
			// MessageDigest.isEqual does not stop early at the first differing byte.
			return MessageDigest.isEqual(csrfToken.getBytes(StandardCharsets.UTF_8),
					validCsrfToken.getBytes(StandardCharsets.UTF_8)) ? Result.SUCCESS : Result.FAIL;
		} 
		catch (NoSuchAlgorithmException e) 
		{
			return Result.FAIL;
		}
	}
	
	private boolean isRefererValid(HttpServletRequest request) 
	{
		String refererHeader = request.getHeader(CsrfConstant.HEADER_REFERER);
		if (refererHeader == null) 
		{
			logger.error("No Referer header found");
			return false;
		}
		
		String refererDomain;
		try 
		{
			// Port 80 or no explicit port is dropped from the domain: a Referer with host h and
			// port 8080 gives h:8080, while port 80 or none gives just h.
			int port = new URL(refererHeader).getPort();
			if (port == 80 || port == -1) 
			{
				port = 0;
			}

			refererDomain = new URL(refererHeader).getHost() + (port == 0 ? "" : (":" + port));
		} 
		catch (Exception e) 
		{
			logger.error("Failed to get domain of Referer header " + refererHeader, e);
			return false;
		}
		
		String hostHeader = request.getHeader(CsrfConstant.HEADER_HOST);
		String xForwardedHostHeader = request.getHeader(CsrfConstant.HEADER_X_FORWARDED_HOST);
		
		// Exact, case-sensitive match against Host or X-Forwarded-Host; a missing header never
		// matches, because equals(null) is false.
		boolean isRefererValid = refererDomain.equals(hostHeader)
				|| refererDomain.equals(xForwardedHostHeader);
		
		if (!isRefererValid) 
		{
			logger.error("Referer header is invalid. Referer:" + refererHeader 
					+ ", " + CsrfConstant.HEADER_HOST + ":" + hostHeader
					+ ", " + CsrfConstant.HEADER_X_FORWARDED_HOST);
		}
		
		return isRefererValid;
	}

	/**
	 * @param path Request Path
	 * @param params Request Parameters
	 * @return Whether or not need CSRF protection
	 */
	private boolean isNeedCsrfProtection(String path, Map<String, String[]> params) 
	{
		// Rules from all files are searched together, in the iteration order of getCompConfigs().
		logger.debug(path + " - checking if need CSRF protection");
		
		Collection<CsrfCompConfig> compConfigs = config.getCompConfigs().values();
		boolean whiteListMode   = config.isWhiteListMode();
		
		// In blacklist mode a protected match wins over a not-protected one in any file, so a path
		// protected by one file and exempted by another still needs a token.
		if (!whiteListMode) // black list
		{
			// Search path in hard-coded protected list 
			for (CsrfCompConfig compConfig : compConfigs) 
			{
				Map<String, UriPattern> hardProtectedUriMap = compConfig.getHardProtectedUris();
				UriPattern matchUriPattern = hardProtectedUriMap.get(path);
				
				// An exact path hit counts only when its parameter rules also match.
				if (matchUriPattern != null && matchUriPattern.isParamsMatch(params))
				{
					logger.debug(path + " - YES, in blacklist (no wildcard)");
					return true;
				}
			}
		
			// Match path with wildcard protected list
			for (CsrfCompConfig compConfig : compConfigs) 
			{
				List<UriPattern> wildcardProtectedUriList = compConfig.getWildcardProtectedUris();
				
				for (UriPattern uriPattern : wildcardProtectedUriList) 
				{
					if (uriPattern.isMatch(path, params)) 
					{
						logger.debug(path + " - YES, in blacklist (with wildcard)");
						return true;
					}
				}
			}
		}

		// Search path in hard-coded non-protected list
		for (CsrfCompConfig compConfig : compConfigs) 
		{
			// Not-protected rules are checked in both modes; in whitelist mode they are the only
			// rules that can change the default.
			Map<String, UriPattern> hardNotProtectedUriMap = compConfig.getHardNotProtectedUris();
			UriPattern matchedUriPattern = hardNotProtectedUriMap.get(path);
			
			if (matchedUriPattern != null && matchedUriPattern.isParamsMatch(params))
			{
				logger.debug(path + " - NO, in whitelist (no wildcard)");
				return false;
			}
		}
			
		// Match path with wildcard non-protected list
		for (CsrfCompConfig compConfig : compConfigs) 
		{
			List<UriPattern> wildcardNotProtectedUriList = compConfig.getWildcardNotProtectedUris();
			
			for (UriPattern uriPattern : wildcardNotProtectedUriList) 
			{
				if (uriPattern.isMatch(path, params)) 
				{
					logger.debug(path + " - NO, in whitelist (with wildcard");
					return false;
				}
			}
		}
		
		// Unmatched paths follow the mode: protected in whitelist mode, unprotected in blacklist
		// mode.
		if (whiteListMode)
		{
			logger.debug(path + " - YES, no matched rule, in whitelist mode");
			return true;
		}
		else
		{
			logger.warn(path + " - NO, no matched rule, not in whitelist mode");
			return false;		
		}
	}

	/**
	 * Both this and createValidCsrfToken delegate to getSessionCsrfToken, so reading the token and
	 * creating it are the same operation.
	 */
	private String getValidCsrfToken(HttpServletRequest request) throws NoSuchAlgorithmException 
	{
		return getSessionCsrfToken(request);
	}
	
	public String createValidCsrfToken(HttpServletRequest request) throws NoSuchAlgorithmException 
	{
		return getSessionCsrfToken(request);
	}

	private String getSessionCsrfToken(HttpServletRequest request) throws NoSuchAlgorithmException 
	{
		// getSession() creates a session when none exists.
		HttpSession session = request.getSession();
		// Locking the session object keeps threads that share it from each storing a different
		// token.
		synchronized (session) 
		{
			Object token = session.getAttribute(CsrfConstant.CSRFTOKEN);
			// Any non-String value under the key is overwritten with a new token.
			if (token instanceof String) 
			{
				return (String) token;
			}
			byte[] seed = new byte[32];
			RANDOM.nextBytes(seed);
			// The 32 random bytes become a non-negative hex string of at most 64 digits, with
			// leading zero digits dropped, which is then hashed by CryptoUtil.sha2.
			String newToken = CryptoUtil.sha2(new BigInteger(1, seed).toString(16));
			session.setAttribute(CsrfConstant.CSRFTOKEN, newToken);
			return newToken;
		}
	}
	
	/**
	 * Reads config, so init must have run first.
	 */
	public boolean tokenInRespHeader()
	{
		return config.isTokenInRespHeader();
	}
}
