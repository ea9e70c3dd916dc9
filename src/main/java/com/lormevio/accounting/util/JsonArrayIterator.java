/*
 * Streams the elements of one JSON array, located by a dotted path from the document root, and
 * turns each element into an object with Gson as it is pulled. Nothing is read until the first
 * hasNext or next call, which opens a JsonReader on the source and walks it to the array. After
 * that, each next consumes exactly one element. hasNext passes the reader to Utility2.closeQuietly
 * once the array is exhausted or was not found; otherwise close or finalize closes it.
 */
package com.lormevio.accounting.util;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;

/**
 * 单线程安全<br>一次只可以接受一个线程访问这个object<br>
 */
public class JsonArrayIterator<E> implements Closeable, Iterator<E> {
    private final Reader source;
    private final String path;
    private final Gson gson;
    private final Class<E> elementClass;
    private JsonReader reader;
    /**
     * False when the path was missing or pointed at a non-array value; in that case hasNext
     * reports false and next returns null.
     */
    private boolean arrayOpened;

    public JsonArrayIterator(Reader source, String path, Gson gson, Class<E> elementClass) {
        this.source = source;
        // A bare name such as "items" becomes "$.items", and an empty path becomes "$.".
        if (!path.startsWith("$.")) {
            path = "$." + path;
        }
        this.path = path;
        this.gson = gson;
        this.elementClass = elementClass;
    }

    public JsonArrayIterator(File file, String path, Gson gson, Class<E> elementClass) throws IOException {
        this(new FileReader(file), path, gson, elementClass);
    }

    private void openReader() {
        try {
            reader = new JsonReader(source);
            arrayOpened = seekToArray(reader, path);
        } catch (IOException e) {
            throw new RuntimeException("init json file failed!", e);
        }
    }

    private static boolean seekToArray(JsonReader reader, String path) throws IOException {
        // "$." means the document itself is the array, and the reader is left just inside it.
        if ("$.".equals(path)) {
            reader.beginArray();
            return true;
        }
        if (path == null || !path.startsWith("$.")) {
            throw new IllegalArgumentException("invalidate path ->" + path);
        }

        // Paths are matched against JsonReader.getPath after each nextName. For "$.data.items",
        // member "data" is a prefix, so its object is entered; member "items" then matches, so its
        // array is opened, and sibling members are skipped whole. Only object nesting is followed,
        // so a path that runs through an array never matches.
        reader.beginObject();
        while (reader.hasNext()) {
            reader.nextName();
            String currentPath = reader.getPath();
            if (path.equals(currentPath)) {
                if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                    reader.beginArray();
                    return true;
                } else {
                    Log.e("---", "JsonArrayIterator, Path found but not a array!->" + path);
                    return false;
                }
            } else if (path.startsWith(currentPath + ".")) {
                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject();
                } else {
                    Log.e("---", "JsonArrayIterator, Parent path found but not JSONObject! parentPath=" + currentPath + "; path=" + path);
                    return false;
                }
            } else {
                reader.skipValue();
            }
        }

        return false;
    }

    @Override
    public boolean hasNext() {
        if (reader == null) {
            openReader();
        }

        try {
            boolean ret = arrayOpened && reader.hasNext();

            if (!ret) {
                Utility2.closeQuietly(reader);
            }
            return ret;
        } catch (IOException e) {
            throw new RuntimeException("Can't read check hasNext from reader!", e);
        }
    }

    @Override
    public E next() {
        if (reader == null) {
            openReader();
        }

        // gson.fromJson reads exactly one value from the reader's current position and leaves the
        // reader at the next element.
        return arrayOpened ? gson.fromJson(reader, elementClass) : null;
    }

    @Override
    public void close() throws IOException {
        if (reader != null) {
            reader.close();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception ignore) {
            }
        }
    }
}
