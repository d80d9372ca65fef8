/*
 * Holds the process-wide application context as a static singleton. The constructor of a concrete
 * subclass registers itself, loads the bundled common config properties from the classpath into
 * mConfig, and then fills in preference defaults. getInstance returns that registered object and
 * throws until a subclass has been constructed.
 */
package com.fendario.android.lib.common;

import android.content.Context;

import com.fendario.android.lib.common.helpers.PreferenceHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * This is base context for Application. It sets default preference values and loads configuration data from
 * common_config.properties file
 */
public abstract class BaseApplicationContext {
    /**
     * Assigned in the constructor, so the most recently constructed instance is the one
     * getInstance returns.
     */
    private static BaseApplicationContext mBaseApplicationContext;
    public Context mContext;

    private static final String CONFIG_FILE_PATH = "com/fendario/android/lib/common/common_config.properties";

    public Properties mConfig;

    protected BaseApplicationContext(Context context) {
        mBaseApplicationContext = this;

        mContext = context;

        mConfig = new Properties();

        loadConfigProperties(CONFIG_FILE_PATH);

        // Any preference settings which do not have a default value are set here
        initPreferenceDefaultValues();
    }

    public static BaseApplicationContext getInstance() {
        if (mBaseApplicationContext == null) {
            throw new IllegalStateException("BaseAppContext not created yet!");
        }

        return mBaseApplicationContext;
    }

    /**
     * Only DISTANCE_UNIT gets a default: if no value is stored yet it is set to 0, and an existing
     * value is left unchanged.
     */
    private void initPreferenceDefaultValues() {
        Integer obj;

        obj = (Integer) PreferenceHelper.get("DISTANCE_UNIT");
        if (obj == null) {
            PreferenceHelper.set("DISTANCE_UNIT", Integer.valueOf(0));
        }
    }

    /**
     * Adds the keys from the named classpath resource to mConfig; IO errors while reading or
     * closing are printed and swallowed, so the constructor still completes and mConfig keeps
     * whatever was loaded.
     */
    public void loadConfigProperties(String filePath) {
        InputStream in = null;
        try {
            ClassLoader loader = getClass().getClassLoader();
            in = loader.getResourceAsStream(filePath);
            mConfig.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
