/*
 * Keeps HTTP cookies per domain in memory and mirrors each domain's list to a text file in a
 * directory given at construction. Before a request, applyCookies builds the Cookie header from
 * the domain's list, loading the file on first use. After a response, storeCookies parses
 * Set-Cookie headers, merges them by name into that list and rewrites the file. addCookie and
 * removeCookies edit a domain's list directly. The shared map is read and changed only inside
 * synchronized methods, and the file receives only cookies whose expiry date is still in the
 * future.
 */
package kr.co.zenvavo.withcarpool.net;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

public class HttpCookieManager {
	private static final String TAG="HttpCookieManager";
	
	private static final char	NAME_VALUE_SEPARATOR = '=';
	private static final String COOKIE_VALUE_DELIMITER = ";";
	private static final String PATH = "Path";
	private static final String EXPIRES = "Expires";	
	private static final char DOT = '.';
	
	private static final String COOKIE = "Cookie";
	private static final String SET_COOKIE = "Set-Cookie";
	
	/**
	 * Pattern for Expires values: day name, day-month-year with a three-letter month, time and
	 * zone. The same pattern writes and reads the date field of the files.
	 */
	private static final String DATE_FORMAT = "EEE, dd-MMM-yyyy HH:mm:ss z";
	/**
	 * Separator between name=value pairs in the outgoing Cookie header, giving for example "a=1;
	 * b=2".
	 */
	private static final String SET_COOKIE_SEPARATOR = "; ";

	/**
	 * Maps a domain, meaning the host with its first label stripped, to its cookies. A domain has
	 * no entry until it is loaded from its file or receives cookies.
	 */
	private Map<String, List<HttpCookie>> store;	
	/**
	 * Directory for the per-domain files. When null or empty, every file read and write returns
	 * without doing anything.
	 */
	private String cookeRepoPath;
	SimpleDateFormat dateFormat;
	
	@SuppressLint("SimpleDateFormat")
	public HttpCookieManager(String cookiePath) {
		this.store = new HashMap<String, List<HttpCookie>>();
		this.cookeRepoPath=cookiePath;
		// English locale keeps day and month names parseable and formatted the same whatever the
		// device locale is.
		this.dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
	}
	
	/**
	 * Must run before the connection is made, because request properties cannot be set on a
	 * connection that is already connected.
	 */
	public void applyCookies(URLConnection conn) {
		URL url = conn.getURL();
		String domain = getDomainFromHost(url.getHost());
		String path = url.getPath();

		String cookies=getSetCookies(domain, path);
        Log.d(TAG, "[applyCookie]: " + (cookies == null ? 0 : cookies.length()));
        // Null means the domain could not be loaded; an empty string means no stored cookie
        // matched the path. The header is left unset in both cases.
        if (cookies != null && cookies.length() > 0) {
            conn.setRequestProperty(COOKIE, cookies);
        }
	}
	
	/**
	 * Returns the Cookie header value for the domain and path, joining each matching pair with ";
	 * ".
	 */
	private synchronized String getSetCookies(String domain, String targetPath) {
		List<HttpCookie> cookies = store.get(domain);
		
		// On a domain's first request the list is read from its file. A missing file throws
		// FileNotFoundException, which is caught here and leaves cookies null, so nothing is
		// cached and the file is tried again on the next request.
		if(cookies==null) {
			try {
				cookies=loadCookiesFrom(domain);
	        } catch (IOException ex) {
	            ex.printStackTrace();
	        }
	        
	        if(cookies==null) {
	        	return null;	        	
	        }else{	        
	        	store.put(domain, cookies);
	        }
		}
		
		Iterator<HttpCookie> iter=cookies.iterator();
		StringBuilder sb=new StringBuilder();
		while(iter.hasNext()) {
			HttpCookie cookie=iter.next();
			// Expired cookies are removed from the in-memory list as they are met. The file is not
			// rewritten here.
			if(isExpired(cookie.getExpired())) {
				iter.remove();
				continue;
			}
			
			// A cookie is only sent when its path covers the request path.
			if(isPathAccepted(cookie.getPath(), targetPath)) {
				if (sb.length() > 0) {
	                sb.append(SET_COOKIE_SEPARATOR);
	            }
				sb.append(cookie.getName()).append(NAME_VALUE_SEPARATOR)
	            .append(cookie.getValue());			
			}
			
		}
		
		return sb.toString();
	}
	        
	/**
	 * Turns each Set-Cookie header into one cookie. The first token is split at its first '=', so
	 * "a=b=c" gives name "a" and value "b=c". A first token without '=' makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	private synchronized List<HttpCookie> getSetCookies(List<String> cookieHeaders) {
        StringTokenizer st = null;
        String token = null;
        String name = null;
        String value = null;
        
        List<HttpCookie> cookies =new ArrayList<HttpCookie>();
        for(String h : cookieHeaders) {
        	st = new StringTokenizer(h, COOKIE_VALUE_DELIMITER);
        	HttpCookie cookie = new HttpCookie();
        	
        	/* key value pair */
        	if (st.hasMoreTokens()) {
                token = st.nextToken().trim();
                name = token.substring(0, token.indexOf(NAME_VALUE_SEPARATOR));
                value = token.substring(token.indexOf(NAME_VALUE_SEPARATOR) + 1, token.length());
    
                cookie.setName(name);
                cookie.setValue(value);
            }
        	
        	int idx;
        	StringBuilder sb=new StringBuilder();
        	// Path and Expires, matched case-insensitively, go to their own fields. Other
        	// name=value attributes are collected into extra, each followed by ';'. Tokens without
        	// '=' are dropped.
        	while (st.hasMoreTokens()) {
                token = st.nextToken().trim();
                if ((idx = token.indexOf(NAME_VALUE_SEPARATOR)) != -1) {
                    name = token.substring(0, idx);

                    if (PATH.equalsIgnoreCase(name)) {
                        value = token.substring(idx + 1, token.length());
                        cookie.setPath(value);
                        continue;
                    }
                    
                    if(EXPIRES.equalsIgnoreCase(name)) {
                        value = token.substring(idx + 1, token.length());
                        try {
							// An unparseable Expires leaves the expiry null, so the cookie is
							// never treated as expired and is never written to the file.
							cookie.setExpired(dateFormat.parse(value));
						} catch (ParseException e) {
							e.printStackTrace();
						}
                        continue;
                    }
                    
                    sb.append(token).append(";");
                }
            }
        	
        	if(sb.length()>0) {
        		cookie.setExtra(sb.toString());
        	}
        	
        	cookies.add(cookie);
        }

        return cookies;
	}

	public void storeCookies(URLConnection conn) {
		Map<String, List<String>> headers = conn.getHeaderFields();
		URL url;
		String domain=null;
		// The header map lookup uses the exact key "Set-Cookie".
		if(headers.containsKey(SET_COOKIE)) {			
			List<HttpCookie> cookies=getSetCookies(headers.get(SET_COOKIE));
			if(cookies!=null && cookies.size()>0) {
				url = conn.getURL();				
				domain = getDomainFromHost(url.getHost());				
				Log.d(TAG, "[storeCookies]: {} " + cookies);				
				this.storeCookies(cookies, domain);
			}
		}
	}
	
	/**
	 * Merges by name: a cookie whose name already exists overwrites that entry in place, and any
	 * other cookie is appended. len is fixed before the loop, so two cookies with the same name in
	 * one batch are both appended.
	 */
	private synchronized void storeCookies(List<HttpCookie> cookies, String domain) {
		List<HttpCookie> domainCookies;
        
        /* check if any cookies were set for this domain before */
        if (this.store.containsKey(domain)) {
        	domainCookies = this.store.get(domain);
        }else{
        	domainCookies = new ArrayList<HttpCookie>();
            this.store.put(domain, domainCookies);
        }
        
        /* 기존 쿠키를 신규 쿠키로 업데이트한다. */
        Iterator<HttpCookie> iter=cookies.iterator();
        boolean found;
        int len=domainCookies.size();
        
        while(iter.hasNext()) {
        	HttpCookie cookie=iter.next();
        	found=false;
        	for(int x=0; x<len; x++) {
        		HttpCookie domainCookie=domainCookies.get(x);
        		if(cookie.getName().equals(domainCookie.getName())) {
        			domainCookie.copyFrom(cookie);
        			found=true;
        			break;
        		}
        	}
        	
        	if(!found) {
        		domainCookies.add(cookie);
        	}
        }
        
        // The domain's file is rewritten without force, so a list with nothing to persist still
        // leaves a file behind.
        if(domainCookies.size()>0) {
			try {
				this.saveCookiesTo(domain, domainCookies, false);
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
	}
	
    /**
     * A null expiry never counts as expired. Otherwise the cookie is expired once the current time
     * is strictly after its expiry.
     */
    private boolean isExpired(Date expired) {
    	boolean result=false;
    	if(expired!=null) {
    		Date now=new Date();
    		if(now.compareTo(expired)>0) {
    			result=true;
    		}
    	}
    	return result;
    }
    
    /**
     * A null path or "/" accepts any request path. Otherwise this is a plain character prefix
     * test, so "/app" accepts "/app/list" and also "/apple".
     */
    private boolean isPathAccepted(String cookiePath, String targetPath) {
        return (cookiePath == null
                || "/".equals(cookiePath)
                || targetPath.regionMatches(0, cookiePath, 0, cookiePath.length()));
    }	
    
    private String getDomainFromHost(String host) {
        if (host.indexOf(DOT) != host.lastIndexOf(DOT)) {
            return host.substring(host.indexOf(DOT) + 1);
        } else {
            return host;
        }
    }
    
    /**
     * The argument is handled as a host name and is not parsed as a URL. A null cookie, or one
     * without a name, is ignored.
     */
    public void addCookie(String url, HttpCookie cookie) {
    	String domain=getDomainFromHost(url);
    	if(cookie==null || cookie.getName()==null) {
    		return;
    	}
    	
    	this.addDomainCookie(domain, cookie);
    }
    
    /**
     * Only a domain already in the store receives the cookie. For any other domain nothing is
     * added or saved.
     */
    private synchronized void addDomainCookie(String domain, HttpCookie cookie) {
    	// 도메인 쿠키가 존재하는지 검사한다.
        if (this.store.containsKey(domain)) {
        	boolean found=false;
        	// 기등록된 쿠키가 등록하려는 쿠키와 있는지 검사한다.
        	List<HttpCookie> domainCookies = this.store.get(domain);
        	Iterator<HttpCookie> iter=domainCookies.iterator();
        	while(iter.hasNext()) {
        		HttpCookie domainCookie=iter.next();
        		if(cookie.getName().equals(domainCookie.getName())) {
        			domainCookie.copyFrom(cookie);
        			found=true;
        			break;
        		}
        	}
        	
        	if(!found) {
        		domainCookies.add(cookie);
        	}
        	
        	try {
				this.saveCookiesTo(domain, domainCookies, false);
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
    }
    
    public void removeCookies(String url, String[] cookieName) {
    	if(cookieName==null || cookieName.length==0) {
    		return;
    	}
    	
    	String domain=getDomainFromHost(url);
    	removeDomainCookies(domain, cookieName);
    }
    
    private synchronized void removeDomainCookies(String domain, String[] cookieName) {
    	// 도메인 쿠키가 존재하는지 검사한다.
        if (this.store.containsKey(domain)) {
        	// 기등록된 쿠키가 삭제하려는 쿠키와 있는지 검사한다.
        	List<HttpCookie> domainCookies = this.store.get(domain);
        	String eachCookieName;        	
        	boolean isDeleted=false;
        	// Each name removes at most its first match. Saving with force lets an emptied list
        	// delete the domain's file.
        	for(int i=0; i<cookieName.length; i++) {
        		eachCookieName=cookieName[i];
	        	Iterator<HttpCookie> iter=domainCookies.iterator();
	        	while(iter.hasNext()) {
	        		HttpCookie domainCookie=iter.next();
	        		if(eachCookieName.equals(domainCookie.getName())) {
	        			iter.remove();
	        			isDeleted=true;
	        			break;
	        		}
	        	}
        	}
        	
        	if(isDeleted) {
	        	try {
					this.saveCookiesTo(domain, domainCookies, true);
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        }    	
    }

    /**
     * Writes one line per persisted cookie as name;value;path;expiry;extra. An empty list deletes
     * the file only when isForce is true; otherwise the existing file is left as it is.
     */
    private synchronized void saveCookiesTo(String domain, List<HttpCookie> domainCookies, boolean isForce) throws IOException {
    	if(cookeRepoPath==null || cookeRepoPath.length()==0
    			|| domain==null || domain.length()==0) {
    		return;
    	}
    	
    	String fileToSave=getPath(cookeRepoPath, domain+".txt");
    	
    	if(domainCookies==null || domainCookies.size()==0) {
    	    	if(isForce) {
    	    		File f = new File(fileToSave);
    	        	if(f.exists()) {
    	        		f.delete();
    	        	}
    	    	}        	
    		return;
    	}

    	File f = new File(fileToSave);    	
    	BufferedWriter out=null;
    	try {
    		// FileWriter truncates the file, so it holds only the current list.
    		out = new BufferedWriter(new FileWriter(f));
	    	Iterator<HttpCookie> iter=domainCookies.iterator();		
			while(iter.hasNext()) {
				HttpCookie cookie=iter.next();
				
				/* 파일에 기록하는 쿠키는 만료일이 지정된 쿠키만을 저장한다. */
				Date expired=cookie.getExpired();
				// Cookies with no expiry, or with an expiry already passed, are skipped.
				if(expired==null || isExpired(expired)) {
					continue;
				}
				
				StringBuilder sb=new StringBuilder();
				sb.append(cookie.getName()).append(";");
				sb.append(cookie.getValue()).append(";");
				
				// A null path is written as "/".
				if(cookie.getPath()==null) {
					sb.append("/").append(";");
				}else{
					sb.append(cookie.getPath()).append(";");
				}
				sb.append(dateFormat.format(expired)).append(";");
				sb.append(cookie.getExtra());
				out.write(sb.toString());
				
				if(iter.hasNext()) {
					out.newLine();
				}
			}
    		// Closing inside the try lets a flush failure propagate as IOException. The close in
    		// finally covers early exits and swallows its own errors.
    		out.close();
    	}finally{
    		if(out!=null) {
    			try {
    				out.close();
    			}catch(Exception e) { }
    		}
    	}
    }
    
    /**
     * Appends a separator only when the directory lacks a trailing one, so "/data/c" and "x.txt"
     * give "/data/c/x.txt". An empty path would make charAt(-1) throw, and both callers check for
     * that first.
     */
    private String getPath(String path, String fileName) {
    	String fileToRead;
    	if(path.charAt(path.length()-1)==File.separatorChar) {
    		fileToRead=path + fileName;
    	}else{
    		fileToRead=path + File.separatorChar + fileName;
    	}
    	
    	return fileToRead;
    }
    
    /**
     * Returns null when the directory or domain is missing and throws FileNotFoundException when
     * the file does not exist. Otherwise it returns the parsed list, which may be empty.
     */
    private synchronized List<HttpCookie> loadCookiesFrom(String domain) throws IOException {

    	List<HttpCookie> domainCookies=null;
    	if(cookeRepoPath==null || cookeRepoPath.length()==0) {
    		return domainCookies;
    	}
    	
    	if(domain==null || domain.length()==0) {
    		return domainCookies;
    	}
    	
    	String fileToRead=getPath(cookeRepoPath, domain+".txt");
    	
    	domainCookies=new ArrayList<HttpCookie>();
        BufferedReader in =null;
        File f=new File(fileToRead);
        try {
	        in = new BufferedReader(new FileReader(f));
	
	        String currentLine = null;
	        HttpCookie cookie = null;
	        String[] fields = null;
	        
	        while ((currentLine = in.readLine()) != null) {
	        	// Blank lines are skipped.
	        	if(currentLine.length()<=0) {
	        		continue;
	        	}
	        	
	        	// A line needs five ';'-separated fields, which may be empty; fewer throw
	        	// ArrayIndexOutOfBoundsException.
	        	fields=currentLine.split(";", -1);
	        	
	        	cookie=new HttpCookie();
	        	cookie.setName(fields[0].trim());
	        	cookie.setValue(fields[1].trim());
	        	cookie.setPath(fields[2].trim());
	        	// An unparseable date leaves the expiry null.
	        	try {
					cookie.setExpired(dateFormat.parse(fields[3].trim()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
	        	cookie.setExtra(fields[4].trim());
	        	
	        	// 기등록된 쿠키가 등록하려는 쿠키와 있는지 검사한다.
	        	Iterator<HttpCookie> iter=domainCookies.iterator();
	        	boolean found=false;
	        	while(iter.hasNext()) {
	        		HttpCookie domainCookie=iter.next();
	        		if(cookie.getName().equals(domainCookie.getName())) {
	        			domainCookie.copyFrom(cookie);
	        			found=true;
	        			break;
	        		}
	        	}
	        	
	        	if(!found) {
	        		domainCookies.add(cookie);
	        	}
	        }
	        
	        in.close();
        } finally {
        	if(in!=null) {
        		try {
        			in.close();        			
        		}catch(Exception e) { }
        	}
        }
        
        return domainCookies;
    }
}
