/*
 * Implemented by the Suggest data types, so code can handle each of them alike by its Date.
 */
package com.lormevio.accounting.data;

import java.util.Date;

public interface DatedItem {
    Date getDate();
}
