package com.fendario.android.lib.cityguide.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Detects scrolling events.
 * You can send an Handler using setHandler, which will receive a Message whenever the View is
 * being scrolled.
 * Message arg1 is the old scroll location and arg2 the new one.
 */
public class TAScrollView extends ScrollView {
  /**
   * what code on every scroll message, so a shared handler can tell these apart.
   */
  private static final int WHAT = 1;
  private Handler mHandler = null;


	public TAScrollView(Context context) {
    super(context);
  }

	public TAScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

	public TAScrollView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

	public void setHandler(Handler handler) {
    this.mHandler = handler;
  }

	@Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);

    // Only vertical offsets travel in the message; horizontal scrolling is not reported. With no
    // handler set, the message is built but never sent.
    Message msg = Message.obtain();
    msg.arg1 = oldt;
    msg.arg2 = t;
    msg.what = WHAT;

    if (mHandler != null) {
      mHandler.sendMessage(msg);
    }
  }
}
