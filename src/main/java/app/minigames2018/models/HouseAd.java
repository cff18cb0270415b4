/*
 * Plain data record with public mutable fields and no behaviour or validation.
 */
package app.minigames2018.models;

public class HouseAd {
	public String image;
	public String link;

}
