/*
 * Reads the single value at a dotted path in a JSON document and returns it as a String, a boxed
 * number, a Boolean or a Gson-mapped object of the requested class. readValue does all the work in
 * one pass: it wraps the source in a new JsonReader, walks object members down the path, converts
 * the token found there, and closes the reader, and with it the source, before returning. Arrays,
 * JSON null and missing paths all give null.
 */
package com.lormevio.accounting.util;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

public class JsonValueReader<E> implements Closeable {
    private final Reader source;
    private final String path;
    private final Gson gson;
    private final Class<E> elementClass;
    private JsonReader reader;

    public JsonValueReader(Reader source, String path, Gson gson, Class<E> elementClass) {
        this.source = source;
        // "total" becomes "$.total", and an empty path becomes "$.", the document root.
        if (!path.startsWith("$.")) {
            path = "$." + path;
        }
        this.path = path;
        this.gson = gson;
        this.elementClass = elementClass;
    }

    public JsonValueReader(File file, String path, Gson gson, Class<E> elementClass) throws IOException {
        this(new FileReader(file), path, gson, elementClass);
    }

    // Moves the reader to the value at the path; true if it is an object or a primitive
    private static boolean isPrimitiveAt(JsonReader reader, String path) throws IOException {
        // The root case consumes nothing, so readValue peeks at the document's first token. A root
        // object is mapped whole with Gson, while a root array falls to the default case and
        // yields null.
        if ("$.".equals(path)) {
            return true;
        }
        if (path == null || !path.startsWith("$.")) {
            throw new IllegalArgumentException("invalidate path ->" + path);
        }

        // Descent matches JsonReader.getPath against the target. For "$.a.b", member "a" is
        // entered only if it holds an object, and every other member is skipped whole. The first
        // matching member decides the result.
        reader.beginObject();
        while (reader.hasNext()) {
            reader.nextName();
            String currentPath = reader.getPath();
            if (path.equals(currentPath)) {
                JsonToken token = reader.peek();
                switch (token) {
                    case BEGIN_ARRAY:
                    case END_ARRAY:
                    case END_OBJECT:
                    case NULL:
                    case NAME:
                    case END_DOCUMENT:
                        return false;
                    default:
                        return true;
                }
            } else if (path.startsWith(currentPath + ".")) {
                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject();
                } else {
                    return false;
                }
            } else {
                reader.skipValue();
            }
        }

        return false;
    }

    @SuppressWarnings("unchecked")
    public E readValue() {
        E ret = null;
        try {
            reader = new JsonReader(source);

            if (isPrimitiveAt(reader, path)) {
                JsonToken token = reader.peek();
                switch (token) {
                    case STRING:
                        // The cast is unchecked, so a caller asking for a non-String type gets a
                        // ClassCastException only where the result is used.
                        ret = (E) reader.nextString();
                        break;
                    case NUMBER:
                        // nextString returns the number's literal text, which is then parsed for
                        // the requested class. "42" becomes Integer 42 for Integer.class, 42L for
                        // Long.class, and stays "42" for String.class. A NumberFormatException
                        // from valueOf, such as for "3.5" with Integer.class, is not an
                        // IOException and escapes uncaught.
                        String number = reader.nextString();
                        if (elementClass == Integer.class) {
                            ret = (E) Integer.valueOf(number);
                        } else if (elementClass == Double.class) {
                            ret = (E) Double.valueOf(number);
                        } else if (elementClass == Float.class) {
                            ret = (E) Float.valueOf(number);
                        } else if (elementClass == Long.class) {
                            ret = (E) Long.valueOf(number);
                        } else if (elementClass != String.class) {
                            // This IOException is rethrown by the catch below, wrapped in a
                            // RuntimeException.
                            throw new IOException("Expected " + elementClass + " but was a number" + elementClass);
                        } else {
                            ret = (E) number;
                        }
                        break;
                    case BOOLEAN:
                        ret = (E) (Boolean) reader.nextBoolean();
                        break;
                    case BEGIN_OBJECT:
                        ret = gson.fromJson(reader, elementClass);
                        break;
                    default:
                        break;
                }
            }
            return ret;
        } catch (IOException e) {
            throw new RuntimeException("init json file failed!", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignore) {
                }
            }
        }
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
