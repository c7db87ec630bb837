/*
 * Feeds a list view with one row per entry of a char-sequence array, each row showing the text and
 * an image. Only the row at the selected position shows the equalizer animation, which is started
 * or stopped by the animation flag. Both setters call notifyDataSetChanged so rows redraw. Rows
 * are recycled through a `ViewTag` holder stored on each view.
 */
package com.pelravia.rawplay;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class PlayListAdapter extends BaseAdapter { 
    private LayoutInflater myInflater;
    /**
     * -1 matches no position, so no row shows the animation until one is chosen.
     */
    private int selectedPos = -1;
    private boolean isAnimation = true;

    /**
     * Held by reference; `getCount` and `getView` index it directly, so it must be non-null.
     */
    CharSequence[] list = null;  // create an array for new list view
    private Context gtxt=null;
    // this constructor always requires two parameters
    public PlayListAdapter(Context ctxt, CharSequence[] list) {
        myInflater = LayoutInflater.from(ctxt);
        this.list = list;
        this.gtxt = ctxt;
    } 
    
    public void setSelectedPosition(int pos){
        selectedPos = pos;
        
        // inform the view of this change
        notifyDataSetChanged();
    } 

    public int getSelectedPosition() {
        return selectedPos;
    }
    
    public void setAnimationDrawable (boolean isAnimation){
        this.isAnimation = isAnimation;
 
        // inform the view of this change
        notifyDataSetChanged();
    }

    public boolean getAnimationDrawable(){
        return isAnimation;
    }
 
    @Override
    public int getCount() {
        return list.length;
    }
 
    @Override
    public Object getItem(int position) {
        return list[position];
    }
 
    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift if the array order changes.
        return position;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    ViewTag viewTag;
	    AnimationDrawable frameAnimation;

		// Views are looked up only when a row is first inflated; recycled rows reuse the holder
		// from their tag.
		if (convertView == null) {
			// if it's not recycled, initialize some attributes
		    convertView = myInflater.inflate(R.layout.explorer_item, null);
		    viewTag = new ViewTag((TextView) convertView.findViewById(R.id.rowTextView),
	        		(ImageView) convertView.findViewById(R.id.rowImageView));
			convertView.setTag(viewTag);
		} else {
			viewTag = (ViewTag) convertView.getTag();
		}
		viewTag.rowText.setText(list[position]);
		
        // Other rows get their image cleared because a recycled view may still carry the animation
        // from its last position.
        if(position == selectedPos) {
            // The cast requires R.anim.equalizer to be a frame animation list.
            frameAnimation = (AnimationDrawable) gtxt.getResources().getDrawable(R.anim.equalizer);
            viewTag.rowImage.setImageDrawable(frameAnimation);

            if(isAnimation)
                frameAnimation.start();
            else
                frameAnimation.stop();
        }    
        else
            viewTag.rowImage.setImageDrawable(null);

		return convertView;
	}
 
    /**
     * Caches a row's text and image views so `getView` skips the lookups on reuse.
     */
    class ViewTag {
        TextView rowText;
        ImageView rowImage;
 
        public ViewTag(TextView rowText, ImageView rowImage) {
            this.rowImage = rowImage;
            this.rowText = rowText;
        }
    }
}
