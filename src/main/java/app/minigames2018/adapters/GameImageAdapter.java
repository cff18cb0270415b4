/*
 * Backs the game grid with a list of Game records that the caller owns and this class only reads.
 * Every call reads the list live, so each position maps to one Game and one image cell, and
 * changes to the list show once the grid is refreshed.
 */
package app.minigames2018.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import app.minigames2018.layouts.GameImageView;
import app.minigames2018.models.Game;
import app.minigames2018.utils.Strings;

import com.koushikdutta.ion.Ion;

import java.util.List;

/**
 * The game grid's adapter: one square cell a game, showing the game's image.
 */
public class GameImageAdapter extends BaseAdapter {

    private Activity mActivity;
    private List<Game> mGames;

    public GameImageAdapter(Activity activity, List<Game> games) {
        mActivity = activity;
        mGames = games;
    }

    @Override
    public int getCount() {
        return mGames.size();
    }

    @Override
    public Object getItem(int position) {
        return mGames.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are stable only while the list keeps its order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell already has its layout and scale settings, so only a new GameImageView
        // gets them. The name and image below are set again for every position, so a reused cell
        // never keeps another game's picture label.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new GameImageView(mActivity);
            imageView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, GridView.LayoutParams.WRAP_CONTENT));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        imageView.setContentDescription(mGames.get(position).name);
        // The stored address is URL-decoded before Ion loads it into the cell, so a
        // percent-escaped image address in the config still reaches the right file.
        Ion.with(imageView).load(Strings.urlDecode(mGames.get(position).image));
        return imageView;
    }
}
