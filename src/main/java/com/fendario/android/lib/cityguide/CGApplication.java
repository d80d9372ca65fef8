package com.fendario.android.lib.cityguide;

import android.app.Application;
import android.util.Log;

/**
 * A CGApplication is a sub-class of Application, which persists for the entire duration
 * of our CityGuide application.
 * Thus, if other classes store a reference to it in no danger of that becoming stale.
 * 
 * This is also needed to get access to a Context from within the CGContext class
 */
public class CGApplication extends Application {
  private static CGApplication mApplicationBootstrap;
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Set only when onCreate runs. getInstance returns null before that, so CGContext.getInstance
    // must not be called any earlier.
    mApplicationBootstrap = this;
  }
  
  /**
   * Returns a reference to the CGApplication Object
   * 
   * @return
   *      Reference to current CGApplication object
   */
  public static CGApplication getInstance() {
    return mApplicationBootstrap;
  }
  
  @Override
  public void onLowMemory(){
    super.onLowMemory();
    Log.w("CGApplication","----- onLowMemory called -----");
  }
}
