/*
 * Shows the home screen: a grid of games, an animated arrow, rate and more-games icons, a
 * more-apps button, a privacy link, and optional rate, house-ad and consent dialogs. On creation
 * it fills the shared game list in App by parsing Common.GAMES with Gson and saving it to
 * SharedPreferences under All_GAMES. It sends the user back to SplashActivity when that parse
 * fails or no list is available. Tapping a grid item either opens a link or stores the chosen game
 * in App and Common and opens PlayActivity, possibly after an interstitial is closed.
 */
package app.minigames2018.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import app.minigames2018.App;
import app.minigames2018.R;
import app.minigames2018.adapters.GameImageAdapter;
import app.minigames2018.ads.AdmobManager;
import app.minigames2018.models.Game;
import app.minigames2018.models.HouseAd;
import app.minigames2018.utils.Common;
import app.minigames2018.utils.Strings;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class MainActivity extends Activity {
	
	private Activity mActivity;
	private AdmobManager admobManager;
	/**
	 * These are fields rather than locals so the click listener in showNewAppAd reads the image
	 * and link picked when the dialog was built.
	 */
	private String appIMG = "", appURL = "";
	private ConsentForm form;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		mActivity = this;
		
		// If any of the three Admob flags is on, a screen may show an interstitial, so the manager
		// is fetched; with all three off, admobManager stays null.
		if (Common.ADMOB_GRID_ON || Common.ADMOB_GAMES_ON || Common.ADMOB_INGAME_ON) {
			admobManager = ((App) getApplication()).getAdmobManager(); // get AdmobManager
		}

		init();

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// When onCreate left the manager null, this repeats the same flag check; with unchanged
		// flags it stays null.
		if (admobManager != null) {
			admobManager.resumeInterstitialAd(); // resume ad
		}else{
			if (Common.ADMOB_GRID_ON || Common.ADMOB_GAMES_ON || Common.ADMOB_INGAME_ON) {
				admobManager = ((App) getApplication()).getAdmobManager(); // get AdmobManager
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		backDialog();
	}
	
	private void init() {
		
		// A null list means nothing has been loaded yet, and an empty list is reparsed as well;
		// both branches do the same work.
		if (((App) getApplication()).getGames() == null) {
			
			try {
				
				// The cast throws if Common.GAMES is not a JSON object, and that error or any
				// parse error lands in the catch below.
				JsonObject jsonObject = (JsonObject) new JsonParser().parse(Common.GAMES);
				SharedPreferences.Editor prefsEditor = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();

				List<Game> games = new Gson().fromJson(jsonObject.getAsJsonArray("games"), new TypeToken<List<Game>>() {}.getType());
				((App) getApplication()).setGames(games);

				// Saves the parsed list as JSON under All_GAMES; apply writes it asynchronously.
				prefsEditor.putString("All_GAMES", new Gson().toJson(games)).apply();

			} catch (Exception e) {
				
				// On any failure the splash screen is started and this activity finishes, and
				// return skips all of the view setup.
				Intent i = new Intent(mActivity, SplashActivity.class);
				mActivity.startActivity(i);
				mActivity.finish();
				return;
				
			}
			
		} else if (((App) getApplication()).getGames().isEmpty()) {

			try {
				
				JsonObject jsonObject = (JsonObject) new JsonParser().parse(Common.GAMES);
				SharedPreferences.Editor prefsEditor = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();

				List<Game> games = new Gson().fromJson(jsonObject.getAsJsonArray("games"), new TypeToken<List<Game>>() {}.getType());
				((App) getApplication()).setGames(games);

				prefsEditor.putString("All_GAMES", new Gson().toJson(games)).apply();
				
			} catch (Exception e) {
				
				Intent i = new Intent(mActivity, SplashActivity.class);
				mActivity.startActivity(i);
				mActivity.finish();
				return;

			}
		}

		final ImageView arrow = findViewById(R.id.share_arrow);
		ImageView rate = findViewById(R.id.share_rate);
		ImageView more = findViewById(R.id.share_more);
		Button btn_more_apps = findViewById(R.id.btn_more_apps);
		btn_more_apps.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Common.MORE_GAMES_URL.startsWith("http://")) {
					Common.gotoAdUrl(mActivity, Common.MORE_GAMES_URL);
				}else{
					Common.gotoUrl(mActivity, Common.MORE_GAMES_URL);
				}
			}
		});
		
		Button privacy = findViewById(R.id.btn_privacy);
		privacy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// If no app can open the privacy URL, the exception is swallowed and the tap
					// does nothing.
					Intent viewIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(Common.PRIVACY_URL));
					viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mActivity.startActivity(viewIntent);
				} catch (ActivityNotFoundException ae) {
				}
			}
		});

		// arrow animation
		final TranslateAnimation slide = new TranslateAnimation(0, 10, 0, 0);
		// Moves the arrow 10 pixels right over 250 ms, and onAnimationEnd starts it again, so it
		// keeps looping while the view exists.
		slide.setDuration(250);
		slide.setRepeatMode(Animation.REVERSE);

		slide.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation a) {
				arrow.startAnimation(slide);
			}

			public void onAnimationRepeat(Animation a) {
			}

			public void onAnimationStart(Animation a) {
			}

		});

		arrow.startAnimation(slide);

		// rate button
		rate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Updates the rated state that getRatedState reads before init offers the rate
				// dialog.
				Common.updateRatedState(mActivity);
				Common.gotoAppStore(mActivity);
			}
		});
		
		// more games button
		more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Common.MORE_GAMES_URL.startsWith("http://")) {
					Common.gotoAdUrl(mActivity, Common.MORE_GAMES_URL);
				}else{
					Common.gotoUrl(mActivity, Common.MORE_GAMES_URL);
				}
			}
		});

		// grid view
		GridView gameGrid = findViewById(R.id.game_grid);
		// A null list leaves games null, which leads back to the splash screen. An empty list
		// falls back to the list from Common.getGamesList.
		List<Game> games = null;
		if (((App) getApplication()).getGames() != null) {
			if (((App) getApplication()).getGames().size() == 0) {				
				games = Common.getGamesList(mActivity);
			} else {				
				games = ((App) getApplication()).getGames();
			}
		}
		
		if(games == null){
			startActivity(new Intent(this, SplashActivity.class));
			finish();
			return;
		}
		
		gameGrid.setAdapter(new GameImageAdapter(mActivity, games));
		gameGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gameGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				// A market type goes to gotoAdUrl, a url type goes to gotoUrl, and any other type
				// is played in-app.
				if (((App) getApplication()).getGames().get(position).type.equals("market")) {
					
					Common.gotoAdUrl(mActivity, ((App) getApplication()).getGames().get(position).link);
					
				} else if (((App) getApplication()).getGames().get(position).type.equals("url")){

					Common.gotoUrl(mActivity, ((App) getApplication()).getGames().get(position).link);

				} else {

					if (Common.ADMOB_GAMES_ON) {
						
						// admobManager is non-null here because ADMOB_GAMES_ON is one of the flags
						// that made onCreate fetch it.
						final InterstitialAd ad = admobManager.getAd();
						// The interstitial is shown only when it is loaded and adAvailable allows
						// it, and the game then starts from onAdClosed after a new ad is
						// requested. In every other case the game starts at once.
						if (ad.isLoaded()) {
							if (admobManager.adAvailable()) {
								ad.setAdListener(new AdListener() {
									@Override
									public void onAdClosed() {
										admobManager.requestNewInterstitial();
										startGame(position);
									}
								});
								ad.show();
							} else {
								startGame(position);
							}
						} else {
							startGame(position);
						}

					} else {
						startGame(position);	
					}
				}
					
			}
		});

		// With VIEWS_COUNT at 5, for example, the dialog appears on visit counts 0, 5, 10 and so
		// on, as long as getRatedState returns false.
		if (Common.getRatedState(mActivity) == false) {
			if (Common.getVisitCount(mActivity) % Common.VIEWS_COUNT == 0) {
				rateDialog();
			}
		}
		
		// The house ad is shown only when its flag is on and the App's AdManager reports an ad as
		// available.
		if (Common.NEW_APP_GRID_ON && ((App) getApplication()).getAdManager().adAvailable()) {
			showNewAppAd();
		}
		
		if (Common.ADMOB_GRID_ON || Common.ADMOB_GAMES_ON || Common.ADMOB_INGAME_ON) {
			// Requests the consent status for the Admob publisher id. The form is shown only when
			// the status is UNKNOWN and the request location is in the EEA or unknown, and a
			// failed update is ignored.
			ConsentInformation consentInformation = ConsentInformation.getInstance(this);
			String[] publisherIds = {Common.ADMOB_PUB_ID};
			consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
				@Override
				public void onConsentInfoUpdated(ConsentStatus consentStatus) {
					if (consentStatus == ConsentStatus.UNKNOWN) {
						if (ConsentInformation.getInstance(mActivity).isRequestLocationInEeaOrUnknown()) {
							showForm();
						}
					}
				}
				@Override
				public void onFailedToUpdateConsentInfo(String errorDescription) {
				}
			});
		}

	}

	private void startGame(int position) {
		
		// Counts the visit that the rate-dialog check in init reads through getVisitCount.
		Common.addVisit(mActivity);

		// Only image, link and name are copied into a new Game, so its other fields hold whatever
		// a new Game holds. The copy is stored both in App and through Common.setCurrentGame
		// before PlayActivity starts.
		Game game = new Game();
		game.image = ((App) getApplication()).getGames().get(position).image;
		game.link = ((App) getApplication()).getGames().get(position).link;
		game.name = ((App) getApplication()).getGames().get(position).name;

		((App) getApplication()).setGame(game);
		Common.setCurrentGame(mActivity, game);

		Intent i = new Intent(mActivity, PlayActivity.class);
		mActivity.startActivity(i);

	}
	
	private void shareDialog() {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
		shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_text) + " "+ Common.GOOGLE_APP_URL);
		startActivity(Intent.createChooser(shareIntent,getResources().getString(R.string.share)));
	}
	
	private void backDialog() {
		
		// The dialog is not cancelable, so only Close dismisses it, and Exit also finishes the
		// activity.
		final Dialog dialog = new Dialog(mActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.dialog_exit);
		
		Button btn_close = dialog.findViewById(R.id.btn_close);
		btn_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		Button btn_exit = dialog.findViewById(R.id.btn_exit);
		btn_exit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				mActivity.finish();
			}
		});
		
		dialog.show();
		
	}
	
	private void rateDialog() {
		
		// The dialog is not cancelable; Rate records the rated state and opens the store, while
		// Later only dismisses it.
		final Dialog dialog = new Dialog(mActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.dialog_rate);

		Button btn_rate = dialog.findViewById(R.id.btn_rate);
		btn_rate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Common.updateRatedState(mActivity);
				Common.gotoAppStore(mActivity);
				dialog.dismiss();
			}
		});

		Button btn_later = dialog.findViewById(R.id.btn_later);
		btn_later.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	
	private void showNewAppAd() {
		
		final Dialog dialog = new Dialog(this, R.style.HouseAdDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// NEW_APP_CAN_CLOSE both lets back cancel the dialog and makes the close button visible
		// further down.
		if (Common.NEW_APP_CAN_CLOSE) {
			dialog.setCancelable(true);
		}else{
			dialog.setCancelable(false);
		}
		dialog.setContentView(R.layout.dialog_new_app);
		
		// The defaults come from Common, and the list from Common.getHouseAdsList is tried before
		// App's list. Only a nonempty list replaces the defaults.
		appIMG = Common.NEW_APP_IMAGE_URL;
		appURL = Common.NEW_APP_URL;
		List<HouseAd> ads = Common.getHouseAdsList(this);
		if (ads.size() == 0) {
			ads = ((App) getApplication()).getHouseAds();
		}
		if (ads.size() > 0) {
			// get only succeeds if Common.getHouseAdsID returns an index below ads.size().
			int id = Common.getHouseAdsID(mActivity, ads.size());
			appIMG = ads.get(id).image;
			appURL = ads.get(id).link;
		}
		
		final Activity activity = this;
			
		ImageView ad = dialog.findViewById(R.id.ad);
		ad.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent viewIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(appURL));
				viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(viewIntent);
				dialog.dismiss();
			}
		});
		// The stored image URL is URL-decoded before Ion loads it into the view.
		Ion.with(ad).load(Strings.urlDecode(appIMG));
				
		if (Common.NEW_APP_CAN_CLOSE) {
			
			Button btnClose = dialog.findViewById(R.id.btn_close);
			
			Point size = getSize(); 
			
			// Sizes the close button from the screen height. On a screen 1920 pixels high,
			// setHeight and setWidth get 192, and the layout params get 172 because the int cast
			// truncates 172.8.
			btnClose.setHeight((int)(size.y * 0.1));
			btnClose.setWidth((int)(size.y * 0.1));
			btnClose.getLayoutParams().height = (int)(size.y * 0.09);
			btnClose.getLayoutParams().width = (int)(size.y * 0.09);
			btnClose.setVisibility(View.VISIBLE);
			btnClose.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
		}
		
		dialog.show();
		
	}
	
	/**
	 * Starts from DisplayMetrics, then on API 14 to 16 calls getRawWidth and getRawHeight, and
	 * from API 17 calls getRealSize, each by reflection. A reflective call that fails keeps the
	 * earlier values.
	 */
	private Point getSize() {
		  Display display = mActivity.getWindowManager().getDefaultDisplay();
		  DisplayMetrics metrics = new DisplayMetrics();
		  display.getMetrics(metrics);
		  int width = metrics.widthPixels;
		  int height = metrics.heightPixels;
		  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			  try {
			    Method method = Display.class.getMethod("getRawWidth");
				width = (Integer) method.invoke(display);
				method = Display.class.getMethod("getRawHeight");
				height = (Integer) method.invoke(display);
			  }catch(Exception e) {

			  }
		   }
		   if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			   try {
			    Method method = Display.class.getMethod(
			      "getRealSize", Point.class);
			    Point size = new Point();
			    method.invoke(display, size);
			    width      = size.x;
			    height     = size.y;
			   } catch(Exception e) {
			     
			  }
		   }
		  return new Point(width, height);
		 }
	
	private void showForm() {
		// If Common.PRIVACY_URL is malformed, the error is printed and the builder receives null.
		URL privacyUrl = null;
		try {
			privacyUrl = new URL(Common.PRIVACY_URL);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		// form is assigned before load() runs, so the listener can show it once loading finishes.
		form = new ConsentForm.Builder(this, privacyUrl)
			.withListener(new ConsentFormListener() {
    		@Override
    		public void onConsentFormLoaded() {
    			form.show();
    		}
    	})
    	.withPersonalizedAdsOption()
    	.withNonPersonalizedAdsOption()
    	.build();
    	form.load();
	}

}
