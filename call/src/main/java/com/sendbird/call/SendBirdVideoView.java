package com.sendbird.call;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtc.SurfaceViewRenderer;

/**
 * This is the view used to display a SendBird video frame. Create a {@code SendBirdVideoView}
 * object in XML or your Java code.
 *
 * @see org.webrtc.SurfaceViewRenderer
 */
public class SendBirdVideoView extends SurfaceViewRenderer {
    /**
     * Instantiate a new object of this class or inflate it from an XML layout file.
     *
     * @param context The interface to global Android information
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public SendBirdVideoView(Context context, AttributeSet attrs) {
        // The two-argument form is the one the layout inflater uses for views declared in XML.
        super(context, attrs);
    }

    /**
     * Instantiate a new object of this class.
     *
     * @param context The interface to global Android information
     */
    public SendBirdVideoView(Context context) {
        // For creating the view in code.
        super(context);
    }
}
