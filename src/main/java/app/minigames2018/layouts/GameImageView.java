/*
 * Shows an image in a view that is always square. After the normal measure, it sets its height
 * equal to its measured width, so the width alone decides the size, whatever the image or the
 * height constraint.
 */
package app.minigames2018.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GameImageView extends ImageView {

	public GameImageView(Context context) {
		super(context);
	}
	public GameImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public GameImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int measuredWidth = getMeasuredWidth();
		setMeasuredDimension(measuredWidth, measuredWidth);
	}
}
