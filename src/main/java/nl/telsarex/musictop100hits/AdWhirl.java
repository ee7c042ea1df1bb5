package nl.telsarex.musictop100hits;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Holds the ad container of the given activity so it can be hidden.
 */
public class AdWhirl extends Activity{
	
	Activity activity;
	RelativeLayout llAdWhirl;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adwhirl);
	}
	
	/**
	 * The activity must already show a layout that contains llAdWhirl. Otherwise the field stays
	 * null and destroyAd throws.
	 */
	public AdWhirl(Activity activity){
		this.activity = activity;
		llAdWhirl = (RelativeLayout) activity.findViewById(R.id.llAdWhirl);
	}
	
	public void destroyAd(){
		llAdWhirl.setVisibility(View.GONE);
	}

}
