/*
 * A header bar whose slots are found by id once the bar has been inflated from a layout. Callers
 * add views to the left, right and center LinearLayout slots, empty them, and show the back
 * ImageView with a click action. All of these methods use fields that are set only in
 * onFinishInflate, so they must run after the bar has been inflated from a layout that has those
 * ids.
 */
package com.cyveren.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyveren.baking.R;

public class TitleBar extends RelativeLayout{

    private ImageView backButton;
    private LinearLayout leftContainer;
    private LinearLayout rightContainer;
    private LinearLayout centerContainer;
    
    public TitleBar(Context context) {
        super(context);
    }
    
    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Each id must exist among this bar's inflated children. A missing one leaves its field
        // null, so the matching add, clear or back call throws.
        backButton = (ImageView) findViewById(R.id.title_bar_back);
        leftContainer = (LinearLayout) findViewById(R.id.title_bar_left_container);
        rightContainer = (LinearLayout) findViewById(R.id.title_bar_right_container);
        centerContainer = (LinearLayout) findViewById(R.id.title_bar_center_container);
    }
    
    /**
     * Views are appended after any already in the slot. Call the matching clear method first to
     * replace the slot's contents.
     */
    public void addLeftView(View v){
        leftContainer.addView(v);
    }
    public void addRightView(View v){
        rightContainer.addView(v);
    }
    public void addCenterView(View v){
        centerContainer.addView(v);
    }
    public void clearAll(){
        clearCenterView();
        clearLeftView();
        clearRightView();
    }
    public void clearLeftView(){
        leftContainer.removeAllViews();
    }
    public void clearRightView(){
        rightContainer.removeAllViews();
    }
    public void clearCenterView(){
        centerContainer.removeAllViews();
    }
    /**
     * Makes the back button visible and finishes the given activity on tap. This replaces any
     * listener set before.
     */
    public void showBackView(final Activity activity){
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }
    
    public void showBackView(final OnClickListener listener){
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(listener);
    }
    
    /**
     * When showBack is false the button is INVISIBLE, so it still takes its space. The listener is
     * set either way.
     */
    public void setLeftClickListener(boolean showBack,OnClickListener onClickListener){
        if(showBack){
            backButton.setVisibility(View.VISIBLE);
        }else{
            backButton.setVisibility(View.INVISIBLE);
        }
        backButton.setOnClickListener(onClickListener);
    }
}
