/*
 * Shows a message bar inside an activity's content view, coloured either for alerts or for plain
 * messages. show replaces any bar already there, so at most one exists at a time. Tapping the
 * bar's button removes the bar and then tells the optional listener.
 */
package com.telrafen.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrafen.R;

/**
 * A bar at the bottom of the activity's content: a message, an optional icon and one button that
 * hides the bar.
 */
public class MessageBar {

    public interface OnMessageClickListener {
        void onMessageClick();
    }

    private final Activity activity;
    private final boolean alert;

    public MessageBar(Activity activity, boolean alert) {
        this.activity = activity;
        this.alert = alert;
    }

    /**
     * A bar already shown is replaced. The icon is left out when it is -1, and the listener may
     * be null.
     */
    public void show(String message, String button, int icon, final OnMessageClickListener listener) {
        final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // The lookup is by id inside the content view, so a bar left by any MessageBar instance is
        // replaced.
        View old = content.findViewById(R.id.messageBar);
        if (old != null) {
            content.removeView(old);
        }
        // The content is given as parent only to get layout params. The bar is attached below with
        // addView, last, so it draws above earlier children.
        final View bar = activity.getLayoutInflater().inflate(R.layout.messagebar, content, false);
        bar.setBackgroundColor(activity.getResources().getColor(alert ? R.color.messagebar_alert : R.color.messagebar_plain));
        ((TextView) bar.findViewById(R.id.mbMessage)).setText(message);
        if (icon != -1) {
            ImageView iconView = (ImageView) bar.findViewById(R.id.mbIcon);
            iconView.setImageResource(icon);
            iconView.setVisibility(View.VISIBLE);
        }
        TextView buttonView = (TextView) bar.findViewById(R.id.mbButton);
        buttonView.setText(button);
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bar is removed before the listener runs, so the listener sees the content
                // without it.
                content.removeView(bar);
                if (listener != null) {
                    listener.onMessageClick();
                }
            }
        });
        content.addView(bar);
    }
}
