/*
 * BooksType, Member and Remind implement this pair, each mapping its transient User to the cuserid
 * string and back.
 */
package com.lormevio.accounting.db;

/**
 * Entities whose foreign objects travel in JSON as plain ids. updateForeignId copies the ids of
 * the foreign objects into the serialised id fields before the entity is written to JSON;
 * restoreForeignId builds id-only foreign objects from those fields after it was read.
 */
public interface IForeign {

    void updateForeignId();

    void restoreForeignId();
}
