package uk.co.telbeto.www.telbeto;

/**
 * Settings shared by every request to the web API. baseUrl is read from the system property
 * "telbeto.baseUrl" (a trailing slash is expected, since paths such as "library/list" are appended
 * to it) and points at this machine by default.
 */
public class Constants {
	public static final String baseUrl = System.getProperty("telbeto.baseUrl", "http://127.0.0.1:8080/");
	public static final String androidKeyCode = "android";
}
