/*
 * Plain data record with public mutable fields and no behaviour or validation.
 */
package app.minigames2018.models;

public class Request {
	public String request;
	public boolean intercept;
	public String replace;

	public String type;
}
