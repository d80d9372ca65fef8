/*
 * Persists serializable objects with Java serialization. readObjectFromFile and witeObjectToFile
 * resolve a name inside the context's files folder and pass the file to get and store. get and
 * store open the file streams and hand them to readObject and writeObject. Errors never reach the
 * caller: they are printed, and a read then yields null, just as an absent file does.
 */
package com.fendario.android.lib.common.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Stores serializable objects in files, either at a given path or by name in the application's
 * files folder. Reads give null when the file is absent or can't be read; errors are printed.
 */
public class FileSerializerUtil {

    /**
     * Null means either that no file exists or that the read failed, for example on corrupt data
     * or an unknown class; callers can't tell the two apart.
     */
    public static Object get(File file) {
        if (!file.exists()) {
            return null;
        }
        try {
            return readObject(new FileInputStream(file));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void store(File file, Object object) {
        try {
            writeObject(new FileOutputStream(file), object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Object readObjectFromFile(Context context, String fileName) {
        return get(new File(context.getFilesDir(), fileName));
    }

    public static void witeObjectToFile(Context context, Object object, String fileName) {
        store(new File(context.getFilesDir(), fileName), object);
    }

    private static Object readObject(InputStream in) throws Exception {
        // Kept null until it is built, so the finally block knows which stream to close: closing
        // ois also closes in, and if the constructor failed on a bad stream header, in is closed
        // directly.
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(in);
            return ois.readObject();
        } finally {
            (ois != null ? ois : in).close();
        }
    }

    private static void writeObject(OutputStream out, Object object) throws Exception {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(out);
            oos.writeObject(object);
        } finally {
            (oos != null ? oos : out).close();
        }
    }
}
