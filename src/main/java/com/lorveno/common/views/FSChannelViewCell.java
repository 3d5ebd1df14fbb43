/*
 * Shows one channel as a row with its name and a checkbox. setChannel copies the name and sets the
 * checkbox from the flag the caller passes, so the cell keeps no selection state of its own.
 */
package com.lorveno.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSObject_Channel;

public class FSChannelViewCell extends RelativeLayout {
    
    /**************************************************
     *                PROPERTIES  
     **************************************************/
    
    private FSObject_Channel mChannel;
    
    /**************************************************
     *                METHODS  
     **************************************************/
    public FSChannelViewCell(Context context) {
        super(context);
    }
    
    public FSChannelViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public FSChannelViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * A null channel is ignored, leaving the previous name, checkbox state and mChannel in place.
     */
    public void setChannel(FSObject_Channel channel, boolean isSelected) {
        if (channel != null) {
            mChannel = channel;

            TextView textView = (TextView)this.findViewById(R.id.name);
            textView.setText(mChannel.getName());
            
            CheckBox checkBox = (CheckBox)this.findViewById(R.id.check_box);
            checkBox.setChecked(isSelected);
        }
    }
    
}
