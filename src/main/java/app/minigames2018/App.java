/*
 * Holds process-wide state that the activities share: the game list, the house-ad list, the game
 * picked for play, and two ad managers that are each built on first request. A value set through a
 * setter stays until it is replaced, so a list stored by one activity is the same list that later
 * activities read back.
 */
package app.minigames2018;

import android.app.Application;

import app.minigames2018.ads.AdManager;
import app.minigames2018.ads.AdmobManager;
import app.minigames2018.models.Game;
import app.minigames2018.models.HouseAd;

import java.util.ArrayList;
import java.util.List;

public class App extends Application {
	
	private AdmobManager mAdmobManager;
	private AdManager mAdManager;
	/**
	 * Null until setGames is called; MainActivity handles null and empty lists differently.
	 */
	private List<Game> GAMES;
	/**
	 * Empty until setHouseAds is called, so the house-ad dialogs fall back on the NEW_APP_* defaults.
	 */
	private List<HouseAd> HOUSE_ADS = new ArrayList<HouseAd>();
	private Game GAME;
	
	public App() {}
	
	public AdManager getAdManager() {
        if (mAdManager == null) {
        		mAdManager = new AdManager();
        }
        return mAdManager;
    }

    public AdmobManager getAdmobManager() {
        if (mAdmobManager == null) {
        		// Built with the Application as its context on the first call; later calls return
        		// that same instance.
        		mAdmobManager = new AdmobManager(this);
        }
        return mAdmobManager;
    }
    
    public List<Game> getGames() {
		return GAMES;
    }
    
    public List<HouseAd> getHouseAds() {
		return HOUSE_ADS;
    }
    
    public Game getGame() {
		return GAME;
    }
			
    public void setGames(List<Game> games){
		GAMES = games;
	}
    
    public void setHouseAds(List<HouseAd> houseads){
		HOUSE_ADS = houseads; 
	}
    
    public void setGame(Game game){
		GAME = game;
	}
   
}
